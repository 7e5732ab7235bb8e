/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.util.datawrap;

public enum ResultCode {
    c_200
}
