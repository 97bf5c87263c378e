/*
 * Carries a cancel flag through nested validation stages, each level pointing at the argument of
 * the stage that created it.
 */
package kd.fi.gl.validate.bigdata;

public class ValidateArg {

    private boolean cancel = false;
    private final ValidateScope validateScope;

    private ValidateArg parent;

    public ValidateArg(ValidateScope validateScope) {
        this.validateScope = validateScope;
    }

    public ValidateArg(ValidateScope validateScope, ValidateArg parent) {
        this.validateScope = validateScope;
        this.parent = parent;
    }

    /**
     * Reports only this argument's own flag and never consults the parent, so a cancel is seen
     * only by code that checks this same argument.
     */
    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ValidateScope getValidateScope() {
        return validateScope;
    }


    public ValidateArg getParent() {
        return parent;
    }

    public void setParent(ValidateArg parent) {
        this.parent = parent;
    }
}
