package kd.fi.gl.assistitem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.flex.FlexValueJson;

/**
 * Assist group of a cash-flow item taken from the assist values of a voucher entry's account: the
 * dimensions the item is assisted by get the values the account entry has for them. The flex
 * fields of each item and the groups found are kept for the life of the getter.
 */
public class CashFLowItemFlexValueGetter {

    /**
     * Maps an item id to its dimension flex fields, which are empty for an item that is not
     * assisted. Each item is read once.
     */
    private final Map<Long, List<String>> itemFlexFields = new HashMap<>();

    /**
     * Maps the concatFlexData key of a group to its saved id, so the same values are saved only
     * once per getter.
     */
    private final Map<String, Long> flexIds = new HashMap<>();

    private MainEntityType flexEntity;

    /**
     * Id of the assist group (saved when new) of the item's dimensions with the account entry's
     * values; 0 when the item has no dimensions or the account entry has no value for any of them.
     */
    public long getFromAccountFlexValueJson(FlexValueJson accountFlex, long cfItemId) {
        if (cfItemId <= 0L || accountFlex == null) {
            return 0L;
        }
        List<String> fields = itemFlexFields.computeIfAbsent(cfItemId, this::loadFlexFields);
        if (fields.isEmpty()) {
            return 0L;
        }
        Map<String, Object> accountValues = accountFlex.getValueMap();
        FlexEntireData flexData = new FlexEntireData();
        List<FlexEntireData.FlexData> values = new ArrayList<>(fields.size());
        for (String field : fields) {
            Object value = accountValues.get(field);
            // Dimensions the account entry leaves empty are left out of the group, not saved as
            // empty values.
            if (value != null) {
                values.add(flexData.new FlexData(field, value));
            }
        }
        if (values.isEmpty()) {
            return 0L;
        }
        flexData.setFlexDatas(values);
        String key = flexData.concatFlexData();
        Long id = flexIds.get(key);
        if (id == null) {
            // saveFlexData returns the group's id. The id is kept under the key, so later calls
            // with the same values skip the save.
            id = FlexService.saveFlexData(getFlexEntity(), flexData);
            flexIds.put(key, id);
        }
        return id;
    }

    private List<String> loadFlexFields(long cfItemId) {
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(cfItemId, "gl_cashflowitem");
        if (item == null || !item.getBoolean("isassist")) {
            return Collections.emptyList();
        }
        List<String> fields = new ArrayList<>();
        for (DynamicObject assist : item.getDynamicObjectCollection("assistentry")) {
            String field = assist.getString("asstypeid.flexfield");
            // Blank fields and repeats are dropped, so each dimension appears once, in entry
            // order.
            if (field != null && !field.isEmpty() && !fields.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private MainEntityType getFlexEntity() {
        // The entity type is built on first use and then reused.
        if (flexEntity == null) {
            flexEntity = new MainEntityType();
            flexEntity.setAlias("T_GL_ASSIST");
            flexEntity.setDBRouteKey("gl");
        }
        return flexEntity;
    }
}
