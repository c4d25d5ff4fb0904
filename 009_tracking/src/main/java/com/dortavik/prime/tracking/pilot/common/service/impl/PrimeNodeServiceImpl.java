/*
 * Resolves prime nodes (pitstops backed by hubs, client warehouses, fuel pumps and workshops) from
 * a NodeType plus id by dispatching on the type to one of four injected entity services.
 * Single-node methods return coordinates, a display name, an address, the entity itself or a
 * nearest hub, and each does one lookup. Batch methods first split the ids by type, then run one
 * bulk fetch per type and key the results by strings such as the "type:id" form from getNodeHash
 * or a Pair's toString. PrimeNode rows are read and written directly through the injected
 * EntityManager, and save runs inside a single transaction.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.common.model.PrimeNode;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodeDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Workshop;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.FuelPumpService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.WorkshopService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class PrimeNodeServiceImpl implements PrimeNodeService {

  private static final Logger log = LoggerFactory.getLogger(PrimeNodeServiceImpl.class);

  @Autowired
  private FuelPumpService fuelPumpService;

  @Autowired
  private HubService hubService;

  @Autowired
  private ClientWarehouseService clientWarehouseService;

  @Autowired
  private WorkshopService workshopService;

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * Static, so callers can use it without the bean. Only the three listed strings map to
   * constants; any other string, including "WORKSHOP", returns null, and a null argument makes the
   * String switch throw NullPointerException.
   */
  public static NodeType getNodeType(String nodeType) {
    switch (nodeType) {
      case "PITSTOP":
        return NodeType.PITSTOP;
      case "CLIENT_WAREHOUSE":
        return NodeType.CLIENT_WAREHOUSE;
      case "FUEL_PUMP":
        return NodeType.FUEL_PUMP;
    }
    return null;
  }

  @Override
  public LatLng getNodeLatLng(Long nodeId, NodeType nodeType) {
    // Returns null both when the entity is not found and when the type has no case here; a null
    // nodeType throws NullPointerException at the switch.
    switch (nodeType) {
      case PITSTOP:
        Hub pitstop = hubService.findByHubId(nodeId);
        return null != pitstop ? pitstop.getLatLng() : null;

      case CLIENT_WAREHOUSE:
        ClientWarehouse cwh = clientWarehouseService.getById(nodeId);
        return null != cwh ? cwh.getLatLng() : null;

      case FUEL_PUMP:
        FuelPump fuelPump = fuelPumpService.getFuelPump(nodeId);
        return null != fuelPump ? fuelPump.getLatLng() : null;
      case WORKSHOP:
        Workshop workshop = workshopService.getByWorkshopId(nodeId);
        return null != workshop ? workshop.getLatLng() : null;
    }
    return null;
  }

  @Override
  public String getDisplayStringFromTypeAndId(NodeType nodeType, Long id) {
    // Each lookup sits in its own try, so a missing entity or a failing service is logged and the
    // result stays "". Types without a branch fall back to the enum's toString; for example,
    // PITSTOP with id 5 whose hub code is "HB1" gives "HB1".
    String displayName = "";
    if (nodeType == NodeType.PITSTOP) {
      try {
        displayName = hubService.findByHubId(id).getCode();
      } catch (Exception e) {
        log.error("no hub found for id {}", id, e);
      }
    } else if (nodeType == NodeType.CLIENT_WAREHOUSE) {
      try {
        displayName = clientWarehouseService.getById(id).getCode();
      } catch (Exception e) {
        log.error("No Client ware house found for id {}", id, e);
      }
    } else if (nodeType == NodeType.FUEL_PUMP) {
      try {
        displayName = fuelPumpService.getFuelPump(id).getVendorName();
      } catch (Exception e) {
        log.error("No Fuel pump found for id {}", id, e);
      }
    } else if (NodeType.WORKSHOP.equals(nodeType)) {
      try {
        displayName = workshopService.getByWorkshopId(id).getName();
      } catch (Exception e) {
        log.error("No Workshop found for id {}", id, e);
      }
    } else {
      // A null nodeType fails every comparison above and throws NullPointerException here.
      displayName = nodeType.toString();
    }
    // Codes and names can themselves be null, so the caller always receives a non-null string.
    return displayName == null ? "" : displayName;
  }

  @Override
  public String getDisplayAddressFromTypeAndId(NodeType nodeType, Long id) {
    // Unlike the display-string lookup, nothing is caught, so an id with no entity throws
    // NullPointerException to the caller. A PITSTOP yields the hub code in place of an address,
    // and types without a branch yield "".
    String address = "";
    if (nodeType == NodeType.CLIENT_WAREHOUSE) {
      address = clientWarehouseService.getById(id).getAddress();
    } else if (nodeType == NodeType.FUEL_PUMP) {
      address = fuelPumpService.getFuelPump(id).getAddress();
    } else if (nodeType == NodeType.PITSTOP) {
      address = hubService.findByHubId(id).getCode();
    } else if (NodeType.WORKSHOP.equals(nodeType)) {
      address = workshopService.getByWorkshopId(id).getAddress();
    }
    return address == null ? "" : address;
  }

  @Override
  public IPrimeNode getNode(NodeType nodeType, Long nodeId) {
    // Returns the entity objects directly, which works because each of these entity classes is
    // assignable to IPrimeNode. Unmatched types and missing ids give null.
    switch (nodeType) {
      case PITSTOP:
        return hubService.findByHubId(nodeId);
      case CLIENT_WAREHOUSE:
        return clientWarehouseService.getById(nodeId);
      case FUEL_PUMP:
        return fuelPumpService.getFuelPump(nodeId);
      case WORKSHOP:
        return workshopService.getByWorkshopId(nodeId);
    }
    return null;
  }

  @Override
  public Map<String, Map<String, Object>> getNodeLatLngList(Map<NodeType, List<Long>> nodeList) {
    // Result maps a getNodeHash key such as "FUEL_PUMP:7" to {"code": ..., "latLng": ...}. The
    // "code" value is the hub or warehouse code, the pump code, or the workshop name. Types
    // without a case are skipped, and a later entry with the same key overwrites an earlier one.
    Map<String, Map<String, Object>> nodeLatLngList = new HashMap<>();
    for (Map.Entry<NodeType, List<Long>> entry : nodeList.entrySet()) {
      NodeType nodeType = entry.getKey();
      switch (nodeType) {
        case PITSTOP:
          // For pitstops the node id comes from the hub map's key; the other types use each
          // entity's getNodeId().
          Map<Long, Hub> hubMap = hubService.getHubMap(entry.getValue());
          hubMap.forEach((k, v) -> {
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("code", v.getCode());
            objectMap.put("latLng", new LatLng(v.getLat(), v.getLng()));
            nodeLatLngList.put(getNodeHash(nodeType, k), objectMap);
          });
          break;

        case CLIENT_WAREHOUSE:
          List<ClientWarehouse> cwhLatLngList = clientWarehouseService.getCwhList(entry.getValue());
          cwhLatLngList.forEach(x -> {
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("code", x.getCode());
            objectMap.put("latLng", new LatLng(x.getLat(), x.getLng()));
            nodeLatLngList.put(getNodeHash(nodeType, x.getNodeId()), objectMap);
          });
          break;
        case FUEL_PUMP:
          List<FuelPump> fuelPumpList = fuelPumpService.getAllFuelPumps(entry.getValue());
          fuelPumpList.forEach(x -> {
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("code", x.getPumpCode());
            objectMap.put("latLng", new LatLng(x.getLatitude(), x.getLongitude()));
            nodeLatLngList.put(getNodeHash(nodeType, x.getNodeId()), objectMap);
          });
          break;
        case WORKSHOP:
          List<Workshop> workshopList = workshopService.getByWorkshopIds(entry.getValue());
          workshopList.forEach(x -> {
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("code", x.getName());
            objectMap.put("latLng", new LatLng(x.getLatitude(), x.getLongitude()));
            nodeLatLngList.put(getNodeHash(nodeType, x.getNodeId()), objectMap);
          });
          break;
      }
    }
    return nodeLatLngList;
  }

  @Override
  public String getNodeHash(NodeType nodeType, Long nodeId) {
    // Built from the enum's toString and the id; with NodeType's default toString, (PITSTOP, 12)
    // gives "PITSTOP:12". A null id gives "PITSTOP:null".
    return nodeType + ":" + nodeId;
  }

  @Override
  public Map<String, String> getDisplayStringMapFromTypeAndId(List<Pair<Long, NodeType>> pairList) {

    // Keys are Pair.of(id, type).toString(), which commons-lang3 formats as "(id,type)", for
    // example "(12,PITSTOP)", so callers must build their lookup keys the same way. Ids are split
    // by type first; pairs of any other type get their type name at once.
    Map<String, String> displayStringMap = new HashMap<>();
    List<Long> pitstopIds = new ArrayList<>();
    List<Long> cwhIds = new ArrayList<>();
    List<Long> fuelPumpIds = new ArrayList<>();
    List<Long> workshopIds = new ArrayList<>();
    pairList.stream().forEach(pair -> {
      if (NodeType.PITSTOP.equals(pair.getRight())) {
        pitstopIds.add(pair.getLeft());
      } else if (NodeType.CLIENT_WAREHOUSE.equals(pair.getRight())) {
        cwhIds.add(pair.getLeft());
      } else if (NodeType.FUEL_PUMP.equals(pair.getRight())) {
        fuelPumpIds.add(pair.getLeft());
      } else if (NodeType.WORKSHOP.equals(pair.getRight())) {
        workshopIds.add(pair.getLeft());
      } else {
        displayStringMap.put(pair.toString(), pair.getRight().toString());
      }

    });

    // Runs one bulk fetch per type even when a list is empty, so the result for empty input
    // depends on each service.
    List<Hub> hubs = hubService.findByHubIdIn(pitstopIds);

    List<ClientWarehouse> clientWarehouses = clientWarehouseService.getCwhList(cwhIds);

    List<FuelPump> fuelPumps = fuelPumpService.getAllFuelPumps(fuelPumpIds);

    List<Workshop> workshops = workshopService.getByWorkshopIds(workshopIds);

    // Keys are rebuilt from each entity's getId(), so a requested id with no stored entity gets no
    // entry at all, and duplicate input pairs collapse into one key.
    hubs.stream().forEach(hub -> {
      String s = displayStringMap.put(Pair.of(hub.getId(), NodeType.PITSTOP).toString(),
          hub.getCode());
    });

    clientWarehouses.stream().forEach(cwh -> {
      String s = displayStringMap
          .put(Pair.of(cwh.getId(), NodeType.CLIENT_WAREHOUSE).toString(), cwh.getCode());
    });

    // Only the fuel pump name is turned from null into ""; null hub codes, warehouse codes or
    // workshop names are stored as null.
    fuelPumps.stream().forEach(fuelPump -> {
      String s = displayStringMap
          .put(Pair.of(fuelPump.getId(), NodeType.FUEL_PUMP).toString(),
              fuelPump.getVendorName() == null ? "" : fuelPump.getVendorName());
    });

    workshops.stream().forEach(workshop -> {
      String s = displayStringMap.put(Pair.of(workshop.getId(), NodeType.WORKSHOP).toString(),
          workshop.getName());
    });

    return displayStringMap;

  }

  /**
   * Prefers the maps the caller has already fetched. A null or empty map, or an id missing from
   * it, breaks out to a single-id lookup at the end. Types outside the four cases return their
   * name at once, with no lookup.
   */
  @Override
  public String getDisplayStringFromMaps(Long nodeId, NodeType nodeType, Map<Long, Hub> hubMap,
      Map<Long, ClientWarehouse> clientWarehouseMap, Map<Long, FuelPump> fuelPumpMap,
      Map<Long, Workshop> workshopMap) {
    switch (nodeType) {
      case PITSTOP:
        if (!CollectionUtils.isEmpty(hubMap) && hubMap.get(nodeId) != null) {
          return hubMap.get(nodeId).getCode();
        }
        break;
      case CLIENT_WAREHOUSE:
        if (!CollectionUtils.isEmpty(clientWarehouseMap)
            && clientWarehouseMap.get(nodeId) != null) {
          return clientWarehouseMap.get(nodeId).getCode();
        }
        break;
      case FUEL_PUMP:
        if (!CollectionUtils.isEmpty(fuelPumpMap) && fuelPumpMap.get(nodeId) != null) {
          return fuelPumpMap.get(nodeId).getVendorName() == null ? ""
              : fuelPumpMap.get(nodeId).getVendorName();
        }
        break;
      case WORKSHOP:
        if (!CollectionUtils.isEmpty(workshopMap) && workshopMap.get(nodeId) != null) {
          return workshopMap.get(nodeId).getName();
        }
        break;
      default:
        return nodeType.name();
    }
    // Fallback costs one service call per node, so callers that pass complete maps avoid this
    // path.
    return getDisplayStringFromTypeAndId(nodeType, nodeId);
  }

  @Override
  public Hub getNearestHub(IPrimeNode node) {
    // A pitstop is its own hub. Warehouses and workshops get the hub nearest their coordinates,
    // with null as the third argument. A fuel pump gets its responsible pitstop by id, not by
    // distance. A missing warehouse, pump or workshop throws NullPointerException.
    switch (node.getNodeType()) {
      case PITSTOP:
        return hubService.findByHubId(node.getNodeId());
      case CLIENT_WAREHOUSE:
        ClientWarehouse cwh = clientWarehouseService.getById(node.getNodeId());
        return hubService.getNearestHub(cwh.getLatitude(), cwh.getLongitude(), null);
      case FUEL_PUMP:
        FuelPump fp = fuelPumpService.getFuelPump(node.getNodeId());
        return hubService.findByHubId(fp.getResponsiblePitstopId());
      case WORKSHOP:
        Workshop workshop = workshopService.getByWorkshopId(node.getNodeId());
        return hubService.getNearestHub(workshop.getLatitude(), workshop.getLongitude(), null);
    }

    return null;
  }

  @Override
  public Map<String, LatLng> getLatLngMap(List<IPrimeNode> iPrimeNodes) {
    // The input nodes supply only type and id. The result is keyed by each fetched entity's own
    // getNodeHash(), so ids with no stored entity are absent, and one entity matching another's
    // key overwrites it.
    Map<String, LatLng> result = new HashMap<>();

    List<Long> cwhIds = iPrimeNodes.stream()
        .filter(x -> NodeType.CLIENT_WAREHOUSE.equals(x.getNodeType())).map(IPrimeNode::getNodeId)
        .collect(Collectors.toList());
    List<Long> pitstopIds = iPrimeNodes.stream()
        .filter(x -> NodeType.PITSTOP.equals(x.getNodeType())).map(IPrimeNode::getNodeId)
        .collect(Collectors.toList());
    List<Long> fpIds = iPrimeNodes.stream().filter(x -> NodeType.FUEL_PUMP.equals(x.getNodeType()))
        .map(IPrimeNode::getNodeId).collect(Collectors.toList());
    List<Long> workshopIds = iPrimeNodes.stream()
        .filter(x -> NodeType.WORKSHOP.equals(x.getNodeType())).map(IPrimeNode::getNodeId)
        .collect(Collectors.toList());

    List<ClientWarehouse> cwhs = clientWarehouseService.getCwhList(cwhIds);
    List<Hub> hubs = hubService.findByHubIdIn(pitstopIds);
    List<FuelPump> fps = fuelPumpService.getAllFuelPumps(fpIds);
    List<Workshop> wps = workshopService.getByWorkshopIds(workshopIds);

    cwhs.forEach(x -> {
      LatLng latLng = result.put(x.getNodeHash(), x.getLatLng());
    });
    hubs.forEach(x -> {
      LatLng h = result.put(x.getNodeHash(), x.getLatLng());
    });
    fps.forEach(x -> {
      LatLng f = result.put(x.getNodeHash(), x.getLatLng());
    });

    wps.forEach(x -> {
      LatLng w = result.put(x.getNodeHash(), x.getLatLng());
    });

    return result;
  }

  @Override
  public Map<String, LatLng> getVehicleLatLngMap(List<PrimeNodeDto> primeNodeDtoList) {

    // Result maps vehicle number to the coordinates of that vehicle's node. Nodes are fetched as
    // four id-keyed maps, one bulk call per type.
    Map<String, LatLng> vehicleLatLongMap = new HashMap<>();

    List<Long> cwhIds = primeNodeDtoList.stream()
        .filter(x -> NodeType.CLIENT_WAREHOUSE.equals(x.getNodeType())).map(PrimeNodeDto::getNodeId)
        .collect(Collectors.toList());
    List<Long> pitstopIds = primeNodeDtoList.stream()
        .filter(x -> NodeType.PITSTOP.equals(x.getNodeType())).map(PrimeNodeDto::getNodeId)
        .collect(Collectors.toList());
    List<Long> fpIds = primeNodeDtoList.stream()
        .filter(x -> NodeType.FUEL_PUMP.equals(x.getNodeType())).map(PrimeNodeDto::getNodeId)
        .collect(Collectors.toList());
    List<Long> workshopIds = primeNodeDtoList.stream()
        .filter(x -> NodeType.WORKSHOP.equals(x.getNodeType())).map(PrimeNodeDto::getNodeId)
        .collect(Collectors.toList());

    Map<Long, ClientWarehouse> cwhs = clientWarehouseService.getCwhMapByCwhIds(cwhIds);
    Map<Long, Hub> hubs = hubService.getHubMap(pitstopIds);
    Map<Long, FuelPump> fps = fuelPumpService.getFuelPumpMap(fpIds);
    Map<Long, Workshop> wps = workshopService.getAllWorkshopsMapByIds(workshopIds);

    for (PrimeNodeDto primeNodeDto : primeNodeDtoList) {
      try {
        // Entries with a null or empty vehicle number are skipped, and a later entry with the same
        // vehicle number overwrites an earlier one.
        if (!StringUtils.isEmpty(primeNodeDto.getVehicleNumber())) {
          switch (primeNodeDto.getNodeType()) {
            case PITSTOP:
              vehicleLatLongMap.put(primeNodeDto.getVehicleNumber(),
                  hubs.get(primeNodeDto.getNodeId()).getLatLng());
              break;
            case CLIENT_WAREHOUSE:
              vehicleLatLongMap.put(primeNodeDto.getVehicleNumber(),
                  cwhs.get(primeNodeDto.getNodeId()).getLatLng());
              break;
            case FUEL_PUMP:
              vehicleLatLongMap.put(primeNodeDto.getVehicleNumber(),
                  fps.get(primeNodeDto.getNodeId()).getLatLng());
              break;
            case WORKSHOP:
              vehicleLatLongMap.put(primeNodeDto.getVehicleNumber(),
                  wps.get(primeNodeDto.getNodeId()).getLatLng());
              break;
          }
        }

      } catch (Exception e) {
        // A node id missing from its map throws NullPointerException on getLatLng. It is caught
        // per entry, so that vehicle is left out and the loop goes on with the rest.
        log.error("Error in fetching lat long : {}", e.getMessage());
        e.printStackTrace();
      }
    }
    return vehicleLatLongMap;
  }


  @Override
  public Map<String, PrimeNode> getAllNodeIdTypeToPrimeNodeMap(NodeType nodeType) {
    // Loads every PrimeNode of the given type in one JPQL query and keys each by "NAME:id" using
    // name(). When two rows share a key, the merge function keeps the first.
    List<PrimeNode> primeNodes = entityManager
        .createQuery("select p from PrimeNode p where p.nodeType = :nodeType", PrimeNode.class)
        .setParameter("nodeType", nodeType)
        .getResultList();
    return primeNodes.stream().collect(Collectors.toMap(
        p -> p.getNodeType().name() + ":" + p.getNodeId(), p -> p, (p1, p2) -> p1));
  }

  @Override
  @Transactional
  public List<PrimeNode> save(List<PrimeNode> primeNodes) {
    // Rows with a null id are persisted, and that same instance, now managed, is returned. Rows
    // with an id are merged, and the managed object that merge returns is collected instead of the
    // argument. Being @Transactional, a runtime exception rolls back the whole batch.
    List<PrimeNode> saved = new ArrayList<>();
    for (PrimeNode primeNode : primeNodes) {
      if (null == primeNode.getId()) {
        entityManager.persist(primeNode);
        saved.add(primeNode);
      } else {
        saved.add(entityManager.merge(primeNode));
      }
    }
    return saved;
  }
}
