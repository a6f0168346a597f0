/* Stand-in for the host platform: JSON serialization, handed on to fastjson. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.List;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> cls) {
        return (List<T>) JSON.parseArray(json, cls);
    }
}
