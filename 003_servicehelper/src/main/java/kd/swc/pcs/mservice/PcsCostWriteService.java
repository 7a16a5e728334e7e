package kd.swc.pcs.mservice;

/**
 * 成本写入服务实现，在 ServiceFactory 中按类名注册
 */
public class PcsCostWriteService implements IPcsCostWriteService {
}
