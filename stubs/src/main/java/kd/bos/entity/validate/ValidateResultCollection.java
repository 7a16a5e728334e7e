// Stand-in for the host platform: the validators' results so far.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ValidateResultCollection {

    private final List<ValidateResult> validateResults = new ArrayList<>();

    public List<ValidateResult> getValidateResults() {
        return validateResults;
    }

    public void addValidateResult(ValidateResult result) {
        validateResults.add(result);
    }

    /** The results that hold at least one error; warnings alone do not count. */
    public List<ValidateResult> getValidateErrors() {
        return validateResults.stream().filter(ValidateResult::hasError).collect(Collectors.toList());
    }
}
