/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.redis.single.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the single Redis server: single-redis.host (unset: not configured), single-redis.port and
 * single-redis.prefix.
 */
@Component
public class RedisConfig {

    @Value("${single-redis.host:}")
    private String host;

    @Value("${single-redis.port:6379}")
    private int port;

    @Value("${single-redis.prefix:}")
    private String prefix;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPrefix() {
        return prefix;
    }
}
