/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.redis.cluster.service;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

/**
 * The Redis Cluster of the cluster-redis.nodes setting (host:port,host:port,...), over a Jedis JedisCluster.
 */
@Component
public class JedisClusterTemplate {

    @Value("${cluster-redis.nodes:}")
    private String nodes;

    private JedisCluster jedisCluster;

    /** Null when no cluster is configured. */
    public JedisCluster getJedisCluster() {
        init();
        return jedisCluster;
    }

    /** Connects once; whether a cluster is configured. */
    public synchronized boolean init() {
        if (null == jedisCluster && StringUtils.hasText(nodes)) {
            Set<HostAndPort> hostAndPorts = new HashSet<>();
            for (String node : StringUtils.commaDelimitedListToStringArray(nodes.trim())) {
                hostAndPorts.add(HostAndPort.from(node.trim()));
            }
            jedisCluster = new JedisCluster(hostAndPorts);
        }
        return null != jedisCluster;
    }

    /** Asks every master node. */
    public Set<String> keys(String pattern) {
        Set<String> keys = new HashSet<>();
        for (JedisPool pool : getJedisCluster().getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                if (jedis.info("replication").contains("role:master")) {
                    keys.addAll(jedis.keys(pattern));
                }
            }
        }
        return keys;
    }

    public String setex(String key, int seconds, String value) {
        return getJedisCluster().setex(key, seconds, value);
    }

    public boolean exists(String key) {
        return getJedisCluster().exists(key);
    }

    public String get(String key) {
        return getJedisCluster().get(key);
    }

    public Long del(String key) {
        return getJedisCluster().del(key);
    }

    @PreDestroy
    public synchronized void close() {
        if (null != jedisCluster) {
            jedisCluster.close();
        }
    }
}
