/*
 * Splits the profit and cost carry-forward entries of one template voucher across one or two
 * VoucherInfo copies, each paired with its own map of sums. initVoucherInfoAndPLSums must run
 * first, because it fixes isByPl and creates either a debit and credit pair of holders or a single
 * holder. Callers then fetch the holder for an entry side with getVoucherInfoAndPLSum. When a
 * holder's voucher must start over, resetVoucherInfo replaces it with a fresh copy of the template
 * that keeps the same PK. getPLSumSize totals the map entries across the current holders.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.fi.gl.common.VoucherInfo;

/**
 * 用于处理利润、成本结转分录过大生成凭证时构建VoucherInfo逻辑
 *
 */
public class VoucherInfoDTO {
    /**
     * The voucher passed to init, kept unmodified as the template that resetVoucherInfo copies
     * every new head from.
     */
    private VoucherInfo voucherInfoHeadTmp;

    /**
     * Set only when isByPl is true; stays null in single-holder mode, which getVoucherPK
     * tolerates.
     */
    private VoucherInfoAndPLSum plDebVoucherInfoAndPLSum;
    private VoucherInfoAndPLSum plCreVoucherInfoAndPLSum;
    /** 为true时借方、贷方分别构建VoucherInfo，否则只构建一个 **/
    private Boolean isByPl;
    /**
     * Set only when isByPl is false; stays null when debit and credit are split.
     */
    private VoucherInfoAndPLSum plVoucherInfoAndPLSum;

    /**
     * 初始化构造VoucherInfo
     * @param isByPl 为true时借方、贷方分别构建VoucherInfo
     * @Param voucherInfo 原凭证
     ***/
    public void initVoucherInfoAndPLSums(boolean isByPl, VoucherInfo voucherInfo, boolean isMerge) {
        this.voucherInfoHeadTmp = voucherInfo;
        this.isByPl = isByPl;
        if (this.isByPl) {
            // Each holder gets its own copy, so lines added to one never reach the other holder or
            // the template.
            this.plDebVoucherInfoAndPLSum = new VoucherInfoAndPLSum(voucherInfo.copy());
            this.plCreVoucherInfoAndPLSum = new VoucherInfoAndPLSum(voucherInfo.copy());
            // When merging, the copies take the original PK so they target the existing voucher;
            // otherwise they keep whatever PK copy() gives them.
            if (isMerge) {
                this.plDebVoucherInfoAndPLSum.voucherInfo.setPK(voucherInfo.getPK());
                this.plCreVoucherInfoAndPLSum.voucherInfo.setPK(voucherInfo.getPK());
            }
        } else {
            this.plVoucherInfoAndPLSum = new VoucherInfoAndPLSum(voucherInfo.copy());
            if (isMerge) {
                this.plVoucherInfoAndPLSum.voucherInfo.setPK(voucherInfo.getPK());
            }
        }
    }

    /**
     * isCreDC is ignored in single-holder mode. Before init, isByPl is null, and unboxing it in
     * the if throws NullPointerException.
     */
    public VoucherInfoAndPLSum getVoucherInfoAndPLSum(boolean isCreDC) {
        if (this.isByPl) {
            if (isCreDC) {
                return this.plCreVoucherInfoAndPLSum;
            } else {
                return this.plDebVoucherInfoAndPLSum;
            }
        } else {
            return this.plVoucherInfoAndPLSum;
        }
    }

    /**
     * Holders are matched by reference (==), not equals, so the argument must be the exact
     * instance currently held. The returned copy replaces it and carries its PK, and callers must
     * continue with the returned object.
     */
    public VoucherInfo resetVoucherInfo(VoucherInfo voucherInfo) {
        if (this.isByPl) {
            if (voucherInfo == this.plDebVoucherInfoAndPLSum.voucherInfo) {
                this.plDebVoucherInfoAndPLSum.voucherInfo = this.voucherInfoHeadTmp.copy();
                this.plDebVoucherInfoAndPLSum.voucherInfo.setPK(voucherInfo.getPK());
                return this.plDebVoucherInfoAndPLSum.voucherInfo;
            } else if (voucherInfo == this.plCreVoucherInfoAndPLSum.voucherInfo) {
                this.plCreVoucherInfoAndPLSum.voucherInfo = this.voucherInfoHeadTmp.copy();
                this.plCreVoucherInfoAndPLSum.voucherInfo.setPK(voucherInfo.getPK());
                return this.plCreVoucherInfoAndPLSum.voucherInfo;
            }
            // Reached when the voucher is neither held instance, for example one that an earlier
            // reset has already replaced.
            throw new KDBizException(
                    String.format(
                            "huge entries resetVoucherInfo error: pkValue[%s] not found VoucherInfo , isByPl: %s, "
                            + "plDebVoucherId: %s, plCreVoucherId: %s, plVoucherId: %s",
                            voucherInfo.getPK(), this.isByPl, getVoucherPK(this.plDebVoucherInfoAndPLSum),
                            getVoucherPK(this.plCreVoucherInfoAndPLSum), getVoucherPK(this.plVoucherInfoAndPLSum)));
        } else {
            if (voucherInfo == this.plVoucherInfoAndPLSum.voucherInfo) {
                this.plVoucherInfoAndPLSum.voucherInfo = this.voucherInfoHeadTmp.copy();
                this.plVoucherInfoAndPLSum.voucherInfo.setPK(voucherInfo.getPK());
                return this.plVoucherInfoAndPLSum.voucherInfo;
            }
            throw new KDBizException(
                    String.format(
                            "huge entries resetVoucherInfo error: pkValue[%s] not found VoucherInfo , isByPl: %s, "
                            + "plDebVoucherId: %s, plCreVoucherId: %s, plVoucherId: %s",
                            voucherInfo.getPK(), this.isByPl, getVoucherPK(this.plDebVoucherInfoAndPLSum),
                            getVoucherPK(this.plCreVoucherInfoAndPLSum), getVoucherPK(this.plVoucherInfoAndPLSum)));
        }
    }

    /** 未初始化的一侧返回null，便于拼接错误信息 */
    private static Object getVoucherPK(VoucherInfoAndPLSum voucherInfoAndPLSum) {
        return voucherInfoAndPLSum == null ? null : voucherInfoAndPLSum.voucherInfo.getPK();
    }

    /**
     * Returns the holders in debit-then-credit order when split. Both lists are fixed-size.
     */
    public List<VoucherInfoAndPLSum> getVoucherInfoAndPLSumList() {
        if (this.isByPl) {
            return Arrays.asList(this.plDebVoucherInfoAndPLSum, this.plCreVoucherInfoAndPLSum);
        } else {
            return Collections.singletonList(this.plVoucherInfoAndPLSum);
        }
    }

    /***
     * 返回所有VoucherInfoAndPLSum中plSumMap的条目总数
     * @return
     */
    public int getPLSumSize() {
        // For example, a debit map with 3 keys and a credit map with 2 gives 5.
        int totalPLSumSize = 0;
        List<VoucherInfoAndPLSum> voucherInfoAndPLSumList = this.getVoucherInfoAndPLSumList();
        for (VoucherInfoAndPLSum voucherInfoAndPLSum : voucherInfoAndPLSumList) {
            totalPLSumSize += voucherInfoAndPLSum.plSumMap.size();
        }
        return totalPLSumSize;
    }

    /**
     * Pairs a voucher with its outer-keyed map of BigDecimal sums. The fields are package-private
     * so VoucherInfoDTO can swap the voucher in place.
     */
    public static class VoucherInfoAndPLSum {
        VoucherInfo voucherInfo;
        HashMap<String, HashMap<String, BigDecimal>> plSumMap = new HashMap<>();

        public VoucherInfoAndPLSum(VoucherInfo voucherInfo) {
            this.voucherInfo = voucherInfo;
        }

        /**
         * equals and hashCode both use all three ids, so keys with the same currency, group and
         * unit collide as intended. Because the setters change hashed fields, a key must not be
         * mutated while it is stored in a hash map.
         */
        public static class PLSumKey {
            private long curId;
            private long grpId;
            private long measureunitId;

            public long getCurId() {
                return curId;
            }

            public void setCurId(long curId) {
                this.curId = curId;
            }

            public long getGrpId() {
                return grpId;
            }

            public void setGrpId(long grpId) {
                this.grpId = grpId;
            }

            public long getMeasureunitId() {
                return measureunitId;
            }

            public void setMeasureunitId(long measureunitId) {
                this.measureunitId = measureunitId;
            }

            public PLSumKey(long curId, long grpId, long measureunitId) {
                this.curId = curId;
                this.grpId = grpId;
                this.measureunitId = measureunitId;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if ((o == null) || (getClass() != o.getClass())) {
                    return false;
                }
                PLSumKey plSumKey = (PLSumKey) o;
                return (curId == plSumKey.curId) && (grpId == plSumKey.grpId)
                        && (measureunitId == plSumKey.measureunitId);
            }

            @Override
            public int hashCode() {
                return Objects.hash(curId, grpId, measureunitId);
            }
        }

        public static class PLSumValue {
            BigDecimal locSum;
            BigDecimal orgSum;
            BigDecimal qtySum;

            public PLSumValue(BigDecimal loc, BigDecimal org, BigDecimal qty) {
                this.locSum = loc;
                this.orgSum = org;
                this.qtySum = qty;
            }

            /**
             * Adds each argument to its running total, for example locSum 10 plus loc 5 gives 15.
             * A null argument or a null starting total throws NullPointerException.
             */
            public void sum(BigDecimal loc, BigDecimal org, BigDecimal qty) {
                this.locSum = this.locSum.add(loc);
                this.orgSum = this.orgSum.add(org);
                this.qtySum = this.qtySum.add(qty);
            }
        }
    }
}
