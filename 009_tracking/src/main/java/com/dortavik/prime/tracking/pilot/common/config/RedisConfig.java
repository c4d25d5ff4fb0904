/*
 * Builds two pooled Jedis connection factories from redis.* properties. The primary one serves the
 * main host; the other serves a read host with its own pool limits. Both share the same pool setup
 * and a 5000 ms timeout.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.JedisPoolConfig;

@Configuration
public class RedisConfig {

  @Value("${redis.host}")
  public String hostName;

  @Value("${redis.port}")
  public Integer port;

  @Value("${redis.minpoolsize}")
  public Integer minPoolSize;

  @Value("${redis.maxpoolsize}")
  public Integer maxPoolSize;

  @Value("${redis.read.host}")
  public String readHostName;

  @Value("${redis.read.port}")
  public Integer readPort;

  @Value("${redis.read.minpoolsize}")
  public Integer readMinPoolSize;

  @Value("${redis.read.maxpoolsize}")
  public Integer readMaxPoolSize;

  @Bean
  @Primary
  RedisConnectionFactory connectionFactory() {
    JedisPoolConfig poolConfig = new JedisPoolConfig();
    poolConfig.setMaxTotal(maxPoolSize);
    // The minpoolsize property sets maxIdle, the number of idle connections kept. For example,
    // maxpoolsize 20 and minpoolsize 5 allow 20 open connections, of which at most 5 stay idle.
    poolConfig.setMaxIdle(minPoolSize);
    JedisConnectionFactory connectionFactory = new JedisConnectionFactory(poolConfig);
    connectionFactory.setUsePool(true);
    connectionFactory.setHostName(hostName);
    connectionFactory.setPort(port);
    // Timeout in milliseconds for Redis operations on this factory.
    connectionFactory.setTimeout(5000);
    return connectionFactory;
  }

  @Bean
  RedisConnectionFactory readConnectionFactory() {
    JedisPoolConfig poolConfig = new JedisPoolConfig();
    // Same shape as connectionFactory, but sized by the redis.read.* properties.
    poolConfig.setMaxTotal(readMaxPoolSize);
    poolConfig.setMaxIdle(readMinPoolSize);
    JedisConnectionFactory connectionFactory = new JedisConnectionFactory(poolConfig);
    connectionFactory.setUsePool(true);
    connectionFactory.setHostName(readHostName);
    connectionFactory.setPort(readPort);
    connectionFactory.setTimeout(5000);
    return connectionFactory;
  }

}
