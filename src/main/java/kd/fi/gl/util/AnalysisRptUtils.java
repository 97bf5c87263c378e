/*
 * Validation for disabling management items. The entities under check are mapped by primary key,
 * and one query finds the analysis report settings whose entry rows name any of those ids. An
 * error is then added to the given result for each returned row whose item is among the checked
 * entities.
 */
package kd.fi.gl.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AnalysisRptUtils {

    /**
     * A management item may not be disabled while an analysis report setting (gl_analysisrpt,
     * rows entryentity.manageitem) still uses it. One error per referencing report is added to the
     * result, naming the report.
     */
    public static void checkExistsRefManageItem(ExtendedDataEntity[] dataEntities, ValidateResult result) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The map is keyed by the numeric primary key. Entities without a key are skipped, and a
        // repeated key keeps the last entity.
        Map<Long, ExtendedDataEntity> items = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object pk = dataEntity.getBillPkId();
            if (pk != null) {
                items.put(Long.valueOf(pk.toString()), dataEntity);
            }
        }
        if (items.isEmpty()) {
            return;
        }
        // Each returned row carries the report number and the item id of its entry row. The in
        // filter passes every key at once, so there is a single query for the whole batch.
        DynamicObjectCollection refs = QueryServiceHelper.query("gl_analysisrpt",
                "number,entryentity.manageitem.id manageitem",
                new QFilter[]{new QFilter("entryentity.manageitem.id", "in", items.keySet())});
        String format = ResManager.loadKDString("分析报表%s已引用该管理项目，不允许禁用。", "AnalysisRptUtils_0",
                "fi-gl-opplugin");
        for (DynamicObject ref : refs) {
            // Rows whose item is not one of the checked entities are passed over.
            ExtendedDataEntity item = items.get(ref.getLong("manageitem"));
            if (item == null) {
                continue;
            }
            // The report number fills the %s of the localized message, and the error is attached
            // to the entity of that item.
            result.addErrorInfo(new ValidationErrorInfo("", item, "", "", String.format(format, ref.getString("number")),
                    ErrorLevel.Error));
        }
    }
}
