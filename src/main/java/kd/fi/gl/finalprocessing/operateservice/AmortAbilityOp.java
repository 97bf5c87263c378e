/*
 * After the enable or disable operation's transaction, writes an amortization status code for each
 * scheme straight to t_gl_voucheramortscheme, in one batch through the fi route. On enable the
 * code is derived from the amortized and planned periods; on disable every scheme gets 4.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class AmortAbilityOp extends AbstractOperationServicePlugIn {

	private static final String ENABLE = "enable";
	private static final String DISABLE = "disable";
	private static final String STATUS = "status";
	private static final String PLAN_PERIOD = "planperiod";
	private static final String AMORTED_PERIOD = "amortperiod";

	private static final String updateSql = "update t_gl_voucheramortscheme set famortstatus=? where fid=?;";
	private static final DBRoute FI = DBRoute.of("fi");

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		// Loads the period fields that are read when deriving the status on enable.
		e.getFieldKeys().addAll(Arrays.asList(PLAN_PERIOD, AMORTED_PERIOD, STATUS));
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] schemes = e.getDataEntities();

		List<Object[]> paramList = new ArrayList<>(schemes.length);

		switch (operationKey) {
		case ENABLE:
			Arrays.stream(schemes).forEach(scheme -> {
				// The checks run in order, so a zero amortized period gives 1 even when the plan
				// period is also zero. Otherwise a zero plan period gives 3, and anything else
				// gives 2; for example, amortized 2 with plan 10 gives 2.
				if (scheme.getBigDecimal(AMORTED_PERIOD).compareTo(new BigDecimal(0)) == 0) {
					//未摊销
					paramList.add(new Object[] { "1", scheme.getPkValue() });
				} else if (scheme.getBigDecimal(PLAN_PERIOD).compareTo(new BigDecimal(0)) == 0)  {
					//全部摊销
					paramList.add(new Object[] { "3", scheme.getPkValue() });
				} else {
					paramList.add(new Object[] { "2", scheme.getPkValue() });
				}
			});
			break;
		case DISABLE:
			Arrays.stream(schemes).forEach(scheme -> paramList.add(new Object[] { "4", scheme.getPkValue() }));
			break;
		}

		// For any other operation key the list stays empty, so the batch carries no rows.
		DB.executeBatch(FI, updateSql, paramList);
	}
}
