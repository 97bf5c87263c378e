// Stand-in for the host platform's kd.bos.business.plugin.CodeRuleOp.
package kd.bos.business.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Operation plug-in that numbers the objects by their entity's code rule: in the transaction, before
 * the objects are saved, each object whose number field (billno, else number) is blank gets the next
 * number of the rule for its org.
 */
public class CodeRuleOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        numberBlank(e.getDataEntities());
    }

    /** Gives each object with a blank number the next number of its entity's code rule, if it has one. */
    public static void numberBlank(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            String field = obj.containsProperty("billno") ? "billno" : "number";
            if (!obj.containsProperty(field) || (obj.getString(field) != null && !obj.getString(field).trim().isEmpty())) {
                continue;
            }
            String entity = obj.getDataEntityType().getName();
            String orgId = String.valueOf(orgOf(obj));
            if (CodeRuleServiceHelper.getCodeRule(entity, obj, orgId) != null) {
                obj.set(field, CodeRuleServiceHelper.getNumber(entity, obj, orgId));
            }
        }
    }

    /** The object's org (org, else createorg), or the current org. */
    private static long orgOf(DynamicObject obj) {
        for (String key : new String[]{"org", "createorg"}) {
            if (obj.containsProperty(key) && obj.getLong(key + "_id") != 0L) {
                return obj.getLong(key + "_id");
            }
        }
        return RequestContext.get().getOrgId();
    }
}
