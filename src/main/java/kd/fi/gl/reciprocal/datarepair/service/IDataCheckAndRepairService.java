package kd.fi.gl.reciprocal.datarepair.service;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * A check for one kind of inconsistent reciprocal data.
 */
public interface IDataCheckAndRepairService {

    /**
     * The inconsistent rows of the book named by the filter items org, booktype and accounttable;
     * empty when the data is consistent.
     */
    DataSet queryCheckDataSet(ReportQueryParam param);
}
