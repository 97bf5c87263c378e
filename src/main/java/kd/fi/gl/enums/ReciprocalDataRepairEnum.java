package kd.fi.gl.enums;

import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.service.RecordStatusCheckService;
import kd.fi.gl.reciprocal.datarepair.service.WriteOffAmountCheckService;

/**
 * The known kinds of inconsistent reciprocal data, each with its check.
 */
public enum ReciprocalDataRepairEnum {

    /**
     * Record status not agreeing with the record's open amounts.
     */
    RECORD_STATUS(new RecordStatusCheckService()),

    /**
     * Written-off amount of a record not agreeing with its write-off logs.
     */
    WRITEOFF_AMOUNT(new WriteOffAmountCheckService());

    /**
     * One check instance per kind, made when the enum loads and shared by every caller of
     * getRepairObj, so any state it keeps is shared too.
     */
    private final IDataCheckAndRepairService repairObj;

    ReciprocalDataRepairEnum(IDataCheckAndRepairService repairObj) {
        this.repairObj = repairObj;
    }

    public IDataCheckAndRepairService getRepairObj() {
        return repairObj;
    }
}
