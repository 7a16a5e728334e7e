// Stand-in for the host platform: the base of the validators an operation runs.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private OperateOption option;

    private String operateKey;

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private ValidateContext validateContext;

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    private final List<ExtendedDataEntity> errorEntities = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation service before validate(). */
    public void initialize(OperateOption option, String operateKey, ExtendedDataEntity[] dataEntities,
            ValidateContext validateContext) {
        this.option = option;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.validateContext = validateContext;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return new ValidateResult(errorInfos);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, OperateErrorInfo.ERROR);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, OperateErrorInfo.ERROR);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, OperateErrorInfo.FATAL);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, OperateErrorInfo.WARNING);
    }

    private void add(ExtendedDataEntity dataEntity, String message, String level) {
        errorInfos.add(new OperateErrorInfo(dataEntity.getBillPkId(), message, level));
        errorEntities.add(dataEntity);
    }

    /** The records that got an error: they drop out of the operation. */
    public List<ExtendedDataEntity> getErrorEntities() {
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (int i = 0; i < errorInfos.size(); i++) {
            if (errorInfos.get(i).isError()) {
                failed.add(errorEntities.get(i));
            }
        }
        return failed;
    }
}
