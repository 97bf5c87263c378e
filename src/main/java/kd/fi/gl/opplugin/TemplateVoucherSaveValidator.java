/*
 * Validator bound to entity "gl_templatevoucher" whose validate adds no messages, so it rejects
 * nothing.
 */
package kd.fi.gl.opplugin;

import kd.bos.entity.validate.AbstractValidator;

public class TemplateVoucherSaveValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setEntityKey("gl_templatevoucher");
    }

    @Override
    public void validate() {

    }

}
