package kd.fi.gl.finalprocess.service.impl;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.util.QFBuilder;

/**
 * Account lookups of an auto-transfer scheme.
 */
public class AutoTransService extends AbstractEndingProcessingService {

    public AutoTransService(AutoTransScheme scheme) {
        super(scheme);
    }

    /**
     * The account table in force for the scheme's book in the book's current period.
     */
    public long getAccountTableInVersion() {
        // The table is looked up on every call and nothing is cached, so each filter built queries
        // it again.
        return AccSysUtil.getCurPeriodAccountTableId(getScheme().getOrgId(), getScheme().getBookTypeId(), 0L);
    }

    /**
     * The given account filter limited to that account table.
     */
    public QFBuilder getAccountFilterInVersion(QFilter filter) {
        // The caller's filter is ANDed with the account table condition.
        return new QFBuilder().add(filter).add("accounttable", "=", getAccountTableInVersion());
    }
}
