// Stand-in for the host platform's kd.bos.ext.fi.ai.DapValidator.
package kd.bos.ext.fi.ai;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Host guard for deleting vouchers generated from business bills. The stand-in has no business-bill
 * module behind the tracker, so it has no rule to apply and accepts every voucher.
 */
public class DapValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
