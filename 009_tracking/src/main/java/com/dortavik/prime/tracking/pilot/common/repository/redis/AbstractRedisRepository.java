/*
 * Generic Redis repository that subclasses bind to a value type and key type. It wraps two Spring
 * RedisTemplates: one on the write connection factory and one on the read factory. Plain value
 * gets, multi-gets, key pattern lookups, hash reads and list reads go through the read template.
 * Every write, and all set and single hash-field reads, go through the write template. The
 * templates only work after init has run at bean startup.
 */
package com.dortavik.prime.tracking.pilot.common.repository.redis;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public abstract class AbstractRedisRepository<V extends Serializable, K> {

    /**
     * Both templates are created here rather than injected, so they stay unusable until init gives
     * each a connection factory and serializers.
     */
    protected RedisTemplate<K, V> redisTemplate = new RedisTemplate<>();
    protected RedisTemplate<K, V> redisReadTemplate = new RedisTemplate<>();

    @Autowired
    protected RedisConnectionFactory readConnectionFactory;

    @Autowired
    protected RedisConnectionFactory connectionFactory;

    @PostConstruct
    private void init() {
        // Keys and hash keys use a string serializer, so K must be String in practice, and every
        // subclass shown uses String. Values are stored with JDK serialization, which is why V
        // must be Serializable. afterPropertiesSet is called by hand because these templates are
        // not Spring beans.
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(new JdkSerializationRedisSerializer());
        redisTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisTemplate.setHashValueSerializer(new JdkSerializationRedisSerializer());
        redisTemplate.afterPropertiesSet();

        redisReadTemplate.setConnectionFactory(readConnectionFactory);
        redisReadTemplate.setKeySerializer(new StringRedisSerializer());
        redisReadTemplate.setValueSerializer(new JdkSerializationRedisSerializer());
        redisReadTemplate.setHashKeySerializer(new StringRedisSerializer());
        redisReadTemplate.setHashValueSerializer(new JdkSerializationRedisSerializer());
        redisReadTemplate.afterPropertiesSet();
    }

    public V get(K key) {
        return redisReadTemplate.opsForValue().get(key);
    }

    /**
     * Unlike get, set reads use the write template.
     */
    public Set<V> getForSet(K key) {
        return redisTemplate.opsForSet().members(key);
    }

    public void delete(K key) {
        redisTemplate.delete(key);
    }

    public void delete(Collection<K> keys) {
        redisTemplate.delete(keys);
    }

    public Set<K> getKeys(K pattern) {
        return redisReadTemplate.keys(pattern);
    }

    public boolean containsInKeys(K key, Object o) {
        return redisTemplate.opsForSet().isMember(key, o);
    }

    public void opsForSet(K key, Object o) {
        redisTemplate.opsForSet().add(key, (V) o);
    }

    public List<V> getValues(Collection<K> keys) {
        return redisReadTemplate.opsForValue().multiGet(keys);
    }

    public void set(K key, V value) {
        redisTemplate.opsForValue().set(key, value);
    }

    public void setValues(Map<? extends K, ? extends V> map) {
        redisTemplate.opsForValue().multiSet(map);
    }

    public void set(K key, V value, int expireAfter, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, value);
        redisTemplate.expire(key, expireAfter, unit);
    }

    public Map getMap(K key) {
        return redisReadTemplate.opsForHash().entries(key);
    }

    public void setMap(K key, Map<K, V> map) {
        redisTemplate.opsForHash().putAll(key, map);
    }

    public void addKeyValueToMap(K mapKey, K key, V value) {
        redisTemplate.opsForHash().put(mapKey, key, value);
    }

    public void deleteKeyFromMap(K mapKey, K key) {
        redisTemplate.opsForHash().delete(mapKey, key);
    }

    public V getValueFromMap(K mapKey, K key) {
        return (V) redisTemplate.opsForHash().get(mapKey, key);
    }

    public List<V> getList(K key) {
        return redisReadTemplate.opsForList().range(key, 0, -1);
    }

    /**
     * Redis negative indexes count from the tail, so window 3 returns the last three elements. A
     * window of 0 gives range(0, -1), which is the whole list.
     */
    public List<V> getList(K key, long window) {
        return redisReadTemplate.opsForList().range(key, -window, -1);
    }

    /**
     * maxSize must be non-null, because comparing it with -1 unboxes it.
     */
    public void insertList(final K key, final V value, final Long maxSize) {
        // The element is appended on the right, and then at most one element is popped from the
        // left. With maxSize 3, list [a,b,c] plus d gives [b,c,d]. A list that is already over the
        // limit shrinks by only one element per call.
        redisTemplate.opsForList().rightPush(key, value);

        // a maxSize of -1 means the list is unbounded
        if (-1 != maxSize && maxSize < redisTemplate.opsForList().size(key)) {
            redisTemplate.opsForList().leftPop(key);
        }
    }
}
