/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.util;

public class TypeConvert {

    /** True when any value is null or its text is empty. */
    public static boolean isNull(Object... values) {
        for (Object value : values) {
            if (null == value || value.toString().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
