// Stand-in for the host platform's kd.bos.mvc.SessionManager.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public abstract class SessionManager {

    private static final SessionManager CURRENT = new SessionManager() {
        /** Values each page has put, by page id; no page runs in this process, so none are put. */
        private final Map<String, Map<String, String>> pages = new ConcurrentHashMap<>();

        @Override
        public IPageCache getPageCache(String pageId) {
            Map<String, String> page = pages.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
            return page::get;
        }
    };

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public abstract IPageCache getPageCache(String pageId);
}
