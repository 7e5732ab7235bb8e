/*
 * Reruns the inherited JwtJobsTest tests against a single local Redis server.
 */
package com.velsaro.app;

import org.springframework.test.context.TestPropertySource;

/**
 * Setting single-redis.host lets JedisTemplate.init open its pool; unset, no server is configured.
 */
@TestPropertySource(properties = {"single-redis.host=127.0.0.1", "single-redis.port=6379"})
class SingleRedisTest extends JwtJobsTest {
}
