/*
 * Finds "gl_financial_indicators" rows whose entries reference any of the entities being
 * validated. It then resolves the org names of those rows from "bos_org" and adds one error per
 * referencing row to the matching entity, prefixed with the org name. Entities with no referencing
 * row pass.
 */
package kd.fi.gl.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务指标禁用校验器
 *
 */
public class AnalskpiDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Keys entities by primary key so each query row can be mapped back to the entity it
        // references.
        Map<Long, ExtendedDataEntity> idDates = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            Object billPkId = data.getBillPkId();
            idDates.put(Long.valueOf(billPkId.toString()), data);
        }
        // 查询是否被引用
        QFilter filter = new QFilter("entryentity.kpiname.id", QCP.in, idDates.keySet());
        DynamicObjectCollection analskpis =
            QueryServiceHelper.query("gl_financial_indicators", "entryentity.kpiname.id,org", new QFilter[] {filter});
        // No referencing row means every entity passes, and the org query is skipped.
        if (analskpis == null || analskpis.size() == 0) {
            return;
        }
        // The same org can appear more than once here; the IN filter below only needs the distinct
        // ids.
        List<Long> orgIds = new ArrayList<>(analskpis.size());
        for (DynamicObject analskpi : analskpis) {
            orgIds.add(analskpi.getLong("org"));
        }
        // 查询引用公司
        DynamicObjectCollection orgNames =
            QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {new QFilter("id", QCP.in, orgIds)});
        Map<Long, String> orgNameMaps = new HashMap<>(orgNames.size());
        for (DynamicObject org : orgNames) {
            orgNameMaps.put(org.getLong("id"), org.getString("name"));
        }
        String msg = ResManager.loadKDString("已存在报表引用该财务指标，不允许禁用。", "AnalskpiDisableValidator_0", "fi-gl-opplugin",
            new Object[] {});
        // One message is added per referencing row, so an indicator used in reports of two orgs
        // gets two errors, one naming each org.
        for (DynamicObject analskpi : analskpis) {
            addErrorMessage(idDates.get(analskpi.getLong("entryentity.kpiname.id")),
                orgNameMaps.get(analskpi.getLong("org")) + " " + msg);
        }
    }
}
