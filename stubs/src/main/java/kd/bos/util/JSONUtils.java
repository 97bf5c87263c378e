// Stand-in for the host platform's kd.bos.util.JSONUtils.
package kd.bos.util;

import java.io.IOException;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return SerializationUtils.toJsonString(value);
    }
}
