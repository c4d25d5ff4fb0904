/*
 * Builds the ordered stop list for a line-haul trip, and splices fuel pumps into an existing stop
 * list, in both cases by cheapest insertion over road distances. Route points keep their given
 * order: these are client warehouses, or their available hubs for clients whose code ends in TRF.
 * Available pitstops of the trip's actual route are inserted one at a time, each after the
 * previous one, at the position with the shortest total distance. Distances come from one batched
 * hop-polyline fetch keyed by a directed "TYPE:id->TYPE:id" string, and a hop missing from that
 * map adds nothing. The first and last pitstops may then be dropped against configurable cutoffs.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.vehicle.common.service.HopPolylineService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.LoggingHelperService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.RouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.service.DynamicRouteService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;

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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Every list and map is built per call, so the injected collaborators are the only state shared
 * between calls.
 */
@Service
@Deprecated
public class DynamicRouteServiceImpl implements DynamicRouteService {

	private static final Logger log = LoggerFactory.getLogger(DynamicRouteServiceImpl.class);
	
	@Autowired
	private HubService hubService;
	
	@Autowired
	private RouteNodeService routeNodeService;
	
	@Autowired
	private HopPolylineService hopPolylineService; 
	
	@Autowired
	private LoggingHelperService loggingHelperService;
	
	@Autowired
	private PrimePropertyService primePropertyService;
	
	/**
	 * Used both to load a trip by id and to find the trip that follows a given one.
	 */
	@Autowired
	private LineHaulTripService tripService;
	
	@Autowired
	private VehicleNodeTrackingService vntService;
	
	@Autowired
	private FuelPumpService fuelPumpService;
	
	@Autowired
	private ClientRouteNodeService clientRouteNodeService;
	
	@Autowired
	private ClientWarehouseService cwhService;
	
	/**
	 * The trip lookup sits outside the try, so only a failure while building the route is logged
	 * and turned into a null result.
	 */
	@Override
	public List<String> testDynamicRoute(Long tripId) {
		LineHaulTrip lineHaulTrip = tripService.getLineHaulTrip(tripId);
		try {
			List<VehicleNodeTracking> newVnt = getVehicleNodeTrackingsV2(lineHaulTrip);
			log.info("Constructed Node list : {}", loggingHelperService.getJson(newVnt));
			return newVnt.stream().map(x -> String.format("%s : %s", x.getNodeType().name(), x.getNodeId())).collect(Collectors.toList());
		} catch (Exception e) {
			log.error("Exception: ", e);
		}
		return null;
	}
	
	@Override
	public List<VehicleNodeTracking> getVehicleNodeTrackingsV2(LineHaulTrip lineHaulTrip) {
		List<? extends IPrimeNode> orderedCwhList = getRoutePoints(lineHaulTrip);
		// The client code must be non-null because equals is called on it, and the returned list
		// must be modifiable because it is edited in place.
		List<Hub> orderedPitstopList = routeNodeService.findByRouteIdOrderBySequenceAsc(lineHaulTrip.getActualRouteId());
		
		//for FKT, AMZ or RZM trips remove the GAUP1 pitstop
		if (lineHaulTrip.getClientCode().equals("FKT")
				|| lineHaulTrip.getClientCode().equals("AMZ")
				|| lineHaulTrip.getClientCode().equals("RZM")) {
			// Removes only the first GAUP1 hub; any later duplicate stays.
			for (Iterator<Hub> it = orderedPitstopList.iterator(); it.hasNext();) {
				if (it.next().getCode().equals("GAUP1")) {
					it.remove();
					break;
				}
			}
		}
		
		// Only hubs whose availability is Boolean TRUE take part, so a null flag excludes the hub.
		List<Hub> orderedPitstopActual = orderedPitstopList.stream()
				.filter(x->Boolean.TRUE.equals(x.getHubAvailable())).collect(Collectors.toList());
		Map<String, HopPolyline> distanceMap = getDistanceMap(orderedPitstopActual, orderedCwhList);
		// Pitstops are inserted in route-sequence order and the first and last ones are pruned
		// afterwards, so this order of steps decides which hubs count as first and last.
		List<IPrimeNode> orderedAllNodes = orderCwhAndPitstop(orderedCwhList, orderedPitstopActual, distanceMap);
		skipHubSop(orderedAllNodes, distanceMap);
		List<VehicleNodeTracking> retList = new ArrayList<>();
		// The stop sequence equals the list index, starting at 0.
		for (int seq=0; seq < orderedAllNodes.size(); seq++) {
			IPrimeNode node = orderedAllNodes.get(seq);
			VehicleNodeTracking vnt = new VehicleNodeTracking(lineHaulTrip, node.getNodeType(), node.getNodeId(), seq);
			retList.add(vnt);
		}
		return retList;
	}

	/**
	 * A warehouse is replaced by its hub only when it has a hub id and that hub exists and is
	 * flagged available; otherwise the warehouse itself is kept.
	 */
	private List<? extends IPrimeNode> getRoutePoints(LineHaulTrip lineHaulTrip) {
		List<ClientWarehouse> orderedCwhList =
				clientRouteNodeService.findClientWarehousesByClientRouteIdOrderBySequenceAsc(lineHaulTrip.getClientRouteId());
		if (!lineHaulTrip.getClientCode().endsWith("TRF")) {
			return orderedCwhList;
		}
		List<IPrimeNode> retList = new ArrayList<>();
		for (ClientWarehouse cwh: orderedCwhList) {
			if (cwh.getHubId() == null) {
				retList.add(cwh);
				continue;
			}
			Hub h = hubService.findByHubId(cwh.getHubId());
			if (h == null || h.getHubAvailable()!=Boolean.TRUE) {
				retList.add(cwh);
				continue;
			}
			retList.add(h);
		}
		// replace the last warehouse with the next trip's start warehouse if they are less than 50 km apart
		if (!CollectionUtils.isEmpty(retList)
				&& retList.get(retList.size()-1).getNodeType()==NodeType.CLIENT_WAREHOUSE) {
			LineHaulTrip nextTrip = tripService.getNextTrip(lineHaulTrip);
			VehicleNodeTracking nextTripStartPoint = null;
			if (nextTrip != null) {
				List<VehicleNodeTracking> vntList = vntService.findByJourneyTypeAndJourneyId(nextTrip.getJourneyType(), nextTrip.getId());
				if (!CollectionUtils.isEmpty(vntList)) {
					// The next trip's nodes are sorted before element 0 is taken as its starting
					// point.
					Collections.sort(vntList);
					nextTripStartPoint = vntList.get(0);
				}
			}
			if (nextTripStartPoint != null && nextTripStartPoint.getNodeType()==NodeType.CLIENT_WAREHOUSE) {
				HopPolyline hp = hopPolylineService.getByStartNodeAndEndNode(retList.get(retList.size()-1), nextTripStartPoint, true);
				// 50000 metres is the 50 km threshold; for example, a 42 km hop swaps the final
				// warehouse for the next trip's start warehouse.
				if (hp.getDistanceInMeters() < 50000) {
					retList.remove(retList.size()-1);
					retList.add(cwhService.getById(nextTripStartPoint.getNodeId()));
				}
			}
		}
		return retList;
	}

	/**
	 * Each pitstop is passed the previously inserted one as its lower bound, so the pitstops keep
	 * their route order relative to each other.
	 */
	private List<IPrimeNode> orderCwhAndPitstop(List<? extends IPrimeNode> orderedCwhList, 
			List<Hub> orderedPitstopActual, Map<String, HopPolyline> distanceMap) {
		List<IPrimeNode> retList = new ArrayList<>(orderedCwhList);
		Hub prevHub = null;
		for (Hub h: orderedPitstopActual) {
			insertNodeInOrderedNodes(retList, h, prevHub, distanceMap);
			prevHub = h;
		}
		return retList;
	}

	/**
	 * Cheapest insertion: every allowed position is tried on a copy of the list, the full path
	 * length is computed for each, and the node is placed at the first position with the smallest
	 * total.
	 */
	private static <T extends IPrimeNode> void insertNodeInOrderedNodes(List<T> orderedNodes, T newNode, 
			IPrimeNode afterNode, Map<String, HopPolyline> distanceMap) {
		int bestPos = 0;
		long bestDistance = Long.MAX_VALUE;
		List<IPrimeNode> tmpList = new ArrayList<>();
		// A missing or null anchor gives index 0, so the loop below starts at 1 and a new node is
		// never placed before the first node.
		int idxOfAfterNode = (afterNode==null || orderedNodes.indexOf(afterNode)==-1) ? 0: orderedNodes.indexOf(afterNode);
		// A node already in the list, judged by its equals, is not inserted twice.
		if (orderedNodes.contains(newNode))
			return;
		// The bound is inclusive so that appending at the end is also a candidate; for [A,B] with
		// no anchor, the candidates are [A,N,B] and [A,B,N].
		for (int i=idxOfAfterNode+1; i <= orderedNodes.size(); i++) {
			tmpList.addAll(orderedNodes);
			tmpList.add(i, newNode);
			long tmpDistance = calculateDistance(tmpList, distanceMap);
			// The strict comparison keeps the earliest position on ties.
			if (tmpDistance < bestDistance) {
				bestDistance = tmpDistance;
				bestPos = i;
			}
			tmpList.clear();
		}
		// An empty list skips the loop, leaving bestPos at 0.
		orderedNodes.add(bestPos, newNode);
	}
	
	/**
	 * Sums the metres of consecutive directed hops; a pair missing from the map is logged and
	 * counted as 0.
	 */
	private static long calculateDistance(List<IPrimeNode> tmpList, Map<String, HopPolyline> distanceMap) {
		long distance = 0L;
		for (int i = 0; i < tmpList.size() - 1; i++) {
			HopPolyline hp = distanceMap.get(getStringHash(tmpList.get(i), tmpList.get(i + 1)));
			if (hp != null) {
				distance += hp.getDistanceInMeters();
			} else
				log.info("Hop polyline not found: {}, {}", tmpList.get(i), tmpList.get(i + 1));
		}
		return distance;
	}
	
	/**
	 * The key is directional, so A->B and B->A are separate entries.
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
	 * The first hub is evaluated and possibly removed before the last one is looked for.
	 */
	private void skipHubSop(List<IPrimeNode> orderedAllNodes, Map<String, HopPolyline> distanceMap) {
		skipFirstHub(orderedAllNodes, distanceMap);
		skipLastHub(orderedAllNodes, distanceMap);
	}
	
	private void skipFirstHub(List<IPrimeNode> orderedAllNodes, Map<String, HopPolyline> distanceMap) {
		// Lists of three nodes or fewer are left untouched.
		if (CollectionUtils.isEmpty(orderedAllNodes) || orderedAllNodes.size()<=3)
			return;
		List<IPrimeNode> tmpArr = new ArrayList<>(); 
		IPrimeNode firstHub = null, secondHub = null, firstCwh = null;
		// Collects the prefix up to and including the second pitstop, or the whole list if there
		// are fewer than two pitstops.
		for (IPrimeNode iPrimeNode : orderedAllNodes) {
			tmpArr.add(iPrimeNode);
			if (iPrimeNode.getNodeType() == NodeType.CLIENT_WAREHOUSE && firstCwh == null) {
				firstCwh = iPrimeNode;
			} else if (iPrimeNode.getNodeType() == NodeType.PITSTOP) {
				if (firstHub != null && secondHub == null)
					secondHub = iPrimeNode;
				else if (firstHub == null) {
					firstHub = iPrimeNode;
				}
			}
			if (firstHub != null && secondHub != null) {
				break;
			}
		}
		// The check covers only the collected prefix, so a warehouse lying after the second
		// pitstop does not count.
		if (firstCwh == null) { // if no CWH found then no need to proceed
			return;
		}
		// Measures the prefix with the first hub bypassed; if no pitstop was found, both removals
		// are no-ops because the hub is null.
		tmpArr.remove(firstHub);
		long distance = calculateDistance(tmpArr, distanceMap);
		
		// The property is in kilometres with a default of 200, so 200 becomes 200000 m; the first
		// hub is dropped when the bypass stretch is shorter than that.
		long cutoffDistanceMtrs = primePropertyService.getInteger(PrimePropertyName.ROUTE_SEQUENCE_FIRST_HUB_SKIP_DISTANCE_KM, 200) * 1000;
		if (distance < cutoffDistanceMtrs) {
			orderedAllNodes.remove(firstHub);
		}
	}
	
	private void skipLastHub(List<IPrimeNode> orderedAllNodes, Map<String, HopPolyline> distanceMap) {
		if (CollectionUtils.isEmpty(orderedAllNodes) || orderedAllNodes.size()<=3)
			return;
		List<IPrimeNode> tmpArr = new ArrayList<>(); 
		IPrimeNode lastHub = null, lastCwh = null;
		// Walks backwards and prepends each node, so the suffix stays in forward order; the walk
		// stops after adding the second pitstop from the end.
		for (int i = orderedAllNodes.size() - 1 ; i >= 0; i--) {
			IPrimeNode iPrimeNode = orderedAllNodes.get(i);
			tmpArr.add(0, iPrimeNode);
			if (iPrimeNode.getNodeType() == NodeType.CLIENT_WAREHOUSE && lastCwh == null) {
				lastCwh = iPrimeNode;
			}  else if (iPrimeNode.getNodeType() == NodeType.PITSTOP && lastHub == null) {
				lastHub = iPrimeNode;
			}else if (iPrimeNode.getNodeType() == NodeType.PITSTOP && lastHub != null) {
				break;
			}
		}
		
		if (lastCwh == null) { // if no CWH found then no need to proceed
			return;
		}
		// The suffix from the second-last pitstop to the end is measured with the last hub taken
		// out.
		tmpArr.remove(lastHub);
		long distance = calculateDistance(tmpArr, distanceMap);
		
		// The default is 350 km, compared as 350000 m.
		long cutoffDistanceMtrs = primePropertyService.getInteger(PrimePropertyName.ROUTE_SEQUENCE_LAST_HUB_SKIP_DISTANCE_KM, 350) * 1000;
		if (distance < cutoffDistanceMtrs) {
			orderedAllNodes.remove(lastHub);
		}
	}

	/**
	 * Fetches only the hops that the insertion and pruning steps can look up.
	 */
	private Map<String, HopPolyline> getDistanceMap(List<Hub> actualPitstopList, List<? extends IPrimeNode> orderedCwhList) {
		List<PrimeNodePair> distanceList = new ArrayList<>();
		
		// Covers every ordered pair of distinct pitstops.
		for (int i=0; i < actualPitstopList.size(); i++) {
			for (int ii=0; ii < actualPitstopList.size(); ii++) {
				if (i == ii)
					continue;
				
				distanceList.add(PrimeNodePair.getNew(actualPitstopList.get(i), actualPitstopList.get(ii)));
			}
		}
		
		// Covers only forward hops between consecutive route points, since the points never change
		// order relative to each other.
		for (int i=0; i < orderedCwhList.size()-1; i++) {
			distanceList.add(PrimeNodePair.getNew(orderedCwhList.get(i), orderedCwhList.get(i+1)));
		}
		
		// Covers both directions between each pitstop and each route point; with 2 pitstops and 3
		// route points that gives 2 + 2 + 12 = 16 pairs.
		for (int i=0; i < actualPitstopList.size(); i++) {
			for (int ii=0; ii < orderedCwhList.size(); ii++) {
				distanceList.add(PrimeNodePair.getNew(actualPitstopList.get(i), orderedCwhList.get(ii)));
				distanceList.add(PrimeNodePair.getNew(orderedCwhList.get(ii), actualPitstopList.get(i)));
			}
		}
		
		List<HopPolyline> hopDistances = hopPolylineService.getHopPolylines(distanceList, true);
		Map<String, HopPolyline> retMap = new HashMap<>(); 
		// Keys are built from the endpoints of the returned polylines, so a pair the service does
		// not return is simply absent.
		for (HopPolyline hpl: hopDistances)
			retMap.put(getStringHash(hpl), hpl);
		return retMap;
	}
	
	/**
	 * Fetches both directions for every cross pair of the two lists, skipping pairs that
	 * IPrimeNode.equals treats as the same node; pairs inside one list are not fetched.
	 */
	private Map<String, HopPolyline> getDistanceMap2(List<? extends IPrimeNode> list1, List<? extends IPrimeNode> list2) {
		List<PrimeNodePair> distanceList = new ArrayList<>();
		
		for (IPrimeNode n1: list1) {
			for (IPrimeNode n2: list2) {
				if (IPrimeNode.equals(n1, n2))
					continue;
				distanceList.add(PrimeNodePair.getNew(n1, n2));
				distanceList.add(PrimeNodePair.getNew(n2, n1));
			}
		}
		
		List<HopPolyline> hopDistances = hopPolylineService.getHopPolylines(distanceList, true);
		Map<String, HopPolyline> retMap = new HashMap<>(); 
		for (HopPolyline hpl: hopDistances)
			retMap.put(getStringHash(hpl), hpl);
		return retMap;
	}

	//Modify the trip vnt list
	@Override
	public List<VehicleNodeTracking> insertFuelNodes(List<VehicleNodeTracking> orderedVntList, List<VehicleFillingSop> newNodes) {
		// With no pumps or no stops, the same list is returned unchanged.
		if (CollectionUtils.isEmpty(newNodes) || CollectionUtils.isEmpty(orderedVntList))
			return orderedVntList;
			
		// The renumbering keeps the trip's original first sequence instead of restarting at 0.
		int seqStart = orderedVntList.get(0).getStopSequence();
		List<Long> fpIdList = newNodes.stream().map(x->x.getFuelPumpId()).collect(Collectors.toList());
		List<FuelPump> fpList = fuelPumpService.getAllFuelPumps(fpIdList);
		// Only trip-node-to-pump hops are in this map, so the insertion cost compares the legs
		// into and out of each pump.
		Map<String, HopPolyline> distanceMap = getDistanceMap2(orderedVntList, fpList);
		
		for (FuelPump fuelPumpNode: fpList) {
			boolean addFuelPump = false;
			// A pump is added only if its responsible pitstop is one of this trip's PITSTOP nodes.
			for (VehicleNodeTracking vntTmp1: orderedVntList) {
				if (vntTmp1.getNodeType() == NodeType.PITSTOP 
						&& vntTmp1.getNodeId().equals(fuelPumpNode.getResponsiblePitstopId())) {
					addFuelPump = true;
					break;
				}
			}
			if (addFuelPump) {
				// Takes the trip context from the first stop; the -1 sequence is temporary and is
				// overwritten by the renumbering.
				VehicleNodeTracking vnt = new VehicleNodeTracking(orderedVntList.get(0), fuelPumpNode, -1);
				// With no anchor, a pump can go anywhere after the first stop, including the end.
				insertNodeInOrderedNodes(orderedVntList, vnt, null, distanceMap);
			}
		}
		
		// renumber the sequence
		for (VehicleNodeTracking vnt: orderedVntList) {
			// seqStart ends one past the last sequence; for example, starting at 5 with four stops
			// gives 5 to 8 and leaves seqStart at 9.
			vnt.setStopSequence(seqStart++);
		}
		// make sure that a fuel pump is not the last stop
		int n = orderedVntList.size()-1;
		if (orderedVntList.get(n).getNodeType() == NodeType.FUEL_PUMP) {
			// Swaps the last two sequences, for example giving the pump 7 and the previous stop 8,
			// and sorting then reorders the list by these values.
			orderedVntList.get(n).setStopSequence(seqStart-2);
			orderedVntList.get(n-1).setStopSequence(seqStart-1);
			
			Collections.sort(orderedVntList);		
		}
		return orderedVntList;
	}
}
