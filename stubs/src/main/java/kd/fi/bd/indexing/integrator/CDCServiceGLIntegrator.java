// Stand-in for the sibling module's kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator.
package kd.fi.bd.indexing.integrator;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;

public class CDCServiceGLIntegrator {

    private static final CDCServiceGLIntegrator INSTANCE = new CDCServiceGLIntegrator();
    private static final Logger LOG = Logger.getLogger(CDCServiceGLIntegrator.class.getName());

    /** Voucher ids registered inside the transaction of this thread, by change kind. */
    private final ThreadLocal<Map<CDCRecOperationTypeEnum, Set<Object>>> registered =
            ThreadLocal.withInitial(() -> new EnumMap<>(CDCRecOperationTypeEnum.class));

    public static CDCServiceGLIntegrator getInstance() {
        return INSTANCE;
    }

    public void registerCDCChangedRecord(CDCRecOperationTypeEnum type, DynamicObject[] vouchers) {
        Set<Object> ids = registered.get().computeIfAbsent(type, t -> new LinkedHashSet<>());
        for (DynamicObject voucher : vouchers) {
            ids.add(voucher.getPkValue());
        }
    }

    /** Raises the change event of the registered vouchers; no index listens in this process. */
    public void raiseCDCEvent(CDCRecOperationTypeEnum type, DynamicObject[] vouchers) {
        Set<Object> ids = registered.get().get(type);
        Set<Object> raised = new LinkedHashSet<>();
        for (DynamicObject voucher : vouchers) {
            if (ids != null && ids.remove(voucher.getPkValue())) {
                raised.add(voucher.getPkValue());
            }
        }
        LOG.fine("voucher change " + type + ": " + raised);
    }
}
