/*
 * Finds vouchers whose number duplicates a stored voucher within the same numbering group of the
 * organization's code rule. Vouchers not in status A, whose org has a code rule and whose billno
 * was changed are grouped by a JSON key built from the rule's sort fields plus org, book type and
 * period. Each group is then checked with one query against stored vouchers in status B or C that
 * have the same field values and numbers. Code rules and sort fields are cached per org in
 * ThreadCache, so repeated lookups within one thread reuse them.
 */
package kd.fi.gl.voucher.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;

public class VoucherNumberUtils {

    /**
     * Returns the ids of the passed vouchers that are flagged as repeats; an empty input gives an
     * empty set.
     */
    public static Set<Long> checkRepeatNos(Collection<ExtDataEntityWrapper> vouchers) {
        Set<Long> result = new HashSet<>(vouchers.size());
        vouchers.stream()
            .map(ExtDataEntityWrapper::getDyn)
            .filter(VoucherNumberUtils::maybeRepeat)
            .collect(Collectors.groupingBy(VoucherNumberUtils::getGroupByInfos))
            .forEach((groupByKey, groupByVouchers) -> result.addAll(getExistsNumberVouchers(groupByKey, groupByVouchers).stream().map(v -> v.getLong("id")).collect(Collectors.toSet())));
        return result;
    }

    public static CodeRuleInfo getCodeRuleInfo(Long orgId) {
        // The rule is looked up with a shared temporary voucher in status B for this org, so the
        // cached result depends only on orgId.
        return ThreadCache.get("VoucherNumberUtils#getCodeRule#" + orgId.toString(), () -> CodeRuleServiceHelper.getCodeRule("gl_voucher", getTempVchDyn(orgId), orgId.toString()));
    }

    public static boolean existCodeRuleInfo(Long orgId) {
        return getCodeRuleInfo(orgId) != null;
    }

    // 只去取编码规则里的分组字段，包括 组织/期间
    private static Set<String> getSortItems(Long orgId) {
        return ThreadCache.get("VoucherNumberUtils#getSortItems#" + orgId.toString(), () -> {
            CodeRuleInfo codeRuleInfo = getCodeRuleInfo(orgId);
            // Expects the org to have a code rule, which maybeRepeat ensures before checkRepeatNos
            // groups vouchers.
            Set<String> result = codeRuleInfo.getRuleEntry().stream().filter(info -> info.getIsSortItem() && isBizField(info)).map(CodeRuleEntryInfo::getValueAtribute).map(atribute -> {
                // Reference attributes are reduced to their id, so "period.name" becomes
                // "period.id" and vouchers are grouped by the referenced record, not a display
                // value.
                if (atribute.startsWith("org.") || atribute.startsWith("period.") || atribute.startsWith("booktype.")) {
                    return atribute.substring(0, atribute.indexOf(".")) + ".id";
                }
                return atribute;
            }).collect(Collectors.toSet());
            // Org, book type and period are always part of the key, even when the rule does not
            // sort on them; the set drops duplicates.
            result.addAll(Arrays.asList("org.id", "booktype.id", "period.id"));
            return result;
        });
    }

    private static DynamicObject getTempVchDyn(Long orgId) {
        // One cached object is reused and overwritten on each call, so it carries only the most
        // recent orgId.
        DynamicObject tempVchDyn = ThreadCache.get("TempVoucherDynForCodeRule", ()-> BusinessDataServiceHelper.newDynamicObject("gl_voucher"));
        tempVchDyn.set("billstatus", "B");
        tempVchDyn.set("org", orgId);
        return tempVchDyn;
    }

    private static boolean maybeRepeat(DynamicObject v) {
        // 暂存、创建状态的，不需要校验编号
        if ("A".equals(v.getString("billstatus"))){
            return false;
        }
        // 组织没有编码规则时，不校验编号
        if (null == getCodeRuleInfo(v.getLong("org.id"))) {
            return false;
        }
        // 如果编号被改动过，则需要校验编号，否则不校验
        for (IDataEntityProperty bizChangedProperty : v.getDataEntityState().getBizChangedProperties()) {
            if ("billno".equals(bizChangedProperty.getName())) {
                return true;
            }
        }
        return false;
    }

    // 构建 groupByKey
    public static String getGroupByInfos(DynamicObject voucher) {
        long orgId = voucher.getLong("org.id");
        // Values are put into a LinkedHashMap in the cached set's order, so vouchers of one org
        // with equal values serialize to the same string. Keys come from a set, so the merge
        // function never runs.
        return SerializationUtils.toJsonString(
            getSortItems(orgId).stream().collect(Collectors.toMap(item -> item, voucher::get, (ori, conflict)->ori, LinkedHashMap::new))
        );
    }

    private static boolean isBizField(CodeRuleEntryInfo info) {
        // Only date-field and item-field entries affect grouping; other entry types are ignored.
        return CodeRuleEntryTypeEnum.getEnums(info.getAttributeType()) == CodeRuleEntryTypeEnum.TYPE_DATE_FIELD || CodeRuleEntryTypeEnum.getEnums(info.getAttributeType()) == CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD;
    }

    private static List<DynamicObject> getExistsNumberVouchers(Collection<DynamicObject> vouchers, QFBuilder qfBuilder) {
        qfBuilder.add("billstatus", "in", Arrays.asList("B", "C"));

        // 过滤编号相同的凭证
        Set<String> voucherNos = vouchers.stream().map(v -> v.getString("billno")).collect(Collectors.toSet());
        qfBuilder.add("billno", "in", voucherNos);

        Map<String, Set<Long>> repeatNos = new HashMap<>(vouchers.size());
        try (
            DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.gl.voucher.util.VoucherNumberUtils.getExistsIds", "gl_voucher", "id,billno", qfBuilder.toArray(), null);
        ) {
            // Maps each number to all stored ids that carry it, for example "0001" -> {10, 12}.
            dataSet.forEachRemaining(row -> repeatNos.computeIfAbsent(row.getString("billno"), k -> new HashSet<>()).add(row.getLong("id")));
        }

        // 凭证列表中，存在相同的编号的凭证
        return vouchers.stream().filter(v -> repeatNos.getOrDefault(v.getString("billno"), Collections.emptySet()).stream().anyMatch(id -> id != v.getLong("id"))).collect(Collectors.toList());
    }

    public static List<DynamicObject> getExistsNumberVouchers(String groupByKey, Collection<DynamicObject> groupByVouchers) {
        QFBuilder qfBuilder = new QFBuilder();
        Map<String, Object> map = SerializationUtils.fromJsonString(groupByKey, Map.class);
        // The group must be non-empty. All its vouchers share the key, so one voucher supplies the
        // filter values in their native types rather than the JSON-decoded ones.
        DynamicObject sample = groupByVouchers.iterator().next();
        map.keySet().forEach(key->{
            Object value = sample.get(key);
            // Localized values are compared by their text in the current locale.
            if (value instanceof OrmLocaleValue) {
                qfBuilder.add(key, "=", ((OrmLocaleValue) value).getLocaleValue());
            } else {
                qfBuilder.add(key, "=", value);
            }
        });
        return getExistsNumberVouchers(groupByVouchers, qfBuilder);
    }
}
