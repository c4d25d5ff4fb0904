/*
 * Runs the repository's finder against a real local database server. setUp creates a scratch
 * database over plain JDBC before Spring starts. The Config context then builds a data source, an
 * entity manager limited to one entity and one converter, and a transaction manager, and Hibernate
 * creates the table during startup. The single test saves four log rows and reads back the latest
 * rows for two ids. tearDown closes the context first and drops the database after that.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.joda.time.DateTime;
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
 * The given native SQL of UnallocatedTrackingsLogRepo (latest entry per tracking id) against the
 * machine's MariaDB, in a database of its own whose table Hibernate creates from the entity.
 */
public class UnallocatedTrackingsLogRepoTest {

  private static final String DB = "tracking_repo_test";
  /**
   * The server URL carries no database name, so setUp and tearDown can connect before the test
   * database exists and after it is gone; Config appends DB to it.
   */
  private static final String URL = "jdbc:mysql://127.0.0.1:3306/";
  /**
   * Static because the JUnit class hooks are static; it is set once in setUp and closed in
   * tearDown.
   */
  private static AnnotationConfigApplicationContext context;

  /**
   * Enables Spring Data JPA for the repository's package, but the include filter keeps only
   * UnallocatedTrackingsLogRepo. Other repositories in that package are not created, and their
   * entities are not managed here either.
   */
  @Configuration
  @EnableJpaRepositories(basePackageClasses = UnallocatedTrackingsLogRepo.class,
      includeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE,
          classes = UnallocatedTrackingsLogRepo.class))
  static class Config {

    @Bean
    DataSource dataSource() {
      // DriverManagerDataSource opens a new connection on each request; SSL is turned off for the
      // local server.
      return new DriverManagerDataSource(URL + DB + "?useSSL=false", "root", "");
    }

    @Bean
    LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
      LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
      emf.setDataSource(dataSource);
      emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
      // Package scanning alone would register every entity in the model package; the
      // post-processor below narrows that set.
      emf.setPackagesToScan(UnallocatedTrackingsLog.class.getPackage().getName());
      // Only the entity this finder reads.
      emf.setPersistenceUnitPostProcessors(pui -> {
        // Clearing the scanned classes first leaves only the log entity and the converter as
        // managed classes, so hbm2ddl creates just one table.
        pui.getManagedClassNames().clear();
        pui.addManagedClassName(UnallocatedTrackingsLog.class.getName());
        // Once the list is cleared, the converter has to be added back as a managed class for its
        // autoApply to reach the entity's DateTime fields.
        pui.addManagedClassName(DateTimeMillisConverter.class.getName());
      });
      Properties jpa = new Properties();
      // "create" drops and rebuilds the tables at startup, so each run begins with an empty table.
      jpa.setProperty("hibernate.hbm2ddl.auto", "create");
      jpa.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
      emf.setJpaProperties(jpa);
      return emf;
    }

    @Bean
    PlatformTransactionManager transactionManager(EntityManagerFactory emf) {
      // Spring Data repositories run saveAll in a transaction, which this bean provides.
      return new JpaTransactionManager(emf);
    }
  }

  /**
   * Stores Joda DateTime columns as epoch millis, as the project's native queries read them (the
   * tree has no DateTime converter of its own yet).
   */
  @Converter(autoApply = true)
  public static class DateTimeMillisConverter implements AttributeConverter<DateTime, Long> {

    @Override
    public Long convertToDatabaseColumn(DateTime value) {
      // Null stays null in both directions, so an unset time is stored as SQL NULL rather than as
      // 0.
      return value == null ? null : value.getMillis();
    }

    @Override
    public DateTime convertToEntityAttribute(Long value) {
      // Rebuilds the instant in the JVM's default zone; only the millis are stored, not the zone
      // the value had.
      return value == null ? null : new DateTime(value);
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    try (Connection c = DriverManager.getConnection(URL + "?useSSL=false", "root", "");
        Statement s = c.createStatement()) {
      // "if not exists" lets a database left over from an aborted run be reused; hbm2ddl rebuilds
      // the table inside it anyway.
      s.executeUpdate("create database if not exists " + DB);
    }
    // The context starts only once the database exists, because the entity manager connects and
    // creates the table while it starts.
    context = new AnnotationConfigApplicationContext(Config.class);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // context is null if setUp failed before building it; the database is still dropped in that
    // case.
    if (context != null) {
      // Closing the context first shuts down the entity manager factory before the database under
      // it goes away.
      context.close();
    }
    try (Connection c = DriverManager.getConnection(URL + "?useSSL=false", "root", "");
        Statement s = c.createStatement()) {
      s.executeUpdate("drop database if exists " + DB);
    }
  }

  @Test
  public void latestEntryPerTrackingIdIsTheHighestId() {
    UnallocatedTrackingsLogRepo repo = context.getBean(UnallocatedTrackingsLogRepo.class);
    // Only ids 10 and 20 are queried. Id 10 gets two rows, KA01 and then KA03, and id 30 shows
    // that an id outside the list is left out. saveAll saves in list order, so KA03 is the later
    // row for 10.
    repo.saveAll(Arrays.asList(log(10L, "KA01"), log(20L, "KA02"), log(10L, "KA03"), log(30L, "KA04")));

    List<UnallocatedTrackingsLog> latest = repo.findLatestEntryGroupByVehicleNodeTrackingIdIn(Arrays.asList(10L, 20L));

    // The finder's row order is not relied on; sorting by tracking id puts 10 before 20.
    List<String> vehicles = latest.stream()
        .sorted(Comparator.comparing(UnallocatedTrackingsLog::getVehicleNodeTrackingId))
        .map(UnallocatedTrackingsLog::getVehicleNumber).collect(Collectors.toList());
    // For id 10 the later row, KA03, wins over KA01; id 20 has only KA02.
    assertEquals(Arrays.asList("KA03", "KA02"), vehicles);
  }

  private static UnallocatedTrackingsLog log(Long vntId, String vehicleNumber) {
    // Only the tracking id and the vehicle number are set; the test reads nothing else back.
    return UnallocatedTrackingsLog.builder().vehicleNodeTrackingId(vntId).vehicleNumber(vehicleNumber).build();
  }
}
