/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.redis.single.service;

import com.velsaro.redis.single.config.RedisConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * The single Redis server of the single-redis settings, over a Jedis ShardedJedisPool.
 */
@Component
public class JedisTemplate {

    @Autowired
    private RedisConfig redisConfig;

    private ShardedJedisPool shardedJedisPool;

    /** Null when no single server is configured. */
    public ShardedJedisPool getShardedJedisPool() {
        init();
        return shardedJedisPool;
    }

    /** Opens the pool once; whether a single server is configured. */
    public synchronized boolean init() {
        if (null == shardedJedisPool && StringUtils.hasText(redisConfig.getHost())) {
            JedisShardInfo shard = new JedisShardInfo(redisConfig.getHost(), redisConfig.getPort());
            shardedJedisPool = new ShardedJedisPool(new GenericObjectPoolConfig<>(), Collections.singletonList(shard));
        }
        return null != shardedJedisPool;
    }

    public Set<String> keys(String pattern) {
        Set<String> keys = new HashSet<>();
        try (ShardedJedis jedis = getShardedJedisPool().getResource()) {
            for (Jedis shard : jedis.getAllShards()) {
                keys.addAll(shard.keys(pattern));
            }
        }
        return keys;
    }

    public String setex(String key, int seconds, String value) {
        try (ShardedJedis jedis = getShardedJedisPool().getResource()) {
            return jedis.setex(key, seconds, value);
        }
    }

    public boolean exists(String key) {
        try (ShardedJedis jedis = getShardedJedisPool().getResource()) {
            return jedis.exists(key);
        }
    }

    public String get(String key) {
        try (ShardedJedis jedis = getShardedJedisPool().getResource()) {
            return jedis.get(key);
        }
    }

    public Long del(String key) {
        try (ShardedJedis jedis = getShardedJedisPool().getResource()) {
            return jedis.del(key);
        }
    }

    @PreDestroy
    public synchronized void close() {
        if (null != shardedJedisPool) {
            shardedJedisPool.close();
        }
    }
}
