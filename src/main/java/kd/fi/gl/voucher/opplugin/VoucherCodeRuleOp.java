/*
 * Runs the inherited code-rule steps for vouchers only when the operation option variable
 * "action_code_rule_op" is "true"; otherwise the validator, begin-transaction, end-transaction and
 * return hooks each do nothing.
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.business.plugin.CodeRuleOp;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public class VoucherCodeRuleOp extends CodeRuleOp {

    private boolean canAction() {
        // A missing variable falls back to "false", and Boolean.parseBoolean treats any text other
        // than "true", ignoring case, as false; each hook reads the option again.
        String canAction = getOption().getVariableValue("action_code_rule_op", Boolean.FALSE.toString());
        return Boolean.parseBoolean(canAction);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (canAction()) {
            super.onAddValidators(e);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (canAction()) {
            super.beginOperationTransaction(e);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (canAction()) {
            super.endOperationTransaction(e);
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        if (canAction()) {
            super.onReturnOperation(e);
        }
    }

}
