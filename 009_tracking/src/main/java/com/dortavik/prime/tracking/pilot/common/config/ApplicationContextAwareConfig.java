/*
 * Captures the Spring context at startup and exposes it statically, along with a lookup of user id
 * by email that caches each result per username for five minutes. setApplicationContext must run
 * before getUserId can query, since it sets the JdbcTemplate and creates the cache map.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class ApplicationContextAwareConfig implements ApplicationContextAware {

  private static final Logger log = LoggerFactory.getLogger(ApplicationContextAwareConfig.class);
  private static ApplicationContext applicationContext = null;
  private static JdbcTemplate jt;
  private static Map<String, UserDetails> userMap;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    // The field is static, so the context set here is what getApplicationContext returns to every
    // caller.
    this.applicationContext = applicationContext;
    jt = applicationContext.getBean(JdbcTemplate.class);
    userMap = Collections.synchronizedMap(new HashMap<>());
  }

  public static ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public static Long getUserId(String username) {
    if (userMap != null && userMap.containsKey(username)) {
      UserDetails details = userMap.get(username);
      // An entry is fresh while it was fetched within the last five minutes. One fetched 4 minutes
      // ago is returned; one fetched 6 minutes ago triggers a new query.
      if (details.getLastFetchedAt().isAfter(DateTime.now().minusMinutes(5))) {
        return details.getUserId();
      }
    }
    try {
      // Only active users match. When no row matches, queryForObject throws; the exception is
      // logged, null is returned and nothing is cached.
      Long id = jt.queryForObject("select id from User where email=?" + " "
          + "and is_active=1", Long.class, username);
      UserDetails details = new UserDetails(id, DateTime.now());
      userMap.put(username, details);
      return id;
    } catch (Exception ex) {
      log.info("Error while fetching user id, username:{}", username, ex);
    }
    return null;
  }

  static class UserDetails {

    Long userId;
    DateTime lastFetchedAt;

    public Long getUserId() {
      return userId;
    }

    public DateTime getLastFetchedAt() {
      return lastFetchedAt;
    }

    public void setUserId(final Long userId) {
      this.userId = userId;
    }

    public void setLastFetchedAt(final DateTime lastFetchedAt) {
      this.lastFetchedAt = lastFetchedAt;
    }

    @ConstructorProperties({"userId", "lastFetchedAt"})
    public UserDetails(final Long userId, final DateTime lastFetchedAt) {
      this.userId = userId;
      this.lastFetchedAt = lastFetchedAt;
    }
  }
}
