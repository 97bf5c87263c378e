/*
 * Save operation for reciprocal-init entities: it registers ReciprocalInitSaveValidator and,
 * before the save transaction runs, fills derived fields on each entity. When no account table is
 * set, the account table and local currency are copied from the book that AccSysUtil resolves for
 * the entity's org and book type. If no book is found, those fields stay unset. Every entity is
 * then stamped with the current user as modifier and the current server time as modify date.
 */
package kd.fi.gl.opplugin.reci;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;

public class ReciprocalInitSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ReciprocalInitSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject reciprocalInit = dataEntities[i];

            // A zero id means no account table was chosen; an entity that already has one keeps
            // its values, including curlocal.
            if (reciprocalInit.getLong(GLField.id_("accounttable")) == 0) {
                Long orgId = reciprocalInit.getLong(GLField.id_("org"));
                Long bookTypeId = reciprocalInit.getLong(GLField.id_("booktype"));
                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if(bookInfo != null) {
                    reciprocalInit.set(GLField.id_("accounttable"), bookInfo.getAccountTableId());
                    reciprocalInit.set(GLField.id_("curlocal"), bookInfo.getBaseCurrencyId());
                }
            }

            // 填写修改人 修改时间
            String userId = RequestContext.get().getUserId();
            reciprocalInit.set("modifier_id", Long.valueOf(userId));
            reciprocalInit.set("modifydate", TimeServiceHelper.now());

        }
    }

    
}
