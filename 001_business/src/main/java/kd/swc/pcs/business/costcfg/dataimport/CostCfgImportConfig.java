package kd.swc.pcs.business.costcfg.dataimport;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Shared state of one import run: header rows, the queue of parsed rows, counters, progress flags
 * and error data.
 */
public class CostCfgImportConfig implements Serializable {

    /**
     * 每批导入的条数
     */
    public static final int BATCH_IMPORT_SIZE = 10000;

    /**
     * 分批存储数据
     */
    public static final int BATCH_SAVE_SIZE = 500;

    /**
     * 提前暂停解析
     */
    public static final int STOP_RESOLVE_SIZE = 9000;

    /**
     * Fixed so serialized copies stay readable after the class changes.
     */
    private static final long serialVersionUID = -5794864523728826422L;

    /**
     * Excel中表头开始行数，模板初始表头为前2行,初始可不进行定义
     */
    private Integer fixHeadHeight = 2;

    /**
     * Excel中表头数据
     */
    private List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);

    /**
     * 数据队列
     */
    private LinkedBlockingQueue<Map<Integer, String>> dataQueues = new LinkedBlockingQueue<Map<Integer, String>>(10000);

    /**
     *  导入参数实体
     */
    private CostCfgImportParamEntity costCfgImportParamEntity;

    /**
     * 导入开始时间
     */
    private Date startTime;

    /**
     * 导入结束时间
     */
    private Date endTime;

    /**
     * 总行数
     */
    private int totalRows = 0;

    /**
     * 有效计算行数
     */
    private int dealRows = 0;

    /**
     * 需保存到文件中的行数
     */
    private int saveExcelRows = 0;

    /**
     * 数据校验失败不成功执行总数
     */
    private int failRows = 0;

    /**
     * 导入是否开始解析
     */
    private boolean resolveBegin = false;

    /**
     * 导入是否解析完毕
     */
    private boolean resolveEnd = false;

    /**
     * 失败日志文件地址
     */
    private String errorLogFileUrl;

    /**
     * excel错误缓存数据
     */
    private Map<Integer, List<String>> logCache = new HashMap<Integer, List<String>>(16);
    /**
     * 错误数据列表
     */
    private List<Map<String, Object>> errorList = new ArrayList<>(10);

    /**
     * @return the dataHead
     */
    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    /**
     * @param dataHead
     *            the dataHead to set
     */
    public void setDataHead(List<Map<Integer, String>> dataHead) {
        this.dataHead = dataHead;
    }

    /**
     * @return the dataQueues
     */
    public LinkedBlockingQueue<Map<Integer, String>> getDataQueues() {
        return dataQueues;
    }

    /**
     * @param dataQueues
     *            the dataQueues to set
     */
    public void setDataQueues(LinkedBlockingQueue<Map<Integer, String>> dataQueues) {
        this.dataQueues = dataQueues;
    }

    /**
     * @return the totalRows
     */
    public int getTotalRows() {
        return totalRows;
    }

    /**
     * @param totalRows
     *            the totalRows to set
     */
    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    /**
     * @return the dealRows
     */
    public int getDealRows() {
        return dealRows;
    }

    /**
     * @param dealRows
     *            the dealRows to set
     */
    public void setDealRows(int dealRows) {
        this.dealRows = dealRows;
    }

    /**
     * @return the saveExcelRows
     */
    public int getSaveExcelRows() {
        return saveExcelRows;
    }

    /**
     * @param saveExcelRows
     *            the saveExcelRows to set
     */
    public void setSaveExcelRows(int saveExcelRows) {
        this.saveExcelRows = saveExcelRows;
    }

    /**
     * @return the failRows
     */
    public int getFailRows() {
        return failRows;
    }

    /**
     * @param failRows
     *            the failRows to set
     */
    public void setFailRows(int failRows) {
        this.failRows = failRows;
    }

    /**
     * @return the resolveBegin
     */
    public boolean isResolveBegin() {
        return resolveBegin;
    }

    /**
     * @param resolveBegin
     *            the resolveBegin to set
     */
    public void setResolveBegin(boolean resolveBegin) {
        this.resolveBegin = resolveBegin;
    }

    /**
     * @return the resolveEnd
     */
    public boolean isResolveEnd() {
        return resolveEnd;
    }

    /**
     * @param resolveEnd
     *            the resolveEnd to set
     */
    public void setResolveEnd(boolean resolveEnd) {
        this.resolveEnd = resolveEnd;
    }

    /**
     * @return the fixHeadHeight
     */
    public Integer getFixHeadHeight() {
        return fixHeadHeight;
    }

    /**
     * @param fixHeadHeight
     *            the fixHeadHeight to set
     */
    public void setFixHeadHeight(Integer fixHeadHeight) {
        this.fixHeadHeight = fixHeadHeight;
    }

    /**
     * @return the errorLogFileUrl
     */
    public String getErrorLogFileUrl() {
        return errorLogFileUrl;
    }

    /**
     * @param errorLogFileUrl
     *            the errorLogFileUrl to set
     */
    public void setErrorLogFileUrl(String errorLogFileUrl) {
        this.errorLogFileUrl = errorLogFileUrl;
    }

    /**
     * @return the startTime
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * @param startTime
     *            the startTime to set
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * @param endTime
     *            the endTime to set
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the logCache
     */
    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    /**
     * @param logCache
     *            the logCache to set
     */
    public void setLogCache(Map<Integer, List<String>> logCache) {
        this.logCache = logCache;
    }

    /**
     * Gets cost cfg import param entity.
     *
     * @return the cost cfg import param entity
     */
    public CostCfgImportParamEntity getCostCfgImportParamEntity() {
        return costCfgImportParamEntity;
    }

    /**
     * Sets cost cfg import param entity.
     *
     * @param costCfgImportParamEntity the cost cfg import param entity
     */
    public void setCostCfgImportParamEntity(CostCfgImportParamEntity costCfgImportParamEntity) {
        this.costCfgImportParamEntity = costCfgImportParamEntity;
    }

    /**
     * Gets error list.
     *
     * @return the error list
     */
    public List<Map<String, Object>> getErrorList() {
        return errorList;
    }

    /**
     * Sets error list.
     *
     * @param errorList the error list
     */
    public void setErrorList(List<Map<String, Object>> errorList) {
        this.errorList = errorList;
    }
}
