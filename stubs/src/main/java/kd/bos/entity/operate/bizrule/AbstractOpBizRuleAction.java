// Stand-in for the host platform's kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/** Base of business-rule actions: an operation plug-in that carries the rule it was configured with. */
public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
    private OpBizRule bizRule;

    public OpBizRule getBizRule() {
        return bizRule;
    }

    /** Set by the operation pipeline when it creates the action. */
    public void setBizRule(OpBizRule bizRule) {
        this.bizRule = bizRule;
    }
}
