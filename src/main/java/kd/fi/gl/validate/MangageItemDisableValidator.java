package kd.fi.gl.validate;

import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.AnalysisRptUtils;

public class MangageItemDisableValidator extends AbstractValidator{
    @Override
    public void validate() {
        // Reference checks and error reporting are done by the shared utility against this
        // validator's result.
        AnalysisRptUtils.checkExistsRefManageItem(this.dataEntities, this.validateResult);
    }
}
