/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.exception.core.other;

public class ExceptionTokenInvalid extends Exception {

    public ExceptionTokenInvalid(String message) {
        super(message);
    }
}
