// Stand-in for the host platform's kd.bos.entity.operate.bizrule.OpBizRule.
package kd.bos.entity.operate.bizrule;

/** A business rule hung on an operation: its parameter text as configured. */
public class OpBizRule {
    private final String parameter;

    public OpBizRule(String parameter) {
        this.parameter = parameter;
    }

    public String getParameter() {
        return parameter;
    }
}
