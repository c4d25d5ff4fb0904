/*
 * Builds the MySQL persistence stack as Spring beans: a c3p0 connection pool, a JdbcTemplate and a
 * Hibernate JPA EntityManagerFactory on that pool, and a JPA transaction manager over the factory.
 * Settings come from mysql.* properties injected into the fields before any bean method runs.
 * Repositories in the scanned mysql repository package find the factory and transaction manager
 * through their default bean names.
 */
package com.dortavik.prime.dataportal.common.config;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mysql.jdbc.Driver;
import com.mysql.jdbc.ReplicationDriver;

import java.beans.PropertyVetoException;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.hibernate.spatial.dialect.mysql.MySQL56SpatialDialect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@ComponentScan("com.dortavik.prime.dataportal.common.repository.mysql")
@EnableJpaRepositories(
    basePackages = "com.dortavik.prime.dataportal.common.repository.mysql")
public class MySQLConfig {

  @Value("${mysql.hostname}/${mysql.db}")
  private String mysqlURL;

  @Value("${mysql.username}")
  private String mysqlUsername;

  @Value("${mysql.password}")
  private String mysqlPassword;

  @Value("${mysql.minpoolsize}")
  private Integer mysqlMinPoolSize;

  @Value("${mysql.maxpoolsize}")
  private Integer mysqlMaxPoolSize;

  @Value("${mysql.maxstatements}")
  private Integer mysqlMaxStatements;

  @Value("${mysql.showsql}")
  private Boolean showSql;

  @Value("${mysql.generateDDL}")
  private Boolean generateDDL;

  @Value("${mysql.replicaEnable}")
  private Boolean replicaEnable;

  @Bean
  public DataSource dataSource() throws PropertyVetoException {
    ComboPooledDataSource dataSource = new ComboPooledDataSource();
    // Chooses the replication-aware driver when replicas are enabled and the plain MySQL driver
    // otherwise; the URL is the same in both cases.
    if (replicaEnable) {
      dataSource.setDriverClass(ReplicationDriver.class.getName());
    } else {
      dataSource.setDriverClass(Driver.class.getName());
    }
    dataSource.setJdbcUrl(mysqlURL);
    dataSource.setUser(mysqlUsername);
    dataSource.setPassword(mysqlPassword);
    dataSource.setMaxPoolSize(mysqlMaxPoolSize);
    dataSource.setMinPoolSize(mysqlMinPoolSize);
    dataSource.setMaxStatements(mysqlMaxStatements);
    // Validates each connection as it is handed out, so a connection the server has dropped is
    // replaced instead of failing the caller's first query.
    dataSource.setTestConnectionOnCheckout(true);

    return dataSource;
  }

  @Bean
  public JdbcTemplate jdbcTemplate() throws Exception {
    // In a @Configuration class this call goes through the container and returns its single
    // DataSource, so JDBC and JPA share one pool.
    return new JdbcTemplate(dataSource());
  }

  @Bean
  public EntityManagerFactory entityManagerFactory() throws PropertyVetoException {
    HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
    vendorAdapter.setGenerateDdl(generateDDL);
    vendorAdapter.setShowSql(showSql);

    vendorAdapter.setDatabasePlatform(MySQL56SpatialDialect.class
        .getName());

    LocalContainerEntityManagerFactoryBean factory =
        new LocalContainerEntityManagerFactoryBean();
    factory.setJpaVendorAdapter(vendorAdapter);
    // A single * matches one package segment, so entities are found in x.models and x.y.models
    // under dataportal, plus the common hibernate package.
    factory.setPackagesToScan(
        "com.dortavik.prime.dataportal.common.hibernate",
        "com.dortavik.prime.dataportal.*.models",
        "com.dortavik.prime.dataportal.*.*.models");
    factory.setDataSource(dataSource());

    Properties properties = new Properties();
    properties.put("hibernate.query.plan_cache_max_size", 128);
    properties.put("hibernate.query.plan_cache_max_soft_references", 128);
    properties.put("hibernate.query.plan_cache_max_strong_references", 128);
    // The singleton EhCache region factory shares one CacheManager across the JVM for the
    // second-level cache.
    properties.put("hibernate.cache.use_second_level_cache", true);
    properties.put("hibernate.cache.region.factory_class",
        "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory");
    factory.setJpaProperties(properties);

    // The factory bean is built here rather than registered, so the container never initialises
    // it; without this call getObject() returns null.
    factory.afterPropertiesSet();
    return factory.getObject();
  }

  @Bean
  public PlatformTransactionManager transactionManager() throws PropertyVetoException {
    JpaTransactionManager txManager = new JpaTransactionManager();
    // Binds transactions to the same EntityManagerFactory the repositories use, so @Transactional
    // methods run through this manager.
    txManager.setEntityManagerFactory(entityManagerFactory());
    return txManager;
  }
}
