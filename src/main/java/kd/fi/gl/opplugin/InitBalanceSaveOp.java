/*
 * Saves initial-balance rows, replacing other stored rows with the same key and recording key
 * changes. beforeExecuteOperationTransaction collects ids of stored rows that share org, book
 * type, account table, account master, assist group, currency and measure unit with an entity
 * being saved. beginOperationTransaction deletes those rows and, for edited rows whose
 * InitBalanceKey changed, builds deleted-marker rows from the stored version.
 * endOperationTransaction saves the markers, and each hook reads state the previous one set, so
 * they rely on that order.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.balcal.InitBalanceKey;
import kd.fi.gl.constant.InitBalance;

public class InitBalanceSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Ids of stored duplicates found before the transaction and deleted at its start.
     */
    private Set<Long> existIds;

	/**
	 * Marker rows for edited balances whose key changed; null until beginOperationTransaction
	 * runs.
	 */
	private List<DynamicObject> needSaveEditObject;

	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new InitBalanceSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        this.existIds = new HashSet<>();
        for (DynamicObject initBalance : dataEntities) {
            // The id filter excludes the entity's own stored row, and the account is matched by
            // master id, so a row on another account with the same master also counts as a
            // duplicate.
            QFilter[] filters = {new QFilter("id", "!=", initBalance.getLong("id")),
                new QFilter("org", "=", initBalance.getLong(InitBalance.id_("org"))),
                new QFilter("booktype", "=",
                    initBalance.getLong(InitBalance.id_("booktype"))),
                new QFilter("accounttable", "=",
                    initBalance.getLong(InitBalance.id_("accounttable"))),
                new QFilter("account.masterid", "=",
                    initBalance.getLong("account.masterid")),
                new QFilter("assgrp", "=", initBalance.getLong(InitBalance.id_("assgrp"))),
                new QFilter("currency", "=",
                    initBalance.getLong(InitBalance.id_("currency"))),
                new QFilter("measureunit", "=",
                    initBalance.getLong(InitBalance.id_("measureunit")))};

            DynamicObjectCollection existBals =
                QueryServiceHelper.query("gl_initbalance", "id", filters);

            // Collected into a set, so a row matched by several entities is deleted once.
            this.existIds.addAll(existBals.stream().mapToLong(x -> x.getLong("id")).boxed()
                .collect(Collectors.toList()));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (this.existIds.size() > 0) {
            DeleteServiceHelper.delete("gl_initbalance",
                new QFilter[] {new QFilter("id", "in", this.existIds)});
		}

		DynamicObject[] entitys = e.getDataEntities();
		this.needSaveEditObject = new ArrayList<>(entitys.length);
		for (DynamicObject newDyn : entitys) {
			// Only entities loaded from the database can have a stored version to compare; new
			// entities queue nothing here.
			boolean fromDatabase = newDyn.getDataEntityState().getFromDatabase();
			if (fromDatabase) {
				Object pkValue = newDyn.getPkValue();
				DynamicObject oldDyn = null;
				try {
					oldDyn = BusinessDataServiceHelper.loadSingle(pkValue, "gl_initbalance");
				} catch (Exception ex) {
					// 数据可能已不存在，此时 oldDyn 保持为 null
				}
				if (oldDyn != null) {
					// 编辑不为null才走
					InitBalanceKey newBalEntity = new InitBalanceKey(newDyn);
					InitBalanceKey oldBalEntity = new InitBalanceKey(oldDyn);
					// An unchanged key queues nothing; a changed one queues a marker built from
					// the stored, pre-edit values.
					if (!newBalEntity.equals(oldBalEntity)) {
						this.needSaveEditObject.add(createDeletedInitBalance(oldDyn));
					}
				}
			}
		}
	}

	/**
	 * Builds a new, unsaved gl_initbalance object holding only the ids of the source's key
	 * references and local currency, with isdeleted set; amounts and the source id are not copied.
	 * InitBalanceDeleteOp uses it too.
	 */
	static DynamicObject createDeletedInitBalance(DynamicObject oldDyn) {
		// 原始值为旧的，
		DynamicObject saveOldDyn = BusinessDataServiceHelper.newDynamicObject("gl_initbalance");
		saveOldDyn.set("org", oldDyn.getLong(InitBalance.id_("org")));
		saveOldDyn.set("booktype", oldDyn.getLong(InitBalance.id_("booktype")));
		saveOldDyn.set("account", oldDyn.getLong(InitBalance.id_("account")));
		saveOldDyn.set("accounttable", oldDyn.getLong(InitBalance.id_("accounttable")));
		saveOldDyn.set("currency", oldDyn.getLong(InitBalance.id_("currency")));
		saveOldDyn.set("assgrp", oldDyn.getLong(InitBalance.id_("assgrp")));
		saveOldDyn.set("measureunit", oldDyn.getLong(InitBalance.id_("measureunit")));
		saveOldDyn.set("curlocal", oldDyn.getLong(InitBalance.id_("curlocal")));
		saveOldDyn.set("isdeleted", true);
		return saveOldDyn;
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// The list is null when beginOperationTransaction did not run; an empty list is still
		// passed to save as an empty array.
		if (this.needSaveEditObject != null) {
			SaveServiceHelper.save(this.needSaveEditObject.toArray(new DynamicObject[0]));
		}
	}
}
