/*
 * Cancels reconciliation on notice entities. It loads voucherentry and checkstatus, then, at the
 * start of the operation transaction, hands the entities to a cancel service chosen by entity
 * name. The operation continues with only the entities that service returns.
 */
package kd.fi.gl.checkstatus;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.gl.checkstatus.service.AbstractNoticeCancelCheckService;
import kd.fi.gl.checkstatus.service.NoticeCancelCheckServiceFactory;

public class NoticeCancelCheckOpService extends AbstractOperationServicePlugIn {

	private static final String[] SELECTFIELDS = { "voucherentry", "checkstatus" };

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		for (String field : SELECTFIELDS) {
			e.getFieldKeys().add(field);
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		AbstractNoticeCancelCheckService cancelCheckService = NoticeCancelCheckServiceFactory
				.getCancelCheckService(this.billEntityType.getName());
		if (null != cancelCheckService) {
			List<DynamicObject> result = cancelCheckService.excute(e.getDataEntities());
			// With no cancel service for the entity, the entities pass through unchanged.
			e.setDataEntities(result.toArray(new DynamicObject[0]));
		}
	}

}
