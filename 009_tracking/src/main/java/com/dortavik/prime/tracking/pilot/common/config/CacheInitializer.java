/*
 * Enables Spring caching backed by Ehcache, registering nine named caches with fixed size and
 * time-to-live limits. cacheManager wraps the Ehcache manager bean for Spring.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;

import org.springframework.cache.annotation.CachingConfigurer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.cache.interceptor.CacheErrorHandler;
import org.springframework.cache.interceptor.CacheResolver;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheInitializer implements CachingConfigurer {

  /**
   * Default Spring (EHCache underneath) cache manager holding the named caches.
   */
  @Bean(destroyMethod = "shutdown")
  public net.sf.ehcache.CacheManager ehCacheManager() {
    net.sf.ehcache.CacheManager manager = net.sf.ehcache.CacheManager.getInstance();
    // getInstance returns a shared singleton manager, so caches already present are removed first,
    // because addCache fails for a name that already exists.
    manager.removalAll();
    // Time-to-live is in seconds: 15 * 60 is 900 seconds, and the vehicle cache keeps entries for
    // 24 * 60 * 60, which is 86400 seconds.
    manager.addCache(new Cache(cacheConfig("hubCache", 700, 15 * 60)));
    manager.addCache(new Cache(cacheConfig("fuelPumpCache", 700, 15 * 60)));
    manager.addCache(new Cache(cacheConfig("cwhCache", 8000, 15 * 60)));
    manager.addCache(new Cache(cacheConfig("clientSpringCache", 600, 15 * 60)));
    manager.addCache(new Cache(cacheConfig("vehicleSpringCache", 4000, 24 * 60 * 60)));
    manager.addCache(new Cache(cacheConfig("userCache", 5000, 15 * 60)));
    manager.addCache(new Cache(cacheConfig("primePropertySpringCache", 100, 15 * 60)));
    manager.addCache(new Cache(cacheConfig("primeCache", 500, 15 * 60)));
    manager.addCache(new Cache(cacheConfig("workshopCache", 500, 15 * 60)));
    return manager;
  }

  @Bean
  public org.springframework.cache.CacheManager cacheManager() {
    // Inside a configuration class this call returns the ehCacheManager bean rather than building
    // a second manager.
    return new EhCacheCacheManager(ehCacheManager());
  }

  @Override
  public CacheResolver cacheResolver() {
    // Returning null leaves Spring to use its default resolver, and errorHandler below does the
    // same for errors.
    return null;
  }

  @Bean
  public KeyGenerator keyGenerator() {
    return new SimpleKeyGenerator();
  }

  @Override
  public CacheErrorHandler errorHandler() {
    return null;
  }

  private CacheConfiguration cacheConfig(String name, int maxEntries, long ttl) {
    CacheConfiguration config = new CacheConfiguration();
    config.setName(name);
    // With eternal set to false, entries expire after the time-to-live even while in use. Past
    // maxEntries, the least recently used entry is evicted.
    config.setMemoryStoreEvictionPolicy("LRU");
    config.setMaxElementsInMemory(maxEntries);
    config.setMaxElementsOnDisk(maxEntries);
    config.setStatistics(true);
    config.setTimeToLiveSeconds(ttl);
    config.setEternal(false);
    return config;
  }

}
