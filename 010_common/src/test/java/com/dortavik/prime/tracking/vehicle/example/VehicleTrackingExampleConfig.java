/*
 * Spring configuration that wires the vehicle tracking example into one context: it imports the
 * library's service and repository classes, enables a fixed set of JPA repositories, and supplies
 * the infrastructure they inject. The JPA setup is built in a chain. The data source is built from
 * the `local` properties. The entity manager factory scans two model packages and trims duplicate
 * entities through keepOneCopyPerEntity. The transaction manager wraps the factory's product. The
 * slot-table script depends on the entity manager factory so that Hibernate's schema update runs
 * before the script. Redis, JSON mapping, REST clients and an in-memory cache manager complete the
 * beans the imported services expect.
 */
package com.dortavik.prime.tracking.vehicle.example;

import com.dortavik.aws.commons.config.AWSConfig;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.prime.tracking.common.model.ResponsibleHub;
import com.dortavik.prime.tracking.common.repository.mysql.ResponsibleHubRepository;
import com.dortavik.prime.tracking.common.service.impl.ResponsibleHubServiceImpl;
import com.dortavik.prime.tracking.pilot.common.hibernate.DateTimeConverter;
import com.dortavik.prime.tracking.pilot.common.hibernate.LocationtechSpatialDialect;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.EmailDL;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeHubMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeParam;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Route;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DoubleDriverPairRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.EmailDLRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.FuelPumpRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.HubRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeHubMappingRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeParamRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PrimePropertiesRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UserRepository;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.LoggingHelperService;
import com.dortavik.prime.tracking.pilot.common.service.NodeParamService;
import com.dortavik.prime.tracking.pilot.common.service.impl.AssetTrackingApiServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.EmailServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.EtaApiServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.FuelPumpServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.HubServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.PrimeEventPushServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.PrimeNodeServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.PrimePropertyServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.SSOSuperTokenFetcherServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.UserServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.impl.WorkshopServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.CashTrackingRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientRouteNodeRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientRouteRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.EtaChangeLogRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.HopPolylineRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripTrackMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripVehiclePlanningRelationRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.NextTripRelationRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.NonTripRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PilotCashTrackingRelationRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodDocumentTrackingRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodMasterRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodTrackingRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.SimulatedLineHaulTripRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.SimulatedVehicleNodeTrackingMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.TollExpenseRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleFillingSopRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleNodeTrackingMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRequestRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleTollValidityNewMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom.LineHaulTripCustomMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.redis.VehicleInfoRedisRepository;
import com.dortavik.prime.tracking.vehicle.common.service.NextTripRelationService;
import com.dortavik.prime.tracking.vehicle.common.service.events.EventSendingService;
import com.dortavik.prime.tracking.vehicle.common.service.impl.CashTrackingServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.ClientRouteNodeServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.ClientRouteServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.ClientServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.DynamicRouteServiceImpl_v2;
import com.dortavik.prime.tracking.vehicle.common.service.impl.EtaChangeLogServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.HopPolylineServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.LineHaulTripServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.LineHaulTripTrackServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.LineHaulTripVehiclePlanningRelationServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.MasterDataSyncServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.NonTripServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.PilotCashTrackingRelationServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.PodDocumentTrackingServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.PodMasterServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.PodTrackingServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.SimulatedLHTServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.SimulatedVNTServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.SimulatedVehicleServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.TollExpenseServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleContextServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleFillingSopServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleInfoServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleNodeTrackingEtaUpdateServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleNodeTrackingServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleRequestServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleTollValidityNewServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleTrackingNodeEtaUpdateServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.Map;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * The example's setup, as a caller of the vehicle tracking library would write it: the library
 * classes the jobs use (and what they inject), the pilot tracking core's implementations of the
 * tracking.common services with their repositories and entities, JPA over the entities on the
 * local MariaDB with the core's naming and spatial dialect, the simulation's slot tables, Redis
 * for VehicleInfo, the `local` settings, and the caller's own services (CallerServices) for what
 * nothing in the project implements.
 */
@Configuration
@EnableTransactionManagement
@PropertySource("classpath:local/vehicle-tracking.properties")
@EnableJpaRepositories(basePackageClasses = {VehicleNodeTrackingMySqlRepository.class,
    ResponsibleHubRepository.class, DoubleDriverPairRepository.class},
    includeFilters = @Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {
        VehicleNodeTrackingMySqlRepository.class, LineHaulTripRepository.class,
        LineHaulTripTrackMySqlRepository.class, ClientRouteRepository.class,
        ClientRouteNodeRepository.class, ClientWarehouseMySqlRepository.class,
        ClientMySqlRepository.class, NonTripRepository.class, NextTripRelationRepository.class,
        LineHaulTripVehiclePlanningRelationRepository.class, HopPolylineRepository.class,
        EtaChangeLogRepository.class, VehicleFillingSopRepository.class,
        VehicleRequestRepository.class, PodTrackingRepository.class, PodMasterRepository.class,
        PodDocumentTrackingRepository.class, ResponsibleHubRepository.class,
        DoubleDriverPairRepository.class, VehicleRepository.class, TollExpenseRepository.class,
        VehicleTollValidityNewMySqlRepository.class, SimulatedLineHaulTripRepository.class,
        SimulatedVehicleNodeTrackingMySqlRepository.class, HubRepository.class,
        NodeHubMappingRepository.class,
        com.dortavik.prime.tracking.pilot.common.repository.mysql.ClientWarehouseMySqlRepository.class,
        FuelPumpRepository.class, PrimePropertiesRepository.class, NodeParamRepository.class,
        UserRepository.class, EmailDLRepository.class, CashTrackingRepository.class,
        PilotCashTrackingRelationRepository.class}))
@Import({AWSConfig.class, CallerServices.class,
    VehicleNodeTrackingServiceImpl.class, VehicleInfoServiceImpl.class,
    VehicleInfoRedisRepository.class, LineHaulTripServiceImpl.class,
    LineHaulTripCustomMySqlRepository.class, LineHaulTripTrackServiceImpl.class,
    LineHaulTripVehiclePlanningRelationServiceImpl.class, ClientRouteServiceImpl.class,
    ClientRouteNodeServiceImpl.class, ClientServiceImpl.class, NonTripServiceImpl.class,
    NextTripRelationService.class, EventSendingService.class, VehicleContextServiceImpl.class,
    HopPolylineServiceImpl.class, DynamicRouteServiceImpl_v2.class, EtaChangeLogServiceImpl.class,
    VehicleFillingSopServiceImpl.class, ResponsibleHubServiceImpl.class,
    VehicleTrackingNodeEtaUpdateServiceImpl.class, VehicleNodeTrackingEtaUpdateServiceImpl.class,
    PodTrackingServiceImpl.class, PodMasterServiceImpl.class, PodDocumentTrackingServiceImpl.class,
    VehicleRequestServiceImpl.class, VehicleServiceImpl.class, SimulatedVehicleServiceImpl.class,
    SimulatedLHTServiceImpl.class, SimulatedVNTServiceImpl.class, TollExpenseServiceImpl.class,
    VehicleTollValidityNewServiceImpl.class, EtaApiServiceImpl.class, LoggingHelperService.class,
    HubServiceImpl.class,
    com.dortavik.prime.tracking.pilot.common.service.impl.ClientWarehouseServiceImpl.class,
    FuelPumpServiceImpl.class, PrimePropertyServiceImpl.class, NodeParamService.class,
    UserServiceImpl.class, PrimeNodeServiceImpl.class, WorkshopServiceImpl.class,
    AssetTrackingApiServiceImpl.class, PrimeRestClient.class,
    SSOSuperTokenFetcherServiceImpl.class, SsoService.class, EmailServiceImpl.class,
    PrimeEventPushServiceImpl.class, CashTrackingServiceImpl.class,
    PilotCashTrackingRelationServiceImpl.class, MasterDataSyncServiceImpl.class})
public class VehicleTrackingExampleConfig {

  /** The 009 entities the library's repositories use, and the converter storing Joda times as millis. */
  static final Class<?>[] PILOT_ENTITIES = {DateTimeConverter.class, ClientWarehouse.class,
      Client.class, PodDocumentTracking.class, DoubleDriverPair.class, Hub.class,
      NodeHubMapping.class, FuelPump.class, NodeParam.class, EmailDL.class, Route.class};

  /**
   * The library's entities (vehicle.common.model with model.mysql, tracking.common.model of the
   * library and of the pilot tracking core) and the 009 ones above. Where an entity stands twice, one copy is kept: model.mysql's over model's,
   * and the 009 class over a 010 class of the same name.
   */
  static void keepOneCopyPerEntity(List<String> managed) {
    // Collects the simple names of every class in PILOT_ENTITIES, the converter included, so that
    // removal below matches by name regardless of package.
    Set<String> names = new HashSet<>();
    for (Class<?> c : PILOT_ENTITIES) {
      names.add(c.getSimpleName());
    }
    // The prefix is the package of VehicleNodeTracking plus a trailing dot, so a check against it
    // matches that package and all of its subpackages.
    String model = VehicleNodeTracking.class.getPackage().getName() + ".";
    // Takes the last segment of each class name under the mysql subpackage or deeper, so a class
    // at model.mysql.a.X contributes "X".
    Set<String> mysqlNames = managed.stream().filter(n -> n.startsWith(model + "mysql."))
        .map(n -> n.substring(n.lastIndexOf('.') + 1)).collect(Collectors.toSet());
    // Java binds && before ||, so a class is dropped if its simple name matches a pilot entity, or
    // if it sits directly in the model package (its last dot is the prefix's final dot) and a
    // mysql copy has the same name. For example, model.Vehicle is dropped when model.mysql.Vehicle
    // exists, while model.mysql.Vehicle stays because its last dot lies past the prefix. The list
    // is edited in place, so it must be the persistence unit's own modifiable list.
    managed.removeIf(n -> names.contains(n.substring(n.lastIndexOf('.') + 1))
        || n.startsWith(model) && n.lastIndexOf('.') == model.length() - 1
        && mysqlNames.contains(n.substring(model.length())));
    // Re-adds the pilot classes by fully qualified name, because the scanned packages do not
    // contain them. Removing first and then adding means each one appears once, even if a
    // same-named class was scanned.
    for (Class<?> c : PILOT_ENTITIES) {
      managed.add(c.getName());
    }
  }

  @Bean
  public DataSource dataSource(@Value("${db.url}") String url,
      @Value("${db.username}") String username, @Value("${db.password}") String password) {
    // DriverManagerDataSource opens a fresh connection for each request and keeps no pool. The
    // url, username and password come from the properties file named in @PropertySource.
    DriverManagerDataSource dataSource = new DriverManagerDataSource(url, username, password);
    // Spring loads this driver class when it is set, so context startup fails if the MySQL driver
    // is not on the classpath.
    dataSource.setDriverClassName("com.mysql.jdbc.Driver");
    return dataSource;
  }

  @Bean
  public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
    // The factory bean builds the EntityManagerFactory after its properties are set. Repositories
    // and the transaction manager all use the product of this one bean.
    LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
    emf.setDataSource(dataSource);
    emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    // Package scanning includes subpackages, so the model.mysql classes are found together with
    // their model-level namesakes, which is why the post-processor below is needed.
    emf.setPackagesToScan(VehicleNodeTracking.class.getPackage().getName(),
        ResponsibleHub.class.getPackage().getName());
    // The post-processor runs on the scanned class list before Hibernate builds its metadata. Two
    // entities with the same simple name would otherwise share an entity name.
    emf.setPersistenceUnitPostProcessors(unit -> keepOneCopyPerEntity(unit.getManagedClassNames()));
    Map<String, Object> jpa = new HashMap<>();
    // "update" creates missing tables and columns to match the entities and does not drop existing
    // ones. The simulation script below relies on these tables being present.
    jpa.put("hibernate.hbm2ddl.auto", "update");
    // The spatial dialect lets Hibernate map the geometry types the entities use.
    jpa.put("hibernate.dialect", LocationtechSpatialDialect.class.getName());
    // With this set to false, Hibernate 5 maps GenerationType.AUTO to the database's native
    // identity columns instead of a shared sequence table.
    jpa.put("hibernate.id.new_generator_mappings", "false");
    emf.setJpaPropertyMap(jpa);
    return emf;
  }

  /** The simulation's slot tables (the library's schema file), once the entities' tables exist. */
  @Bean
  public DataSourceInitializer simulationSlotTables(DataSource dataSource,
      EntityManagerFactory entityManagerFactory) {
    // DataSourceInitializer runs its populator when the bean is initialized, which happens on
    // every context start.
    DataSourceInitializer initializer = new DataSourceInitializer();
    initializer.setDataSource(dataSource);
    // The script is read from the classpath. With ResourceDatabasePopulator's defaults, any
    // failing statement raises an exception and aborts startup.
    initializer.setDatabasePopulator(new ResourceDatabasePopulator(
        new ClassPathResource("vehicle-tracking/simulation-slots.sql")));
    // The entityManagerFactory parameter is not used in the body. Declaring it makes Spring create
    // the factory first, so the schema update has built the entity tables before this script runs
    // against them.
    return initializer;
  }

  @Bean
  public PlatformTransactionManager transactionManager(LocalContainerEntityManagerFactoryBean emf) {
    // getObject() returns the EntityManagerFactory the bean built. Injecting the factory bean
    // itself ensures it is fully initialized before the transaction manager is created.
    return new JpaTransactionManager(emf.getObject());
  }

  @Bean
  public LettuceConnectionFactory redisConnectionFactory(@Value("${redis.host}") String host,
      @Value("${redis.port}") int port) {
    // Connects to a single Redis node at the configured host and port, with no password or
    // database index set. The VehicleInfo Redis repository reaches Redis through this factory.
    return new LettuceConnectionFactory(new RedisStandaloneConfiguration(host, port));
  }

  @Bean
  public ObjectMapper objectMapper() {
    // Registering JodaModule lets this mapper read and write Joda date-time fields in the
    // example's JSON.
    return new ObjectMapper().registerModule(new JodaModule());
  }

  // Both names resolve to this one default RestTemplate, so services that inject either qualifier
  // share the same instance.
  @Bean(name = {"restTemplate", "restTemplate_with_10s_timeout"})
  public RestTemplate restTemplate() {
    return new RestTemplate();
  }

  @Bean
  public AsyncRestTemplate asyncRestTemplate() {
    // A default AsyncRestTemplate with no custom request factory, for the imported services that
    // inject it.
    return new AsyncRestTemplate();
  }

  /** The cache the vehicle master service looks up (no caching is switched on here). */
  @Bean
  public CacheManager cacheManager() {
    // ConcurrentMapCacheManager creates each named cache on first lookup and keeps entries in
    // memory until the context closes. Without @EnableCaching, the cache is reached only through
    // direct lookups.
    return new ConcurrentMapCacheManager();
  }
}
