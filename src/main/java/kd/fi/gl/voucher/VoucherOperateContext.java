/*
 * Gives each thread one context object, kept in ThreadCache. The context lazily creates a
 * VoucherTypeGetter and passes per-org voucher type lookups to it, and the private constructor
 * makes get the only way to obtain one.
 */
package kd.fi.gl.voucher;

import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;

public class VoucherOperateContext {

    private VoucherTypeGetter voucherTypeGetter;

    private VoucherOperateContext(){}

    public static VoucherOperateContext get(){
        return ThreadCache.get(VoucherOperateContext.class.getName(),VoucherOperateContext::new);
    }

    private VoucherTypeGetter getVoucherTypeGetter(){
        if(null == this.voucherTypeGetter){
            this.voucherTypeGetter = new VoucherTypeGetter();
        }
        return this.voucherTypeGetter;
    }

    public Map<Long, DynamicObject> getVoucherTypeMap(long orgId){
        return getVoucherTypeGetter().getVoucherTypeMap(orgId);
    }

}
