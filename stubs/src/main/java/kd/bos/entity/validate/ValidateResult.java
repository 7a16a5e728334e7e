// Stand-in for the host platform: the messages one validator reported.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public ValidateResult() {
    }

    public ValidateResult(Collection<OperateErrorInfo> errorInfos) {
        allErrorInfo.addAll(errorInfos);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public boolean hasError() {
        return allErrorInfo.stream().anyMatch(OperateErrorInfo::isError);
    }
}
