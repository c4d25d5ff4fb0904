package com.dortavik.prime.tracking.pilot.common.config;

import com.dortavik.prime.tracking.pilot.common.hibernate.LocationtechSpatialDialect;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mysql.jdbc.Driver;
import com.mysql.jdbc.ReplicationDriver;

import java.beans.PropertyVetoException;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The MySQL pool shared by JPA (the entities of this module, audited with Envers) and the
 * JdbcTemplate that ApplicationContextAwareConfig and the custom repositories use. Repositories are
 * enabled by CommonMySQLConfig.
 */
@Configuration
@EnableTransactionManagement
@Import(PropertySourceConfig.class)
public class MySQLConfig {

  /**
   * The hostname property carries the full JDBC scheme; this joined value is the pool's URL.
   */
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
  @Primary
  public DataSource dataSource() throws PropertyVetoException {
    ComboPooledDataSource dataSource = new ComboPooledDataSource();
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
    dataSource.setTestConnectionOnCheckout(true);
    return dataSource;
  }

  @Bean
  public JdbcTemplate jdbcTemplate() throws PropertyVetoException {
    return new JdbcTemplate(dataSource());
  }

  @Bean
  public EntityManagerFactory entityManagerFactory() throws PropertyVetoException {
    HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
    // true: the schema is brought up to the entities at start (hbm2ddl update).
    vendorAdapter.setGenerateDdl(generateDDL);
    vendorAdapter.setShowSql(showSql);
    // The spatial dialect maps the JTS geometry columns (org.locationtech ones too).
    vendorAdapter.setDatabasePlatform(LocationtechSpatialDialect.class.getName());

    LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
    factory.setJpaVendorAdapter(vendorAdapter);
    // Sub-packages are scanned too; the hibernate package holds the mapped superclass and the
    // Joda DateTime converter.
    factory.setPackagesToScan(
        "com.dortavik.prime.tracking.pilot.common.hibernate",
        "com.dortavik.prime.tracking.pilot.common.model.mysql",
        "com.dortavik.prime.tracking.common.model");
    factory.setDataSource(dataSource());

    Properties properties = new Properties();
    properties.put("hibernate.query.plan_cache_max_size", 128);
    properties.put("hibernate.query.plan_cache_max_soft_references", 128);
    properties.put("hibernate.query.plan_cache_max_strong_references", 128);
    // AUTO ids are the database's own (AUTO_INCREMENT), as the vehicle tracking library that
    // shares these tables expects.
    properties.put("hibernate.id.new_generator_mappings", false);
    factory.setJpaProperties(properties);

    factory.afterPropertiesSet();
    // Rows and column types the code always needs, once the schema is there.
    new ResourceDatabasePopulator(
        new ClassPathResource("mysql/notification_group_keyword_mapping.sql"),
        new ClassPathResource("mysql/pilot_payout_reference.sql"),
        new ClassPathResource("mysql/notification_logs.sql"),
        new ClassPathResource("mysql/pilot_leave_smart_approval_log.sql"),
        new ClassPathResource("mysql/prime_property.sql"),
        new ClassPathResource("mysql/eway_bill.sql"),
        new ClassPathResource("mysql/user.sql"),
        new ClassPathResource("mysql/vehicle_asset_handover.sql")).execute(dataSource());
    return factory.getObject();
  }

  @Bean
  public PlatformTransactionManager transactionManager() throws PropertyVetoException {
    JpaTransactionManager txManager = new JpaTransactionManager();
    txManager.setEntityManagerFactory(entityManagerFactory());
    return txManager;
  }
}
