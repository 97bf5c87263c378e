/*
 * Checks cash-flow items that are being enabled. Only one item and its children may carry the
 * exchange-rate flag within the items visible to a use org. Each flagged item is compared with the
 * ids of all flagged gl_cashflowitem records visible to its use org. The base-data filter is
 * cached per use org for the length of one validate call.
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CashFlowItemEnablePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			public void validate() {
				Map<Long, QFilter> baseDataFilterMap = new HashMap<>();
				for (ExtendedDataEntity entity : this.dataEntities) {
					DynamicObject dyo = entity.getDataEntity();
					long useorgId = dyo.getLong("useorg_id");
					boolean exchangeRate = dyo.getBoolean("isexchangerate");
					// Items without the exchange-rate flag are not checked at all.
					QFilter qids = null;
					if (exchangeRate) {
						if (baseDataFilterMap.get(useorgId) == null) {
							qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", useorgId);
							baseDataFilterMap.put(useorgId, qids);
						} else
							qids = baseDataFilterMap.get(useorgId);
						QFilter prefit = new QFilter("isexchangerate", "=", true);
						List<Object> rids = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem",
								new QFilter[] { qids, prefit }, null, -1);
						Object parentid = dyo.getLong("parent_id");
						Object selfid = dyo.getLong("id");
						// The item passes if no flagged item exists, if its parent is flagged, or
						// if it is the only flagged item. For example, flagged ids {5} with item 7
						// under parent 5 pass, while flagged ids {3, 7} with item 7 under parent 5
						// raise the error.
						if (!rids.isEmpty() && !rids.contains(parentid) && !(rids.size() == 1 && rids.contains(selfid))) {
							this.addErrorMessage(
									entity, ResManager.loadKDString(
											"汇率变动产生的现金流量只有被一个现金流量项目和它的下级勾选，其他现金流量项目不能被勾选",
											"CashFlowItemEnablePlugin_0", "fi-gl-opplugin"));
						}
					}
				}
			}
		});
	}
}
