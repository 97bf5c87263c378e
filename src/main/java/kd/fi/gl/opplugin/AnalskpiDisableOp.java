/*
 * Adds AnalskpiDisableValidator to the operation's validators, after the parent plugin has added
 * its own, so that its checks run during the disable operation.
 */
package kd.fi.gl.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.gl.validate.AnalskpiDisableValidator;

/**
 * 分析指标禁用操作插件 - 注册禁用校验器
 */
public class AnalskpiDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AnalskpiDisableValidator());
    }
}
