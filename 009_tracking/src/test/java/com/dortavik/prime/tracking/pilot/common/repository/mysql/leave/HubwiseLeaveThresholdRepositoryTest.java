package com.dortavik.prime.tracking.pilot.common.repository.mysql.leave;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UnallocatedTrackingsLogRepoTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * HubwiseLeaveThresholdRepository against the machine's MariaDB, in a database of its own whose
 * table Hibernate creates from the entity.
 */
public class HubwiseLeaveThresholdRepositoryTest {

  private static final String DB = "hubwise_threshold_repo_test";
  private static final String URL = "jdbc:mysql://127.0.0.1:3306/";
  private static AnnotationConfigApplicationContext context;

  @Configuration
  @EnableJpaRepositories(basePackageClasses = HubwiseLeaveThresholdRepository.class,
      includeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE,
          classes = HubwiseLeaveThresholdRepository.class))
  static class Config {

    @Bean
    DataSource dataSource() {
      return new DriverManagerDataSource(URL + DB + "?useSSL=false", "root", "");
    }

    @Bean
    LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
      LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
      emf.setDataSource(dataSource);
      emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
      emf.setPackagesToScan(HubwiseLeaveThreshold.class.getPackage().getName());
      emf.setPersistenceUnitPostProcessors(pui -> {
        pui.getManagedClassNames().clear();
        pui.addManagedClassName(HubwiseLeaveThreshold.class.getName());
        pui.addManagedClassName(UnallocatedTrackingsLogRepoTest.DateTimeMillisConverter.class.getName());
      });
      Properties jpa = new Properties();
      jpa.setProperty("hibernate.hbm2ddl.auto", "create");
      jpa.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
      emf.setJpaProperties(jpa);
      return emf;
    }

    @Bean
    PlatformTransactionManager transactionManager(EntityManagerFactory emf) {
      return new JpaTransactionManager(emf);
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    try (Connection c = DriverManager.getConnection(URL + "?useSSL=false", "root", "");
        Statement s = c.createStatement()) {
      s.executeUpdate("create database if not exists " + DB);
    }
    context = new AnnotationConfigApplicationContext(Config.class);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    if (context != null) {
      context.close();
    }
    try (Connection c = DriverManager.getConnection(URL + "?useSSL=false", "root", "");
        Statement s = c.createStatement()) {
      s.executeUpdate("drop database if exists " + DB);
    }
  }

  @Test
  public void thresholdSavedForAHubIsFoundUnderThatHub() {
    HubwiseLeaveThresholdRepository repo = context.getBean(HubwiseLeaveThresholdRepository.class);
    HubwiseLeaveThreshold threshold = new HubwiseLeaveThreshold();
    threshold.setHubId(42L);
    threshold.setPseThresholdPercent(15);
    repo.save(threshold);

    assertEquals(Integer.valueOf(15), repo.findTop1ByHubIdAndIsActiveTrue(42L).getPseThresholdPercent());
  }
}
