/*
 * With no Redis settings in the test context, signing in from either source must fail with
 * ExceptionRedisInvalid. MockMvc wraps an exception thrown by a handler in NestedServletException,
 * so the test unwraps it with getCause.
 */
package com.velsaro.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.velsaro.exception.core.other.ExceptionRedisInvalid;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.util.NestedServletException;

@SpringBootTest
@AutoConfigureMockMvc
class NoRedisTest {

    @Test
    void signInWithoutRedisIsRefused(@Autowired MockMvc mvc) {
        // Both /sign/PC and /sign/PHONE are tried with the same session.
        for (String source : new String[]{"PC", "PHONE"}) {
            NestedServletException e = assertThrows(NestedServletException.class, () ->
                    mvc.perform(post("/sign/" + source).requestAttr("info", JwtJobsTest.info("noredis"))));
            // The classes are compared exactly, so a subclass of ExceptionRedisInvalid would fail
            // this check.
            assertEquals(ExceptionRedisInvalid.class, e.getCause().getClass());
        }
    }
}
