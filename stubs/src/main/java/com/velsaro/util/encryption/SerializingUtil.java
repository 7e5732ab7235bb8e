/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.util.encryption;

import org.springframework.util.SerializationUtils;

/**
 * Java serialization; null stays null.
 */
public class SerializingUtil {

    public static byte[] serialize(Object object) {
        return SerializationUtils.serialize(object);
    }

    public static Object deserialize(byte[] bytes) {
        return SerializationUtils.deserialize(bytes);
    }
}
