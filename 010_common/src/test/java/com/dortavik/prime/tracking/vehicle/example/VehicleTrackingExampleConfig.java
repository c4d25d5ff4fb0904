package com.dortavik.prime.tracking.vehicle.example;

import com.dortavik.aws.commons.config.AWSConfig;
import com.dortavik.prime.tracking.common.model.ResponsibleHub;
import com.dortavik.prime.tracking.common.repository.mysql.ResponsibleHubRepository;
import com.dortavik.prime.tracking.common.service.impl.ResponsibleHubServiceImpl;
import com.dortavik.prime.tracking.pilot.common.hibernate.DateTimeConverter;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DoubleDriverPairRepository;
import com.dortavik.prime.tracking.pilot.common.service.LoggingHelperService;
import com.dortavik.prime.tracking.pilot.common.service.impl.EtaApiServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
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
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodDocumentTrackingRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodMasterRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodTrackingRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleFillingSopRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleNodeTrackingMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRequestRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom.LineHaulTripCustomMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.redis.VehicleInfoRedisRepository;
import com.dortavik.prime.tracking.vehicle.common.service.NextTripRelationService;
import com.dortavik.prime.tracking.vehicle.common.service.events.EventSendingService;
import com.dortavik.prime.tracking.vehicle.common.service.impl.ClientRouteNodeServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.ClientRouteServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.ClientServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.DynamicRouteServiceImpl_v2;
import com.dortavik.prime.tracking.vehicle.common.service.impl.EtaChangeLogServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.HopPolylineServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.LineHaulTripServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.LineHaulTripTrackServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.LineHaulTripVehiclePlanningRelationServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.NonTripServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.PodDocumentTrackingServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.PodMasterServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.PodTrackingServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleContextServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleFillingSopServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleInfoServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleNodeTrackingServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleRequestServiceImpl;
import com.dortavik.prime.tracking.vehicle.common.service.impl.VehicleTrackingNodeEtaUpdateServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.Map;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.client.RestTemplate;

/**
 * The example's setup, as a caller of the vehicle tracking library would write it: the library
 * classes the four jobs use (and what they inject), JPA over their entities on the local MariaDB,
 * Redis for VehicleInfo, the `local` settings, and the caller's own services (CallerServices).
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
        DoubleDriverPairRepository.class}))
@Import({AWSConfig.class, CallerServices.class,
    VehicleNodeTrackingServiceImpl.class, VehicleInfoServiceImpl.class,
    VehicleInfoRedisRepository.class, LineHaulTripServiceImpl.class,
    LineHaulTripCustomMySqlRepository.class, LineHaulTripTrackServiceImpl.class,
    LineHaulTripVehiclePlanningRelationServiceImpl.class, ClientRouteServiceImpl.class,
    ClientRouteNodeServiceImpl.class, ClientServiceImpl.class, NonTripServiceImpl.class,
    NextTripRelationService.class, EventSendingService.class, VehicleContextServiceImpl.class,
    HopPolylineServiceImpl.class, DynamicRouteServiceImpl_v2.class, EtaChangeLogServiceImpl.class,
    VehicleFillingSopServiceImpl.class, ResponsibleHubServiceImpl.class,
    VehicleTrackingNodeEtaUpdateServiceImpl.class, PodTrackingServiceImpl.class,
    PodMasterServiceImpl.class, PodDocumentTrackingServiceImpl.class,
    VehicleRequestServiceImpl.class, EtaApiServiceImpl.class, LoggingHelperService.class})
public class VehicleTrackingExampleConfig {

  /** The 009 entities the library's repositories use, and the converter storing Joda times as millis. */
  static final Class<?>[] PILOT_ENTITIES = {DateTimeConverter.class, ClientWarehouse.class,
      Client.class, PodDocumentTracking.class, DoubleDriverPair.class};

  /**
   * The library's entities (vehicle.common.model with model.mysql, tracking.common.model) and the
   * 009 ones above. Where an entity stands twice, one copy is kept: model.mysql's over model's,
   * and the 009 class over a 010 class of the same name.
   */
  static void keepOneCopyPerEntity(List<String> managed) {
    Set<String> names = new HashSet<>();
    for (Class<?> c : PILOT_ENTITIES) {
      names.add(c.getSimpleName());
    }
    String model = VehicleNodeTracking.class.getPackage().getName() + ".";
    Set<String> mysqlNames = managed.stream().filter(n -> n.startsWith(model + "mysql."))
        .map(n -> n.substring(n.lastIndexOf('.') + 1)).collect(Collectors.toSet());
    managed.removeIf(n -> names.contains(n.substring(n.lastIndexOf('.') + 1))
        || n.startsWith(model) && n.lastIndexOf('.') == model.length() - 1
        && mysqlNames.contains(n.substring(model.length())));
    for (Class<?> c : PILOT_ENTITIES) {
      managed.add(c.getName());
    }
  }

  @Bean
  public DataSource dataSource(@Value("${db.url}") String url,
      @Value("${db.username}") String username, @Value("${db.password}") String password) {
    DriverManagerDataSource dataSource = new DriverManagerDataSource(url, username, password);
    dataSource.setDriverClassName("com.mysql.jdbc.Driver");
    return dataSource;
  }

  @Bean
  public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
    LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
    emf.setDataSource(dataSource);
    emf.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    emf.setPackagesToScan(VehicleNodeTracking.class.getPackage().getName(),
        ResponsibleHub.class.getPackage().getName());
    emf.setPersistenceUnitPostProcessors(unit -> keepOneCopyPerEntity(unit.getManagedClassNames()));
    Map<String, Object> jpa = new HashMap<>();
    jpa.put("hibernate.hbm2ddl.auto", "update");
    jpa.put("hibernate.dialect", "org.hibernate.dialect.MySQL57Dialect");
    jpa.put("hibernate.physical_naming_strategy",
        "org.springframework.boot.orm.jpa.hibernate.SpringPhysicalNamingStrategy");
    jpa.put("hibernate.implicit_naming_strategy",
        "org.springframework.boot.orm.jpa.hibernate.SpringImplicitNamingStrategy");
    jpa.put("hibernate.id.new_generator_mappings", "false");
    emf.setJpaPropertyMap(jpa);
    return emf;
  }

  @Bean
  public PlatformTransactionManager transactionManager(LocalContainerEntityManagerFactoryBean emf) {
    return new JpaTransactionManager(emf.getObject());
  }

  @Bean
  public LettuceConnectionFactory redisConnectionFactory(@Value("${redis.host}") String host,
      @Value("${redis.port}") int port) {
    return new LettuceConnectionFactory(new RedisStandaloneConfiguration(host, port));
  }

  @Bean
  public ObjectMapper objectMapper() {
    return new ObjectMapper().registerModule(new JodaModule());
  }

  @Bean
  public RestTemplate restTemplate() {
    return new RestTemplate();
  }
}
