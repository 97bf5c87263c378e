package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.finalprocessing.validate.AmortGenVchValidator;
import kd.fi.gl.util.ContextUtil;

/**
 * 凭证摊销生成凭证: one voucher a period moves the scheme's period amount out of its target
 * accounts (the leaf accounts and assist groups of their detail rows, in proportion to their
 * totals) into its destination accounts (by ratio or by amount). The scheme then records the
 * period as amortised (policies) with its relation to the voucher, which the voucher's delete
 * undoes.
 */
public class AmortGenVchOperateService extends AbstractFinalProcessingOperateService {

    /** Voucher source type of amortisation. */
    private static final String SOURCE_TYPE = "5";

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private AmortGenVchInfo info;

    /**
     * Period and amount are recorded per scheme pk when the voucher is built. afterSaveVoucher
     * reads them back rather than recomputing them.
     */
    private final Map<Long, Long> pk2period = new HashMap<>(8);

    private final Map<Long, BigDecimal> pk2amount = new HashMap<>(8);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AmortGenVchValidator("org", "accountbooks"));
    }

    @Override
    public void initField(DynamicObject dataEntity) {
        // A new info replaces the old one for each scheme, and constructVoucher works on the
        // latest one.
        info = new AmortGenVchInfo(dataEntity, operateOption);
    }

    @Override
    public List<VoucherInfo> constructVoucher() {
        DynamicObject scheme = info.getDataEntity();
        Date date = info.getCurPeroid().getDate("enddate");
        VoucherInfo voucher = info.getVoucherInfo();
        voucher.setDesc(scheme.getString("name"));
        voucher.setBizDate(date);
        voucher.setBookedDate(date);
        voucher.setPeriod(info.getCurPeriodId());
        voucher.setCreator(ContextUtil.getUserId());
        voucher.setStatus("A");
        voucher.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
        voucher.setBookType(info.getAccountBookInfo().getBookTypeId());
        voucher.setVoucherType(info.getVoucherTypeId());
        voucher.setSourceType(SOURCE_TYPE);
        voucher.setOrg(info.getOrgId());
        // The period is recorded so the scheme's policy row and the voucher relations carry the
        // voucher's period.
        pk2period.put((Long) scheme.getPkValue(), voucher.getPeriod());

        // The local amount follows the target rows' rate (local plan over original plan).
        DynamicObjectCollection targets = info.getTargetEntry();
        BigDecimal planOri = sum(targets, "planamount");
        BigDecimal planLoc = sum(targets, "targetlocal");
        // The rate is local over original to 10 places. For example, plans of 1000 original and
        // 7000 local give 7.0000000000. A zero original plan keeps rate 1.
        BigDecimal rate = planOri.signum() == 0 ? BigDecimal.ONE : planLoc.divide(planOri, 10, RoundingMode.HALF_UP);
        int oriScale = scheme.getDynamicObject("currency").getInt("amtprecision");
        int locScale = info.getBaseCurrencyDyn().getInt("amtprecision");
        BigDecimal ori = periodAmount(scheme, oriScale);
        // The local amount comes from the rounded original amount at base-currency precision. For
        // example, 333.33 × 7 gives 2333.31.
        BigDecimal loc = ori.multiply(rate).setScale(locScale, RoundingMode.HALF_UP);
        // This original amount is what afterSaveVoucher adds to amortamount.
        pk2amount.put((Long) scheme.getPkValue(), ori);

        // A target row is credited on its detail rows (the leaf accounts and assist groups that
        // AmortSaveOp splits it into) by their totals; a row without detail rows on its own account.
        List<Long> targetAccounts = new ArrayList<>(targets.size());
        List<Long> targetAssgrps = new ArrayList<>(targets.size());
        List<BigDecimal> targetWeights = new ArrayList<>(targets.size());
        for (DynamicObject row : targets) {
            // The count before the detail loop tells whether any detail row matched this target
            // row.
            int count = targetAccounts.size();
            for (DynamicObject detail : info.getDetailEntry()) {
                // Every detail row matching the target row's id adds its own credit entry,
                // weighted by its original total.
                if (Objects.equals(row.getString("targetrowid"), detail.getString("detailrowid"))) {
                    targetAccounts.add(detail.getLong("detailaccount"));
                    targetAssgrps.add(detail.getLong("detailassgrp"));
                    targetWeights.add(detail.getBigDecimal("detailoritotal"));
                }
            }
            if (targetAccounts.size() == count) {
                targetAccounts.add(row.getLong("targetaccount_id"));
                targetAssgrps.add(null);
                targetWeights.add(row.getBigDecimal("planamount"));
            }
        }
        // Credits use "-1". Original and local amounts are split separately, and each last part
        // absorbs rounding, so the credits total exactly ori and loc.
        addEntries(voucher, targetAccounts, targetAssgrps, "-1", split(ori, targetWeights, oriScale), split(loc, targetWeights, locScale), rate);

        DynamicObjectCollection dests = scheme.getDynamicObjectCollection("destaccounts");
        List<Long> destAccounts = new ArrayList<>(dests.size());
        List<BigDecimal> destWeights = new ArrayList<>(dests.size());
        dests.forEach(row -> destAccounts.add(row.getLong("destaccount_id")));
        // An amount row weighs its destamount, and a ratio row weighs ori × ratio / 100 (ratio 25
        // of 1000 gives 250). Dividing by 100 always ends, so the unscaled divide cannot throw.
        // split scales by the weight sum, so the debits still total ori even if the weights do not
        // add up to it.
        dests.forEach(row -> destWeights.add(VoucherAmortConstant.DestType.AMOUNT.getValue().equals(row.getString("desttype"))
                ? row.getBigDecimal("destamount") : ori.multiply(row.getBigDecimal("destratio")).divide(HUNDRED)));
        // Debits use "1" and carry no assist group.
        addEntries(voucher, destAccounts, Collections.nCopies(dests.size(), null), "1", split(ori, destWeights, oriScale), split(loc, destWeights, locScale), rate);
        return Collections.singletonList(voucher);
    }

    /**
     * The amount of the current period: the scheme's last period takes what is left to amortise
     * (total less amortised); a custom scheme (whose period amount may be 0) spreads what is left
     * over its custom periods not amortised yet; any other period takes the period amount.
     */
    private static BigDecimal periodAmount(DynamicObject scheme, int scale) {
        // What is left is the total less the amount amortised so far.
        BigDecimal left = scheme.getBigDecimal("totalamount").subtract(scheme.getBigDecimal("amortamount"));
        if (AmortStyle.isCustome(scheme.getString("amortstyle"))) {
            Set<Long> amortised = new HashSet<>();
            scheme.getDynamicObjectCollection("policies").forEach(row -> amortised.add(row.getLong("period_id")));
            long periods = scheme.getDynamicObjectCollection("custompolicies").stream()
                    .filter(row -> !amortised.contains(row.getLong("cperiod_id"))).count();
            // Only custom periods not yet in policies count. For example, 1000 left over 3 periods
            // at scale 2 gives 333.33. With one period or none left, the whole remainder goes.
            return periods <= 1 ? left : left.divide(BigDecimal.valueOf(periods), scale, RoundingMode.HALF_UP);
        }
        // planperiod drops by one after each saved voucher (see afterSaveVoucher). At 1, the
        // remainder is taken, which clears the rounding of earlier periods.
        return scheme.getInt("planperiod") == 1 ? left : scheme.getBigDecimal("periodamortamount");
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String key) {
        return rows.stream().map(row -> row.getBigDecimal(key)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The total parted by the weights; the last part takes what rounding leaves.
     */
    private static List<BigDecimal> split(BigDecimal total, List<BigDecimal> weights, int scale) {
        // A zero weight sum with more than one weight makes the divide throw ArithmeticException.
        // With no weights, the list holds only the total.
        BigDecimal weightSum = weights.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        List<BigDecimal> parts = new ArrayList<>(weights.size());
        BigDecimal rest = total;
        // For example, 100.00 over weights 1, 1, 1 at scale 2 gives 33.33, 33.33 and 33.34.
        for (int i = 0; i < weights.size() - 1; i++) {
            BigDecimal part = total.multiply(weights.get(i)).divide(weightSum, scale, RoundingMode.HALF_UP);
            parts.add(part);
            rest = rest.subtract(part);
        }
        parts.add(rest);
        return parts;
    }

    private void addEntries(VoucherInfo voucher, List<Long> accounts, List<Long> assgrps, String dc,
                            List<BigDecimal> oris, List<BigDecimal> locs, BigDecimal rate) {
        long currencyId = info.getDataEntity().getLong("currency_id");
        for (int i = 0; i < accounts.size(); i++) {
            VoucherEntryInfo entry = voucher.createNewEntry();
            entry.setDesc(voucher.getDesc());
            entry.setAccount(accounts.get(i));
            entry.setAssgrp(assgrps.get(i));
            entry.setCurency(currencyId);
            // Every entry carries the same blended rate of the target rows.
            entry.setLocRate(rate);
            entry.setEntryDC(dc);
            // "1" fills the first amount slot and any other direction the second.
            if ("1".equals(dc)) {
                entry.setOriAmt(oris.get(i), BigDecimal.ZERO);
                entry.setLocAmt(locs.get(i), BigDecimal.ZERO);
            } else {
                entry.setOriAmt(BigDecimal.ZERO, oris.get(i));
                entry.setLocAmt(BigDecimal.ZERO, locs.get(i));
            }
        }
    }

    /**
     * The relations are written with the schemes' amortisation records, see afterSaveVoucher.
     */
    @Override
    public void saveVoucherRelations(Long id, List<VoucherInfo> voucherInfos, OperationResult operationResult) {
    }

    /**
     * Each scheme whose voucher saved records the period (policies: period, amount, one period),
     * adds the amount to what is amortised, moves one period from planned to amortised and is in
     * progress (2) or, once all is amortised, done (3); a disabled scheme (4) stays so.
     */
    @Override
    public void afterSaveVoucher(HashMap<Long, OperationResult> operationResult) {
        List<DynamicObject> schemes = new ArrayList<>(operationResult.size());
        List<DynamicObject> relations = new ArrayList<>(operationResult.size());
        operationResult.forEach((pk, result) -> {
            // A scheme with no saved voucher keeps its amounts and gets no policy or relation.
            if (result == null || result.getSuccessPkIds().isEmpty()) {
                return;
            }
            Long periodId = pk2period.get(pk);
            // The scheme is reloaded, so the update applies to its stored state rather than the
            // copy used to build the voucher.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pk, "gl_voucheramortacheme");
            BigDecimal amount = pk2amount.get(pk);
            DynamicObject policy = scheme.getDynamicObjectCollection("policies").addNew();
            policy.set("period_id", periodId);
            policy.set("amount", amount);
            // Each policy row stands for exactly one period.
            policy.set("curamortperiod", BigDecimal.ONE);
            BigDecimal amortAmount = scheme.getBigDecimal("amortamount").add(amount);
            scheme.set("amortamount", amortAmount);
            scheme.set("amortperiod", scheme.getBigDecimal("amortperiod").add(BigDecimal.ONE));
            scheme.set("planperiod", scheme.getBigDecimal("planperiod").subtract(BigDecimal.ONE));
            if (!"4".equals(scheme.getString("status"))) {
                // The scheme is done (3) only when amortised equals the total by compareTo, which
                // ignores scale. A disabled scheme (4) is left as it is.
                scheme.set("status", amortAmount.compareTo(scheme.getBigDecimal("totalamount")) == 0 ? "3" : "2");
            }
            schemes.add(scheme);
            // One relation is written per saved voucher id, each carrying the period recorded at
            // build time.
            for (Object voucherId : result.getSuccessPkIds()) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("gl_voucherrelation");
                relation.set("type", VoucherRelationTypeEnum.VOUCHER_AMORTIZATION.getValue());
                relation.set("iseffective", true);
                relation.set("srcentity", pk);
                relation.set("targentity", voucherId);
                relation.set("period_id", periodId);
                relations.add(relation);
            }
        });
        // Schemes are saved before their relations.
        SaveServiceHelper.save(schemes.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    @Override
    public String getEndingProcessType() {
        return "gl_voucheramortacheme";
    }
}
