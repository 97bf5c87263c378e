package kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.IInitTask;

/**
 * Exchange rate of an auto-transfer row: the rate found for the row's currency (in the init
 * context under the rate key, by row id), else the rate stored on the row.
 */
public class RateInitTask implements IInitTask {

    public static final RateInitTask INSTANCE = new RateInitTask();

    @Override
    @SuppressWarnings("unchecked")
    public Object init(DynamicObject row, Map<String, Object> initContext) {
        Map<String, BigDecimal> rates = initContext == null ? null
                : (Map<String, BigDecimal>) initContext.get(AutoTransConstant.Entry_Rate.toString());
        // Without a context, map or entry for the row id, the stored rate is used.
        BigDecimal rate = rates == null ? null : rates.get(row.getString("autorowid"));
        return rate != null ? rate : row.getBigDecimal(AutoTransConstant.Entry_Rate.key);
    }
}
