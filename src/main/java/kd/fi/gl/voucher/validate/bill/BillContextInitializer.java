/*
 * Prepares per-voucher state before the other voucher validators run, and never reports an error.
 * It reads the org's amount-not-required setting and the account table id from caches on the
 * shared context; the account table id is keyed by org, book type and period. It gives the voucher
 * an empty account master id list and a fresh entries summary for sumEntry to fill. For vouchers
 * loaded from the database, it also records the primary keys of their stored entries.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class BillContextInitializer implements IVoucherValidator {
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		long orgId = vchExtDataEntityWrapper.getOrgId();
		// A fresh list and a fresh summary per call keep totals from one voucher from leaking into
		// the next.
		vchExtDataEntityWrapper.setAcAccMasterIdList(new ArrayList<>(10));
		vchExtDataEntityWrapper.setAmountNonMustInput((Boolean) voucherContext.getAmountNonMustInputConfigCache().get(orgId));
		vchExtDataEntityWrapper.setCurAccountTableId((Long) voucherContext.getAccTabIdCache()
				.get(OrgBookTypeUtil.createGroupKey(new Long[]{orgId, vchExtDataEntityWrapper.getBookTypeId(), vchExtDataEntityWrapper.getPeriodId()})));
		vchExtDataEntityWrapper.setVoucherEntriesSummary(new VoucherEntriesSummary());
		if(vchExtDataEntityWrapper.isFromDb()){
			// Only vouchers loaded from the database have stored entry primary-key snapshots to
			// collect.
			vchExtDataEntityWrapper.setEntryOidSet(getEntryOidSet(vchExtDataEntityWrapper.getDyn(),voucherContext.getVchDynType()));
		}
		return ValidateResult.create();
	}

	private Set<Object> getEntryOidSet(DynamicObject vchDyn, DynamicObjectType vchDynType) {
		return (Set<Object>) vchDynType.getPkSnapshot(vchDyn).Snapshots
				.stream()
				.filter(x-> x.TableName.equalsIgnoreCase("t_gl_voucherentry") && ((PkSnapshot) vchDynType.getPkSnapshot(vchDyn).Snapshots.get(1)).Oids!= null)
				.flatMap(x-> Arrays.stream(((PkSnapshot) vchDynType.getPkSnapshot(vchDyn).Snapshots.get(1)).Oids))
				.collect(Collectors.toSet());
	}

}
