/*
 * Serves HopPolyline rows for node pairs from the repository, and fills gaps through Google
 * directions when the caller allows it. The single and batch lookups first read stored rows. For a
 * missing pair, getPolylineInfoFromGoogle gets both nodes' coordinates through PrimeNodeService,
 * asks GoogleMapUtils for a route and builds an unsaved HopPolyline, which the caller then saves.
 * A pair whose start and end are the same node is never fetched. The last two queries only read
 * the repository.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.google.maps.model.LatLng;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.vehicle.common.dto.PolylineInfoDto;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.HopPolylineRepository;
import com.dortavik.prime.tracking.vehicle.common.service.HopPolylineService;
import com.dortavik.prime.tracking.vehicle.common.util.GoogleMapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class HopPolylineServiceImpl implements HopPolylineService {

  @Autowired
  private PrimeNodeService primeNodeService;
  @Autowired
  private HopPolylineRepository hopPolylineRepository;


  @Override
  public HopPolyline getByStartNodeAndEndNode(
      NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId
      , boolean queryGoogleIfRequired) {
    // no need to fetch distance between same 2 points
    if (startNodeType == endNodeType && startNodeId.equals(endNodeId)) {
      return (null);
    }
    HopPolyline retPolyline = hopPolylineRepository
        .findByStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(
            startNodeType, startNodeId, endNodeType, endNodeId
        );
    // Google is asked only when no row is stored and the flag is true. With the flag false, a
    // missing pair returns null.
    if ((retPolyline == null) && queryGoogleIfRequired) {
      retPolyline = getPolylineInfoFromGoogle(startNodeType, startNodeId, endNodeType, endNodeId);
      if (retPolyline != null) {
        // The caller receives the entity returned by save, not the object built from the Google
        // response.
        retPolyline = hopPolylineRepository.save(retPolyline);
      }
    }
    return retPolyline;
  }

  @Override
  public List<HopPolyline> getHopPolylines(
      Collection<PrimeNodePair> distanceQuery, boolean queryGoogleIfRequired
  ) {
    // Hashes are built for every pair, self-pairs included, so all stored rows come back in one
    // repository call.
    List<String> startEndNodeHashes = new ArrayList<>();
    for (PrimeNodePair pair : distanceQuery) {
      startEndNodeHashes.add(HopPolyline.getStartEndNodeHash(pair.getLeft(), pair.getRight()));
    }
    List<HopPolyline> retList = hopPolylineRepository
        .findByStartEndNodeHashIn(startEndNodeHashes);
    // Indexing by hash turns each pair's check into a map lookup. Collectors.toMap throws
    // IllegalStateException if two returned rows share a hash.
    Map<String, HopPolyline> map = retList.stream().collect(Collectors.toMap(x -> x.getStartEndNodeHash(), x -> x));
    List<HopPolyline> saveList = new ArrayList<>();
    for (PrimeNodePair pair : distanceQuery) {
      if (pair.getLeft().getNodeType() == pair.getRight().getNodeType() && pair.getLeft()
          .getNodeId().equals(pair.getRight().getNodeId())) {
        continue;
      }
      String hashString = HopPolyline.getStartEndNodeHash(pair.getLeft(), pair.getRight());
      // Putting a fetched row into the map means a pair repeated in distanceQuery is fetched once.
      // For example, if (A,B) appears twice and is not stored, the first pass fetches and puts it,
      // and the second pass finds its hash.
      if (!map.containsKey(hashString) && queryGoogleIfRequired) {
        HopPolyline h = getPolylineInfoFromGoogle(pair.getLeft().getNodeType(), pair.getLeft()
            .getNodeId(), pair.getRight().getNodeType(), pair.getRight().getNodeId());
        if (h != null) {
          map.put(h.getStartEndNodeHash(), h);
          saveList.add(h);
        }
      }
    }
    // Only newly fetched rows are saved, in one batch. Their saved copies are appended after the
    // stored rows, so the result does not follow the order of distanceQuery.
    if (!saveList.isEmpty()) {
      retList.addAll(hopPolylineRepository.saveAll(saveList));
    }
    return retList;
  }

  private HopPolyline getPolylineInfoFromGoogle(
      NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId
  ) {
    // fetch information from Google maps API
    if (startNodeType == endNodeType && startNodeId.equals(endNodeId)) {
      return (null);
    }
    LatLng startNodeLatLng = PrimeNodeService.toGoogleLatLng(primeNodeService.getNodeLatLng(startNodeId, startNodeType));
    LatLng endNodeLatLng = PrimeNodeService.toGoogleLatLng(primeNodeService.getNodeLatLng(endNodeId, endNodeType));
    // When either node yields no coordinates, no request is sent, and null is returned after the
    // log line.
    if (startNodeLatLng != null && endNodeLatLng != null) {
      PolylineInfoDto polylineInfoDto = GoogleMapUtils.GetPolylineInfoFromGoogle(
          Arrays.asList(
              startNodeLatLng, endNodeLatLng));
      if (null != polylineInfoDto) {
        HopPolyline retPolyline = new HopPolyline();
        retPolyline.setStartNode(startNodeType, startNodeId);
        retPolyline.setEndNode(endNodeType, endNodeId);
        // Distance and duration arrive already summed over all legs, and the duration is already
        // in milliseconds.
        retPolyline.setDistanceInMeters(polylineInfoDto.getDistanceInMeters());
        retPolyline.setDeltaMillis(polylineInfoDto.getDurationInMillis());
        retPolyline.setLastUpdatedTimestamp(DateTime.now());
        retPolyline.setFinePolyline(polylineInfoDto.getFinePolyline());
        retPolyline.setPolyline(polylineInfoDto.getOverviewPolyline());
        return retPolyline;
      }
    } else {
      log.info("Latlng not found ");
    }
    return null;
  }

  @Override
  public List<HopPolyline> getNearestNodes(
      NodeType startNodeType, Long startNodeId, NodeType endNodeType, long maxDistanceInMeters
  ) {
    // Only stored rows are read, and Google is never called. The distance bound is strict, so a
    // row exactly at maxDistanceInMeters is excluded.
    return hopPolylineRepository
        .findByStartNodeTypeAndStartNodeIdAndEndNodeTypeAndDistanceInMetersLessThan(
            startNodeType, startNodeId, endNodeType, maxDistanceInMeters
        );
  }

  @Override
  public List<HopPolyline> getPolylines(NodeType startNodeType, Long startNodeId, NodeType endNodeType) {
    // The pattern built from the start node and end type goes to a LIKE-style repository query.
    // Nothing is fetched from Google.
    String hashLikeQuery = HopPolyline.getStartEndNodeHashLike(startNodeType, startNodeId, endNodeType);
    return hopPolylineRepository.findByStartEndNodeHashLike(hashLikeQuery);
  }
}
