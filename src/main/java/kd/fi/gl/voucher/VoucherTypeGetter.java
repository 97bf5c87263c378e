/*
 * Loads the enabled voucher types visible to an organization and indexes them by master id. The
 * map is cached in ThreadCache per class name and org id, so repeated lookups in the same thread
 * reuse it.
 */
package kd.fi.gl.voucher;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.QFBuilder;

public class VoucherTypeGetter {

    protected Map<Long, DynamicObject> getVoucherTypeMap(long orgId){
        // The key includes the runtime class name, so a subclass gets a separate cache entry for
        // the same org.
        return ThreadCache.get(this.getClass().getName() + "_" + orgId, () -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("enable", "=", Boolean.TRUE);
            qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId));
            Map<Long, DynamicObject> vTypeMasterIdMap = new HashMap<>(8);
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("gl_vouchertype", qfBuilder.toArray());
            // When two loaded types share a master id, the one met later while iterating the
            // loaded map replaces the earlier one.
            map.values().forEach(x -> {
                DynamicObject object = vTypeMasterIdMap.put(x.getLong("masterid"), x);
            });
            return vTypeMasterIdMap;
        });
    }
}
