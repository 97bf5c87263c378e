// Stand-in for the host platform's kd.bos.ext.fi.accountref.AccountRefUtils.
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Account versions: the version of an account in force for a period is the bd_accountview record of the
 * same master (or number) in the book's account table whose startdate is not after the period's end
 * date and whose enddate is after it. The account table of a book is the one on its gl_accountbook.
 */
public class AccountRefUtils {

    /** The account table of the org's book of that type (0 when there is no book). */
    public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("accounttable");
    }

    /** The version of the account in force for the period in the current account table, or null. */
    public static DynamicObject getCurAccount(AccountVersionReplaceParam param) {
        return find(param.orgId, param.acctMasterId, null, param.curAccountTableId, param.period);
    }

    /**
     * The version in force for the period in the current account table, found by master and else by
     * number; fills the param's default assist values of that account.
     */
    public static DynamicObject getCurAccountContainTable(AccountVersionReplaceParam param) {
        DynamicObject account = find(param.orgId, param.acctMasterId, null, param.curAccountTableId, param.period);
        if (account == null) {
            account = find(param.orgId, 0L, numberOf(param), param.curAccountTableId, param.period);
        }
        if (account != null) {
            param.assgrpDefVal = defaults(param.orgId, param.curAccountTableId, account.getLong("id"));
        }
        return account;
    }

    /** The version in force for the period in the book's account table; throws (code "acct") when none. */
    public static DynamicObject getCurAccountForDap(AccountVersionReplaceParam param) {
        long tableId = getCurPeriodAccountTableId(param.orgId, param.bookTypeId, param.period.getLong("id"));
        DynamicObject account = param.acctMasterId != 0L
                ? find(param.orgId, param.acctMasterId, null, tableId, param.period)
                : find(param.orgId, 0L, numberOf(param), tableId, param.period);
        if (account == null) {
            throw new KDBizException(new ErrorCode("acct", "在当前期间没有生效的版本"));
        }
        return account;
    }

    /** A new empty assist group. */
    public static DynamicObject createNewFlex() {
        return BusinessDataServiceHelper.newDynamicObject("gl_assist");
    }

    /**
     * Rewrites the assist group in place for the new account: keeps the values of the new account's
     * dimensions, fills missing ones from the default values, and points it at the group row of that
     * value set (id 0 when no value is left). Results are kept in the cache map when one is given.
     */
    public static void getAssgrpReplace(DynamicObject assgrp, DynamicObject newAccount, long orgId, long acctMasterId,
            Map<String, DynamicObject> cache, AssGrpDefaultVal defaultVal, long periodId) {
        String valueKey = assgrp.containsProperty("value") ? "value" : "assvals";
        String oldValue = assgrp.getString(valueKey);
        String key = getVersonKey(orgId, newAccount.getLong("id"), periodId, oldValue);
        DynamicObject done = cache == null ? null : cache.get(key);
        if (done == null) {
            JSONObject old = oldValue == null || oldValue.trim().isEmpty() ? new JSONObject() : JSON.parseObject(oldValue);
            FlexEntireData data = new FlexEntireData();
            List<FlexEntireData.FlexData> datas = new ArrayList<>();
            DynamicObjectCollection dims = newAccount.getDynamicObjectCollection("checkitementry");
            for (DynamicObject dim : dims) {
                String flexField = dim.getString("asstactitem.flexfield");
                Object v = old.get(flexField);
                if (v == null && defaultVal != null) {
                    v = defaultVal.values.get(flexField);
                }
                if (flexField != null && v != null) {
                    FlexEntireData.FlexData d = data.new FlexData(flexField, v);
                    d.setDbType(v instanceof Number ? FlexEntireData.FlexFieldDataType.LONG : FlexEntireData.FlexFieldDataType.STRING);
                    datas.add(d);
                }
            }
            data.setFlexDatas(datas);
            MainEntityType type = new MainEntityType();
            type.setAlias("T_GL_ASSIST");
            type.setDBRouteKey("gl");
            long id = FlexService.saveFlexData(type, data);
            done = createNewFlex();
            done.set("id", id);
            done.set(done.containsProperty("value") ? "value" : "assvals", id == 0L ? null : data.concatFlexData());
            if (cache != null) {
                cache.put(key, done);
            }
        }
        assgrp.set("id", done.getLong("id"));
        assgrp.set(valueKey, done.getString(done.containsProperty("value") ? "value" : "assvals"));
    }

    /** Cache key text: the parts joined by "_". */
    public static String getVersonKey(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            if (sb.length() > 0) {
                sb.append('_');
            }
            sb.append(p);
        }
        return sb.toString();
    }

    private static String numberOf(AccountVersionReplaceParam param) {
        if (param.accountNumber != null) {
            return param.accountNumber;
        }
        return param.oldAccount == null ? null : param.oldAccount.getString("number");
    }

    private static DynamicObject find(long orgId, long masterId, String number, long tableId, DynamicObject period) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        filters.add(new QFilter("accounttable", "=", tableId));
        filters.add(masterId != 0L ? new QFilter("masterid", "=", masterId) : new QFilter("number", "=", number));
        filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
        filters.add(new QFilter("enddate", ">", period.getDate("enddate")));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountview", "id", filters.toArray(new QFilter[0]), "startdate desc");
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), "bd_accountview");
    }

    /** Default assist values of the account for the org and account table, or null when none is set. */
    private static AssGrpDefaultVal defaults(long orgId, long tableId, long accountId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("gl_assgrpdefval",
                "entryentity.assgrptype.flexfield flexfield, entryentity.basepk basepk, entryentity.txtval txtval",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("accounttable", "=", tableId),
                        new QFilter("entryentity.account", "=", accountId)});
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject row : rows) {
            long pk = row.getLong("basepk");
            values.put(row.getString("flexfield"), pk != 0L ? (Object) pk : row.getString("txtval"));
        }
        return values.isEmpty() ? null : new AssGrpDefaultVal(values);
    }
}
