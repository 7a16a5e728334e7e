// Stand-in for the host platform: JSON text of plain values, through fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** The JSON array read back as a list of the given element type. */
    public static <T> List<T> fromJsonStringToList(String text, Class<T> elementType) {
        return JSON.parseArray(text, elementType);
    }
}
