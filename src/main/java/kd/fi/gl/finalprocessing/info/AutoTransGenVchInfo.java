package kd.fi.gl.finalprocessing.info;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.finalprocess.info.AbstractSchemeInfo;

/**
 * An auto-transfer scheme (gl_autotrans) being turned into a voucher.
 */
public class AutoTransGenVchInfo extends AbstractSchemeInfo {

    /** Voucher source type of auto transfer. */
    private static final String SOURCE_TYPE = "6";

    public AutoTransGenVchInfo(DynamicObject scheme, OperateOption option) {
        // The book is read from "bookstype" and the voucher type from "vouchertypeid".
        super(scheme, option, "bookstype", "vouchertypeid");
    }

    /**
     * Date of the voucher: the end of the period; null when the period has no end date.
     */
    public Date getBizDate() {
        // The voucher is dated at the last day of the period being processed.
        return getCurPeroid().getDate("enddate");
    }

    /**
     * Description of the voucher: the scheme's description, or its name when none is set.
     */
    public String getVoucherDesc() {
        String desc = getDataEntity().getString("description");
        // A description of only spaces counts as none, and the name is used instead.
        return StringUtils.isBlank(desc) ? getDataEntity().getString("name") : desc;
    }

    /**
     * Description of the entries whose scheme row has none: the voucher's description.
     */
    public String getEntryDefaultDesc() {
        return getVoucherDesc();
    }

    public String getSourceType() {
        return SOURCE_TYPE;
    }

    /**
     * True when transfers into a non-leaf account go to the leaf account whose number (without
     * its first-level part) matches the transferred-out account (leafintype "1").
     */
    public boolean isLeafToLeaf() {
        // Any other value, including empty or null, means no leaf-to-leaf transfer.
        return "1".equals(getDataEntity().getString("leafintype"));
    }
}
