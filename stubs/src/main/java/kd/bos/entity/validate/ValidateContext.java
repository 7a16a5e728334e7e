// Stand-in for the host platform: what a validator knows of the run it is part of.
package kd.bos.entity.validate;

public class ValidateContext {

    private final ValidateResultCollection validateResults;

    public ValidateContext(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
