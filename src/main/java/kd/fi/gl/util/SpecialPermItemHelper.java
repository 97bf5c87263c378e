package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Special permission items: a perm_specialperm row is a controller that, while enabled, limits an
 * action to the users granted it in perm_userspecialperm.
 */
public class SpecialPermItemHelper {

    /**
     * The class has no fields, so one shared instance serves every caller.
     */
    private static final SpecialPermItemHelper INSTANCE = new SpecialPermItemHelper();

    private SpecialPermItemHelper() {
    }

    public static SpecialPermItemHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The first enabled controller of the app and permission item, or null when none is in
     * force. A null app id or item number does not narrow the search.
     */
    public DynamicObject getActivePermController(String appId, String permItemNumber) {
        List<QFilter> filters = new ArrayList<>(3);
        // Disabled controllers never match, so switching a controller off lifts its limit.
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (appId != null) {
            filters.add(new QFilter("appid", "=", appId));
        }
        if (permItemNumber != null) {
            filters.add(new QFilter("number", "=", permItemNumber));
        }
        // With only the enable filter, an enabled controller of any app or item can match.
        return QueryServiceHelper.queryOne("perm_specialperm", "id,number,appid",
                filters.toArray(new QFilter[0]));
    }

    /**
     * Whether the user was granted the controller with that id.
     */
    public boolean checkUserHasTheSpecialPermItem(Long userId, String permItemId) {
        // Missing or blank input answers "not granted" without a query.
        if (userId == null || permItemId == null || permItemId.trim().isEmpty()) {
            return false;
        }
        // The controller id arrives as text but is matched as a number. Text that is not a whole
        // number throws NumberFormatException.
        return QueryServiceHelper.exists("perm_userspecialperm", new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("specialperm", "=", Long.valueOf(permItemId.trim()))});
    }
}
