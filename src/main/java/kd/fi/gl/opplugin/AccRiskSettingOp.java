/*
 * Saves account risk settings and applies pending account removals. A validator first requires
 * each setting to have accounts. Inside the transaction, each entity's accedit string is
 * deserialized into a map from setting id to the account ids to remove. Those accounts are
 * stripped from the loaded gl_bill_accriskset rows and the rows are saved. Any row left with no
 * accounts is then deleted, and accedit is cleared.
 */
package kd.fi.gl.opplugin;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.GLUtil;

public class AccRiskSettingOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.getValidators().add(new AccRiskSettingValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        //处理移除科目
        for (DynamicObject dataEntity : dataEntities) {
            String accEdit = dataEntity.getString("accedit");
            if (StringUtils.isBlank(accEdit)) {
                continue;
            }

            // For example, a map of {100=[7,8]} removes accounts 7 and 8 from setting 100. A key
            // with no stored row loads nothing and is ignored.
            Map<Long, Set<Long>> riskAccMap = (Map)GLUtil.fromSerializedString(accEdit);
            QFilter filter = new QFilter("id", "in", riskAccMap.keySet());
            DynamicObject[] cols = BusinessDataServiceHelper.load("gl_bill_accriskset", "id,accounts", new QFilter[]{filter});

            //移除科目
            for (DynamicObject col : cols) {
                long id = col.getLong("id");
                Set<Long> rmvAccSet = riskAccMap.get(id);

                DynamicObjectCollection accounts = col.getDynamicObjectCollection("accounts");
                // fbasedataid_id is the id of the account referenced by each entry in the
                // multi-select collection.
                accounts.removeIf(x -> rmvAccSet.contains(x.getLong("fbasedataid_id")));
            }

            SaveServiceHelper.save(cols);

            //如果所有科目都被移除了，则删除配置
            long[] emptyRiskIds = Stream.of(cols)
                    .filter(x -> x.getDynamicObjectCollection("accounts").size() == 0)
                    .mapToLong(y -> y.getLong("id")).toArray();
            // The emptied rows are saved first and then deleted outright. With no empty rows, the
            // in-filter receives an empty array.
            DeleteServiceHelper.delete("gl_bill_accriskset", new QFilter[]{new QFilter("id", "in", emptyRiskIds)});

            // Clearing accedit keeps the same removals from being applied again on a later save.
            dataEntity.set("accedit", "");
        }
    }
}
