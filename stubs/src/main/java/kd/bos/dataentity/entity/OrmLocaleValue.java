// Stand-in for the host platform's kd.bos.dataentity.entity.OrmLocaleValue.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String LANG = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        put(LANG, text);
    }

    @Override
    public String getLocaleValue() {
        // Reads only zh_CN; the platform uses the current language.
        return get(LANG);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
