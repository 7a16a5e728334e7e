package kd.swc.pcs.mservice;

/**
 * 成本写入服务接口，由 ServiceFactory 按简单类名查找
 */
public interface IPcsCostWriteService {
}
