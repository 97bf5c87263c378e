// Stand-in for the host platform's kd.bos.entity.validate.ValidateContext.
package kd.bos.entity.validate;

public class ValidateContext {
    private final ValidateResultCollection results;

    public ValidateContext(ValidateResultCollection results) {
        this.results = results;
    }

    public ValidateResultCollection getValidateResults() {
        return results;
    }
}
