// Stand-in for the host platform: converts a value to another type.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;

public class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * The value as the given type (numbers, numeric text, booleans, dates). A value that cannot
     * be converted throws when strict, and gives null otherwise.
     */
    public static <T> T convert(Object value, Class<T> type, boolean strict) {
        try {
            return TypeUtils.castToJavaBean(value, type);
        } catch (RuntimeException e) {
            if (strict) {
                throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getSimpleName(), e);
            }
            return null;
        }
    }
}
