package kd.fi.gl.common;

import kd.bos.cache.ThreadCache;

/**
 * Options of the voucher operation running on the current thread. The values live in the thread
 * cache, so they last as long as the operation that set them.
 */
public class VoucherOpOption {

    /**
     * Key is the full class name plus the option, so other users of the thread cache will not
     * collide with it.
     */
    private static final String EDIT_ACTION = "kd.fi.gl.common.VoucherOpOption.editAction";

    private VoucherOpOption() {
    }

    /**
     * Marks whether the operation saves vouchers edited on a form (option "edit_action").
     */
    public static void setEditAction(boolean editAction) {
        ThreadCache.put(EDIT_ACTION, editAction);
    }

    public static boolean isEditAction() {
        Boolean editAction = ThreadCache.get(EDIT_ACTION);
        // An option never set on this thread reads as null and counts as false, so only an edit
        // operation needs to set it.
        return editAction != null && editAction;
    }
}
