package kd.fi.gl.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Field keys of the period-end schemes.
 */
public class Constant {

    /**
     * Field key to load for a property, given the entry it is wanted on: the property's own path
     * when it knows its entry or is wanted on the header (the entity key), else the property under
     * the given entry, e.g. "autotransentry.seq".
     */
    public static String getSpecifiedKeyToPrepare(PropertyKey entryProp, PropertyKey prop) {
        if (entryProp == null || entryProp.isEntity() || !prop.entryPath.isEmpty()) {
            return prop.getFullPath();
        }
        // Reached only for a property without an entry path that is wanted under an entry. Its own
        // key goes under the entry's full path.
        return entryProp.getFullPath() + "." + prop.key;
    }
}
