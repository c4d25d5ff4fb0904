/*
 * Builds the JPA stack for the entities under the MySQL entity package. The factory bean scans
 * ENTITY_PACKAGE, uses Hibernate as the provider and takes its settings from the bound
 * JpaProperties. The transaction manager wraps the EntityManagerFactory that Spring produces from
 * that factory bean. The repositories enabled above attach to both beans through their default
 * names.
 */
package com.dortavik.prime.billing.config;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.orm.jpa.HibernateSettings;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The MySQL side: the application excludes Boot's Hibernate auto-configuration, so the entity
 * manager factory "entityManagerFactory" and its transaction manager are built here, on the
 * DataSource of the spring.datasource.* settings, with the spring.jpa.* settings.
 */
@Configuration
@EnableConfigurationProperties(JpaProperties.class)
@EnableJpaRepositories(basePackages = "com.dortavik.prime.billing.repository.mysql")
public class JpaConfig {

  /**
   * Only classes in this package and its subpackages become managed entities, so an entity placed
   * anywhere else is never mapped.
   */
  public static final String ENTITY_PACKAGE = "com.dortavik.prime.billing.entity.mysql";

  /**
   * The bean name must stay entityManagerFactory, because the repositories enabled above look it
   * up under that default name.
   */
  @Bean(name = "entityManagerFactory")
  public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource,
      JpaProperties jpaProperties) {
    LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
    factory.setDataSource(dataSource);
    factory.setPackagesToScan(ENTITY_PACKAGE);
    factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    // Turns the bound spring.jpa settings into the property map that Hibernate receives.
    factory.setJpaPropertyMap(jpaProperties.getHibernateProperties(new HibernateSettings()));
    return factory;
  }

  @Bean(name = "transactionManager")
  public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
    return new JpaTransactionManager(entityManagerFactory);
  }
}
