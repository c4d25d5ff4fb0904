package com.dortavik.prime.tracking.vehicle.example;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeNode;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.EmailService;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.NodeParamService;
import com.dortavik.prime.tracking.common.service.PrimeEventPushService;
import com.dortavik.prime.tracking.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.RouteNodeService;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.enums.NodeParamName;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * The caller's own services that the library injects (tracking.common interfaces): the caller's
 * master data (hubs, fleet, routes, fuel pumps, properties, node params) held in memory, its client
 * warehouses read from the database, its mail going to the log and its events posted over HTTP.
 */
@Slf4j
@Configuration
public class CallerServices {

  /** The caller's master data, filled by the caller before it runs jobs. */
  public static class MasterData {
    public final Map<Long, Hub> hubs = new LinkedHashMap<>();
    public final Map<Long, List<Long>> routeHubIds = new HashMap<>();
    public final Map<Long, FuelPump> fuelPumps = new LinkedHashMap<>();
    public final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    public final Map<String, String> properties = new HashMap<>();
    public final Map<String, Long> nodeParams = new HashMap<>();
    public final Map<String, PrimeNode> primeNodes = new LinkedHashMap<>();
  }

  @Bean
  public MasterData masterData() {
    return new MasterData();
  }

  @Bean
  public HubService hubService(MasterData data) {
    return new HubService() {
      public List<Hub> getAllActiveRealHubs() {
        return getAllHubs().stream().filter(h -> !Boolean.FALSE.equals(h.getIsActive()))
            .collect(Collectors.toList());
      }

      public List<Hub> getAllHubs() {
        return new ArrayList<>(data.hubs.values());
      }

      public Hub findByHubId(Long hubId) {
        return data.hubs.get(hubId);
      }

      public Map<Long, Hub> getHubMapByHubId() {
        return new HashMap<>(data.hubs);
      }

      public List<Hub> findByHubIdIn(List<Long> hubIds) {
        return hubIds.stream().map(data.hubs::get).filter(h -> null != h).collect(Collectors.toList());
      }

      public Hub getNearestHubWithinRange(Double latitude, Double longitude, Double rangeInMeters) {
        Hub nearest = null;
        double best = rangeInMeters;
        for (Hub hub : data.hubs.values()) {
          double meters = 1000 * HaversineDistance.distanceInKilometers(latitude, longitude,
              hub.getLatitude(), hub.getLongitude());
          if (meters <= best) {
            best = meters;
            nearest = hub;
          }
        }
        return nearest;
      }
    };
  }

  @Bean
  public ClientWarehouseService clientWarehouseService(ClientWarehouseMySqlRepository repository) {
    return new ClientWarehouseService() {
      public ClientWarehouse getById(Long id) {
        return repository.findById(id).orElse(null);
      }

      public Map<Long, ClientWarehouse> getCwhMapByIds(List<Long> cwhIds) {
        return repository.findAllById(cwhIds).stream()
            .collect(Collectors.toMap(ClientWarehouse::getId, Function.identity()));
      }

      public List<ClientWarehouse> getAllClientWarehouses() {
        return repository.findAll();
      }

      public List<ClientWarehouse> getAllClientWarehousesActive() {
        return repository.findAll().stream().filter(c -> Boolean.TRUE.equals(c.getIsActive()))
            .collect(Collectors.toList());
      }

      public Map<Long, ClientWarehouse> getAllClientWarehouseMap() {
        return getAllClientWarehouses().stream()
            .collect(Collectors.toMap(ClientWarehouse::getId, Function.identity()));
      }
    };
  }

  @Bean
  public FuelPumpService fuelPumpService(MasterData data) {
    return new FuelPumpService() {
      public List<FuelPump> getAllFuelPumps() {
        return new ArrayList<>(data.fuelPumps.values());
      }

      public List<FuelPump> getAllFuelPumps(Collection<Long> fuelPumpIds) {
        return fuelPumpIds.stream().map(data.fuelPumps::get).filter(f -> null != f)
            .collect(Collectors.toList());
      }
    };
  }

  @Bean
  public PrimeNodeService primeNodeService(MasterData data, HubService hubService,
      ClientWarehouseService clientWarehouseService) {
    return new PrimeNodeService() {
      public LatLng getNodeLatLng(Long nodeId, NodeType nodeType) {
        Double[] latLng = null;
        if (NodeType.PITSTOP == nodeType && null != hubService.findByHubId(nodeId)) {
          Hub hub = hubService.findByHubId(nodeId);
          latLng = new Double[] {hub.getLatitude(), hub.getLongitude()};
        } else if (NodeType.CLIENT_WAREHOUSE == nodeType && null != clientWarehouseService.getById(nodeId)) {
          ClientWarehouse cwh = clientWarehouseService.getById(nodeId);
          latLng = new Double[] {cwh.getLatitude(), cwh.getLongitude()};
        } else if (NodeType.FUEL_PUMP == nodeType && null != data.fuelPumps.get(nodeId)) {
          FuelPump pump = data.fuelPumps.get(nodeId);
          latLng = new Double[] {pump.getLatitude(), pump.getLongitude()};
        }
        return null == latLng || null == latLng[0] || null == latLng[1] ? null
            : new LatLng(latLng[0], latLng[1]);
      }

      public String getDisplayStringFromTypeAndId(NodeType nodeType, Long id) {
        return nodeType + " " + id;
      }

      public Map<String, PrimeNode> getAllNodeIdTypeToPrimeNodeMap(NodeType nodeType) {
        return data.primeNodes.entrySet().stream()
            .filter(e -> nodeType == e.getValue().getNodeType())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      }

      public List<PrimeNode> save(List<PrimeNode> primeNodes) {
        primeNodes.forEach(n -> data.primeNodes.put(n.getNodeId() + "," + n.getNodeType(), n));
        return primeNodes;
      }
    };
  }

  @Bean
  public PrimePropertyService primePropertyService(MasterData data, ObjectMapper objectMapper) {
    return new PrimePropertyService() {
      public PrimeProperty getProperty(PrimePropertyName name) {
        return getProperty(name, null);
      }

      public PrimeProperty getProperty(PrimePropertyName name, String key) {
        String value = data.properties.get(null == key ? name.name() : name + ":" + key);
        if (null == value) {
          return null;
        }
        PrimeProperty property = new PrimeProperty();
        property.setVariableName(name);
        property.setVariableKey(key);
        property.setVariableValue(value);
        return property;
      }

      public boolean getBoolean(PrimePropertyName name, boolean defaultValue) {
        return getValueOrDefault(name, defaultValue, Boolean.class);
      }

      public int getInteger(PrimePropertyName name, int defaultValue) {
        return getValueOrDefault(name, defaultValue, Integer.class);
      }

      public List<String> getListFromCsv(PrimePropertyName name) {
        PrimeProperty property = getProperty(name);
        return null == property ? Collections.emptyList()
            : Arrays.stream(property.getVariableValue().split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
      }

      public List<Long> getLongList(PrimePropertyName name) {
        return getListFromCsv(name).stream().map(Long::valueOf).collect(Collectors.toList());
      }

      public <T> T getValueOrDefault(PrimePropertyName name, T defVal, Class<T> type) {
        return getValueOrDefault(name, null, defVal, type);
      }

      public <T> T getValueOrDefault(PrimePropertyName name, String key, T defVal, Class<T> type) {
        PrimeProperty property = getProperty(name, key);
        return null == property ? defVal
            : objectMapper.convertValue(property.getVariableValue(), type);
      }

      public <T1, T2> Map<T1, T2> getMapOrDefault(PrimePropertyName name, String key,
          Map<T1, T2> defVal, Class<T1> keyType, Class<T2> valType) {
        PrimeProperty property = getProperty(name, key);
        if (null == property) {
          return defVal;
        }
        try {
          return objectMapper.readValue(property.getVariableValue(), objectMapper.getTypeFactory()
              .constructMapType(HashMap.class, keyType, valType));
        } catch (java.io.IOException e) {
          return defVal;
        }
      }

      public PrimeProperty updatePropertyValue(PrimePropertyName name, String value) {
        data.properties.put(name.name(), value);
        return getProperty(name);
      }
    };
  }

  @Bean
  public VehicleService vehicleService(MasterData data) {
    return new VehicleService() {
      public List<Vehicle> getAllActiveVehicles() {
        return new ArrayList<>(data.vehicles.values());
      }

      public Vehicle findByVehicleNumberAndIsActiveIsTrue(String vehicleNumber) {
        return data.vehicles.get(vehicleNumber);
      }

      public Boolean isVehicleBlockedForMaintainance(String vehicleNumber) {
        return false;
      }
    };
  }

  @Bean
  public RouteNodeService routeNodeService(MasterData data, HubService hubService) {
    return new RouteNodeService() {
      public List<Hub> findByRouteIdOrderBySequenceAsc(Long routeId) {
        return hubService.findByHubIdIn(data.routeHubIds.getOrDefault(routeId, Collections.emptyList()));
      }

      public Hub getFirstHub(Long routeId) {
        List<Hub> hubs = findByRouteIdOrderBySequenceAsc(routeId);
        return hubs.isEmpty() ? null : hubs.get(0);
      }

      public Hub getLastHub(Long routeId) {
        List<Hub> hubs = findByRouteIdOrderBySequenceAsc(routeId);
        return hubs.isEmpty() ? null : hubs.get(hubs.size() - 1);
      }
    };
  }

  @Bean
  public NodeParamService nodeParamService(MasterData data) {
    return (IPrimeNode node, NodeParamName param, long defaultVal) -> data.nodeParams
        .getOrDefault(node.getNodeType() + "," + node.getNodeId() + "," + param, defaultVal);
  }

  @Bean
  public EmailService emailService() {
    return new EmailService() {
      public void sendMail(List<String> to, String emailSubject, String message, File attachment) {
        log.info("[CALLER MAIL] to {} subject {}: {}", to, emailSubject, message);
      }

      public void sendMail(List<String> to, String emailSubject, String message, String filename,
          SXSSFWorkbook workbook) {
        log.info("[CALLER MAIL] to {} subject {} with {}: {}", to, emailSubject, filename, message);
      }
    };
  }

  @Bean
  public PrimeEventPushService primeEventPushService(RestTemplate restTemplate) {
    return (String url, PrimeBaseEvent event, boolean isCompressionEnabled) ->
        new Thread(() -> restTemplate.postForObject(url, event, String.class)).start();
  }
}
