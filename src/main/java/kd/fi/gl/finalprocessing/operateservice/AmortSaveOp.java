/*
 * Validates voucher amortization schemes on save and rebuilds their per-account detail rows around
 * the save. The validator flags schemes whose two generated-voucher counts from VchAmortService
 * differ. It then checks each scheme's per-period total, destination ratios or destination
 * amounts, depending on its amortization style. Before the transaction, target and destination
 * rows get a short text built from the group record stored for their row id. After it, rowToHgs is
 * loaded once for the batch, each new-version scheme's FIXED target rows are spread evenly over
 * every pair of leaf account and group id, and the batch is saved again.
 */
package kd.fi.gl.finalprocessing.operateservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.finalprocess.constant.AmortStyle;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class AmortSaveOp extends AbstractOperationServicePlugIn {

    /**
     * ASSGRP_ROW, VALUE and TXTVAL name fields of group records; FIELD_NAME is the prefix of the
     * dotted paths that getDesc reads, such as fieldname.name and fieldname.valuetype.
     */
    protected static final String ASSGRP_ROW = "assgrprow";
    protected static final String FIELD_NAME = "fieldname";
    protected static final String VALUE = "value";

    protected static final String TXTVAL = "txtval";

    /**
     * Maps a target row id to its set of group ids. parseRowToHgs fills it at the start of
     * afterExecuteOperationTransaction, and removeDirtyDetailEntry and the detail-building loop
     * then read it, so neither may run before it is loaded.
     */
    Map<String/*targetrowid*/, Set<Long>> rowToHgs;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                Map<VchAmortScheme, VchAmortService> serviceMap = new HashMap<>(dataEntities.length);
                // The first filter stores a service for each scheme and passes every element on.
                // The second reads that service back and keeps only schemes whose two voucher
                // counts differ, and their primary keys are collected here.
                Set<Object> invalidSchemePkSet = Arrays.stream(dataEntities)
                        .map(entity -> new VchAmortScheme(entity.getDataEntity()))
                        .filter(schemeInfo -> {
                            VchAmortService service = new VchAmortService(schemeInfo);
                            serviceMap.put(schemeInfo, service);
                            return true;
                        })
                        .filter(amortScheme -> !checkSchemeIfValid(serviceMap.get(amortScheme)))
                        .map(AbstractEndingProcessScheme::getPkValue)
                        .collect(Collectors.toCollection(() -> new HashSet<>(dataEntities.length)));

                // Entities are matched by their own primary key, so every entity whose key is in
                // the invalid set gets the error.
                Arrays.stream(dataEntities)
                        .filter(entity -> invalidSchemePkSet.contains(entity.getDataEntity().getPkValue()))
                        .forEach(entity -> this.addErrorMessage(entity, ResManager.loadKDString("该方案的凭证已被删除，请关闭后重新修改保存。", "AmortSaveOp_0", "fi-gl-opplugin")));

                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject dyn = entity.getDataEntity();
                    VchAmortScheme scheme = new VchAmortScheme(dyn);
                    AmortStyle amortStyle = scheme.getAmortStyle();
                    // Styles not listed in this switch get no further checks.
                    switch (amortStyle) {
                        case amortOnPeriodInFix:
                            int periodNumToAmort = dyn.getInt("planperiod");
                            BigDecimal amtToAmortOnPeriod = dyn.getBigDecimal("periodamortamount");
                            BigDecimal amortedAmount = dyn.getBigDecimal("amortamount");
                            BigDecimal amortAmountInTotal = dyn.getBigDecimal("totalamount");
                            BigDecimal amtToAmortInTotal = amortAmountInTotal.subtract(amortedAmount);
                            // The planned remainder is the per-period amount times the period
                            // count; for example, 25 × 4 = 100 must match a net of 100 still to
                            // amortize.
                            BigDecimal amtToAmortOnCalculate = amtToAmortOnPeriod.multiply(BigDecimal.valueOf(Long.parseLong(periodNumToAmort + "")));
                            int amtprecision = dyn.getDynamicObject("currency").getInt("amtprecision");
                            // The tolerance scale is one digit coarser than the currency
                            // precision. When that precision is zero or negative, it is one digit
                            // coarser than the per-period amount's own scale instead.
                            int scale = amtprecision <= 0 ? amtToAmortOnPeriod.scale() - 1 : amtprecision - 1;
                            // Rounding 1/10^19 up at that scale gives one unit in the last place.
                            // With amtprecision 2 the scale is 1 and the factor is 0.1, so a gap
                            // of 0.05 passes and a gap of 0.2 fails.
                            BigDecimal compareFactor = BigDecimal.ONE.divide(BigDecimal.TEN.multiply(BigDecimal.valueOf(1_000_000_000_000_000L)), scale, RoundingMode.UP);
                            if (amtToAmortInTotal.subtract(amtToAmortOnCalculate).abs().compareTo(compareFactor) > 0) {
                                this.addErrorMessage(entity, ResManager.loadKDString("每期摊销金额乘以待摊期间数不等于总待摊净额，请重新设置摊销方案。", "AmortSaveOp_2", "fi-gl-opplugin"));
                            }
                        // There is no break above, so the fixed-period style also falls through to
                        // these destination-row checks.
                        case amortOnPeriodInAvr:
                        case amortOnDate:
                            // Ratio validation applies only when every destination row is of ratio
                            // type, which includes an empty destination list; any other mix is
                            // checked by amount.
                            if (dyn.getDynamicObjectCollection("destaccounts").stream().allMatch(destRow -> VoucherAmortConstant.DestType.RATIO.getValue().equals(destRow.getString("desttype")))) {
                                if (!VoucherAmortSchemeUtils.checkLegalByRatio(dyn)) {
                                    this.addErrorMessage(entity, ResManager.loadKDString("待摊比例和不等于100，请重新设置摊销方案。", "AmortSaveOp_4", "fi-gl-opplugin"));
                                }
                            } else {
                                if (!VoucherAmortSchemeUtils.checkLegalByAmount(dyn)) {
                                    this.addErrorMessage(entity, ResManager.loadKDString("每期摊销金额和转入分录金额不平，请重新设置摊销方案。", "AmortSaveOp_3", "fi-gl-opplugin"));
                                }
                            }
                            break;
                        // The custom-period style rejects any amount-type destination row and
                        // still runs the ratio check, so one scheme can collect both errors.
                        case amortOnPeriodInCst:
                            if (dyn.getDynamicObjectCollection("destaccounts").stream().anyMatch(row -> VoucherAmortConstant.DestType.AMOUNT.getValue().equals(row.getString("desttype")))) {
                                this.addErrorMessage(entity, ResManager.loadKDString("自定义摊销方案的转入科目不支持按金额摊销，请重新设置摊销方案。", "AmortSaveOp_5", "fi-gl-opplugin"));
                            }

                            if (!VoucherAmortSchemeUtils.checkLegalByRatio(dyn)) {
                                this.addErrorMessage(entity, ResManager.loadKDString("待摊比例和不等于100，请重新设置摊销方案。", "AmortSaveOp_4", "fi-gl-opplugin"));
                            }

                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 对于新版本的方案，需要去掉不存在的核算维度
        parseRowToHgs(e.getDataEntities());
        // Only new-version schemes have their detail entry rebuilt; the others keep theirs
        // unchanged but are still saved at the end.
        for (DynamicObject scheme : e.getDataEntities()) {
            // A scheme that is not of the new version is skipped; the remaining schemes are still
            // processed and saved.
            if (!VoucherAmortSchemeUtils.isNewVersion(scheme, VoucherAmortSchemeUtils.Action.Save)) {
                continue;
            }
            AmortGenVchInfo amortInfo = new AmortGenVchInfo(scheme, getOption());
            DynamicObjectCollection detailEntry = amortInfo.getDetailEntry();
            // Stale rows are removed from the scheme's detail entry before the fixed rows are
            // recomputed below.
            removeDirtyDetailEntry(scheme);
            amortInfo.getTargetEntry().stream().filter(targetRow -> targetRow.getString("plantype").equals(PlanType.FIXED.getValue()))
                    .forEach(targetRow -> {
                        String rowId = targetRow.getString("targetrowid");
                        Set<Long> allAccts = VoucherAmortSchemeUtils.getLeafAccountIds(targetRow, amortInfo);
                        // A target row with no entry in rowToHgs is treated as having the single
                        // group id 0.
                        Set<Long> allHgs = Optional.ofNullable(rowToHgs.get(targetRow.getString("targetrowid")))
                                .orElseGet(() -> Stream.of(0L).collect(Collectors.toSet()));
                        // Every leaf account is paired with every group id; for example, 2
                        // accounts and 3 groups give 6 combinations, grouped by account.
                        List<Tuple<Long, Long>> combination = allAccts.stream()
                                .flatMap(acct -> allHgs.stream().map(hg -> Tuple.create(acct, hg)))
                                .collect(Collectors.toList());
                        // There are no combinations when there are no leaf accounts or the group
                        // set is empty, and returning here also avoids dividing by zero below.
                        if (combination.isEmpty()) {
                            return;
                        }
                        // Original and local amounts are split evenly with HALF_UP rounding, each
                        // at its own scale; for example, 100.00 over 3 combinations gives 33.33
                        // each.
                        BigDecimal eachOri = targetRow.getBigDecimal("planamount")
                                .divide(new BigDecimal(combination.size()), VoucherAmortSchemeUtils.getOriScale(targetRow), RoundingMode.HALF_UP);
                        BigDecimal eachLoc = targetRow.getBigDecimal("targetlocal")
                                .divide(new BigDecimal(combination.size()), VoucherAmortSchemeUtils.getLocScale(scheme), RoundingMode.HALF_UP);

                        // Every combination except the last gets the even share. The last takes
                        // the remainder so the parts add back to the row totals, e.g. 100.00 − 2 ×
                        // 33.33 = 33.34.
                        for (int i = 0; i < combination.size() - 1; i++) {
                            Tuple<Long, Long> tuple = combination.get(i);
                            updateDetailEntry(detailEntry, rowId, tuple.item1, tuple.item2, eachOri, eachLoc);
                        }
                        Tuple<Long, Long> lastTuple = combination.get(combination.size() - 1);
                        updateDetailEntry(detailEntry, rowId, lastTuple.item1, lastTuple.item2,
                                targetRow.getBigDecimal("planamount").subtract(eachOri.multiply(new BigDecimal(combination.size() - 1))),
                                targetRow.getBigDecimal("targetlocal").subtract(eachLoc.multiply(new BigDecimal(combination.size() - 1)))
                        );
                    });
            // Detail rows whose row id is not a key of rowToHgs are dropped here, including any
            // just written for a row that defaulted to group 0. The rest goes through
            // mergeDetailEntry and is stored as the scheme's detailentry.
            detailEntry.removeIf(detailRow -> !rowToHgs.containsKey(detailRow.getString("detailrowid")));
            scheme.set("detailentry", VoucherAmortSchemeUtils.mergeDetailEntry(detailEntry));
        }

        // Persists every entity of the operation again, including schemes skipped by the version
        // check.
        SaveServiceHelper.save(e.getDataEntities());
    }

    /**
     * Upserts one detail row keyed by row id, account and group. An existing match has its amounts
     * overwritten; otherwise a new row is appended, so repeated calls for one key never add a
     * second row.
     */
    private void updateDetailEntry(DynamicObjectCollection detailEntry, String rowId, Long acctId, Long hgId, BigDecimal eachOri, BigDecimal eachLoc) {
        // acctId and hgId are unboxed in this comparison, so they must not be null.
        DynamicObject detail = detailEntry.stream()
                .filter(detailRow -> detailRow.getString("detailrowid").equals(rowId)
                        && detailRow.getLong("detailaccount") == acctId
                        && detailRow.getLong("detailassgrp") == hgId)
                .findFirst()
                .orElseGet(detailEntry::addNew);

        detail.set("detailrowid", rowId);
        detail.set("detailaccount", acctId);
        detail.set("detailassgrp", hgId);
        detail.set("detailoritotal", eachOri);
        detail.set("detailloctotal", eachLoc);
    }

    /**
     * Collects the distinct target row ids across all entities and loads their group ids in one
     * batch call, replacing any earlier map.
     */
    private void parseRowToHgs(DynamicObject[] dataEntities) {
        Set<String> targetRowIds = Arrays.stream(dataEntities).map(dyn -> dyn.getDynamicObjectCollection("targetaccounts"))
                .flatMap(DynamicObjectCollection::stream)
                .map(targetRow -> targetRow.getString("targetrowid"))
                .collect(Collectors.toSet());
        rowToHgs = VoucherAmortSchemeUtils.batchLoadRowId2Assgrp(targetRowIds);
    }

    private void removeDirtyDetailEntry(DynamicObject scheme) {
        scheme.getDynamicObjectCollection("detailentry")
                .removeIf(detailRow -> !rowToHgs.containsKey(detailRow.getString("detailrowid")));
        // 如果方案已经执行，那么不用更新已生成凭证的固定期间数的固定科目
        if (scheme.getString("status").equals("1")) {
            // For a scheme with status 1, the detail rows of every FIXED target row are removed as
            // well.
            Set<String> fixedRowIds =
                    ((DynamicObjectCollection) scheme.getDynamicObjectCollection("targetaccounts")).stream()
                            .filter(targetRow -> targetRow.getString("plantype").equals(PlanType.FIXED.getValue()))
                            .map(targetRow -> targetRow.getString("targetrowid"))
                            .collect(Collectors.toSet());
            scheme.getDynamicObjectCollection("detailentry")
                    .removeIf(detailRow -> fixedRowIds.contains(detailRow.getString("detailrowid")));
        }
    }

    /**
     * A scheme counts as valid only when getVchNumberHasGen and getVchNumberHasGenByScheme return
     * the same number.
     */
    private boolean checkSchemeIfValid(VchAmortService service) {
        int vchNumber = service.getVchNumberHasGen();
        int vchNumberInScheme = service.getVchNumberHasGenByScheme();
        return vchNumber == vchNumberInScheme;
    }


    /**
     * Fills each target and destination row's group description from the group record stored for
     * that row id under the scheme's org. Rows without such a record keep their current text.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            // 源，目标核算维度描述
            DynamicObjectCollection targetAccounts = data.getDynamicObjectCollection("targetaccounts");
            for (DynamicObject account : targetAccounts) {
                String rowId = account.getString("targetrowid");
                DynamicObject assgrpDyn = queryFinalProcessAssgrpDyn(rowId, data.getLong("org_id"));
                if (assgrpDyn == null) {
                    continue;
                }
                String desc = getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
                account.set("targetassgrp", desc);
            }
            DynamicObjectCollection destAccounts = data.getDynamicObjectCollection("destaccounts");
            for (DynamicObject account : destAccounts) {
                String rowId = account.getString("destrowid");
                DynamicObject assgrpDyn = queryFinalProcessAssgrpDyn(rowId, data.getLong("org_id"));
                if (assgrpDyn == null) {
                    continue;
                }
                String desc = getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
                account.set("destassgrp", desc);
            }
        }

    }

    /**
     * Looks up a single group record by org and row id through the cache-backed loader; callers
     * treat a null result as no record.
     */
    private DynamicObject queryFinalProcessAssgrpDyn(String rowId, Long orgId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("assgrprow", "=", rowId)
        };
        DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache("gl_finalprocess_assgrp", filters);
        return load;
    }

    /**
     * Builds a summary shaped like name：value；name：value, cut to at most 50 characters.
     */
    protected static String getDesc(DynamicObjectCollection entries) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : entries) {
            // The length check runs before appending, so the entry that crosses 50 characters is
            // still added in full and then cut by the final substring. For example, at 48
            // characters one more entry is appended before the loop stops.
            if (sb.length() > 50) {
                break;
            }
            String name = row.getString(FIELD_NAME + ".name");
            sb.append(name);
            sb.append("：");
            String value = "";
            String type = row.getString(FIELD_NAME + ".valuetype");
            String dispPropTemp = "";
            String disprops = row.getString(FIELD_NAME + ".disprops");
            if (StringUtils.isNotEmpty(disprops)) {
                JSONObject jsonObject = JSONObject.parseObject(disprops);
                // disprops is JSON whose disp.dispprop value chooses how base-data values are
                // shown.
                dispPropTemp = jsonObject.getJSONObject("disp").getString("dispprop");
            }
            String dispProp = dispPropTemp;

            // Type 3 shows the stored text with each ASCII semicolon replaced by a full-width
            // comma.
            if ("3".equals(type)) {
                String txtval = row.getString(TXTVAL);
                if (txtval != null) {
                    txtval = txtval.replaceAll(";", "，");
                    value = txtval;
                }
            } else {
                String entityId = null;
                String nameProp = "name";
                String numProp = "number";
                // Type 1 reads its base-data entity from the field's value source and uses that
                // entity's own name and number properties. Type 2 uses the assistant-data entity
                // with the default property names, and any other type leaves the value empty.
                if ("1".equals(type)) {
                    entityId = row.getString(FIELD_NAME + ".valuesource.id");
                    BasedataEntityType entityType = (BasedataEntityType) (Object) MetadataServiceHelper.getDataEntityType(entityId);
                    nameProp = entityType.getNameProperty();
                    numProp = entityType.getNumberProperty();
                } else if ("2".equals(type)) {
                    entityId = "bos_assistantdata_detail";
                }
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(entityId)) {
                    List<Long> ids = row.getDynamicObjectCollection(VALUE)
                            .stream()
                            .map(x -> x.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    if (!ids.isEmpty()) {
                        // The selected ids are loaded in one query that fetches only the number
                        // and name properties.
                        Map<Object, DynamicObject> valsFormDb = BusinessDataServiceHelper.loadFromCache(entityId, numProp + "," + nameProp,
                                new QFilter("id", "in", ids).toArray());

                        String finalNumProp = numProp;
                        String finalNameProp = nameProp;

                        // A dispprop of 1 shows the number, 3 shows number-name, and anything else
                        // shows the name. The values are joined with full-width commas, and when
                        // nothing is found the value stays empty.
                        List<String> vals = valsFormDb.values().stream().map(x -> {
                            if ("1".equals(dispProp)) {
                                return x.getString(finalNumProp);
                            }
                            if ("3".equals(dispProp)) {
                                return x.getString(finalNumProp) + '-' + x.getString(finalNameProp);
                            }
                            return x.getString(finalNameProp);
                        }).collect(Collectors.toList());
                        if (!vals.isEmpty()) {
                            value = String.join("，", vals);
                        }
                    }
                }
            }

            sb.append(value);
            sb.append("；");
        }
        // Cuts the text to 50 characters and drops one trailing separator, so A：x； becomes A：x.
        String substring = sb.substring(0, Math.min(sb.length(), 50));
        if (substring.endsWith("；")) {
            substring = substring.substring(0, substring.length() - 1);
        }
        return substring;
    }


}
