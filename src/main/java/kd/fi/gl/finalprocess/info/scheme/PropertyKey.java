package kd.fi.gl.finalprocess.info.scheme;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * A property of a period-end scheme (or of a base data it refers to), known by the entity it
 * belongs to, the entry that holds it and its own key. For example the account of an
 * exchange-rate adjustment row is ("gl_adjustexchangerate", "accountentry", "accountid"), whose
 * path from the entity is "accountentry.accountid". A header property has an empty entry path; a
 * key with an empty key stands for the entity itself.
 */
public class PropertyKey {

    /**
     * Entity the property belongs to; empty when the key is the same on every scheme entity.
     */
    public final String entity;

    /**
     * Dotted path of the entry holding the property, e.g. "accountentry.assgrpentry"; empty for a
     * header property.
     */
    public final String entryPath;

    /**
     * Key of the property on its own entity or entry row.
     */
    public final String key;

    /**
     * Nulls become empty strings, so paths and equals never meet null, and a key built with null
     * equals one built with "".
     */
    public PropertyKey(String entity, String entryPath, String key) {
        this.entity = entity == null ? "" : entity;
        this.entryPath = entryPath == null ? "" : entryPath;
        this.key = key == null ? "" : key;
    }

    /**
     * Path of the property from its entity, e.g. "accountentry.accountid".
     */
    public String getFullPath() {
        // A header property's path is its bare key: ("", "", "accountid") gives "accountid", and
        // ("", "accountentry", "accountid") gives "accountentry.accountid".
        return entryPath.isEmpty() ? key : entryPath + "." + key;
    }

    /**
     * True for a key standing for the entity itself (no entry, no key).
     */
    public boolean isEntity() {
        // Such a key has an empty full path.
        return entryPath.isEmpty() && key.isEmpty();
    }

    /**
     * Id key of a reference property, e.g. "accountid_id".
     */
    public String toIDString() {
        return key + "_id";
    }

    /**
     * Number of the base data a reference property points at, e.g. "accountid.number".
     */
    public String toNumberString() {
        return key + ".number";
    }

    /**
     * Path of the property when loaded from the given entity, e.g. "accountentry.accountid" for
     * "gl_adjustexchangerate". The entity must be the one the property belongs to.
     */
    public String toStringOnEntry(String entityName) {
        // The entity name only guards against a wrong entity. The returned path is the same for
        // every entity allowed.
        checkEntity(entityName);
        return getFullPath();
    }

    /**
     * Filter on the property, by its path from its entity.
     */
    public QFilter getFilter(String cp, Object value) {
        return new QFilter(getFullPath(), cp, value);
    }

    /**
     * Filter on the property for a query of the given entity, which must be the one the property
     * belongs to.
     */
    public QFilter getFilter(String entityName, String cp, Object value) {
        checkEntity(entityName);
        return getFilter(cp, value);
    }

    /**
     * The paths of the keys joined by commas, as a select list for a load or a query.
     */
    public static String getSelectPropertyFields(PropertyKey... keys) {
        // A path shared by several keys, even of different entities, is listed once. No keys give
        // an empty string.
        return Arrays.stream(keys).map(PropertyKey::getFullPath).distinct().collect(Collectors.joining(","));
    }

    private void checkEntity(String entityName) {
        // A key with an empty entity passes for any entity. The match ignores case, while equals
        // compares entities exactly.
        if (!entity.isEmpty() && !entity.equalsIgnoreCase(entityName)) {
            throw new IllegalArgumentException(getFullPath() + " is a property of " + entity + ", not of " + entityName);
        }
    }

    @Override
    public String toString() {
        // Only the key is printed, so keys on different entries or entities print alike.
        // RateInitTask uses this text as a context key.
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PropertyKey)) {
            return false;
        }
        PropertyKey that = (PropertyKey) o;
        // The entity is compared case-sensitively here, unlike in checkEntity.
        return entity.equals(that.entity) && entryPath.equals(that.entryPath) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity, entryPath, key);
    }
}
