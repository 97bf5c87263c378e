/*
 * Checks vouchers before audit. Stored statuses and the batch's books are fetched up front, with
 * the books loaded in one query keyed by id. Each voucher is then tested for a closed period, a
 * disabled book and a stored status other than "B". Vouchers that pass every test have their entry
 * rows marked as coming from the database.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherAuditValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setOperationName(ResManager.loadKDString("\t凭证审核", "VoucherAuditValidator_0", "fi-gl-opplugin", new Object[0]));
    }

    @Override
    public void validate() {
        Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
        // Holds distinct book ids, so the query below loads each book once even when many vouchers
        // share it.
        Set<Long> bookId = new HashSet<>(1);

        Map<Long, DynamicObject> bookMap = new HashMap<>(1);

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            bookId.add(voucher.getLong("book_id"));
        }

        // Query rows hold curperiod as a plain id, so it is read with getLong rather than through
        // a nested object.
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,curperiod,enable", new QFilter("id", "in", bookId).toArray());

        for (DynamicObject book : books) {
            bookMap.put(book.getLong("id"), book);
        }

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            DynamicObject book = bookMap.get(voucher.getLong("book_id"));

            Long curPeriodId = book.getLong("curperiod");
            Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
            List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
            if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
                addMessage(entity, ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "VoucherAuditValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (!book.getBoolean("enable")) {
                addMessage(entity, ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherAuditValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else if (!"B".equals(map.get(voucher.getLong("id")))) {
                addMessage(entity, ResManager.loadKDString("提交状态的凭证才能进行审核。", "VoucherAuditValidator_3", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                // Entries are marked only on the branch where every check passed, and only when
                // the voucher type has an entries property.
                if (voucher.getDataEntityType().getProperties().containsKey("entries")) {

                    for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                        entry.getDataEntityState().setFromDatabase(true);
                    }
                }
            }
        }
    }
}
