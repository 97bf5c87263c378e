/*
 * Checks each account book before cash-flow initialization is ended and reports one error for the
 * first rule it fails. A disabled book fails first. Otherwise the current period's number is read
 * again from gl_accountbook, and a missing row or period 1 is rejected. After that, a non-zero
 * cashinitperiod means the book is already done, and a false isendinit means the account balances
 * were never initialized. The org name is put into every message.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.GLField;

/**
 * 现金流量结束初始化校验<br/>
 *
 */
public class CloseInitCashflowValidator extends AbstractValidator {

    /**
     * 账簿已禁用、当前期间为1期、已结束现金流量初始化或科目余额表未初始化时提示错误
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            ILocaleString orgName = book.getLocaleString("org.name");
            if (!book.getBoolean("enable")) {
                addMessage(dataEntity, String.format(
                        ResManager.loadKDString("【%s】该账簿已禁用，不能结束初始化。", "CloseInitCashflowValidator_0",
                                "fi-gl-opplugin", new Object[0]), orgName.getLocaleValue()), ErrorLevel.Error);
            } else {
                /*
                 * 重新查询账簿当前期间的期间号
                 */
                String select = "curperiod.periodnumber periodnumber";
                // The period number is queried separately because the loaded book does not carry
                // curperiod.periodnumber among its prepared fields.
                QFilter idFilter = new QFilter("id", "=", book.getPkValue());
                DynamicObject bk = QueryServiceHelper.queryOne("gl_accountbook", select, new QFilter[] { idFilter });
                // A book that cannot be found again is rejected with the same period-1 message.
                if (bk == null || 1 == bk.getInt("periodnumber")) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("【%s】当前期间为1期，不能进行初始化。",
                            "CloseInitCashflowValidator_2", "fi-gl-opplugin", new Object[0]), orgName.getLocaleValue()),
                            ErrorLevel.Error);
                } else if (book.getLong(GLField.id_("cashinitperiod")) != 0) {
                    addMessage(dataEntity, String.format(
                            ResManager.loadKDString("【%s】已结束初始化，无需重复执行。", "CloseInitCashflowValidator_3",
                                    "fi-gl-opplugin", new Object[0]), orgName.getLocaleValue()), ErrorLevel.Error);
                } else if (!book.getBoolean("isendinit")) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("【%s】科目余额表未初始化，不能结束初始化。",
                            "CloseInitCashflowValidator_4", "fi-gl-opplugin", new Object[0]),
                            orgName.getLocaleValue()), ErrorLevel.Error);
                }
            }
        }
    }
}
