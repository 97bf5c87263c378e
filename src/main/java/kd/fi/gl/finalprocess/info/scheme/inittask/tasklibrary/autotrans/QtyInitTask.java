package kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.IInitTask;

/**
 * Quantity of an auto-transfer row: when the row takes its quantity from a formula, the result of
 * that formula (the budget formula results are in the init context under
 * "row2bcmFormulaCalculateInfo", keyed by {@link #getUUID(DynamicObject, boolean)}); otherwise
 * the quantity stored on the row.
 */
public class QtyInitTask implements IInitTask {

    public static final QtyInitTask INSTANCE = new QtyInitTask();

    private static final String CONTEXT_KEY = "row2bcmFormulaCalculateInfo";

    /**
     * Key of a row's budget formula and of its result: the row id with "_IN" for the amount of a
     * transfer-in row (data source 13), "_OUT" for the amount of any other row and "_QTY" for the
     * quantity.
     */
    public static String getUUID(DynamicObject autoTransRow, boolean isAmount) {
        // For example, row id "R1" gives "R1_QTY" for the quantity, "R1_IN" for a transfer-in
        // amount and "R1_OUT" for any other amount.
        String rowId = autoTransRow.getString("autorowid");
        if (!isAmount) {
            return rowId + "_QTY";
        }
        return rowId + ("13".equals(autoTransRow.getString("datasourcetype")) ? "_IN" : "_OUT");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object init(DynamicObject row, Map<String, Object> initContext) {
        String qtyFrom = row.getString(AutoTransConstant.Entry_QTY_FROM.key);
        // Any qty-from value other than formula reads the stored quantity.
        if (AutoTransQtyTypeEnum.formula.valueEquals(AutoTransQtyTypeEnum.valueOfHash(qtyFrom))) {
            // A missing context, missing result map or missing entry yields zero, never the stored
            // quantity.
            Map<String, BigDecimal> results = initContext == null ? null
                    : (Map<String, BigDecimal>) initContext.get(CONTEXT_KEY);
            BigDecimal qty = results == null ? null : results.get(getUUID(row, false));
            return qty == null ? BigDecimal.ZERO : qty;
        }
        return row.getBigDecimal(AutoTransConstant.Entry_QTY.key);
    }
}
