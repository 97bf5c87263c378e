/*
 * Turns the account-book operation into its re-anti-close variant by setting option is_open_period
 * to true before the operation transaction, the same key AntiClosePeriodOp reads to choose reopen
 * mode.
 */
package kd.fi.gl.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 业务操作：账簿，重反结账
 */
public class AntiClosePeriodOpenPeriodOp extends AbstractOperationServicePlugIn {

    private static final String IS_OPEN_PERIOD = "is_open_period";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 设置重反结标识
        this.getOption()
                .setVariableValue(IS_OPEN_PERIOD, Boolean.TRUE.toString());
    }

}
