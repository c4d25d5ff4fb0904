/*
 * Looks up travel time, distance and polyline data between pairs of nodes, first from the MySQL
 * repository and, on a miss when the caller allows it, from a remote distance service through
 * GoogleMapUtils, saving what comes back. Single-pair lookups go through the typed or hash-string
 * overloads, which answer identical start and end nodes with a zero result without any lookup.
 * Batch lookups make one repository query by start-end hashes, then group the misses around the
 * most shared start or end node so each remote call covers one node against up to 99 others. When
 * saving fails, the error is logged and the unsaved entities are still returned to the caller.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.pilot.common.dto.GoogleDistanceInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.HopPolylineRepository;
import com.dortavik.prime.tracking.pilot.common.service.DistanceCoveredApiService;
import com.dortavik.prime.tracking.pilot.common.service.GoogleMapUtils;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class HopPolylineServiceImpl implements HopPolylineService {

  private static final Logger log = LoggerFactory.getLogger(HopPolylineServiceImpl.class);

  @Autowired
  private PrimeNodeService primeNodeService;

  @Autowired
  private HopPolylineRepository hopPolylineRepository;

  @Autowired
  private DistanceCoveredApiService distanceCoveredApiService;

  @Autowired
  private GoogleMapUtils googleMapUtils;

  /**
   * Shared by the single-pair and matrix paths so both build entities the same way.
   */
  private static HopPolyline convertInfoDtoToHopPolyline(GoogleDistanceInfoDto distanceInfoDto,
      IPrimeNode startNode, IPrimeNode endNode, LatLng startLatLng, LatLng endLatLng) {
    return new HopPolyline(distanceInfoDto, startNode, endNode, startLatLng, endLatLng);
  }

  @Override
  public <T1 extends IPrimeNode, T2 extends IPrimeNode> HopPolylineDto getHopPolyline(T1 startNode,
      T2 endNode, boolean queryGoogleIfRequired) {
    // Equal nodes get a zero-delta, zero-distance DTO at once; nothing is read or saved.
    if (IPrimeNode.equals(startNode, endNode)) {
      HopPolylineDto hp = new HopPolylineDto();
      hp.setStartNode(startNode.getNodeType(), startNode.getNodeId());
      hp.setEndNode(endNode.getNodeType(), endNode.getNodeId());
      hp.setDeltaMillis(0L);
      hp.setDistanceInMeters(0L);
      return hp;
    }
    return getHopPolyline(startNode.getNodeType(), startNode.getNodeId(), endNode.getNodeType(),
        endNode.getNodeId(), queryGoogleIfRequired);
  }

  /**
   * Expects "TYPE_id_TYPE_id" split on underscores, parts 0 to 3 in order. An unknown NodeType, a
   * non-numeric id or too few parts is logged, and null is returned.
   */
  private HopPolylineDto getHopPolyline(String hash, boolean queryGoogleIfRequired) {
    try {
      String[] hashSplit = hash.split("_");
      NodeType startNodeType = NodeType.valueOf(hashSplit[0]);
      Long startNodeId = Long.parseLong(hashSplit[1]);
      NodeType endNodeType = NodeType.valueOf(hashSplit[2]);
      Long endNodeId = Long.parseLong(hashSplit[3]);
      return getHopPolyline(startNodeType, startNodeId, endNodeType, endNodeId,
          queryGoogleIfRequired);
    } catch (Exception ex) {
      log.error("hash error {}", hash);
      log.error("Stacktrace follows: ", ex);
      return null;
    }
  }

  @Override
  public HopPolylineDto getHopPolyline(NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId, boolean queryGoogleIfRequired) {
    // Equality is by enum identity and id value; startNodeId must be non-null or equals throws.
    if (startNodeType == endNodeType && startNodeId.equals(endNodeId)) {
      HopPolylineDto hp = new HopPolylineDto();
      hp.setStartNode(startNodeType, startNodeId);
      hp.setEndNode(endNodeType, endNodeId);
      hp.setDeltaMillis(0L);
      hp.setDistanceInMeters(0L);
      return hp;
    }

    // The repository is always consulted first; a remote call happens only on a miss.
    HopPolyline retPolyline = hopPolylineRepository
        .findByStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(startNodeType, startNodeId,
            endNodeType, endNodeId);
    // A cache miss with remote lookup disabled falls through and returns null.
    if (retPolyline == null && queryGoogleIfRequired) {
      retPolyline = getHopPolylineFromGoogle(startNodeType, startNodeId, endNodeType, endNodeId,
          "VT_CACHE_MISS");
      if (retPolyline != null) {
        // save returns the persisted entity, or the same unsaved entity if persisting threw.
        retPolyline = this.save(retPolyline);
        return new HopPolylineDto(retPolyline);
      }
    }
    if (retPolyline != null) {
      return new HopPolylineDto(retPolyline);
    }
    // Reached when the row is absent and the remote lookup was skipped or returned nothing.
    return null;
  }

  @Override
  public List<HopPolylineDto> getHopPolyline(Collection<PrimeNodePair> distanceQuery,
      boolean queryGoogleIfRequired) {
    log.info("Total nodes for query : {}", distanceQuery.size());

    List<String> startEndNodeHashes = new ArrayList<>();
    for (PrimeNodePair pair : distanceQuery) {
      startEndNodeHashes.add(HopPolyline.getStartEndNodeHash(pair.getLeft(), pair.getRight()));
    }

    // All hashes go in one query, with no batching as in getHopPolylinesUsingBatch.
    List<HopPolyline> retList = hopPolylineRepository.findByStartEndNodeHashIn(startEndNodeHashes);
    // Holds hashes already answered; pairs are added as they are queued so duplicates in the query
    // are fetched only once.
    Set<String> hSet = new HashSet<>();
    retList.forEach(x -> {
      hSet.add(x.getStartEndNodeHash());
    });

    List<PrimeNodePair> restNodePairs = new ArrayList<>();
    for (PrimeNodePair pair : distanceQuery) {
      // Same-node pairs become zero entries added straight to the result and never saved.
      if (IPrimeNode.equals(pair.getLeft(), pair.getRight())) {
        HopPolyline hp = new HopPolyline();
        hp.setStartNode(pair.getLeft());
        hp.setEndNode(pair.getRight());
        hp.setDeltaMillis(0L);
        hp.setDistanceInMeters(0L);
        retList.add(hp);
        continue;
      }
      String hashString = HopPolyline.getStartEndNodeHash(pair.getLeft(), pair.getRight());
      if (!hSet.contains(hashString)) {
        restNodePairs.add(pair);
        hSet.add(hashString);
      }
    }

    log.info("Cache miss nodes size {}", restNodePairs.size());
    // With remote lookup off, misses are simply absent. Result order is cached rows, then zero
    // entries, then fetched rows.
    if (queryGoogleIfRequired) {
      List<HopPolyline> polylines = getHopPolyline(restNodePairs, "VT_CACHE_MISS");
      retList.addAll(save(polylines));
    }

    List<HopPolylineDto> hopPolylineDtoList = new ArrayList<>();
    for (HopPolyline hopPolyline : retList) {
      hopPolylineDtoList.add(new HopPolylineDto(hopPolyline));
    }

    return hopPolylineDtoList;
  }

  /**
   * Greedy grouping: each round picks the node shared by the most remaining pairs, on either side,
   * and fetches that node against all its partners.
   */
  private List<HopPolyline> getHopPolyline(Collection<PrimeNodePair> nodePairs, String src) {
    List<HopPolyline> retList = new ArrayList<>();

    /*
     * - Group by each node hash to find it's max occurrence
     * - On left or right get whichever is max occurring
     * - Prepare a single Hop polyline request with source to multiple destination or vice-versa
     *
     */

    Set<String> hSet = new HashSet<>();
    int processed = 0;
    final int uniqueSize = nodePairs.size();
    // Each round removes at least the largest group, so the uniqueSize bound is never the only
    // thing ending the loop early; processed counts rounds.
    while (nodePairs.size() > 0 && (processed++ < uniqueSize)) {
      Map<String, List<PrimeNodePair>> pairLeftMap;
      Map<String, List<PrimeNodePair>> pairRightMap;
      // Groups the remaining pairs by start-node hash and by end-node hash.
      pairLeftMap = nodePairs.stream()
          .collect(Collectors.groupingBy(pair -> pair.getLeft().getNodeHash()));
      pairRightMap = nodePairs.stream()
          .collect(Collectors.groupingBy(pair -> pair.getRight().getNodeHash()));

      // Finds the largest group; on a tie the first key in HashMap iteration order wins.
      int maxLeftCount = -1;
      String maxLeftKey = null;
      for (String key : pairLeftMap.keySet()) {
        if (pairLeftMap.get(key).size() > maxLeftCount) {
          maxLeftKey = key;
          maxLeftCount = pairLeftMap.get(key).size();
        }
      }

      int maxRightCount = -1;
      String maxRightKey = null;
      for (String key : pairRightMap.keySet()) {
        if (pairRightMap.get(key).size() > maxRightCount) {
          maxRightKey = key;
          maxRightCount = pairRightMap.get(key).size();
        }
      }

      final int BATCH_SIZE = 99;
      List<PrimeNodePair> tempNodePairs;
      // Both counts stay -1 only when there are no pairs.
      if (maxLeftCount == -1 && maxRightCount == -1) {
        break;
      }

      // Ties favour the start side. Example: (A,X),(A,Y),(B,X) gives left A:2, right X:2, so A is
      // fetched against [X,Y]; the next round handles (B,X) alone.
      if (maxLeftCount >= maxRightCount) {
        tempNodePairs = pairLeftMap.get(maxLeftKey);
        // Chunks of 99: for 250 pairs the subLists are [0,99), [99,198) and [198,250), three
        // remote calls.
        for (int i = 0; (i * BATCH_SIZE) < tempNodePairs.size(); i++) {
          List<PrimeNodePair> batch = tempNodePairs
              .subList(i * BATCH_SIZE, Math.min((i + 1) * BATCH_SIZE, tempNodePairs.size()));

          List<HopPolyline> hopPolylines = getHopPolylineFromGoogle(
              batch.get(0).getLeft(),
              batch.stream().map(pair -> pair.getRight()).collect(Collectors.toList()),
              true,
              src);
          // Every pair in the batch is marked done even if the remote result lacked it, so it is
          // not retried and is missing from the output.
          batch.forEach(x -> hSet.add(x.startEndNodeHash()));
          retList.addAll(hopPolylines);
        }
      } else {
        tempNodePairs = pairRightMap.get(maxRightKey);
        for (int i = 0; (i * BATCH_SIZE) < tempNodePairs.size(); i++) {
          List<PrimeNodePair> batch = tempNodePairs
              .subList(i * BATCH_SIZE, Math.min((i + 1) * BATCH_SIZE, tempNodePairs.size()));

          // Reverse direction: many start nodes to one shared end node.
          List<HopPolyline> hopPolylines = getHopPolylineFromGoogle(
              batch.get(0).getRight(),
              batch.stream().map(pair -> pair.getLeft()).collect(Collectors.toList()),
              false,
              src);
          batch.forEach(x -> hSet.add(x.startEndNodeHash()));
          retList.addAll(hopPolylines);
        }
      }
      // Drops handled pairs, including any other pairs with the same start-end hash.
      nodePairs = nodePairs.stream()
          .filter(pair -> !hSet.contains(pair.startEndNodeHash())).collect(Collectors.toList());
    }

    // processed is the number of grouping rounds; a round over 99 pairs makes several calls.
    log.info("unique pair:{}, total google api hit:{}", uniqueSize, processed);

    return retList;
  }

  private HopPolyline save(HopPolyline hopPolyline) {
    if (null == hopPolyline) {
      return null;
    }
    // Delegates to the list save and unwraps the first element.
    List<HopPolyline> hopPolylines = save(Arrays.asList(hopPolyline));
    if (!CollectionUtils.isEmpty(hopPolylines)) {
      return hopPolylines.get(0);
    }
    return null;
  }


  /**
   * On any exception the input list is returned unsaved, so fetched data still reaches callers.
   */
  private List<HopPolyline> save(List<HopPolyline> hopPolylines) {
    try {
      return hopPolylineRepository.saveAll(hopPolylines);
    } catch (Exception e) {
      log.error("Exception occurred while saving hop polylines", e);
      return hopPolylines;
    }
  }

  /**
   * Resolves both coordinates through PrimeNodeService, then delegates.
   */
  private HopPolyline getHopPolylineFromGoogle(NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId, String source) {

    // Same node yields null, so the caller saves nothing.
    if (startNodeType == endNodeType && startNodeId.equals(endNodeId)) {
      return null;
    }
    LatLng startNodeLatLng = primeNodeService.getNodeLatLng(startNodeId, startNodeType);
    LatLng endNodeLatLng = primeNodeService.getNodeLatLng(endNodeId, endNodeType);

    return getHopPolylineFromGoogle(IPrimeNode.getPrimeNode(startNodeType, startNodeId),
        startNodeLatLng, IPrimeNode.getPrimeNode(endNodeType, endNodeId), endNodeLatLng, source);
  }

  private HopPolyline getHopPolylineFromGoogle(IPrimeNode startNode, LatLng startNodeLatLng,
      IPrimeNode endNode, LatLng endNodeLatLng, String source) {
    log.info("Query hop polyline for {} to {} and for business requirement : {}", startNode,
        endNode, source);
    GoogleDistanceInfoDto distanceInfoDto = getInfoDtoFromGoogle(startNodeLatLng, endNodeLatLng,
        source);
    // Null when a coordinate was missing or all three attempts returned nothing.
    if (distanceInfoDto == null) {
      return null;
    }

    return convertInfoDtoToHopPolyline(distanceInfoDto, startNode, endNode, startNodeLatLng,
        endNodeLatLng);
  }

  /**
   * Matrix lookup of node1 against node2List; isSingleSource says whether node1 is the origin or
   * the destination.
   */
  private List<HopPolyline> getHopPolylineFromGoogle(IPrimeNode node1, List<IPrimeNode> node2List,
      Boolean isSingleSource, String requestSource) {
    // Groups ids by node type so coordinates come from a single getNodeLatLngList call.
    Map<NodeType, List<Long>> node2IdsMap = new HashMap<>();
    node2List.forEach(node -> {
      if (node2IdsMap.get(node.getNodeType()) == null) {
        List<Long> idList = new ArrayList<>();
        idList.add(node.getNodeId());
        node2IdsMap.put(node.getNodeType(), idList);
      } else {
        node2IdsMap.get(node.getNodeType()).add(node.getNodeId());
      }
    });

    Map<String, Map<String, Object>> node2latLngMap = primeNodeService
        .getNodeLatLngList(node2IdsMap);

    List<LatLng> node2LatLngs = new ArrayList<>();

    // Nodes without coordinates get (0.0, 0.0) so index j in node2LatLngs always matches
    // node2List.get(j).
    node2List.forEach(node -> {
      if (node2latLngMap.get(primeNodeService.getNodeHash(node.getNodeType(), node.getNodeId()))
          != null) {
        node2LatLngs.add((LatLng) node2latLngMap
            .get(primeNodeService.getNodeHash(node.getNodeType(), node.getNodeId())).get("latLng"));
      } else {
        node2LatLngs.add(new LatLng(0.0, 0.0));
      }
    });

    LatLng node1LatLng = primeNodeService.getNodeLatLng(node1.getNodeId(), node1.getNodeType());

    List<HopPolyline> hopPolylineList = new ArrayList<>();
    // node2LatLngs is empty only when node2List is empty, since every node adds an entry.
    if (node1LatLng != null && !CollectionUtils.isEmpty(node2LatLngs)) {

      List<LatLng> sourceLatLng;
      List<LatLng> destinationLatLng;
      if (isSingleSource) {
        sourceLatLng = Arrays.asList(node1LatLng);
        destinationLatLng = node2LatLngs;
      } else {
        sourceLatLng = node2LatLngs;
        destinationLatLng = Arrays.asList(node1LatLng);
      }

      // The result map is keyed "i:j", with i the origin index and j the destination index.
      Map<String, GoogleDistanceInfoDto> distanceInfoDtoMap = googleMapUtils
          .GetDistanceInfoMapFromGoogleREST(sourceLatLng, destinationLatLng, requestSource);
      // Single source with three destinations reads keys "0:0", "0:1", "0:2"; the reverse reads
      // "0:0", "1:0", "2:0".
      for (int i = 0; i < sourceLatLng.size(); i++) {
        for (int j = 0; j < destinationLatLng.size(); j++) {
          IPrimeNode sourceNode;
          IPrimeNode destinationNode;
          if (isSingleSource) {
            sourceNode = node1;
            destinationNode = node2List.get(j);
          } else {
            sourceNode = node2List.get(i);
            destinationNode = node1;
          }
          // Cells with no entry in the map are skipped and produce no polyline.
          if (distanceInfoDtoMap.get(String.format("%s:%s", i, j)) != null) {
            GoogleDistanceInfoDto distanceInfoDto = distanceInfoDtoMap
                .get(String.format("%s:%s", i, j));
            hopPolylineList.add(
                convertInfoDtoToHopPolyline(distanceInfoDto, sourceNode, destinationNode,
                    sourceLatLng.get(i), destinationLatLng.get(j)));
          }
        }
      }
      return hopPolylineList;
    }
    // Empty when node1 has no coordinates.
    return Collections.emptyList();
  }

  /**
   * Retries up to three times while the result is null, logging each attempt; returns null at once
   * if either coordinate is null.
   */
  public GoogleDistanceInfoDto getInfoDtoFromGoogle(LatLng startNodeLatLng, LatLng endNodeLatLng,
      String source) {
    if ((startNodeLatLng != null) && (endNodeLatLng != null)) {
      GoogleDistanceInfoDto distanceInfoDto = null;
      int attempts = 0;
      while (distanceInfoDto == null && attempts++ < 3) {
        distanceInfoDto = googleMapUtils
            .GetDistanceInfoFromGoogleREST(startNodeLatLng, endNodeLatLng, source);
        log.info("Fetching from google {}, {} for requirement :{}", startNodeLatLng, endNodeLatLng,
            source);
      }
      return distanceInfoDto;
    } else {
      log.info("Latlng not found ");
      return null;
    }
  }

  @Override
  public Map<String, HopPolylineDto> getByStartEndNodeHashIn(List<String> hashList,
      boolean queryGoogleIfRequired) {

    Map<String, HopPolylineDto> hopPolylineMap = new HashMap<>();
    // Loads matching rows in chunks of 200 hashes.
    List<HopPolyline> hopPolylineList = getHopPolylinesUsingBatch(hashList);

    if (null != hopPolylineList && !hopPolylineList.isEmpty()) {
      // Rows without a hash are dropped; duplicate hashes keep the first row.
      hopPolylineMap.putAll(hopPolylineList.stream().filter(hp -> null != hp.getStartEndNodeHash())
          .map(HopPolylineDto::new)
          .collect(Collectors
              .toMap(HopPolylineDto::getStartEndNodeHash, Function.identity(), (s1, s2) -> s1)));
    }
    if (queryGoogleIfRequired) {
      // Each missing hash is fetched one at a time through the string overload; hashes that fail
      // to parse or fetch are stored with a null value.
      for (String hash : hashList) {
        if (!hopPolylineMap.containsKey(hash)) {
          hopPolylineMap.put(hash, getHopPolyline(hash, queryGoogleIfRequired));
        }
      }
    }

    return hopPolylineMap;
  }

  private List<HopPolyline> getHopPolylinesUsingBatch(List<String> hashList) {

    List<HopPolyline> hopPolylineList = new ArrayList<>();
    int batchSize = 200;

    // Example: 450 hashes query [0,200), [200,400) and [400,450).
    for (int i = 0; i < hashList.size(); i += batchSize) {
      List<HopPolyline> hps = hopPolylineRepository.findByStartEndNodeHashIn(hashList
          .subList(i, ((i + batchSize) > hashList.size()) ? hashList.size() : i + batchSize));
      hopPolylineList.addAll(hps);
    }

    return hopPolylineList;
  }

  @Override
  public Map<String, Double> getHaversineDistanceMap(List<PrimeNodePair> pairs) {
    // Delegates entirely to DistanceCoveredApiService.
    return distanceCoveredApiService.getDistanceMap(pairs);
  }
}
