package kd.fi.gl.reciprocal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;

/**
 * Saving of dimension groups in batches.
 */
public class FlexSaveService {

    /**
     * Finds or saves the group of each value set and returns the group ids keyed by the value
     * set's concatFlexData() text.
     */
    public static Map<String, Long> batchSaveFlexData(MainEntityType flexType, List<FlexEntireData> datas) {
        Map<String, Long> ids = new HashMap<>(datas.size());
        // An empty list returns an empty map without calling the service.
        if (datas.isEmpty()) {
            return ids;
        }
        FlexService.batchSaveFlexData(flexType, datas);
        // Ids are read only after the batch save. Value sets with the same concatFlexData text
        // share one key, and the last one wins.
        for (FlexEntireData data : datas) {
            ids.put(data.concatFlexData(), data.getId());
        }
        return ids;
    }
}
