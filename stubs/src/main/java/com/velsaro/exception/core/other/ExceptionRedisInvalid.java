/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.exception.core.other;

public class ExceptionRedisInvalid extends Exception {

    public ExceptionRedisInvalid(String message) {
        super(message);
    }
}
