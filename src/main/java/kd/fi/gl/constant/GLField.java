package kd.fi.gl.constant;

/**
 * Base of the entity constant holders: helpers that build property keys.
 */
public class GLField {

    /**
     * The id key of a reference field, e.g. "org" gives "org_id".
     */
    public static String id_(String field) {
        return field + "_id";
    }

    /**
     * Joins the parts of a property path with dots, e.g. ("measureunit", "id") gives
     * "measureunit.id".
     */
    public static String join(String... parts) {
        // No parts give an empty string, and a null part is written as "null".
        return String.join(".", parts);
    }
}
