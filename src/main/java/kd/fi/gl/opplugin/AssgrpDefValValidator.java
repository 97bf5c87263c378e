/*
 * Validates assist-group default value bills before save, one bill at a time. It checks that a
 * specified-user bill has users and that every entry row has either a base data id or a text
 * value. It then queries other gl_assgrpdefval records of the same org and account table whose
 * user scope overlaps. Stored and current rows become DefaultValueDim keys of account,
 * assist-group type and currency, and the first current row whose key already exists is reported
 * by its seq. At most one error is added per bill.
 */
package kd.fi.gl.opplugin;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssgrpDefValValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> userids = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 查找条件
            Object pkValue = bill.getPkValue();
            // Excluding the bill's own pk stops an already saved bill from matching its own stored
            // rows.
            QFilter pkFilter = new QFilter("id", "!=", pkValue);
            long orgid = bill.getLong("org_id");
            long accounttableid = bill.getLong("accounttable_id");
            pkFilter = pkFilter.and(new QFilter("org", "=", orgid)).and(new QFilter("accounttable", "=", accounttableid));

            String usertype = bill.getString("usertype");
            DynamicObjectCollection users = bill.getDynamicObjectCollection("muluser");

            // 指定人员时必须设置适用人员
            if ("1".equalsIgnoreCase(usertype) && users.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请设置适用人员", "AssgrpDefValValidator_0", "fi-gl-opplugin", new Object[]{}));
                // The continue moves on to the next bill, so later bills in the batch are still
                // checked.
                continue;
            }

            // userids is reused across bills, so it is cleared before this bill's user ids are
            // collected.
            userids.clear();
            for (DynamicObject user : users)
                userids.add(user.getLong("fbasedataid_id"));

            // A usertype "1" bill clashes with stored "1" records that share any of its users. A
            // usertype "0" bill clashes only with other "0" records, whatever their users.
            QFilter userFilter = new QFilter("muluser.fbasedataid", "in", userids).and(new QFilter("usertype", "=", "1"));
            if ("0".equals(usertype)) {
                userFilter = new QFilter("usertype", "=", "0");
            }

            // 判断默认值维度是否重复
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // 判断维度关联和维度值
            Optional<Integer> emptySetupSeq = entries.stream()
                    .filter(entryRow -> isIdNull(entryRow.get("basepk")) && StringUtils.isBlank(entryRow.getString("txtval")))
                    .findAny()
                    .map(row -> row.getInt("seq"));
            // Only one blank row's seq is reported. A row is blank when basepk is null, blank or 0
            // and txtval is blank.
            if (emptySetupSeq.isPresent()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请设置第%s行的核算维度值", "AssgrpDefValValidator_2", "fi-gl-opplugin", new Object[]{}), emptySetupSeq.get()));
                continue;
            }

            Set<DefaultValueDim> dimSet = new HashSet<>();
            // The query runs only after both local checks pass, and try-with-resources closes the
            // DataSet.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getTypeName(), "gl_assgrpdefval", "entryentity.account, entryentity.assgrptype, entryentity.currency, entryentity.seq", new QFilter[]{pkFilter, userFilter}, null)) {
                while (dataSet.hasNext())
                    dimSet.add(new DefaultValueDim(dataSet.next()));
            }
            // DefaultValueDim equality ignores seq, so the seq reported is the current bill's row.
            // For example, if row 3 has account 10, type 20 and currency 1, and any stored row has
            // those same three ids, row 3 is named.
            entries.stream()
                    .map(DefaultValueDim::new)
                    .filter(dimSet::contains)
                    .findAny().ifPresent(dim ->
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行的设置在当前组织、科目表、币别及人员配置下已经存在", "AssgrpDefValValidator_1", "fi-gl-opplugin", new Object[]{}), dim.seq)));
        }
    }

    /**
     * True when pk is blank or its string form is "0"; for example, a long 0 gives "0" and counts
     * as no id.
     */
    private boolean isIdNull(Object pk) {
        String pkStr = String.valueOf(pk);
        return StringUtils.isBlank(pk) || "0".equalsIgnoreCase(pkStr);
    }

    /**
     * Key for comparing default value rows: equals and hashCode use account, assgrp and currency
     * only, and seq is carried just for the error message.
     */
    private static class DefaultValueDim {

        final long account;
        final long assgrp;
        final long currency;

        public int seq;

        public DefaultValueDim(DynamicObject valueSetupEntryRow) {
            this.account = valueSetupEntryRow.getLong("account_id");
            this.assgrp = valueSetupEntryRow.getLong("assgrptype_id");
            this.currency = valueSetupEntryRow.getLong("currency_id");
            this.seq = valueSetupEntryRow.getInt("seq");
        }

        /**
         * Reads the same three ids from the dotted columns selected in the query, so keys built
         * from stored rows compare equal to keys built from entry rows.
         */
        public DefaultValueDim(Row dataSetRow) {
            this.account = dataSetRow.getLong("entryentity.account");
            this.assgrp = dataSetRow.getLong("entryentity.assgrptype");
            this.currency = dataSetRow.getLong("entryentity.currency");
            this.seq = dataSetRow.getInteger("entryentity.seq");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            DefaultValueDim that = (DefaultValueDim) o;
            return account == that.account &&
                    assgrp == that.assgrp &&
                    currency == that.currency;
        }

        @Override
        public int hashCode() {
            return Objects.hash(account, assgrp, currency);
        }
    }
}
