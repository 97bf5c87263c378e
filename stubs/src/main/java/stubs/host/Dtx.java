// The stand-in's eventually-consistent sessions: services registered on a session run when it ends.
package stubs.host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.exception.BeginDtxException;

public final class Dtx {

    /** Registered service names are classes of this package. */
    private static final String SERVICE_PACKAGE = "kd.fi.gl.voucher.dtxservice.";
    private static final Logger LOG = Logger.getLogger(Dtx.class.getName());
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();
    /** Sessions not ended yet, of every thread. */
    private static final Set<Session> OPEN = ConcurrentHashMap.newKeySet();

    private Dtx() {
    }

    private static final class Session {
        final String name;
        final List<Object[]> services = new ArrayList<>();
        String globalError;

        Session(String name) {
            this.name = name;
        }
    }

    /**
     * Opens a session on the thread. It ends at end(), or (when opened inside a transaction) when
     * the outermost transaction ends: after a commit its services run, after a rollback they are dropped.
     */
    public static void begin(String name) {
        if (CURRENT.get() != null) {
            throw new BeginDtxException(new ErrorCode(DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode(),
                    "a distributed session is already open: " + CURRENT.get().name));
        }
        Session session = new Session(name);
        CURRENT.set(session);
        OPEN.add(session);
        if (!Database.inScope()) {
            return;
        }
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                if (CURRENT.get() == session) {
                    if (rollbacked) {
                        session.globalError = "transaction rolled back";
                    }
                    end();
                }
            }
        });
    }

    public static void setGlobalError(String message) {
        Session session = CURRENT.get();
        if (session != null) {
            session.globalError = message == null ? "" : message;
        }
    }

    public static void register(String serviceName, Param param) {
        Session session = CURRENT.get();
        if (session == null) {
            throw new IllegalStateException("no distributed session is open to register " + serviceName);
        }
        synchronized (session.services) {
            session.services.add(new Object[] {serviceName, param});
        }
    }

    /** Ends the thread's session: runs its services in order unless a global error was set. */
    public static void end() {
        Session session = CURRENT.get();
        if (session == null) {
            return;
        }
        CURRENT.remove();
        OPEN.remove(session);
        if (session.globalError != null) {
            LOG.info("session " + session.name + " ended with error, services dropped: " + session.globalError);
            return;
        }
        for (Object[] service : session.services) {
            String serviceName = (String) service[0];
            try {
                EventualConsistencyService instance = (EventualConsistencyService) Class
                        .forName(SERVICE_PACKAGE + serviceName).getDeclaredConstructor().newInstance();
                instance.execute(service[1], null);
            } catch (Exception e) {
                // A failed service does not undo the committed work of the session.
                LOG.log(Level.WARNING, "service " + serviceName + " of session " + session.name + " failed", e);
            }
        }
    }

    /** Ids named by the parameters of services still queued on open sessions. */
    public static Set<String> queuedBusinessIds() {
        Set<String> ids = new HashSet<>();
        for (Session session : OPEN) {
            synchronized (session.services) {
                for (Object[] service : session.services) {
                    collectParamIds(service[1], ids);
                }
            }
        }
        return ids;
    }

    /** The business ids of a parameter: the numbers its fields hold as elements or as map keys. */
    private static void collectParamIds(Object param, Set<String> ids) {
        for (Class<?> c = param.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    collectIds(field.get(param), ids);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    LOG.log(Level.FINE, "field " + field + " not readable", e);
                }
            }
        }
    }

    private static void collectIds(Object value, Set<String> ids) {
        if (value instanceof Number) {
            ids.add(value.toString());
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                collectIds(element, ids);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                collectIds(entry.getKey(), ids);
                // Map values are followed only when they hold keyed rows (e.g. bill type -> voucher maps),
                // not when they are attributes of the key (org ids, cash-flow item ids).
                Object v = entry.getValue();
                if (v instanceof Map || v instanceof Collection
                        && ((Collection<?>) v).stream().anyMatch(e -> e instanceof Map)) {
                    collectIds(v, ids);
                }
            }
        }
    }
}
