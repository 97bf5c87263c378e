/*
 * Turns each auto-transfer row into a ratio keyed by its row id. Rows of percent type "1" point to
 * a formula record. Their row ids are grouped by formula id, and the formulas are loaded in one
 * cached batch from "gl_autotrans_percent". Each formula is built for the scheme's current period,
 * and its value is copied to every row that shares it. All other rows parse their literal percent
 * text into a fraction, so the returned map mixes both kinds of row.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.autotrans.PercentExpBuilder;
import kd.fi.gl.autotrans.PercentExpObject;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;

/**
 * 比例用公式解析类
 */
public class AutoTransPercentExpParser extends AbstractAutoTransExpParser<Map<String, BigDecimal>> {

    public AutoTransPercentExpParser(AutoTransGenVchInfo schemeInfo) {
        super(schemeInfo);
    }

    @Override
    public Map<String, BigDecimal> parse() {
        Map<String, BigDecimal> result = new HashMap<>(entries.size());
        Map<Long, List<String>> pks = new HashMap<>(entries.size());
        for (DynamicObject row : entries) {
            String type = row.getString("percenttype");
            String rowId = row.getString("autorowid");
            // A type "1" row never takes the literal percent path; a formula id of zero or less
            // adds nothing, so that row is missing from the result.
            if ("1".equals(type)) {
                long expPk = row.getLong("percentexp");
                if (expPk > 0) {
                    // Rows that share one formula id are grouped, and each row id gets the
                    // formula's value.
                    pks.computeIfAbsent(expPk, k -> new ArrayList<>()).add(rowId);
                }
                continue;
            }
            // Example: "12.5%" becomes "12.5", then 12.5 × 0.01 = 0.125. Text left blank after
            // stripping adds no entry, and non-numeric text makes the BigDecimal constructor throw
            // NumberFormatException.
            String replace = row.getString("percent").replace("%", "");
            if (StringUtils.isNotBlank(replace)) {
                BigDecimal percent = new BigDecimal(replace).multiply(new BigDecimal("0.01"));
                result.put(rowId, percent);
            }
        }

        // All formula ids go to one cache load rather than one load per row.
        if (!pks.isEmpty()) {
            Map<Object, DynamicObject> chcheObjs = BusinessDataServiceHelper.loadFromCache(pks.keySet().toArray(),
                "gl_autotrans_percent");
            for (Map.Entry<Object, DynamicObject> expBill : chcheObjs.entrySet()) {
                Object key = expBill.getKey();
                // Cache keys come back as Object, so each one is turned into a Long to match the
                // keys of pks before the lookup below.
                Long id = Long.valueOf(key.toString());
                PercentExpObject expObject = PercentExpObject.create(expBill.getValue());
                PercentExpBuilder builder = PercentExpBuilder.create(expObject);
                // One formula is evaluated once per call, however many rows share it.
                BigDecimal val = builder.build(Boolean.TRUE, schemeInfo.getCurPeriodId());
                for (String pkRowId : pks.get(id)) {
                    result.put(pkRowId, val);
                }
            }
        }
        return result;
    }
}
