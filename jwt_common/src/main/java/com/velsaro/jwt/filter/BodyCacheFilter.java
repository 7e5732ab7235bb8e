/*
 * Wraps each request so that its body can be read more than once. The first getInputStream call
 * copies the underlying stream into a byte array, and every call after that, including the one
 * made by getReader, gets a new stream over those same bytes. The wrapper, not the original
 * request, is what every later filter, interceptor and controller receives.
 */
package com.velsaro.jwt.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 请求体可重复读取：ValiInterceptor 读过请求体后，Controller 仍能读到同一请求体
 */
@Component
public class BodyCacheFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        chain.doFilter(new HttpServletRequestWrapper(request) {
            // This is held per wrapper, so per request, and stays null until the first read. The
            // lazy copy is not synchronized.
            private byte[] body;

            @Override
            public ServletInputStream getInputStream() throws IOException {
                // If nothing ever reads the body, it is never copied.
                if (null == body) {
                    body = StreamUtils.copyToByteArray(super.getInputStream());
                }
                // Each call starts at position 0. For example, a 10-byte body read once by
                // ValiInterceptor and again by the controller yields all 10 bytes both times.
                ByteArrayInputStream in = new ByteArrayInputStream(body);
                return new ServletInputStream() {
                    @Override
                    public boolean isFinished() {
                        // This is true once all cached bytes are consumed, and it is true at once
                        // for an empty body.
                        return 0 == in.available();
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setReadListener(ReadListener listener) {
                        // Only blocking reads are supported; registering a listener for
                        // asynchronous reads fails.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public int read() {
                        return in.read();
                    }

                    @Override
                    public int read(byte[] b, int off, int len) {
                        // At the end of the cached bytes, this returns -1, as any InputStream
                        // does.
                        return in.read(b, off, len);
                    }
                };
            }

            @Override
            public BufferedReader getReader() throws IOException {
                // When the request declares no character encoding, ISO-8859-1 is used, the servlet
                // default.
                String charset = getCharacterEncoding();
                // Because the reader is built over getInputStream, it shares the cache, so
                // getReader and getInputStream can both be used on one request.
                return new BufferedReader(new InputStreamReader(getInputStream(),
                        null == charset ? StandardCharsets.ISO_8859_1.name() : charset));
            }
        }, response);
    }
}
