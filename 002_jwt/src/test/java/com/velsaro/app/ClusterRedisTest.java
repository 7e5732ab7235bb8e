/*
 * Runs the shared JWT tests against a local three-node Redis Cluster.
 */
package com.velsaro.app;

import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "cluster-redis.nodes=127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002")
class ClusterRedisTest extends JwtJobsTest {
}
