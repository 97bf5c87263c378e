/*
 * Deletes initial-balance rows while leaving a marker for each. A validator refuses the whole
 * batch once the book has ended initialization. After the delete, a new row flagged isdeleted and
 * carrying the old key fields is saved for every removed record. onPreparePropertys loads the
 * fields that endOperationTransaction copies into those marker rows.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.constant.InitBalance;

public class InitBalanceDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These are the key fields createDeletedInitBalance reads from each deleted entity to
		// build its marker row.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("booktype");
		fieldKeys.add("account");
		fieldKeys.add("accounttable");
		fieldKeys.add("assgrp");
		fieldKeys.add("measureunit");
		fieldKeys.add("currency");
		fieldKeys.add("curlocal");
	}

	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
            @Override
			public void validate() {
                // Only the first entity's org and book type are read, and the result applies to
                // every entity, so the batch is treated as one book; an empty batch or a book that
                // is not found adds no error.
                boolean isEndInit = false;
                if (this.dataEntities.length > 0) {
                    ExtendedDataEntity dataEntity = this.dataEntities[0];
                    DynamicObject obj = dataEntity.getDataEntity();
                    long org = obj.getLong(InitBalance.id_("org"));
                    long booktype = obj.getLong(InitBalance.id_("booktype"));
                    DynamicObject book = AccSysUtil.loadSingleBook(org, booktype, "isendinit");
                    isEndInit = book != null && book.getBoolean("isendinit");
                }
				if (isEndInit) {
					Stream.of(this.dataEntities)
							.forEach(entity -> addErrorMessage(entity,
									ResManager.loadKDString("已结束初始化，不允许删除",
											"InitBalanceDeleteOp_0", "fi-gl-opplugin", new Object[0])));
				}
            }
		});

    }

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// One marker per deleted record, built by InitBalanceSaveOp.createDeletedInitBalance and
		// saved in a single call.
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> saveDeleteds = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObject newDynObj = InitBalanceSaveOp.createDeletedInitBalance(dataEntity);
			saveDeleteds.add(newDynObj);
		}
		SaveServiceHelper.save(saveDeleteds.toArray(new DynamicObject[0]));
	}
}
