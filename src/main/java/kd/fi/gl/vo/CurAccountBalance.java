package kd.fi.gl.vo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Amount a voucher moves on one account, assist group and currency, signed toward the account's
 * own side, with the positions of the entries that make it up. The type tells which deficit
 * checks apply: "checkdeficit" (cash) and "currentdeficit" (current accounts).
 */
public class CurAccountBalance {

    /**
     * Org is a primitive and reads 0 until set. Assgrp and currency are Long and stay null until
     * set.
     */
    private long org;
    private String accNumber;
    private Long assgrp;
    private Long currency;
    private ExtendedDataEntity entity;
    /**
     * Amount, indexs and type have no default and are null until set.
     */
    private BigDecimal amount;
    private List<Integer> indexs;
    /**
     * A set, so one balance can be under both deficit checks at once.
     */
    private Set<String> type;

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public String getAccNumber() {
        return accNumber;
    }

    public void setAccNumber(String accNumber) {
        this.accNumber = accNumber;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public ExtendedDataEntity getEntity() {
        return entity;
    }

    public void setEntity(ExtendedDataEntity entity) {
        this.entity = entity;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public List<Integer> getIndexs() {
        return indexs;
    }

    public void setIndexs(List<Integer> indexs) {
        this.indexs = indexs;
    }

    public Set<String> getType() {
        return type;
    }

    public void setType(Set<String> type) {
        this.type = type;
    }
}
