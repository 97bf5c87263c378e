package kd.fi.gl.notice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Notice helpers.
 */
public class NoticeUtils {

    private static final String[] NOTICE_ENTITIES = {"gl_acnotice", "gl_cfnotice"};

    /**
     * Deletes every notice of the vouchers, in every org's copy.
     */
    public static void deleteNoticeByVoucherIds(String noticeEntity, List<Long> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        // Unlike NoticeDecider, this deletes checked notices too.
        DeleteServiceHelper.delete(noticeEntity, new QFilter[]{new QFilter("voucher", "in", voucherIds)});
    }

    /**
     * The vouchers among the given ones that have a checked AC or CF notice.
     */
    public static Set<Long> getNoticeCheckedVoucherIdSet(List<Long> voucherIds) {
        Set<Long> checkedVoucherIds = new HashSet<>();
        if (voucherIds == null || voucherIds.isEmpty()) {
            return checkedVoucherIds;
        }
        QFilter voucherFilter = new QFilter("voucher", "in", voucherIds);
        // Checked means checkstatus "1". Notices built by NoticeDecider start at "0".
        QFilter checkedFilter = new QFilter("checkstatus", "=", "1");
        for (String noticeEntity : NOTICE_ENTITIES) {
            // A voucher with checked notices in both entities is returned once.
            for (DynamicObject row : QueryServiceHelper.query(noticeEntity, "voucher",
                    new QFilter[]{voucherFilter, checkedFilter})) {
                checkedVoucherIds.add(row.getLong("voucher"));
            }
        }
        return checkedVoucherIds;
    }

    /**
     * Length of the text counting each Chinese character as 2 and any other character as 1.
     */
    public static int getChineseStrLen(String str) {
        if (str == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Only U+4E00 to U+9FA5 count as 2. Other characters count 1 per char, so a character
            // outside the BMP (two chars) counts 2. For example, two Latin letters and two
            // characters from the range give 2 + 4 = 6.
            len += (c >= '\u4e00' && c <= '\u9fa5') ? 2 : 1;
        }
        return len;
    }
}
