package kd.fi.gl.notice;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The moments at which the notices of a voucher are sent, chosen per org by the GL parameter
 * "noticetime" (value "submit", "audit" or "post"; submit when unset). Each moment has the voucher
 * actions that reach it (forward) and those that go back before it (backward).
 */
public enum NoticeTimeEnum {

    /**
     * An action listed under any moment counts. Forward and backward lists must not share an
     * action, because the first match in declaration order decides.
     */
    SUBMIT("submit", Arrays.asList("submit", "anticancel"), Arrays.asList("unsubmit")),
    AUDIT("audit", Arrays.asList("audit"), Arrays.asList("antiaudit")),
    POST("post", Arrays.asList("post"), Arrays.asList("antipost"));

    /**
     * GL parameter holding the sending moment.
     */
    public static final String PARAM_KEY = "noticetime";

    private final String value;
    private final List<String> forwardActions;
    private final List<String> backwardActions;

    NoticeTimeEnum(String value, List<String> forwardActions, List<String> backwardActions) {
        this.value = value;
        this.forwardActions = forwardActions;
        this.backwardActions = backwardActions;
    }

    public String getValue() {
        return value;
    }

    /**
     * True for an action that can bring a voucher to a sending moment, false for one that can take
     * it back before one, empty for any other action (no notice work).
     */
    public static Optional<Boolean> getIsForward(String voucherAction) {
        // The result does not depend on the org's chosen moment. For example, "post" is forward
        // even for an org sending at submit, and NoticeDecider then checks isReached.
        for (NoticeTimeEnum time : values()) {
            if (time.forwardActions.contains(voucherAction)) {
                return Optional.of(Boolean.TRUE);
            }
            if (time.backwardActions.contains(voucherAction)) {
                return Optional.of(Boolean.FALSE);
            }
        }
        return Optional.empty();
    }

    /**
     * The moment of the parameter value; SUBMIT for an empty or unknown value.
     */
    public static NoticeTimeEnum getByValue(Object value) {
        if (value != null) {
            // Matching trims and ignores case, so " Audit " gives AUDIT.
            String text = value.toString().trim();
            for (NoticeTimeEnum time : values()) {
                if (time.value.equalsIgnoreCase(text)) {
                    return time;
                }
            }
        }
        return SUBMIT;
    }

    /**
     * Whether the voucher (billstatus, ispost) has reached this moment: submitted or audited for
     * SUBMIT, audited for AUDIT, posted and not cancelled for POST.
     */
    public boolean isReached(DynamicObject voucher) {
        String billStatus = voucher.getString("billstatus");
        switch (this) {
            case AUDIT:
                return "C".equals(billStatus);
            case POST:
                // Being posted is not enough: the status must also be "B" or "C".
                return voucher.getBoolean("ispost") && ("B".equals(billStatus) || "C".equals(billStatus));
            case SUBMIT:
            // Reached by SUBMIT, and by any moment added later until it gets its own case.
            default:
                return "B".equals(billStatus) || "C".equals(billStatus);
        }
    }
}
