/*
 * Checks each account book before cash-flow anti-initialization and adds at most one Error message
 * per book. The tests run in order: the book is disabled; its cash init period is 0, so it is
 * already anti-initialized; or its current period differs from the cash init period while that
 * period is not a history-opened period. The organization name is put into the message only when
 * more than one book is validated at once.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.GLField;

public class AntiCloseInitCashFlowValidator extends AbstractValidator {

	@Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject book = dataEntity.getDataEntity();

            ILocaleString oriOrgName = book.getLocaleString("org.name");
            // A missing localized name leaves orgName null; the name is only placed into messages
            // when several books are validated together.
            String orgName = oriOrgName != null ? oriOrgName.getLocaleValue() : null;

            // 未启用
            if (!book.getBoolean("enable")) {
                this.addMessage(dataEntity, String.format(
                        ResManager.loadKDString("【%s】该账簿已禁用，不能反初始化", "AntiCloseInitCashFlowValidator_1",
                                "fi-gl-opplugin", new Object[0]),
                        this.dataEntities.length > 1 ? orgName : ""), ErrorLevel.Error);

            }
            // Cashinit_period为0，说明尚未初始化
            else if (book.getLong(GLField.id_("cashinitperiod")) == 0L) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("%s已反初始化，无需重复执行",
                        "AntiCloseInitCashFlowValidator_2", "fi-gl-opplugin", new Object[0]),
                        this.dataEntities.length > 1 ? String.format("【%s】", orgName) : ""), ErrorLevel.Error);
            }
            // 非历史开放期间，且当前期间不是初始化期间
            else if (book.getLong(GLField.id_("cashinitperiod")) != book.getLong(GLField.id_("curperiod"))
                    && !ClosePeriodUtils.isHistoryOpenedPeriod(book.getLong(GLField.id_("org")),
                    book.getLong(GLField.id_("bookstype")),
                    book.getLong(GLField.id_("cashinitperiod")))) {
                // Reached only when both tests hold, so a book passes if its current period equals
                // the cash init period or the cash init period is listed as history-opened.
                this.addMessage(dataEntity,
                        String.format(ResManager.loadKDString("%s当前期间非初始化期间，不能执行反初始化操作",
                                "AntiCloseInitCashFlowValidator_3", "fi-gl-opplugin", new Object[0]),
                                this.dataEntities.length > 1 ? String.format("【%s】", orgName) : ""),
                        ErrorLevel.Error);
            }
        }
    }
}
