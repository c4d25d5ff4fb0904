/*
 * Stores per-node parameter values as NodeParam rows found by a hash of node type, node id and
 * parameter, and reads them back as raw rows, longs or booleans with caller defaults.
 * updateParamValue inserts rows for new nodes, and deleteParams deactivates rows instead of
 * removing them. As a scheduled task, refreshParams recomputes three derived parameters from one
 * hub list: pilot count per hub, nearest hub per client warehouse and adjacent hubs per hub.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.NodeParamName;
import com.dortavik.prime.tracking.pilot.common.enums.SchedulerType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeParam;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeParamRepository;
import com.dortavik.prime.tracking.pilot.common.util.IPrimeTask;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import com.dortavik.prime.tracking.pilot.common.util.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NodeParamService implements IPrimeTask,
    com.dortavik.prime.tracking.common.service.NodeParamService {

  private static final Logger log = LoggerFactory.getLogger(NodeParamService.class);

  @Autowired
  private NodeParamRepository nodeParamRepo;

  @Autowired
  private HubService hubService;

  @Autowired
  private ClientWarehouseService cwhService;
  @Autowired
  private UserService userService;

  public NodeParam getByNodeAndParam(IPrimeNode node, NodeParamName param) {
    return getByNodeAndParam(node.getNodeType(), node.getNodeId(), param);
  }

  /**
   * Only active rows match, so a value deactivated by deleteParams reads as absent.
   */
  public NodeParam getByNodeAndParam(NodeType nodeType, Long nodeId, NodeParamName param) {
    String hash = NodeParam.getStartEndNodeHash(nodeType, nodeId, param);
    return nodeParamRepo.findByHashAndIsActiveIsTrue(hash);
  }

  /**
   * A missing row, a null value or unparsable text all return defaultVal; the value is trimmed
   * first, so " 42 " gives 42 while "4.2" gives the default.
   */
  @Override
  public long getLong(IPrimeNode node, NodeParamName param, long defaultVal) {
    NodeParam property = getByNodeAndParam(node, param);
    if (property == null || property.getValue() == null) {
      return defaultVal;
    }
    try {
      return Long.parseLong(property.getValue().trim());
    } catch (NumberFormatException e) {
      return defaultVal;
    }
  }

  public List<NodeParam> getByParam(NodeParamName param) {
    return nodeParamRepo.findByParamAndIsActive(param, Boolean.TRUE);
  }

  /**
   * Only a missing row is handled here; the stored value is interpreted by NodeParam.getBoolean.
   */
  public boolean getBoolean(IPrimeNode node, NodeParamName param, boolean defaultVal) {
    NodeParam property = getByNodeAndParam(node, param);
    if (property == null) {
      return defaultVal;
    }
    return property.getBoolean(defaultVal);
  }

  /**
   * Nodes with no active row get a new NodeParam, and an existing row is saved only when setValue
   * returns true. Nodes absent from the map keep their rows, and all writes go out in one saveAll.
   */
  public void updateParamValue(Map<? extends IPrimeNode, String> nodeValueMap, NodeParamName param) {
    List<NodeParam> nodeParams = getByParam(param);
    Map<String, NodeParam> nodeHashWiseHash = createNodeHashWiseMap(nodeParams, param);
    List<NodeParam> saveList = new ArrayList<>();

    for (IPrimeNode n : nodeValueMap.keySet()) {
      String newValue = nodeValueMap.get(n);
      NodeParam record = nodeHashWiseHash.get(n.getNodeHash());
      if (record == null) {
        saveList.add(new NodeParam(n, param, newValue));
      } else if (record.setValue(newValue)) {
        saveList.add(record);
      }
    }
    nodeParamRepo.saveAll(saveList);
  }

  public void deleteParams(List<? extends IPrimeNode> nodes, NodeParamName param) {
    List<NodeParam> nodeParams = getByParam(param);
    Map<String, NodeParam> nodeHashWiseHash = createNodeHashWiseMap(nodeParams, param);
    List<NodeParam> saveList = new ArrayList<>();

    for (IPrimeNode n : nodes) {
      NodeParam record = nodeHashWiseHash.get(n.getNodeHash());
      if (record != null) {
        record.setIsActive(false);
        saveList.add(record);
      }
    }
    nodeParamRepo.saveAll(saveList);
  }

  @Override
  public SchedulerType getScheduleName() {
    return SchedulerType.NODE_PARAM_REFRESH;
  }

  @Override
  public Object execute() {
    refreshParams();
    return "Done";
  }

  /**
   * All three steps share one fetched hub list, and each filters it for available and active hubs
   * itself.
   */
  public void refreshParams() {
    List<Hub> hubs = hubService.getAllHubs();
    refreshPilotCount(hubs);
    refershCwhHubRelations(hubs);
    refreshAdjacentHubs(hubs);
  }

  private void refreshAdjacentHubs(List<Hub> allHubs) {
    //distance in meters
    double startAdjancyDistance = 350000; //search adjacent hubs first in radius of 350Kms
    double jumpToSearchNextAdjacents = 50000; //if adjacent hubs not found in radius, increament search by 50Kms

    List<Hub> activeRealHubs = allHubs.stream()
        .filter(x -> x.getHubAvailable() && x.getIsActive()).collect(Collectors.toList());

    Map<Hub, List<Hub>> hubToAdjacentHubsMap = new HashMap<>();
    // The radius starts at 350 km and grows by 50 km per pass until some other hub lies strictly
    // inside it; all hubs inside on that pass are kept. Example: with the nearest neighbour at 420
    // km, the passes at 350 and 400 km fail and the 450 km pass succeeds.
    for (Hub h : activeRealHubs) {
      double adjancyDistance = startAdjancyDistance;
      // With one active hub no neighbour can ever be found, so the size check keeps the radius
      // from growing forever.
      while (activeRealHubs.size() > 1 && CollectionUtils.isEmpty(hubToAdjacentHubsMap.get(h))) {
        for (Hub tmpH : activeRealHubs) {
          if (h.equals(tmpH)) {
            continue;
          }
          double dMts = SphericalUtil.computeDistanceBetween(h.getLatLng(), tmpH.getLatLng());
          if (dMts < adjancyDistance) {
            ListConversionUtils.addToListForKeyInMap(hubToAdjacentHubsMap, h, tmpH);
          }
        }
        adjancyDistance += jumpToSearchNextAdjacents;
      }
    }
    // Each list becomes comma-joined ids, such as "12,57"; hubs outside the active set are not
    // written, so their old rows remain.
    Map<Hub, String> hubToHubAdjacenctMapTmp = new HashMap<>();
    hubToAdjacentHubsMap.forEach((hub, hubs) -> hubToHubAdjacenctMapTmp.put(hub,
        String.join(",", hubs.stream().map(x -> x.getId().toString())
            .collect(Collectors.toList()))));
    updateParamValue(hubToHubAdjacenctMapTmp, NodeParamName.ADJACENT_HUBS);
  }

  private void refershCwhHubRelations(List<Hub> hubs) {
    List<ClientWarehouse> activeCwhs = cwhService.getAllClientWarehousesActive();
    Map<ClientWarehouse, Hub> cwhToNearestHubMap = getCwhToNearestHubMap(hubs, activeCwhs);
    Map<ClientWarehouse, String> cwhToNearestHubTmp = new HashMap<>();
    // Warehouses with no active hub map to null and are skipped, leaving their rows unchanged; the
    // stored value is the hub id.
    cwhToNearestHubMap.forEach((cwh, h) -> {
      if (h != null) {
        cwhToNearestHubTmp.put(cwh, h.getId() + "");
      }
    });
    updateParamValue(cwhToNearestHubTmp, NodeParamName.NEAREST_REAL_HUB);
  }

  /**
   * Picks for each warehouse the available, active hub at the smallest spherical distance. The
   * strict less-than keeps the earlier hub on ties, and no active hubs yields null.
   */
  public static Map<ClientWarehouse, Hub> getCwhToNearestHubMap(List<Hub> allHubs,
      List<ClientWarehouse> cwhs) {
    List<Hub> activeRealHubs = allHubs.stream()
        .filter(x -> x.getHubAvailable() && x.getIsActive()).collect(Collectors.toList());
    Map<ClientWarehouse, Hub> nearestHubMap = new HashMap<>();
    for (ClientWarehouse cwh : cwhs) {
      Hub nearestHub = null;
      double minDistance = Long.MAX_VALUE;
      for (Hub h : activeRealHubs) {
        double dMts = SphericalUtil.computeDistanceBetween(cwh.getLatLng(), h.getLatLng());
        if (dMts < minDistance) {
          nearestHub = h;
          minDistance = dMts;
        }
      }
      nearestHubMap.put(cwh, nearestHub);
    }
    return nearestHubMap;
  }

  public void refreshPilotCount(List<Hub> allHubs) {
    List<Hub> activeRealHubs = allHubs.stream()
        .filter(x -> x.getHubAvailable() && x.getIsActive()).collect(Collectors.toList());
    // delete inactive hubs
    List<Hub> otherHubs = new ArrayList<>(allHubs);
    otherHubs.removeAll(activeRealHubs);
    deleteParams(otherHubs, NodeParamName.PILOT_COUNT);

    // Users from findByRole(2) are grouped by current location, which is matched against each
    // hub's code; three users at a hub's code store "3", and none stores "0".
    List<User> pilots = userService.findByRole(2);
    Map<String, List<User>> hubWisePilots = pilots.stream()
        .collect(Collectors.groupingBy(x -> x.getCurrentLocation()));
    Map<Hub, String> hubPilotCount = new HashMap<>();
    for (Hub h : activeRealHubs) {
      List<User> hubPilots = hubWisePilots.get(h.getCode());
      hubPilotCount.put(h, CollectionUtils.isEmpty(hubPilots) ? "0"
          : hubPilots.size() + "");
    }
    updateParamValue(hubPilotCount, NodeParamName.PILOT_COUNT);
  }

  /**
   * Collectors.toMap throws IllegalStateException when two rows share a node hash, so callers need
   * at most one active row per node hash for the parameter.
   */
  private Map<String, NodeParam> createNodeHashWiseMap(List<NodeParam> nodeParams,
      NodeParamName param) {
    return nodeParams.stream().filter(x -> x.getParam() == param)
        .collect(Collectors.toMap(x -> x.getNodeHash(), x -> x));
  }

}
