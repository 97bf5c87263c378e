package kd.fi.gl.autotrans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;

/**
 * The assist-dimension values a period-end scheme row is limited to: per assist dimension (by its
 * flex field) a set of base data ids or of texts.
 */
public class FinalProcessAssgrp {

    /**
     * Insertion order is kept, so combinations and queries follow the order of the rows.
     */
    private final Map<String, AssgrpValues> flex2values = new LinkedHashMap<>();

    /**
     * This caches the result of getHgIds and stays null until the first call.
     */
    private Set<Long> hgIds;

    /**
     * This caches the ids for getHgIdSet. It stays null while no dimension has values, so that
     * case is worked out again on each call.
     */
    private Set<Long> matchingHgIds;

    /**
     * From the rows of a dimension expression (gl_finalprocess_assgrp.entryentity, also the
     * dimension rows of an exchange-rate adjustment account): fieldname is the assist dimension
     * type, value the base data chosen, txtval the texts separated by ";".
     */
    public static FinalProcessAssgrp create(DynamicObjectCollection entryRows) {
        FinalProcessAssgrp assgrp = new FinalProcessAssgrp();
        for (DynamicObject row : entryRows) {
            DynamicObject type = row.getDynamicObject("fieldname");
            if (type == null) {
                continue;
            }
            // Several rows of one dimension merge into one value set. The type from the first of
            // those rows decides whether values are ids or texts.
            AssgrpValues values = assgrp.flex2values.computeIfAbsent(type.getString("flexfield"),
                    flex -> new AssgrpValues(type));
            if (AssistValueType.isManualTxt(type.getString("valuetype"))) {
                String texts = row.getString("txtval");
                if (texts != null) {
                    // For example, "A; ;B" gives the texts A and B: spaces are trimmed and blank
                    // parts dropped.
                    for (String text : texts.split(";")) {
                        if (!text.trim().isEmpty()) {
                            values.values.add(text.trim());
                        }
                    }
                }
            } else {
                for (DynamicObject value : row.getDynamicObjectCollection("value")) {
                    long id = value.getLong("fbasedataid_id");
                    // Rows without a chosen base data id are skipped.
                    if (id != 0L) {
                        values.values.add(id);
                    }
                }
            }
        }
        return assgrp;
    }

    /**
     * From the value JSON of an assist group ({"flexfield": value, ...}, numbers being base data
     * ids); null for a blank or empty value.
     */
    @SuppressWarnings("unchecked")
    public static FinalProcessAssgrp create(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        Map<String, Object> flexValues = SerializationUtils.fromJsonString(json, Map.class);
        if (flexValues == null || flexValues.isEmpty()) {
            return null;
        }
        Map<String, DynamicObject> types = new LinkedHashMap<>();
        // One query covers every dimension type named in the JSON. A flex field with no matching
        // type gets values with a null number, value type and source.
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "id,number,flexfield,valuetype,valuesource",
                new QFilter[]{new QFilter("flexfield", "in", flexValues.keySet())})) {
            types.put(type.getString("flexfield"), type);
        }
        FinalProcessAssgrp assgrp = new FinalProcessAssgrp();
        flexValues.forEach((flex, value) -> {
            if (value == null) {
                return;
            }
            // Whether the values are ids is taken from the JSON value itself: a number is an id,
            // and anything else is text.
            AssgrpValues values = new AssgrpValues(types.get(flex), value instanceof Number);
            // Numbers are turned into long so that ids parsed as other number types match ids kept
            // as long.
            values.values.add(value instanceof Number ? (Object) ((Number) value).longValue() : value.toString());
            assgrp.flex2values.put(flex, values);
        });
        return assgrp;
    }

    /**
     * The ids of the assist groups of every combination of the values (one value per dimension),
     * made when missing; empty when no value is set. Worked out once.
     */
    public Set<Long> getHgIds() {
        if (hgIds == null) {
            hgIds = new LinkedHashSet<>();
            List<FlexEntireData> combinations = new ArrayList<>();
            // Each dimension multiplies the combinations. For example, 2 values of one dimension
            // and 3 of another give 6 groups.
            for (Map.Entry<String, AssgrpValues> entry : flex2values.entrySet()) {
                AssgrpValues values = entry.getValue();
                // A dimension with no values is left free, rather than making the whole product
                // empty.
                if (values.values.isEmpty()) {
                    continue;
                }
                List<FlexEntireData> next = new ArrayList<>();
                // The first dimension with values starts from one empty group.
                List<FlexEntireData> bases = combinations.isEmpty() ? Collections.singletonList(new FlexEntireData()) : combinations;
                for (FlexEntireData base : bases) {
                    for (Object value : values.values) {
                        FlexEntireData data = new FlexEntireData();
                        // The list is copied so each combination gets its own, and the base stays
                        // unchanged for its other values.
                        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>(base.getFlexDatas());
                        FlexEntireData.FlexData flexData = data.new FlexData(entry.getKey(), value);
                        // Ids are stored as LONG and texts as STRING, matching how the values are
                        // kept.
                        flexData.setDbType(values.getIsBaseData() ? FlexEntireData.FlexFieldDataType.LONG
                                : FlexEntireData.FlexFieldDataType.STRING);
                        flexDatas.add(flexData);
                        data.setFlexDatas(flexDatas);
                        next.add(data);
                    }
                }
                combinations = next;
            }
            MainEntityType assistType = new MainEntityType();
            assistType.setAlias("T_GL_ASSIST");
            assistType.setDBRouteKey("gl");
            for (FlexEntireData data : combinations) {
                // saveFlexData returns the group's id. A LinkedHashSet drops ids returned more
                // than once.
                hgIds.add(FlexService.saveFlexData(assistType, data));
            }
        }
        return hgIds;
    }

    /**
     * The existing assist groups that hold, for every dimension with values, one of those values
     * (other dimensions free), as a data set with the column "hg"; null when no value is set (no
     * limit).
     */
    public DataSet getHgIdSet() {
        if (matchingHgIds == null) {
            // A null here means no dimension with values has been seen yet. An empty set means
            // that no group matches.
            Set<Long> ids = null;
            for (Map.Entry<String, AssgrpValues> entry : flex2values.entrySet()) {
                AssgrpValues values = entry.getValue();
                if (values.values.isEmpty()) {
                    continue;
                }
                Set<Long> found = new HashSet<>();
                // Base data values and text values are looked up in different entities.
                String entity = values.getIsBaseData() ? "gl_assist_bd" : "gl_assist_txt";
                for (DynamicObject row : QueryServiceHelper.query(entity, "hg", new QFilter[]{
                        new QFilter("asstype", "=", entry.getKey()), new QFilter("assval", "in", values.values)})) {
                    found.add(row.getLong("hg"));
                }
                if (ids == null) {
                    ids = found;
                } else {
                    // This is an intersection: a group must hold a listed value for every
                    // dimension that has values.
                    ids.retainAll(found);
                }
            }
            if (ids == null) {
                return null;
            }
            matchingHgIds = ids;
        }
        // A new data set is returned on every call, so each caller consumes and closes its own.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist", "id as hg",
                new QFilter[]{new QFilter("id", "in", matchingHgIds)}, null);
    }

    /**
     * The values per dimension flex field.
     */
    public Map<String, AssgrpValues> getFlex2values() {
        return flex2values;
    }

    /**
     * The values of the dimension with that number (bd_asstacttype.number), or null.
     */
    public AssgrpValues getValuesByAssgrpNumber(String assistTypeNumber) {
        for (AssgrpValues values : flex2values.values()) {
            // A null number never matches.
            if (assistTypeNumber != null && assistTypeNumber.equals(values.number)) {
                return values;
            }
        }
        return null;
    }

    /**
     * The values of one assist dimension: base data ids (base data and assistant data dimensions)
     * or texts (free-text dimensions).
     */
    public static class AssgrpValues {

        private final String number;

        private final String valueType;

        private final String valueSource;

        private final boolean isBaseData;

        /**
         * A LinkedHashSet drops repeats and keeps the order of the rows.
         */
        private final Set<Object> values = new LinkedHashSet<>();

        private List<String> baseDataNumbers;

        AssgrpValues(DynamicObject type) {
            // Free-text dimensions hold texts; every other value type holds ids.
            this(type, !AssistValueType.isManualTxt(type.getString("valuetype")));
        }

        AssgrpValues(DynamicObject type, boolean isBaseData) {
            this.number = type == null ? null : type.getString("number");
            this.valueType = type == null ? null : type.getString("valuetype");
            this.valueSource = type == null ? null : type.getString("valuesource");
            this.isBaseData = isBaseData;
        }

        public Boolean getIsBaseData() {
            return isBaseData;
        }

        public Set<Object> getValues() {
            return values;
        }

        /**
         * The numbers of the base data values (the texts themselves for a free-text dimension).
         */
        public List<String> getBaseDataNumbers() {
            if (baseDataNumbers == null) {
                baseDataNumbers = new ArrayList<>(values.size());
                if (!isBaseData) {
                    values.forEach(value -> baseDataNumbers.add(value.toString()));
                } else {
                    // Assistant data ids are looked up in bos_assistantdata_detail. Other base
                    // data is looked up in the entity named by valuesource.
                    String entity = AssistValueType.isAssistData(valueType) ? "bos_assistantdata_detail" : valueSource;
                    // With no entity or no values the list stays empty. It is still kept, so the
                    // lookup is not retried.
                    if (StringUtils.isNotBlank(entity) && !values.isEmpty()) {
                        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
                        // The number property comes from the metadata for base data entities;
                        // otherwise "number" is used.
                        String numberProp = entityType instanceof BasedataEntityType
                                ? ((BasedataEntityType) entityType).getNumberProperty() : "number";
                        // Numbers follow the query's order, not the order of the values, and an id
                        // with no record gives no number.
                        for (DynamicObject row : QueryServiceHelper.query(entity, numberProp,
                                new QFilter[]{new QFilter("id", "in", values)})) {
                            baseDataNumbers.add(row.getString(numberProp));
                        }
                    }
                }
            }
            return baseDataNumbers;
        }
    }
}
