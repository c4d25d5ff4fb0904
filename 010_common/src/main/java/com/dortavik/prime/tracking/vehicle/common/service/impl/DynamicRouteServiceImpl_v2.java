/*
 * Builds the ordered stop list for a line-haul trip from the client route's warehouses and the
 * actual route's hubs, and later slots fuel pumps into such a list. getVehicleNodeTrackingsV2
 * loads both lists, fetches a distance map keyed by directed node pair, and assigns each warehouse
 * to its nearest hub. It then either builds the fixed transfer layout, or interleaves warehouses
 * around hubs and prunes hubs with the skip rules. Ordering decisions compare hop distances from
 * that one map, where hops with no known polyline count as Long.MAX_VALUE. insertFuelNodes works
 * on an existing tracking list, placing qualifying pumps at their cheapest positions and
 * renumbering the stops.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.google.api.client.util.ArrayMap;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.enums.NodeParamName;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DoubleDriverPairRepository;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.vehicle.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.LoggingHelperService;
import com.dortavik.prime.tracking.common.service.NodeParamService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.RouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.service.ClientService;
import com.dortavik.prime.tracking.vehicle.common.service.DynamicRouteService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Primary
@Service
public class DynamicRouteServiceImpl_v2 implements DynamicRouteService {

    private static final Logger log = LoggerFactory.getLogger(DynamicRouteServiceImpl_v2.class);

    @Autowired
    private RouteNodeService routeNodeService;

    @Autowired
    private HopPolylineService hopPolylineService;

    @Autowired
    private LoggingHelperService loggingHelperService;

    /**
     * Source of the keep and skip hub id lists and of the default skip cutoffs.
     */
    @Autowired
    private PrimePropertyService primePropertyService;

    @Autowired
    private LineHaulTripService tripService;

    @Autowired
    private FuelPumpService fuelPumpService;

    @Autowired
    private ClientRouteNodeService clientRouteNodeService;

    /**
     * Supplies per-hub LAST_HUB_SKIP_KM values that override those default cutoffs.
     */
    @Autowired
    private NodeParamService nodeParamService;
    
    /**
     * Active double-driver pairs by vehicle type, read in removeDoubleDriverRoute.
     */
    @Autowired
    private DoubleDriverPairRepository ddRepo;
    
    /**
     * Used only to read the client's commodity nature.
     */
    @Autowired
    private ClientService clientService;

    /**
     * Debug view of the computed route: each node becomes "TYPE : id" in stop order. Any exception
     * while building the route is logged and turns into a null result. A failure while loading the
     * trip happens before the try block and propagates.
     */
    @Override
    public List<String> testDynamicRoute(Long tripId) {
        LineHaulTrip lineHaulTrip = tripService.getLineHaulTrip(tripId);

        try {
            List<VehicleNodeTracking> newVnt = getVehicleNodeTrackingsV2(lineHaulTrip);

            log.info("Constructed Node list : {}", loggingHelperService.getJson(newVnt));
            return newVnt.stream()
                    .map(x -> String.format("%s : %s", x.getNodeType().name(), x.getNodeId()))
                    .collect(Collectors.toList());

        } catch (Exception e) {
            log.error("Exception: ", e);
            return null;
        }

    }

    /**
     * Warehouses come in client-route sequence and hubs in actual-route sequence, and that
     * sequence is the backbone every later ordering step keeps. The distance map covers every
     * directed pair among these nodes, so later lookups between them never return null.
     */
    @Override
    public List<VehicleNodeTracking> getVehicleNodeTrackingsV2(LineHaulTrip lineHaulTrip){
        List<ClientWarehouse> orderedCwhList = clientRouteNodeService
                .findClientWarehousesByClientRouteIdOrderBySequenceAsc(lineHaulTrip.getClientRouteId());
        List<Hub> orderedPitstopList = routeNodeService
                .findByRouteIdOrderBySequenceAsc(lineHaulTrip.getActualRouteId());
        Map<String, HopPolyline> distanceMap = getDistanceMap(orderedPitstopList, orderedCwhList);
        return getVehicleNodeTrackingsV2(lineHaulTrip, orderedCwhList, orderedPitstopList, distanceMap);
    }

    /**
     * Chooses one of two layouts, then numbers the chosen nodes 0, 1, 2, ... as stop sequences.
     * The transfer layout applies only to client codes ending in TRF with exactly two warehouses.
     * A TRF client with any other warehouse count takes the general path, where skipFirstHub and
     * skipLastHub return early on their own TRF check but the double-driver and node-247 removals
     * still run.
     */
    private List<VehicleNodeTracking> getVehicleNodeTrackingsV2(LineHaulTrip lineHaulTrip,
            List<ClientWarehouse> orderedCwhList, List<Hub> orderedPitstopList,
            Map<String, HopPolyline> distanceMap) {
        Map<Long, Long> cwhIdToHubIdMap = getCwhToClosestHub(orderedPitstopList, orderedCwhList, distanceMap);
        List<IPrimeNode> orderedAllNodes = null;
        if (lineHaulTrip.getClientCode().endsWith("TRF") && orderedCwhList.size() == 2) {
            orderedAllNodes = handleTRF(lineHaulTrip, orderedCwhList, orderedPitstopList, cwhIdToHubIdMap, distanceMap);
        } else {

            orderedAllNodes = orderCwhAndPitstop(orderedCwhList, orderedPitstopList, cwhIdToHubIdMap, distanceMap);
            // Skip rules run after ordering because they inspect neighbours and positions in the
            // finished list.
            skipHubSop(lineHaulTrip, orderedAllNodes, distanceMap);
        }
        List<VehicleNodeTracking> retList = new ArrayList<>();
        // A node's stop sequence is its position in the final list, starting at 0.
        for (int seq = 0; seq < orderedAllNodes.size(); seq++) {
            IPrimeNode node = orderedAllNodes.get(seq);
            VehicleNodeTracking vnt = new VehicleNodeTracking(lineHaulTrip, node.getNodeType(),
                    node.getNodeId(), seq);
            retList.add(vnt);
        }
        return retList;
    }

    /**
     * Lays out the transfer route as origin warehouse, every available hub in route order, then
     * destination warehouse. Hubs whose availability flag is not TRUE, including null, are removed
     * through the iterator so the loop stays valid while deleting.
     */
    private List<IPrimeNode> handleTRF(LineHaulTrip lineHaulTrip, List<ClientWarehouse> orderedCwhList,
            List<Hub> orderedPitstopList, Map<Long, Long> cwhIdToHubIdMap,
            Map<String, HopPolyline> distanceMap) {

        List<IPrimeNode> retList = new ArrayList<>();
        retList.add(orderedCwhList.get(0));
        retList.addAll(orderedPitstopList);
        retList.add(orderedCwhList.get(1));
        for (Iterator<? extends IPrimeNode> it = retList.iterator(); it.hasNext(); ) {
            IPrimeNode ipn  = it.next();
            if (ipn.getNodeType() == NodeType.PITSTOP && !Boolean.TRUE.equals(((Hub) ipn).getHubAvailable())) {
                it.remove();
            }
        }

        // Thresholds are in metres: 50 km at both ends by default. MTRF uses 1 km at the start and
        // 0 at the end, and no non-negative hop can undercut 0.
        long startHubDistance = 50000L;
        long endHubDistance = 50000L;
        if (lineHaulTrip.getClientCode().equals("MTRF")) {
            startHubDistance = 1000;
            endHubDistance = 0;
        }
        // With more than two nodes left, a first hop shorter than the start threshold drops the
        // first node. For example, a 30,000 m hop under the default 50,000 m removes it. The size
        // guard keeps at least two nodes, and the lookup cannot miss because the map holds every
        // pair.
        if (retList.size() > 2 && distanceMap.get(getStringHash(retList.get(0), retList.get(1)))
                .getDistanceInMeters() < startHubDistance) {
            retList.remove(0);
        }
        // The end check reads the list after any start removal, so l indexes the current last
        // node.
        int l = retList.size()-1;
        if (retList.size() > 2
                && distanceMap.get(getStringHash(retList.get(l-1), retList.get(l)))
                .getDistanceInMeters() < endHubDistance) {
            retList.remove(l);}
        return retList;
    }


    /**
     * Walks hubs in route order and emits each hub with the warehouses assigned to it, so
     * warehouses appear grouped by hub and keep their own sequence within a group. Hubs without
     * warehouses survive only if available, and an unavailable hub with warehouses is replaced by
     * them. The first hub follows its warehouses and the last hub precedes them, while a middle
     * hub is placed among its warehouses by distance. With a single hub, the first-hub case wins.
     */
    private List<IPrimeNode> orderCwhAndPitstop(List<? extends IPrimeNode> orderedCwhList,
            List<Hub> orderedPitstopList, Map<Long, Long> cwhIdToHubIdMap,
            Map<String, HopPolyline> distanceMap) {
      
        Map<Long, List<IPrimeNode>> hubIdToCwhIdsMap = getHubIdToCwhIdsMap(cwhIdToHubIdMap, orderedCwhList);

        List<IPrimeNode> retList = new ArrayList<>();
        for (int i = 0; i < orderedPitstopList.size(); i++) {
            IPrimeNode currHub = orderedPitstopList.get(i);
            List<IPrimeNode> currHubCwhList = hubIdToCwhIdsMap.get(currHub.getNodeId());
            if(CollectionUtils.isEmpty(currHubCwhList)) {
                if(Boolean.TRUE.equals(((Hub)currHub).getHubAvailable())) {
                    retList.add(currHub);
                }
            } else if(!Boolean.TRUE.equals(((Hub) currHub).getHubAvailable())){
                retList.addAll(currHubCwhList);
            } else if(i == 0){
                retList.addAll(currHubCwhList);
                retList.add(currHub);
            } else if(i == orderedPitstopList.size()-1){
                retList.add(currHub);
                retList.addAll(currHubCwhList);
            } else {
                
                // Anchors on the node emitted last, which may be a warehouse or hub from the
                // previous group; it is null only when nothing has been emitted yet.
                IPrimeNode prevNode = retList.isEmpty() ? null : retList.get(retList.size()-1);
                // Only middle hubs reach here, so a next hub always exists. The anchor is
                // whichever node of the next group is nearest overall to this group.
                IPrimeNode nextNode = i < orderedPitstopList.size()-1 ?
                        getNearestTarget(currHub, currHubCwhList,
                        orderedPitstopList.get(i+1), hubIdToCwhIdsMap.get(orderedPitstopList.get(i+1).getNodeId()), distanceMap) : null;
                
                List<IPrimeNode> cwhListWithHubOrdered = 
                        positionHubInCwhList(prevNode, nextNode, currHub, currHubCwhList, distanceMap);
                retList.addAll(cwhListWithHubOrdered);
            }
        }
        return retList;
    }


    /**
     * Tries the hub at every slot 0..n of its warehouse list, framed by the previous and next
     * anchors when present, and keeps the slot with the shortest total path. For warehouses [A, B]
     * it compares prev-H-A-B-next, prev-A-H-B-next and prev-A-B-H-next. The strict comparison
     * keeps the earliest slot on ties, and the first trial is always accepted, so a slot is chosen
     * even when every total saturates.
     */
    private List<IPrimeNode> positionHubInCwhList(IPrimeNode prevNode,
            IPrimeNode nextNode, IPrimeNode currHub,
            List<IPrimeNode> currHubCwhList, Map<String, HopPolyline> distanceMap) {
        int minDistanceIdx = -1;
        long minDistance = Long.MAX_VALUE;
        for (int i = 0; i <= currHubCwhList.size(); i++) {
            List<IPrimeNode> tlist = new ArrayList<>(currHubCwhList);
            tlist.add(i, currHub);
            if(prevNode != null) {
                tlist.add(0, prevNode);
            }
            if(nextNode != null) {
                tlist.add(nextNode);
            }
            long d = calculateDistance(tlist, distanceMap);
            if (minDistanceIdx == -1 || minDistance > d) {
                minDistanceIdx = i;
                minDistance = d;
            }
        }
        // The anchors were only for scoring; the returned list holds just this group.
        List<IPrimeNode> retList = new ArrayList<>(currHubCwhList);
        retList.add(minDistanceIdx, currHub);
        return retList;
    }


    /**
     * Picks the node of the next group that the current group should lead to. A next hub with no
     * warehouses is itself the target. If that hub is available, its warehouses and the hub
     * compete by summed distance from all nodes of the current group, including its hub. Otherwise
     * the first warehouse in sequence is taken.
     */
    private IPrimeNode getNearestTarget(IPrimeNode srcHub, 
            List<IPrimeNode> srcCwhList,
            IPrimeNode targetHub, List<IPrimeNode> targetCwhList,
            Map<String, HopPolyline> distanceMap) {
        if(CollectionUtils.isEmpty(targetCwhList)) {
            return targetHub;
        } else if(targetHub != null && Boolean.TRUE.equals(((Hub) targetHub).getHubAvailable())) {
            List<IPrimeNode> srcList = new ArrayList<>();
            srcList.addAll(srcCwhList);
            srcList.add(srcHub);
            List<IPrimeNode> targetList = new ArrayList<>();
            targetList.addAll(targetCwhList);
            targetList.add(targetHub);
            return getNearestTarget(srcList, targetList, distanceMap);
        } else {
            return targetCwhList.get(0);
        }
    }


    /**
     * Returns the target whose distances to every source add up smallest, using capped addition so
     * filler hops saturate instead of overflowing. Ties keep the earlier target in the list, and
     * an empty target list yields null. Distances are read in the target-to-source direction.
     */
    private IPrimeNode getNearestTarget(List<IPrimeNode> sourceList, 
            List<IPrimeNode> targetList,
            Map<String, HopPolyline> distanceMap) {
        IPrimeNode closestNode = null;
        long closestNodeTotalD = Long.MAX_VALUE;
        for(IPrimeNode t : targetList) {
            long totalD = 0;
            for(IPrimeNode s : sourceList) {
                totalD = addCapped(totalD, distanceMap.get(getStringHash(t, s)).getDistanceInMeters());
            }
            if(closestNode != null && totalD >= closestNodeTotalD) {
                continue;
            }
            closestNode = t;
            closestNodeTotalD = totalD;
        }

        return closestNode;
    }

    /**
     * Groups warehouses by assigned hub id, appending in input-list order so each group keeps
     * warehouse sequence.
     */
    private Map<Long, List<IPrimeNode>> getHubIdToCwhIdsMap(Map<Long, Long> cwhIdToHubIdMap,
            List<? extends IPrimeNode> cwhOrderedList) {
        // Callers only look groups up by hub id, so the map's own iteration order does not affect
        // the result.
        Map<Long, List<IPrimeNode>> map = new ArrayMap<>();
        for (IPrimeNode cwh : cwhOrderedList) {
            Long hubId = cwhIdToHubIdMap.get(cwh.getNodeId());

            List<IPrimeNode> hubCwhList = map.get(hubId);
            if (hubCwhList == null) {
                hubCwhList = new ArrayList<>();
                map.put(hubId, hubCwhList);
            }
            hubCwhList.add(cwh);
        }
        return map;
    }

    /**
     * Assigns each warehouse to the hub with the shortest warehouse-to-hub distance. The first hub
     * in route order wins ties because only a strictly shorter distance replaces it. The first hub
     * examined is always accepted, so a hub is assigned even when every hop is the Long.MAX_VALUE
     * filler.
     */
    private Map<Long, Long> getCwhToClosestHub(List<? extends IPrimeNode> orderedPitstopList,
            List<? extends IPrimeNode> orderedCwhList, Map<String, HopPolyline> distanceMap) {
        Map<Long, Long> retMap = new HashMap<>();
        for (IPrimeNode cwh : orderedCwhList) {
            IPrimeNode closestHub = null;
            long closestHubDistance = Long.MAX_VALUE;
            for (IPrimeNode h : orderedPitstopList) {
                long d = distanceMap.get(getStringHash(cwh, h)).getDistanceInMeters();
                if (closestHub != null && d >= closestHubDistance) {
                    continue;
                }
                closestHub = h;
                closestHubDistance = d;
            }
            // closestHub is set only inside the hub loop, so at least one pitstop is needed here.
            retMap.put(cwh.getNodeId(), closestHub.getNodeId());
        }
        return retMap;
    }

    /**
     * Cheapest insertion of one node into an ordered list: each trial copies the list, inserts the
     * node at position i and totals the path, keeping the smallest total. A node already in the
     * list, judged by its equals, is not added again.
     */
    private static <T extends IPrimeNode> void insertNodeInOrderedNodes(List<T> orderedNodes, T newNode,
            IPrimeNode afterNode, Map<String, HopPolyline> distanceMap) {

        int bestPos = 0;
        long bestDistance = Long.MAX_VALUE;
        
        List<IPrimeNode> tmpList = new ArrayList<>();

        int idxOfAfterNode =
                afterNode != null && tmpList.indexOf(afterNode) != -1 ?
                        tmpList.indexOf(afterNode) : 0;

        if (orderedNodes.contains(newNode)) {
            return;
        }

        // Trials start at position 1, so the new node never goes before the first node but may go
        // after the last. Only a strictly smaller total moves bestPos, so the earliest position
        // wins ties. If every trial totals Long.MAX_VALUE, none is taken and the node lands at
        // position 0.
        for (int i = idxOfAfterNode + 1; i <= orderedNodes.size(); i++) {
            tmpList.addAll(orderedNodes);
            tmpList.add(i, newNode);
            long tmpDistance = calculateDistance(tmpList, distanceMap);
            if (tmpDistance < bestDistance) {
                bestDistance = tmpDistance;
                bestPos = i;
            }
            // Cleared so the next trial starts from a fresh copy.
            tmpList.clear();
        }
        orderedNodes.add(bestPos, newNode);
    }

    /**
     * Sums the hops between consecutive nodes of the list in order. A pair absent from the map is
     * logged and contributes nothing, while a filler hop contributes Long.MAX_VALUE and saturates
     * the sum. Lists shorter than two nodes total 0.
     */
    private static long calculateDistance(List<? extends IPrimeNode> tmpList,
            Map<String, HopPolyline> distanceMap) {
        long distance = 0L;
        for (int i = 0; i < tmpList.size() - 1; i++) {
            HopPolyline hp = distanceMap.get(getStringHash(tmpList.get(i), tmpList.get(i + 1)));
            if (hp != null) {
                distance = addCapped(distance, hp.getDistanceInMeters());
            } else {
                log.info("Hop polyline not found: {}, {}", tmpList.get(i), tmpList.get(i + 1));
            }
        }
        return distance;
    }

    /**
     * Adds with saturation at Long.MAX_VALUE for a non-negative b. With a = 5 and b =
     * Long.MAX_VALUE, 5 > 0, so the result is Long.MAX_VALUE rather than a wrapped negative
     * number.
     */
    private static long addCapped(long a, long b) {
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    /**
     * Map key for a directed hop: the type and id of each end, joined by ':' and '->', so A to B
     * and B to A give different keys. Both getStringHash overloads must build it identically so
     * that lookups by node pair hit entries built from polylines.
     */
    private static String getHashString(NodeType fromType, Long fromId, NodeType toType, Long toId) {
        return fromType + ":" + fromId + "->" + toType + ":" + toId;
    }

    private static String getStringHash(HopPolyline hopPolyline) {
        return getHashString(hopPolyline.getStartNodeType(), hopPolyline.getStartNodeId(),
                hopPolyline.getEndNodeType(), hopPolyline.getEndNodeId());
    }

    private static String getStringHash(IPrimeNode from, IPrimeNode to) {
        return getHashString(from.getNodeType(), from.getNodeId(), to.getNodeType(), to.getNodeId());
    }

    /**
     * Applies the hub removals in a fixed order, each on the list left by the previous one.
     * Double-driver middles go first, then node 247, then the first and last hub checks, which
     * rely on the list's ends as they stand by then.
     */
    private void skipHubSop(LineHaulTrip lht, List<IPrimeNode> orderedAllNodes, Map<String, HopPolyline> distanceMap) {
        removeDoubleDriverRoute(lht, orderedAllNodes, distanceMap);
        removeGuwahati(lht, orderedAllNodes);
        skipFirstHub(lht, orderedAllNodes, distanceMap);
        skipLastHub(lht, orderedAllNodes, distanceMap);
    }

    /**
     * For client codes FKT and AMZ, and any code starting with RZM, drops the route's last pitstop
     * when its id is 247. Other pitstops and other clients are untouched.
     */
    private void removeGuwahati(LineHaulTrip lineHaulTrip, List<IPrimeNode> orderedAllNodes) {
        if(lineHaulTrip.getClientCode().equals("FKT")
                || lineHaulTrip.getClientCode().equals("AMZ")
                || lineHaulTrip.getClientCode().startsWith("RZM")) {
            IPrimeNode lastHub = null;
            for (IPrimeNode n : orderedAllNodes) {
                if (n.getNodeType() == NodeType.PITSTOP) {
                    lastHub = n;
                }
            }
            // The Long id is unboxed for the comparison with 247.
            if(lastHub != null && lastHub.getNodeId() == 247) {
                orderedAllNodes.remove(lastHub);
            }
        }
    }

    /**
     * Slides a three-node window over the list and marks the middle pitstop whenever the outer
     * nodes match an active pair for the trip's vehicle type. Matching runs on the unmodified
     * list, so overlapping windows all see the original neighbours. Example: with a pair from
     * CLIENT_WAREHOUSE 5 to CLIENT_WAREHOUSE 9, the run C5, H, C9 marks H.
     */
    private void removeDoubleDriverRoute(LineHaulTrip lht, List<IPrimeNode> orderedAllNodes, Map<String, HopPolyline> distanceMap) {

        List<DoubleDriverPair> ddPair = ddRepo.findByVehicleTypeAndIsActiveIsTrue(lht.getVehicleType());
        List<Integer> idxToRemove = new ArrayList<>();
        // Stops at size-3 so i+2 stays in range; on lists with fewer than three nodes the loop
        // does not run.
        for (int i = 0; i <= orderedAllNodes.size()-3 && i >= 0; i++) {
            IPrimeNode n1 = orderedAllNodes.get(i);
            IPrimeNode n2 = orderedAllNodes.get(i+1);
            IPrimeNode n3 = orderedAllNodes.get(i+2);
            for (DoubleDriverPair dd: ddPair) {
                // a node id of 0 in the pair matches any node of that type
                if (n1.getNodeType() == dd.getSourceNodeType() &&
                        (n1.getNodeId().equals(dd.getSourceNodeId()) || dd.getSourceNodeId().equals(0L)) &&
                        n2.getNodeType() == NodeType.PITSTOP &&
                        n3.getNodeType() == dd.getDestinationNodeType() &&
                        (dd.getDestinationNodeId().equals(n3.getNodeId()) || dd.getDestinationNodeId().equals(0L))) {
                    // Several pairs can match one window, but the index is recorded once.
                    if (!idxToRemove.contains(i + 1)) {
                        idxToRemove.add(i + 1);
                    }
                }
            }
        }
        // Removing from the highest index down keeps the lower recorded indices pointing at the
        // same nodes. The int cast selects remove-by-index rather than remove-by-object.
        Collections.sort(idxToRemove);
        for (int i = idxToRemove.size()-1; i >= 0; i--) {
            orderedAllNodes.remove((int)idxToRemove.get(i));
        }
    }

    /**
     * Decides whether to drop the first pitstop. Lists of three or fewer nodes and TRF clients are
     * left alone. An explicit keep list, then a skip list of hub ids, override the distance test,
     * which compares the route prefix up to the second hub with and without the first hub.
     */
    private void skipFirstHub(LineHaulTrip lht, List<IPrimeNode> orderedAllNodes,
            Map<String, HopPolyline> distanceMap) {
        if (CollectionUtils.isEmpty(orderedAllNodes) || orderedAllNodes.size() <= 3 || lht
                .getClientCode().endsWith("TRF")) {
            return;
        }

        List<IPrimeNode> tmpArr = new ArrayList<>();
        IPrimeNode firstHub = null;
        IPrimeNode secondHub = null;
        IPrimeNode firstCwh = null;
        // Copies the prefix into tmpArr up to and including the second pitstop, or the whole list
        // when fewer than two exist, noting the first warehouse and the first two pitstops.
        for (IPrimeNode iPrimeNode : orderedAllNodes) {
            tmpArr.add(iPrimeNode);
            if (iPrimeNode.getNodeType() == NodeType.CLIENT_WAREHOUSE && firstCwh == null) {
                firstCwh = iPrimeNode;
            } else if (iPrimeNode.getNodeType() == NodeType.PITSTOP) {
                if (firstHub != null && secondHub == null) {
                    secondHub = iPrimeNode;
                } else if (firstHub == null) {
                    firstHub = iPrimeNode;
                }
            }
            if (firstHub != null && secondHub != null) {
                break;
            }
        }

        // Without any warehouse, the list is left unchanged.
        if (firstCwh == null) {
            return;
        }
        List<Long> keepHubIds = primePropertyService
                .getLongList(PrimePropertyName.DYNAMIC_ROUTE_INCLUDE_FIRST_HUB_ID_CSV);
        List<Long> skipHubIds = primePropertyService
                .getLongList(PrimePropertyName.DYNAMIC_ROUTE_SKIP_FIRST_HUB_ID_CSV);
        if (firstHub != null && !CollectionUtils.isEmpty(keepHubIds) && keepHubIds
                .contains(firstHub.getNodeId())) {
            return;
        } else if (firstHub != null && !CollectionUtils.isEmpty(skipHubIds) && skipHubIds
                .contains(firstHub.getNodeId())) {
            orderedAllNodes.remove(firstHub);
            return;
        }
        // With no first hub, removing null leaves tmpArr unchanged, both totals match, and any
        // later removal of null from the route changes nothing.
        long d123 = calculateDistance(tmpArr, distanceMap);
        tmpArr.remove(firstHub);
        long d13 = calculateDistance(tmpArr, distanceMap);
        // Cutoff is in km, 200 by default, and is replaced by the second hub's LAST_HUB_SKIP_KM
        // node parameter when a second hub exists.
        long cutoffDistanceKM = primePropertyService
                .getInteger(PrimePropertyName.ROUTE_SEQUENCE_FIRST_HUB_SKIP_DISTANCE_KM, 200);
        if (secondHub != null) {
            cutoffDistanceKM = nodeParamService
                    .getLong(secondHub, NodeParamName.LAST_HUB_SKIP_KM, cutoffDistanceKM);
        }
        // skip the first hub when the route without it is within the cutoff and either the
        // client is time sensitive or skipping it saves more than 4% of the distance
        if (d13 < cutoffDistanceKM * 1000L && (isTimeSensitive(lht) || d13 < d123 * 0.96)) {
            // Example with a 200 km cutoff: d123 = 180,000 m and d13 = 170,000 m give 170,000 <
            // 200,000 and 170,000 < 172,800, so the hub goes even for a client that is not time
            // sensitive.
            orderedAllNodes.remove(firstHub);
        }
    }

    /**
     * Looks the client up by code and tests its commodity nature. Because of short-circuit
     * evaluation, this lookup runs only when the distance cutoff already holds.
     */
    private boolean isTimeSensitive(LineHaulTrip lht){
        Client client = clientService.findByClientCode(lht.getClientCode());
        return client.getCommodityNature() == CommodityNature.TIME_SENSITIVE;
    }
    
    /**
     * Mirror of skipFirstHub for the last pitstop, with the same guards and keep and skip lists.
     * The distance test only asks whether the route tail without the last hub is shorter than the
     * cutoff; it does not compare against the tail with the hub.
     */
    private void skipLastHub(LineHaulTrip lht, List<IPrimeNode> orderedAllNodes,
            Map<String, HopPolyline> distanceMap) {
        if (CollectionUtils.isEmpty(orderedAllNodes) || orderedAllNodes.size() <= 3 || lht
                .getClientCode().endsWith("TRF")) {
            return;
        }

        List<IPrimeNode> tmpArr = new ArrayList<>();
        IPrimeNode lastHub = null;
        IPrimeNode secondLastHub = null;
        IPrimeNode lastCwh = null;
        // Walks backwards, prepending to tmpArr, so tmpArr ends up as the suffix from the
        // second-last pitstop to the end, or the whole list when only one pitstop exists.
        for (int i = orderedAllNodes.size() - 1; i >= 0; i--) {
            IPrimeNode iPrimeNode = orderedAllNodes.get(i);
            tmpArr.add(0, iPrimeNode);
            if (iPrimeNode.getNodeType() == NodeType.CLIENT_WAREHOUSE && lastCwh == null) {
                lastCwh = iPrimeNode;
            } else if (iPrimeNode.getNodeType() == NodeType.PITSTOP && lastHub == null) {
                lastHub = iPrimeNode;
            } else if (iPrimeNode.getNodeType() == NodeType.PITSTOP && lastHub != null) {
                secondLastHub = iPrimeNode;
                break;
            }
        }

        if (lastCwh == null) {
            return;
        }
        List<Long> keepHubIds = primePropertyService
                .getLongList(PrimePropertyName.DYNAMIC_ROUTE_INCLUDE_LAST_HUB_ID_CSV);
        List<Long> skipHubIds = primePropertyService
                .getLongList(PrimePropertyName.DYNAMIC_ROUTE_SKIP_LAST_HUB_ID_CSV);
        if (lastHub != null && !CollectionUtils.isEmpty(keepHubIds) && keepHubIds
                .contains(lastHub.getNodeId())) {
            return;
        } else if (lastHub != null && !CollectionUtils.isEmpty(skipHubIds) && skipHubIds
                .contains(lastHub.getNodeId())) {
            orderedAllNodes.remove(lastHub);
            return;
        }
        // Example with the 350 km default: a tail from the second-last hub to the end that
        // measures 300,000 m without the last hub is under 350,000 m, so the hub is removed.
        tmpArr.remove(lastHub);
        long distance = calculateDistance(tmpArr, distanceMap);
        // Default cutoff is 350 km, and the second-last hub's LAST_HUB_SKIP_KM parameter overrides
        // it.
        long cutoffDistanceKM = primePropertyService
                .getInteger(PrimePropertyName.ROUTE_SEQUENCE_LAST_HUB_SKIP_DISTANCE_KM, 350);
        if (secondLastHub != null) {
            cutoffDistanceKM = nodeParamService
                    .getLong(secondLastHub, NodeParamName.LAST_HUB_SKIP_KM, cutoffDistanceKM);
        }
        // skip the last hub when the route tail without it is within the cutoff
        if (distance < cutoffDistanceKM * 1000) {
            orderedAllNodes.remove(lastHub);
        }
    }

    /**
     * Requests every ordered pair of distinct nodes among warehouses and hubs in both directions,
     * so n nodes give n·(n−1) pairs; 3 warehouses and 4 hubs give 42. Returned polylines are keyed
     * by their endpoints.
     */
    private Map<String, HopPolyline> getDistanceMap(List<Hub> actualPitstopList,
            List<? extends IPrimeNode> orderedCwhList) {
        List<PrimeNodePair> distanceList = new ArrayList<>();

        List<IPrimeNode> allnodes = new ArrayList<>(orderedCwhList);
        allnodes.addAll(actualPitstopList);

        for (int i1 = 0; i1 < allnodes.size(); i1++) {
            for (int i2 = 0; i2 < allnodes.size(); i2++) {
                if (i1 != i2) {
                    distanceList.add(PrimeNodePair.getNew(allnodes.get(i1), allnodes.get(i2)));
                }
            }
        }

        List<HopPolyline> hopDistances = hopPolylineService.getHopPolylines(distanceList, true);
        Map<String, HopPolyline> retMap = new HashMap<>();

        for (HopPolyline hpl : hopDistances) {
            retMap.put(getStringHash(hpl), hpl);
        }
        //for missing hop polyline
        for (PrimeNodePair pair : distanceList) {
            String hash = getStringHash(pair.getLeft(), pair.getRight());
            if (retMap.get(hash) == null) {
                HopPolyline hp = new HopPolyline();
                hp.setStartNode(pair.getLeft().getNodeType(), pair.getLeft().getNodeId());
                hp.setEndNode(pair.getRight().getNodeType(), pair.getRight().getNodeId());
                hp.setDistanceInMeters(Long.MAX_VALUE);
                hp.setDeltaMillis(Long.MAX_VALUE);
                retMap.put(hash, hp);
            }
        }
        return retMap;
    }
    /**
     * Requests hops between each node of list1 and each node of list2 in both directions, skipping
     * pairs that IPrimeNode.equals treats as the same node. Hops within one list are not requested
     * and missing hops get no filler, so calculateDistance logs and skips them.
     */
    private Map<String, HopPolyline> getDistanceMap2(List<? extends IPrimeNode> list1, List<? extends IPrimeNode> list2) {
        List<PrimeNodePair> distanceList = new ArrayList<>();
        for(IPrimeNode n1 : list1) {
            for(IPrimeNode n2 : list2) {
                if(IPrimeNode.equals(n1, n2)) continue;
                distanceList.add(PrimeNodePair.getNew(n1, n2));
                distanceList.add(PrimeNodePair.getNew(n2, n1));
            }
        }
        List<HopPolyline> hopDistances = hopPolylineService.getHopPolylines(distanceList, true);
        Map<String, HopPolyline> retMap = new HashMap<>();

        for (HopPolyline hpl : hopDistances) {
            retMap.put(getStringHash(hpl), hpl);
        }
        return retMap;
    }

    /**
     * Adds fuel pumps to an existing ordered tracking list and renumbers it, changing the given
     * list in place and returning it. A pump is added only when the pitstop it reports to is a
     * PITSTOP stop of this list. Each accepted pump is inserted at its cheapest position, and
     * later pumps are placed against the list that already holds earlier ones.
     */
    @Override
    public List<VehicleNodeTracking> insertFuelNodes(
            List<VehicleNodeTracking> orderedVntList, List<VehicleFillingSop> newNodes) {
        if (CollectionUtils.isEmpty(newNodes) || CollectionUtils.isEmpty(orderedVntList)) {
            return orderedVntList;
        }
        // Renumbering continues from the first stop's current sequence rather than from 0.
        int seqStart = orderedVntList.get(0).getStopSequence();

        List<Long> fpIdList =
                newNodes.stream().map(x -> x.getFuelPumpId()).collect(Collectors.toList());

        List<FuelPump> fpList = fuelPumpService.getAllFuelPumps(fpIdList);
        Map<String, HopPolyline> distanceMap = getDistanceMap2(orderedVntList, fpList);

        for (FuelPump fuelPumpNode : fpList) {
            boolean addFuelPump = false;
            for (VehicleNodeTracking vntTmp1 : orderedVntList) {
                if (vntTmp1.getNodeType() == NodeType.PITSTOP && vntTmp1.getNodeId()
                        .equals(fuelPumpNode.getResponsiblePitstopId())) {
                    addFuelPump = true;
                    break;
                }
            }

            if (addFuelPump) {
                // Built from the first tracking and the pump, with sequence -1, which the
                // renumbering below overwrites.
                VehicleNodeTracking vnt = new VehicleNodeTracking(orderedVntList.get(0), fuelPumpNode,
                        -1);
                // A null afterNode lets every position from 1 onward be tried.
                insertNodeInOrderedNodes(orderedVntList, vnt, null, distanceMap);
            }

        }
        // Example: a seqStart of 3 and five stops after insertion give sequences 3 to 7.
        for (VehicleNodeTracking vnt : orderedVntList) {
            vnt.setStopSequence(seqStart++);
        }

        // if the last stop is a fuel pump, swap it with the stop before it
        int n = orderedVntList.size() - 1;
        // Example: a pump last at 7 behind a stop at 6 ends with the pump at 6 and the stop at 7.
        // The sort then reorders the list by VehicleNodeTracking's natural ordering.
        if (orderedVntList.get(n).getNodeType() == NodeType.FUEL_PUMP) {
            int lastSeq = orderedVntList.get(n).getStopSequence();
            orderedVntList.get(n).setStopSequence(orderedVntList.get(n - 1).getStopSequence());
            orderedVntList.get(n - 1).setStopSequence(lastSeq);
            Collections.sort(orderedVntList);
        }
        return orderedVntList;
    }
}
