/*
 * Collects validation outcomes for a batch of cost allocation rows keyed by row ID, alongside the
 * rows themselves, and answers batch-wide questions about them. Callers seed it with the rows and
 * mark single rows through fail or the whole batch through allFail. They then read successTaskMap,
 * the fail checks, failSize or allMessagesWithDetails. Per-row results live in resultMap and are
 * created on demand as passing, so a row never marked failed counts as passing. The batch flag,
 * code and message list describe a failure of the whole batch, and a set flag makes isAllFail,
 * isAnyFail and isAnyFlag return true whatever the rows hold.
 */
package kd.swc.pcs.business.costallot.vo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 费用分摊数据 批量校验结果
 */
public class CostAllotValidateBatchResult {
    /** 操作标识 */
    private String operateKey;
    /** false=未通用错误, true = 通用错误 */
    private boolean flag;
    /** 错误码 */
    private String code;
    /** 错误消息 */
    private List<String> messages;
    /** key = 待校验行ID, value = 校验结果 */
    private Map<Long, CostAllotValidateResult> resultMap;
    /** 待校验摊销数据 */
    private Map<Long, DynamicObject> taskMap;

    public CostAllotValidateBatchResult() {
        taskMap = Maps.newHashMapWithExpectedSize(16);
        resultMap = Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * Stores the given map itself, not a copy, and seeds one passing result per row (flag false,
     * empty message), so every row is in successTaskMap until it is failed; taskMap must not be
     * null.
     */
    public CostAllotValidateBatchResult(Map<Long, DynamicObject> taskMap) {
        this.taskMap = taskMap;
        resultMap = Maps.newHashMapWithExpectedSize(taskMap.size());
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            resultMap.put(entry.getKey(), new CostAllotValidateResult(false, ""));
        }
    }

    /**
     * 获取校验结果
     * @param taskId 待校验的数据行ID
     * @return 单行验证结果
     */
    public CostAllotValidateResult resultOf(Long taskId) {
        // Returns the live result object, so callers change it in place; an unknown ID gets a new
        // passing result stored under it, which then also counts in isAllFail, failSize and the
        // other scans.
        return computeResultMapIfAbsent().computeIfAbsent(taskId, ky -> new CostAllotValidateResult(false, ""));
    }

    /**
     * 获取待校验的数据
     * @param taskId 待校验行ID
     * @return 当前行数据
     */
    public DynamicObject taskOf(Long taskId) {
        // Called here only for its lazy-creation side effect; the lookup below returns null for an
        // ID not in taskMap.
        computeResultMapIfAbsent();
        return taskMap.get(taskId);
    }

    /**
     * Keeps the rows whose result passes, in a new map; a row with no result gets a passing one
     * through resultOf, so this call can add entries to resultMap. Example: rows 1, 2 and 3 with
     * only row 2 failed give a map of rows 1 and 3.
     */
    public Map<Long, DynamicObject> successTaskMap() {
        computeTaskMapIfAbsent();
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(taskMap.size());
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            CostAllotValidateResult res = resultOf(entry.getKey());
            if (res.isSuccess()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * 设置单条数据校验失败
     * @param taskId 待校验行ID
     */
    public void fail(long taskId, String message, String code) {
        // The long ID is boxed to Long for the lookup; an unknown ID gets its result created first
        // and then failed, so failing a row that is not in taskMap still raises failSize.
        CostAllotValidateResult result = resultOf(taskId);
        result.setFlag(true);
        result.setMessage(message);
        result.setCode(code);
    }

    /**
     * 设置所有数据校验失败
     */
    public void allFail(String message, String code) {
        // The batch flag makes every fail check return true, even for rows added after this call;
        // the code is kept on the batch as well as on each row.
        flag = true;
        this.code = code;
        // Only rows already in resultMap are marked failed with the message. Rows added later
        // through resultOf start out passing.
        for (Map.Entry<Long, CostAllotValidateResult> entry : computeResultMapIfAbsent().entrySet()) {
            CostAllotValidateResult result = entry.getValue();
            result.setFlag(true);
            result.setMessage(message);
            result.setCode(code);
        }
        // The message is kept on the batch list as well as on each row, so allMessagesWithDetails
        // repeats a non-empty message once for the batch plus once per row known at this point.
        computeMessagesIfAbsent().add(message);
    }

    /**
     * 是否全部校验失败校验结果
     * @return true=全部失败，false=存在一条校验成功的数据
     */
    public boolean isAllFail() {
        if (flag) {
            return true;
        }
        // A row passes when its flag is clear or its code is "1", and one passing row is enough to
        // return false. With no rows at all the loop finds none, so an empty batch counts as all
        // failed.
        Map<Long, CostAllotValidateResult> results = computeResultMapIfAbsent();
        for (Map.Entry<Long, CostAllotValidateResult> entry : results.entrySet()) {
            if (entry.getValue().isSuccess()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否存在校验失败的数据
     * @return true=存在失败的数据，false=全部校验成功
     */
    public boolean isAnyFail() {
        if (flag) {
            return true;
        }
        // With no rows this returns false, and a flagged row whose code is "1" does not count as a
        // failure here.
        Map<Long, CostAllotValidateResult> results = computeResultMapIfAbsent();
        for (Map.Entry<Long, CostAllotValidateResult> entry : results.entrySet()) {
            if (!entry.getValue().isSuccess()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyFlag() {
        if (this.flag) {
            return true;
        }
        // Unlike isAnyFail, this reads the raw row flag, so a flagged row with code "1" makes it
        // return true where isAnyFail would return false.
        Map<Long, CostAllotValidateResult> results = computeResultMapIfAbsent();
        for (Map.Entry<Long, CostAllotValidateResult> entry : results.entrySet()) {
            if (entry.getValue().isFlag()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取验证失败的数量
     */
    public int failSize() {
        // The batch flag is not counted; allFail marks the rows it knows as failed.
        int result = 0;
        Map<Long, CostAllotValidateResult> results = computeResultMapIfAbsent();
        for (Map.Entry<Long, CostAllotValidateResult> entry : results.entrySet()) {
            // Uses the same pass test as isAllFail. Example: three rows, one failed with code null
            // and one flagged with code "1", give a count of 1.
            if (!entry.getValue().isSuccess()) {
                result++;
            }
        }
        return result;
    }

    /**
     * 查询所有错误消息
     */
    public List<String> allMessagesWithDetails() {
        // Row messages are added to a copy of the batch list, so the stored list stays as it is.
        List<String> result = Lists.newArrayList(computeMessagesIfAbsent());
        // Rows are visited in hash map order, so row messages follow the batch messages in no set
        // order; null or empty messages, such as the "" that seeded rows start with, are skipped.
        computeResultMapIfAbsent().forEach((ky, val) -> {
            if (!StringUtils.isEmpty(val.getMessage())) {
                result.add(val.getMessage());
            }
        });
        return result;
    }

    public Map<Long, CostAllotValidateResult> computeResultMapIfAbsent() {
        // Creating the result map also makes sure taskMap exists.
        if (resultMap == null) {
            resultMap = Maps.newHashMapWithExpectedSize(16);
            computeTaskMapIfAbsent();
        }
        return resultMap;
    }

    public Map<Long, DynamicObject> computeTaskMapIfAbsent() {
        if (taskMap == null) {
            taskMap = Maps.newHashMapWithExpectedSize(16);
        }
        return taskMap;
    }

    public List<String> computeMessagesIfAbsent() {
        if (messages == null) {
            // The starting capacity follows the current row count.
            messages = Lists.newArrayListWithExpectedSize(computeTaskMapIfAbsent().size());
        }
        return messages;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The plain getters return the fields as they are and can return null, while the
     * compute...IfAbsent methods never return null.
     */
    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public Map<Long, CostAllotValidateResult> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Long, CostAllotValidateResult> resultMap) {
        this.resultMap = resultMap;
    }

    public Map<Long, DynamicObject> getTaskMap() {
        return taskMap;
    }

    public void setTaskMap(Map<Long, DynamicObject> taskMap) {
        this.taskMap = taskMap;
    }
}
