/*
 * Checks each account book before balance anti-initialisation and records at most one error per
 * book. The checks form an else-if chain. A disabled book is reported only as disabled. Next, the
 * current period must be the start period or the start period must be history-opened. Then
 * isendinit must still be set. Finally, a book with a non-zero cashinitperiod passes only if a
 * fresh query finds that its current period number is 1.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.AccountBook;

/*****
 * @Description 余额反初始化校验
 */
public class AntiCloseInitBalanceValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            if (!book.getBoolean(("enable"))) {
                addMessage(dataEntity, ResManager.loadKDString("账簿已禁用，不能反初始化", "AntiCloseInitBalanceValidator_0", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (!isBeginPeriod(book)) {
                addMessage(dataEntity, ResManager.loadKDString("当前期间不等于初始期间，不能做反初始化操作。", "AntiCloseInitBalanceValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (!book.getBoolean("isendinit")) {
                addMessage(dataEntity, ResManager.loadKDString("已反初始化，无需重复执行", "AntiCloseInitBalanceValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (book.getLong(AccountBook.id_("cashinitperiod")) != 0) {
                // 已结束现金流量初始化时，仅当前期间为第1期才允许反初始化
                String select = "curperiod.periodnumber periodnumber";
                // Reads the period number of curperiod from the database by the book's id. A
                // missing row is reported the same way as a period other than 1.
                QFilter idFilter = new QFilter("id", "=", book.getPkValue());
                DynamicObject bk = QueryServiceHelper.queryOne("gl_accountbook", select, new QFilter[]{idFilter});
                if (bk == null || 1 != bk.getInt("periodnumber")) {
                    addMessage(dataEntity, ResManager.loadKDString("已结束现金流量初始化，不能反初始化", "AntiCloseInitBalanceValidator_3", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    private boolean isBeginPeriod(DynamicObject book) {
        long curPeriod = book.getLong(AccountBook.id_("curperiod"));
        long startPeriod = book.getLong(AccountBook.id_("startperiod"));
        // Returns true when the current period equals the start period, or when ClosePeriodUtils
        // reports the start period as history-opened for the book's org and book type.
        return curPeriod == startPeriod || ClosePeriodUtils.isHistoryOpenedPeriod(
            book.getLong(AccountBook.id_("org")),
            book.getLong(AccountBook.id_("bookstype")),
            startPeriod);
    }
}
