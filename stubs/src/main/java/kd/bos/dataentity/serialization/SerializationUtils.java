// Stand-in for the host platform's kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    /** JSON text (map keys as strings); a DynamicObject inside maps and lists is written as its primary key. */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
