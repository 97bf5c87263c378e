// Stand-in for the host platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper.
package kd.bos.servicehelper.coderule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Database;
import stubs.host.Metadata;

/**
 * Numbers from the code rule kept in the entity's metadata under "coderule". Serials count per rule id
 * (which carries the org) and sort-item value in t_cr_maxserial; recycled serials wait in t_cr_intermitno
 * and are handed out, smallest first, before new ones.
 */
public class CodeRuleServiceHelper {
    /** Joins the texts of the sort-item segments; also the sort-item value of a rule without any. */
    private static final String SPLIT = "_split_";
    private static final String SEQ_MARK = "\uE000";
    private static boolean tablesReady;

    /** The rule of the entity for the org, or null when the entity has none or its conditions fail. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        if (!Metadata.exists(entity)) {
            return null;
        }
        JSONObject json = Metadata.raw(entity).getJSONObject("coderule");
        if (json == null) {
            return null;
        }
        CodeRuleInfo rule = new CodeRuleInfo(json, orgId == null || orgId.isEmpty() ? "0" : orgId);
        for (Object c : rule.getConditionEntry()) {
            JSONObject cond = (JSONObject) c;
            if (!Objects.equals(cond.getString("value"), obj.getString(cond.getString("field")))) {
                return null;
            }
        }
        return rule;
    }

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        CodeRuleInfo rule = getCodeRule(entity, obj, orgId);
        return rule == null ? null : numbers(rule, obj, 1)[0];
    }

    public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        CodeRuleInfo rule = getCodeRule(entity, obj, orgId);
        return rule == null ? new String[0] : numbers(rule, obj, count);
    }

    /** Gives a number back when the rule keeps numbers without breaks; true when it was taken back. */
    public static synchronized boolean recycleNumber(String entity, DynamicObject obj, String orgId, String number) {
        CodeRuleInfo rule = getCodeRule(entity, obj, orgId);
        if (rule == null || !rule.getIsNonBreak() || number == null || number.isEmpty()) {
            return false;
        }
        for (CodeRuleEntryInfo e : rule.getRuleEntry()) {
            if (CodeRuleEntryTypeEnum.getEnums(e.getAttributeType()) == CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER) {
                return false;
            }
        }
        String template = build(rule, obj, SEQ_MARK);
        int at = template.indexOf(SEQ_MARK);
        if (at < 0) {
            return false;
        }
        String prefix = template.substring(0, at);
        String suffix = template.substring(at + SEQ_MARK.length());
        if (number.length() <= prefix.length() + suffix.length() || !number.startsWith(prefix) || !number.endsWith(suffix)) {
            return false;
        }
        String digits = number.substring(prefix.length(), number.length() - suffix.length());
        if (!digits.chars().allMatch(Character::isDigit)) {
            return false;
        }
        int serial = Integer.parseInt(digits);
        String sortItemValue = sortItemValue(rule, obj);
        if (serial < 1 || serial > maxSerial(rule.getId(), sortItemValue)) {
            return false;
        }
        recycleNumber(rule, sortItemValue, new int[]{serial});
        return true;
    }

    /** Records serials as recycled (break) numbers of the rule and sort-item value. */
    public static synchronized void recycleNumber(CodeRuleInfo rule, String sortItemValue, int[] serials) {
        ensureTables();
        List<Integer> known = readIntermitNumber(rule, sortItemValue, -1);
        for (int serial : serials) {
            if (!known.contains(serial)) {
                Database.execute("insert into t_cr_intermitno (fid, fcoderuleid, fseqsegmententryid, fsortitemvalue, fserial) values (?, ?, ?, ?, ?)",
                        Database.genLongId(), rule.getId(), "", sortItemValue, serial);
                known.add(serial);
            }
        }
    }

    /** The recycled serials, smallest first; all of them when count is negative. */
    public static synchronized List<Integer> readIntermitNumber(CodeRuleInfo rule, String sortItemValue, int count) {
        ensureTables();
        List<Integer> result = new ArrayList<>();
        for (Object[] row : Database.query("select fserial from t_cr_intermitno where fcoderuleid = ? and fsortitemvalue = ? order by fserial",
                rule.getId(), sortItemValue)) {
            if (count >= 0 && result.size() >= count) {
                break;
            }
            result.add(((Number) row[0]).intValue());
        }
        return result;
    }

    /** Removes the smallest count recycled serials (they have been used). */
    public static synchronized void consumeIntermitNumber(CodeRuleInfo rule, String sortItemValue, int count) {
        if (count <= 0) {
            return;
        }
        for (int serial : readIntermitNumber(rule, sortItemValue, count)) {
            Database.execute("delete from t_cr_intermitno where fcoderuleid = ? and fsortitemvalue = ? and fserial = ?",
                    rule.getId(), sortItemValue, serial);
        }
    }

    private static synchronized String[] numbers(CodeRuleInfo rule, DynamicObject obj, int count) {
        String sortItemValue = sortItemValue(rule, obj);
        List<Integer> serials = readIntermitNumber(rule, sortItemValue, count);
        consumeIntermitNumber(rule, sortItemValue, serials.size());
        int max = maxSerial(rule.getId(), sortItemValue);
        int next = max;
        while (serials.size() < count) {
            serials.add(++next);
        }
        if (next != max) {
            if (Database.execute("update t_cr_maxserial set fmaxserial = ? where fcoderuleid = ? and fsortitemvalue = ?",
                    next, rule.getId(), sortItemValue) == 0) {
                Database.execute("insert into t_cr_maxserial (fid, fcoderuleid, fsortitemvalue, fmaxserial) values (?, ?, ?, ?)",
                        Database.genLongId(), rule.getId(), sortItemValue, next);
            }
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = build(rule, obj, String.valueOf(serials.get(i)));
        }
        return result;
    }

    private static int maxSerial(String ruleId, String sortItemValue) {
        ensureTables();
        List<Object[]> rows = Database.query("select fmaxserial from t_cr_maxserial where fcoderuleid = ? and fsortitemvalue = ?",
                ruleId, sortItemValue);
        return rows.isEmpty() ? 0 : ((Number) rows.get(0)[0]).intValue();
    }

    /** The number of the object with the given serial text in the sequence segment. */
    private static String build(CodeRuleInfo rule, DynamicObject obj, String serial) {
        StringBuilder number = new StringBuilder();
        boolean first = true;
        for (CodeRuleEntryInfo e : rule.getRuleEntry()) {
            boolean visible = e.getVisable();
            if (first) {
                first = false;
            } else if (visible && e.getSplitSign() != null && !e.getSplitSign().trim().isEmpty()) {
                number.append(e.getSplitSign());
            }
            String text = segment(e, obj, serial);
            if (visible && !text.trim().isEmpty()) {
                number.append(text);
            }
        }
        return number.toString();
    }

    private static String segment(CodeRuleEntryInfo e, DynamicObject obj, String serial) {
        CodeRuleEntryTypeEnum type = CodeRuleEntryTypeEnum.getEnums(e.getAttributeType());
        if (type == null) {
            return "";
        }
        switch (type) {
            case TYPE_FIX_TEXT:
                return CodeRuleSerialNumUtil.formatString(e, e.getFormat());
            case TYPE_SYSTEM_TIME_FIELD:
                return CodeRuleSerialNumUtil.formatString(e, CodeRuleSerialNumUtil.getSystemDateEntry(e));
            case TYPE_DATE_FIELD:
                return CodeRuleSerialNumUtil.formatString(e, CodeRuleSerialNumUtil.getDateEntry(e, obj));
            case TYPE_ITEM_FIELD:
                return CodeRuleSerialNumUtil.formatString(e, CodeRuleSerialNumUtil.getItemEntry(e, obj));
            case TYPE_SEQ:
                StringBuilder s = new StringBuilder(serial);
                while (!SEQ_MARK.equals(serial) && s.length() < e.getLength()) {
                    s.insert(0, '0');
                }
                return s.toString();
            case TYPE_RANDOM_NUMBER:
                return String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
            default:
                return "";
        }
    }

    /** The texts of the sort-item segments joined by "_split_"; "_split_" when the rule has none. */
    private static String sortItemValue(CodeRuleInfo rule, DynamicObject obj) {
        List<String> parts = new ArrayList<>();
        for (CodeRuleEntryInfo e : rule.getRuleEntry()) {
            if (e.getIsSortItem()) {
                parts.add(segment(e, obj, ""));
            }
        }
        return parts.isEmpty() ? SPLIT : String.join(SPLIT, parts);
    }

    /** Creates the serial table and the recycled-number table when they do not exist yet. */
    private static synchronized void ensureTables() {
        if (tablesReady) {
            return;
        }
        Connection conn = Database.connection();
        synchronized (conn) {
            try (Statement st = conn.createStatement()) {
                if (!exists(conn, "T_CR_MAXSERIAL")) {
                    st.execute("create table if not exists t_cr_maxserial (fid bigint primary key, fcoderuleid varchar(200), fsortitemvalue varchar(1000), fmaxserial int)");
                }
                if (!exists(conn, "T_CR_INTERMITNO")) {
                    st.execute("create table if not exists t_cr_intermitno (fid bigint primary key, fcoderuleid varchar(200), "
                            + "fseqsegmententryid varchar(200), fsortitemvalue varchar(1000), fserial int)");
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        tablesReady = true;
    }

    private static boolean exists(Connection conn, String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table, null)) {
            return rs.next();
        }
    }
}
