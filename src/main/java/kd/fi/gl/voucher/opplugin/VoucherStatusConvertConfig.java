/*
 * Maps an operation name to the bill status a voucher must have, returning an empty string for
 * operations that are not listed.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashMap;
import java.util.Map;

/**
 * 单据状态转换配置，按操作获取对应单据状态
 */
public class VoucherStatusConvertConfig {
    private static final Map<String, String> STATUS_MAP = new HashMap<>();

    static {
        STATUS_MAP.put("save", "A");
        STATUS_MAP.put("submit", "B");
        STATUS_MAP.put("audit", "C");
        STATUS_MAP.put("antiaudit", "B");
        STATUS_MAP.put("cancel", "D");
        STATUS_MAP.put("anticancel", "B");
    }

    /**
     * 获取操作对应的单据状态，未配置时返回空字符串
     *
     * @return 状态
     */
    public static String getStatus(String voucherAction) {
        // An empty result makes VoucherSaveOp skip its billstatus check.
        return STATUS_MAP.getOrDefault(voucherAction, "");
    }
}
