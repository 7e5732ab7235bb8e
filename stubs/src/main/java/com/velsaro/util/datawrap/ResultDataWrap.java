/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.util.datawrap;

import com.alibaba.fastjson.JSONObject;

/**
 * A result: its code (c_200 for a new wrap) and its data as JSON.
 */
public class ResultDataWrap extends JSONObject {

    private ResultCode resultCode = ResultCode.c_200;

    public ResultCode getResultCode() {
        return resultCode;
    }
}
