/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.util.encryption;

import java.nio.charset.Charset;

import org.springframework.util.DigestUtils;

public class MD5Util {

    /** The MD5 of the text in that charset, as lower-case hex. */
    public static String MD5Encode(String text, String charset) {
        return DigestUtils.md5DigestAsHex(text.getBytes(Charset.forName(charset)));
    }
}
