package com.af.v4.system.common.redis;

import javax.annotation.PreDestroy;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Redis服务（Redisson单机）
 */
@Service
public class RedisService {

    private final RedissonClient client;

    public RedisService(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
        Config config = new Config();
        config.setCodec(StringCodec.INSTANCE);
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        this.client = Redisson.create(config);
    }

    /**
     * 获取值
     *
     * @param key 键
     * @return 值，不存在时为null
     */
    public Object get(String key) {
        return client.getBucket(key).get();
    }

    /**
     * 设置值
     *
     * @param key   键
     * @param value 值
     */
    public void set(String key, Object value) {
        client.getBucket(key).set(value);
    }

    /**
     * 持有分布式锁执行操作，结束后（包括异常时）释放锁
     *
     * @param key    锁名
     * @param action 操作
     */
    public void lock(String key, Runnable action) {
        RLock lock = client.getLock(key);
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

    @PreDestroy
    public void shutdown() {
        client.shutdown();
    }
}
