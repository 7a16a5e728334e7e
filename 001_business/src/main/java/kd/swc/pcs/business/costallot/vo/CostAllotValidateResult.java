/*
 * Holds the outcome of validating one cost allocation row: a fail flag with its code and message,
 * optionally the row object and an allocation value map, plus a lazily created map of named extra
 * values. The batch result in the same package creates these as passing, changes them in place on
 * failure and uses isSuccess to decide which rows pass.
 */
package kd.swc.pcs.business.costallot.vo;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 费用分摊数据 校验结果
 */
public class CostAllotValidateResult {
    /** false=未通用错误, true = 通用错误 */
    private boolean flag;
    /** 错误码 */
    private String code;
    /** 错误消息 */
    private String message;
    /**
     * Row object and allocation values carried with the result; only the five-argument constructor
     * and the setters fill them.
     */
    private DynamicObject dynamicObject;
    private Map<String, Object> allotMap;
    /**
     * Stays null until computeExtraInfosIfAbsent first runs, which any read or write of an extra
     * value triggers.
     */
    private Map<String, Object> extraInfos;

    public CostAllotValidateResult() {
    }

    public CostAllotValidateResult(boolean flag, String code, String message, DynamicObject dynamicObject, Map<String, Object> allotMap) {
        this.flag = flag;
        this.code = code;
        this.message = message;
        this.dynamicObject = dynamicObject;
        this.allotMap = allotMap;
    }

    /**
     * Leaves code null, so isSuccess then depends on the flag alone.
     */
    public CostAllotValidateResult(boolean flag, String message) {
        this.flag = flag;
        this.message = message;
    }

    public Map<String, Object> computeExtraInfosIfAbsent() {
        return extraInfos == null ? (extraInfos = Maps.newHashMapWithExpectedSize(16)) : extraInfos;
    }

    /**
     * The cast is unchecked: asking for the wrong type fails with ClassCastException where the
     * caller uses the value, and a name that was never set gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtraInfo(String name) {
        return (T)computeExtraInfosIfAbsent().get(name);
    }

    public void setExtraInfo(String name, Object value) {
        computeExtraInfosIfAbsent().put(name, value);
    }

    public boolean isSuccess() {
        // A set flag still counts as success when the code is exactly "1". Example: flag true with
        // code "1" passes, while flag true with code null fails.
        return !flag || SWCStringUtils.equals("1", getCode());
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getAllotMap() {
        return allotMap;
    }

    public void setAllotMap(Map<String, Object> allotMap) {
        this.allotMap = allotMap;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // extraInfos is left out of the text.
        return "CostAllotValidateResult{" +
                "flag=" + flag +
                ", code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", dynamicObject=" + dynamicObject +
                ", allotMap=" + allotMap +
                '}';
    }
}
