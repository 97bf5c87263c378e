package kd.fi.gl.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Voucher renumbering by the voucher code rule: the segments of the rule, the sort-item value a
 * voucher's serial counts under, the number a serial gives, and the gap serials recorded for the
 * rule.
 * <p>
 * A segment is described by a map with the keys attributetype, valueatribute, format, length,
 * splitsign, visable and issortitem (booleans as "true"/"false", missing texts as ""). Serials count
 * per rule id and sort-item value: the texts of the rule's sort-item segments joined by "_split_",
 * or "_split_" alone for a rule without sort items.
 */
public class GLBreakPointUtil {

    private static final Log logger = LogFactory.getLog(GLBreakPointUtil.class);

    private static final String SPLIT = "_split_";

    /**
     * These keys are also the property names set on each segment row in getCodeRuleEntry, so both
     * places must name the same attributes.
     */
    private static final String[] ATTRIBUTES = { "attributetype", "valueatribute", "format", "length", "splitsign",
            "visable", "issortitem" };

    /** Segments of the rules read so far, by rule id. */
    private static final Map<String, List<HashMap<String, String>>> RULES = new ConcurrentHashMap<>();

    /**
     * The segments of the rule as rows of the code rule's entry (bos_coderule.entryentity), in rule
     * order.
     */
    public static DynamicObjectCollection getCodeRuleEntry(CodeRuleInfo codeRule) {
        // A new object serves only to get a typed segment collection; this method does not save
        // it.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
        rule.set("number", codeRule.getId());
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        for (CodeRuleEntryInfo info : codeRule.getRuleEntry()) {
            DynamicObject entry = entries.addNew();
            entry.set("attributetype", info.getAttributeType());
            entry.set("valueatribute", info.getValueAtribute());
            entry.set("format", info.getFormat());
            entry.set("length", info.getLength());
            entry.set("splitsign", info.getSplitSign());
            entry.set("visable", info.getVisable());
            entry.set("issortitem", info.getIsSortItem());
        }
        RULES.put(codeRule.getId(), getAttributeFromCodeRuleEntry(entries));
        return entries;
    }

    /**
     * Each segment row as a map of its attributes.
     */
    public static List<HashMap<String, String>> getAttributeFromCodeRuleEntry(DynamicObjectCollection ruleEntry) {
        List<HashMap<String, String>> result = new ArrayList<>(ruleEntry.size());
        for (DynamicObject entry : ruleEntry) {
            HashMap<String, String> attributes = new HashMap<>(ATTRIBUTES.length);
            for (String attribute : ATTRIBUTES) {
                Object value = entry.get(attribute);
                // A null attribute becomes "", so the maps never hold null for these keys.
                attributes.put(attribute, value == null ? "" : value.toString());
            }
            result.add(attributes);
        }
        return result;
    }

    /**
     * The sort-item segments (any kind) when allFields is false; every segment that takes its value
     * from a voucher field (date or item segments) when allFields is true.
     */
    public static List<Map<String, String>> getIssortitemFields(List<HashMap<String, String>> attributes,
            boolean allFields) {
        List<Map<String, String>> result = new ArrayList<>();
        for (HashMap<String, String> attribute : attributes) {
            // With allFields the choice goes by segment type and ignores issortitem; without it,
            // only issortitem counts.
            if (allFields ? isVoucherField(attribute) : "true".equals(attribute.get("issortitem"))) {
                result.add(attribute);
            }
        }
        return result;
    }

    /**
     * The voucher's values of the fields, by field path (valueatribute), read from a row of
     * queryVoucherDataset.
     */
    public static Map<String, Object> getVoucherInfo(List<Map<String, String>> fields, Row row) {
        Map<String, Object> info = new HashMap<>(fields.size());
        for (Map<String, String> field : fields) {
            String path = field.get("valueatribute");
            // Segments without a field path are skipped, so getOneSortItemString finds no value
            // for them.
            if (path != null && !path.isEmpty()) {
                info.put(path, row.get(path));
            }
        }
        return info;
    }

    /**
     * The texts of the segments joined by "_split_"; "_split_" when there is no segment.
     */
    public static String getSortitemvalue(List<Map<String, String>> fields, Map<String, Object> voucherInfo) {
        // No sort-item segment gives "_split_", while one sort-item segment with empty text gives
        // "". The two keys stay apart.
        if (fields.isEmpty()) {
            return SPLIT;
        }
        List<String> parts = new ArrayList<>(fields.size());
        for (Map<String, String> field : fields) {
            parts.add(getOneSortItemString(field, voucherInfo));
        }
        // Segments "2024" and "101" give "2024_split_101".
        return String.join(SPLIT, parts);
    }

    /**
     * The text of one segment for the voucher: a fixed text, today's date, the voucher's date
     * field in the segment's format (yyyyMMdd when none), or the voucher's field as text (a
     * reference gives its id); cut to the segment's length. Sequence segments give "".
     */
    public static String getOneSortItemString(Map<String, String> field, Map<String, Object> voucherInfo) {
        // Types other than the four below, sequence segments included, give "".
        CodeRuleEntryTypeEnum type = CodeRuleEntryTypeEnum.getEnums(field.get("attributetype"));
        String text = "";
        if (type == CodeRuleEntryTypeEnum.TYPE_FIX_TEXT) {
            text = field.get("format");
        } else if (type == CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD) {
            // Takes the day the method runs, not a voucher date, so the value changes from day to
            // day.
            text = formatDate(field, new Date());
        } else if (type == CodeRuleEntryTypeEnum.TYPE_DATE_FIELD) {
            Object value = voucherInfo.get(field.get("valueatribute"));
            text = value instanceof Date ? formatDate(field, (Date) value) : "";
        } else if (type == CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD) {
            Object value = voucherInfo.get(field.get("valueatribute"));
            text = value == null ? "" : value.toString();
        }
        // A fixed-text segment whose format is null gives "".
        if (text == null) {
            return "";
        }
        int length = length(field);
        // Length 0 or missing means no cut. Otherwise the left part is kept: length 4 turns
        // "202405" into "2024".
        return length > 0 && text.length() > length ? text.substring(0, length) : text;
    }

    /**
     * The number of the rule with the given serial for the voucher, with where its serial sits: keys
     * resetNumber, indexOfSerial and lengthOfSerial. Segments are joined as the code rule numbers
     * them: a visible segment after the first is preceded by its separator, and the serial is
     * padded with zeros to the sequence length.
     */
    public static Map<String, String> resetBreakNumber(String codeRuleId, String serial,
            Map<String, Object> voucherInfo) {
        // getCodeRuleEntry must have read this rule before.
        List<HashMap<String, String>> segments = RULES.get(codeRuleId);
        if (segments == null) {
            throw new IllegalStateException("code rule " + codeRuleId + " has not been read");
        }
        StringBuilder number = new StringBuilder();
        int indexOfSerial = 0;
        int lengthOfSerial = 0;
        boolean first = true;
        for (HashMap<String, String> segment : segments) {
            // Only the exact text "false" hides a segment; "" or any other value shows it.
            boolean visible = !"false".equals(segment.get("visable"));
            String splitSign = segment.get("splitsign");
            // The first segment's separator is never written. A later separator is written before
            // the segment's text is known, so a visible segment with blank text still leaves its
            // separator.
            if (first) {
                first = false;
            } else if (visible && splitSign != null && !splitSign.trim().isEmpty()) {
                number.append(splitSign);
            }
            String text;
            boolean seq = CodeRuleEntryTypeEnum.getEnums(segment.get("attributetype")) == CodeRuleEntryTypeEnum.TYPE_SEQ;
            if (seq) {
                StringBuilder padded = new StringBuilder(serial);
                // Serial "7" with sequence length 4 gives "0007". A longer serial is kept whole.
                while (padded.length() < length(segment)) {
                    padded.insert(0, '0');
                }
                text = padded.toString();
            } else {
                text = getOneSortItemString(segment, voucherInfo);
            }
            // A fixed "JZ", then the sequence with separator "-" and length 4, give "JZ-0007" with
            // indexOfSerial 3 and lengthOfSerial 4. Both stay 0 when no visible sequence segment
            // has text.
            if (visible && !text.trim().isEmpty()) {
                if (seq) {
                    indexOfSerial = number.length();
                    lengthOfSerial = text.length();
                }
                number.append(text);
            }
        }
        Map<String, String> result = new HashMap<>(3);
        result.put("resetNumber", number.toString());
        result.put("indexOfSerial", String.valueOf(indexOfSerial));
        result.put("lengthOfSerial", String.valueOf(lengthOfSerial));
        return result;
    }

    /**
     * Whether the number has the shape of the template: the same text around the serial and digits
     * where the serial sits.
     */
    public static boolean isMatchCodeRule(String number, String template, int indexOfSerial, int lengthOfSerial) {
        // A template without a serial never matches. The lengths must be equal, so a serial with
        // more digits than the template's does not match.
        if (number == null || template == null || lengthOfSerial <= 0 || number.length() != template.length()
                || indexOfSerial + lengthOfSerial > template.length()) {
            return false;
        }
        // For template "JZ-0007", index 3 and length 4, "JZ-0123" matches and "JZ-01A3" does not.
        if (!number.startsWith(template.substring(0, indexOfSerial))
                || !number.endsWith(template.substring(indexOfSerial + lengthOfSerial))) {
            return false;
        }
        // Character.isDigit also accepts non-ASCII digits.
        return number.substring(indexOfSerial, indexOfSerial + lengthOfSerial).chars().allMatch(Character::isDigit);
    }

    /**
     * The vouchers of the org, book type and period (params orgId, booktype, period), submitted ones
     * when withSubmitted is 1 and audited ones when withAudited is 1, with id, billno, org, booktype,
     * book, period, vouchertype, bookeddate and the fields of the rule's segments. They come ordered
     * by the rule's sort-item fields, so the vouchers of one sort-item value follow each other, and
     * then by number (dateOrderType 0) or by booked date and number (any other value).
     *
     * @param extra a further filter, or null
     */
    public static DataSet queryVoucherDataset(Map<String, Object> params, List<HashMap<String, String>> attributes,
            QFilter extra, int withSubmitted, int withAudited, int dateOrderType) {
        List<String> statuses = new ArrayList<>(2);
        if (withSubmitted == 1) {
            statuses.add("B");
        }
        if (withAudited == 1) {
            statuses.add("C");
        }
        List<QFilter> filters = new ArrayList<>();
        // Ids are read through their text, so Long or String values both work. A missing key gives
        // "null" and a NumberFormatException.
        filters.add(new QFilter("org", "=", Long.parseLong(String.valueOf(params.get("orgId")))));
        filters.add(new QFilter("booktype", "=", Long.parseLong(String.valueOf(params.get("booktype")))));
        filters.add(new QFilter("period", "=", Long.parseLong(String.valueOf(params.get("period")))));
        filters.add(new QFilter("billstatus", "in", statuses));
        if (extra != null) {
            filters.add(extra);
        }
        // The set keeps the fields in order and once each, since a segment field may repeat a base
        // field.
        Set<String> select = new LinkedHashSet<>();
        for (String field : new String[] { "id", "billno", "org", "booktype", "book", "period", "vouchertype",
                "bookeddate" }) {
            select.add(field);
        }
        List<String> order = new ArrayList<>();
        for (HashMap<String, String> attribute : attributes) {
            if (isVoucherField(attribute)) {
                String path = attribute.get("valueatribute");
                select.add(path);
                // Sort-item fields lead the order, each once, so that the vouchers of one
                // sort-item value come together.
                if ("true".equals(attribute.get("issortitem")) && !order.contains(path)) {
                    order.add(path);
                }
            }
        }
        if (dateOrderType != 0) {
            order.add("bookeddate");
        }
        // The number is always the last sort key.
        order.add("billno");
        return QueryServiceHelper.queryDataSet(GLBreakPointUtil.class.getName(), "gl_voucher",
                String.join(",", select), filters.toArray(new QFilter[0]), String.join(",", order));
    }

    /**
     * The gap serials recorded for the rule and sort-item value, smallest first.
     */
    public static Queue<Long> getBreakNos(String codeRuleId, String sortItemValue) {
        // The serials are read from the basedata route. A LinkedList keeps the ascending order for
        // callers that poll.
        return DB.query(DBRoute.basedata,
                "select fserial from t_cr_intermitno where fcoderuleid = ? and fsortitemvalue = ? order by fserial",
                new Object[] { codeRuleId, sortItemValue }, rs -> {
                    Queue<Long> serials = new LinkedList<>();
                    while (rs.next()) {
                        serials.add(rs.getLong("fserial"));
                    }
                    return serials;
                });
    }

    /**
     * Gives vouchers their new numbers ({new number, voucher id} per voucher) and stores the
     * break-point records of the change, in one transaction.
     *
     * @param key name of the work, for its transaction and log line
     */
    public static void saveVouchers(List<Object[]> params, DynamicObject[] breakPoints, String key) {
        // With nothing to write, no transaction is opened.
        if (params.isEmpty() && breakPoints.length == 0) {
            return;
        }
        // A new transaction of its own. Any runtime failure marks it for rollback before it is
        // rethrown, so the number updates and the break-point records are kept or dropped
        // together.
        try (TXHandle h = TX.requiresNew(key)) {
            try {
                if (!params.isEmpty()) {
                    // Each params element is {new number, voucher id}, in the order of the
                    // placeholders.
                    DB.executeBatch(DBRoute.of("gl"), "update t_gl_voucher set fnumber = ? where fid = ?", params);
                }
                if (breakPoints.length > 0) {
                    SaveServiceHelper.save(breakPoints);
                }
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        // Reached only when the transaction ended without an exception.
        logger.info(String.format("%s: %s voucher number(s) changed", key, params.size()));
    }

    private static boolean isVoucherField(Map<String, String> attribute) {
        CodeRuleEntryTypeEnum type = CodeRuleEntryTypeEnum.getEnums(attribute.get("attributetype"));
        String path = attribute.get("valueatribute");
        return (type == CodeRuleEntryTypeEnum.TYPE_DATE_FIELD || type == CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD)
                && path != null && !path.isEmpty();
    }

    private static int length(Map<String, String> field) {
        String length = field.get("length");
        // A length that is not a number throws NumberFormatException.
        return length == null || length.isEmpty() ? 0 : Integer.parseInt(length);
    }

    private static String formatDate(Map<String, String> field, Date date) {
        String format = field.get("format");
        // A new formatter on each call, so no SimpleDateFormat is shared between threads. It
        // formats in the default time zone.
        return new SimpleDateFormat(format == null || format.isEmpty() ? "yyyyMMdd" : format).format(date);
    }
}
