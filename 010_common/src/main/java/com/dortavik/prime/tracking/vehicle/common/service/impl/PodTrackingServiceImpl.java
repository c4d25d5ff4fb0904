/*
 * Creates and maintains the per-trip POD tracking record and its document rows, uploads submitted
 * documents to S3, and records the next node a trip is heading to. On trip closure it loads the
 * client's POD masters and splits the trip's ordered route nodes into origin, destination and
 * touching. It then saves a PENDING tracking and builds and saves one document row per requirement
 * through the document tracking service. Uploads store the file under a folder named from the
 * tracking and document ids and mark the row SUBMITTED, which can then complete the parent. A
 * repair job rebuilds document rows for trackings the repository reports as lacking them.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.athena.utility.dto.TripNodeDto;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.aws.commons.exception.S3Error;
import com.dortavik.aws.commons.exception.S3UploadException;
import com.dortavik.aws.commons.service.S3Service;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PodUploadDto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.DocumentStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRouteNode;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodMaster;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodTracking;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodTrackingRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.PodDocumentTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.PodMasterService;
import com.dortavik.prime.tracking.vehicle.common.service.PodTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PodTrackingServiceImpl implements PodTrackingService {

  private static final Logger log = LoggerFactory.getLogger(PodTrackingServiceImpl.class);

  @Autowired
  ClientRouteNodeService clientRouteNodeService;

  /**
   * The base URL and bucket come from configuration and are passed as given to each S3 upload.
   */
  @Value("${aws.s3.dortavik.pod.baseURL}")
  private String baseURL;

  @Value("${aws.s3.dortavik.pod.bucketName}")
  private String bucketName;

  @Autowired
  private PodTrackingRepository podTrackingRepository;

  @Autowired
  private PodMasterService podMasterService;

  @Autowired
  private PodDocumentTrackingService podDocumentTrackingService;

  @Autowired
  private VehicleInfoService vehicleInfoService;

  @Autowired
  private S3Service s3Service;

  @Autowired
  LineHaulTripService lineHaulTripService;

  @Override
  public PodTracking save(PodTracking podTracking) {
    return podTrackingRepository.save(podTracking);
  }

  @Override
  public List<PodTracking> save(List<PodTracking> podTrackingList) {
    return podTrackingRepository.saveAll(podTrackingList);
  }

  @Override
  public PodTracking findByJourneyTypeAndJourneyIdAndIsActiveTrue(JourneyType journeyType,
      Long journeyId) {
    return podTrackingRepository
        .findByJourneyTypeAndJourneyIdAndIsActiveIsTrue(journeyType, journeyId);
  }

  /**
   * Finds the active TRIP tracking keyed by the trip's id, returning null when there is none.
   */
  private PodTracking getPodTracking(LineHaulTrip lineHaulTrip) {
    return findByJourneyTypeAndJourneyIdAndIsActiveTrue(JourneyType.TRIP, lineHaulTrip.getId());
  }

  @Override
  public PodTracking getPodTracking(Long id) {
    return podTrackingRepository.findById(id).orElse(null);
  }

  /**
   * This method is called after closing trip and all pod document trackings are created for a
   * particular trip
   */
  @Override
  public PodTracking triggerOnTripClosure(LineHaulTrip lineHaulTrip) {
    // Masters are loaded first because they decide whether the trip needs POD tracking at all.
    List<PodMaster> podMasters = podMasterService.getPodMasters(lineHaulTrip);
    // The below if is used to make sure we will create PODTracking object only for clients whose
    // podMaster is available
    if (!CollectionUtils.isEmpty(podMasters)) {
      // An existing active tracking means the rows were already created, so it is returned
      // unchanged and repeated closure calls create nothing new.
      PodTracking podTracking = getPodTracking(lineHaulTrip);
      List<ClientRouteNode> routeNodes = getRouteNode(lineHaulTrip);
      /* countOFTouching gives the number of touching and to exclude origin and destination nodes*/
      int countOfTouching = routeNodes.size() - 2;
      Map<ClientWarehouseType, List<ClientRouteNode>> clientWarehouseTypeMap = new HashMap<>();
      List<ClientRouteNode> touchingList = populateTypeMap(routeNodes, clientWarehouseTypeMap);
      // The builder reads TOUCHING from this same map, so the touching list must be added before
      // the document rows are built.
      clientWarehouseTypeMap.put(ClientWarehouseType.TOUCHING, touchingList);
      if (null == podTracking) {
        log.info("[VEHICLE TRACKING ENGINE] creating POD documents for journey id {}",
            lineHaulTrip.getId());
        // The tracking is saved before the rows are built so that its generated id can be stamped
        // on each row as the parent link.
        PodTracking newPodTracking = save(createPodTrackingObject(lineHaulTrip));

        List<PodDocumentTracking> podDocumentTrackings =
            podDocumentTrackingService
                .getPodDocumentTrackings(newPodTracking.getId(), podMasters, countOfTouching,
                    clientWarehouseTypeMap);
        podDocumentTrackingService.save(podDocumentTrackings);
        return newPodTracking;
      }
      return podTracking;
    }
    // Clients with no active masters get no tracking, and callers receive null.
    return null;
  }

  /**
   * Fills ORIGIN and DESTINATION in the given map with one-element lists and returns the middle
   * nodes, leaving the caller to store them under TOUCHING. A single-node route sets ORIGIN only,
   * since index 0 matches the first branch.
   */
  private List<ClientRouteNode> populateTypeMap(List<ClientRouteNode> routeNodes,
      Map<ClientWarehouseType, List<ClientRouteNode>> clientWarehouseTypeMap) {
    List<ClientRouteNode> touchingList = new ArrayList<>();
    // Below code is used to separate origin, destination and touching and populate
    // clientWarehouseTypeMap
    for (int i = 0; i < routeNodes.size(); i++) {
      if (i == 0) {
        clientWarehouseTypeMap.put(ClientWarehouseType.ORIGIN, Arrays.asList(routeNodes.get(i)));
      } else if (i == (routeNodes.size() - 1)) {
        clientWarehouseTypeMap.put(ClientWarehouseType.DESTINATION, Arrays.asList(routeNodes.get(i)));
      } else {
        touchingList.add(routeNodes.get(i));
      }
    }
    return touchingList;
  }

  /**
   * Route nodes come back in ascending sequence order, which the origin, destination and touching
   * split depends on.
   */
  private List<ClientRouteNode> getRouteNode(LineHaulTrip lineHaulTrip) {
    List<ClientRouteNode> clientRouteNodes = clientRouteNodeService
        .getByClientRouteNodesOrderBySequenceAsc(lineHaulTrip.getClientRouteId());
    return clientRouteNodes;
  }

  /**
   * This method sets the next node id and reach time in the pod tracking
   */

  @Override
  public PodTracking updateNextNodeInfo(LineHaulTrip lineHaulTrip, TripNodeDto tripNodeDto) {
    PodTracking podTracking = getPodTracking(lineHaulTrip);
    if (null != podTracking && null != tripNodeDto) {
      // The next node type is always PITSTOP here, while the id and reach time come from the DTO's
      // next hub fields. Nothing is saved when either the tracking or the DTO is missing, and the
      // tracking is returned either way, possibly null.
      podTracking.setNextVisitedNodeType(NodeType.PITSTOP);
      podTracking.setNextVisitedNodeId(tripNodeDto.getNextHubId());
      podTracking.setNextNodeReachedTime(tripNodeDto.getNextHubReachTime());
      podTrackingRepository.save(podTracking);
    }
    return podTracking;
  }

  @Override
  public PodTracking uploadPod(PodUploadDto podUploadDto) {

    PodTracking podTracking = getPodTracking(podUploadDto.getPodTrackingId());
    PodDocumentTracking podDocumentTracking = podDocumentTrackingService
        .getPodDocumentTracking(podUploadDto.getPodDocumentTrackingId());
    try {
      // Each document gets its own folder under its tracking; for example, tracking 12 and
      // document 34 give 12/34.
      String folderName = podUploadDto.getPodTrackingId() + "/" + podUploadDto
          .getPodDocumentTrackingId();
      String url = s3Service
          .uploadFile(baseURL, bucketName, folderName, podUploadDto.getFile());
      // The row is updated only after the upload returns a URL, so a failed upload leaves it as it
      // was.
      podDocumentTracking.setDocumentURL(url);
      podDocumentTracking.setDocumentStatus(DocumentStatus.SUBMITTED);
      podDocumentTracking.setSubmissionDate(DateTime.now());
      podDocumentTrackingService.save(podDocumentTracking);
    } catch (S3UploadException e) {
      // Each S3 or IO failure is logged with the document id and rethrown as an unchecked
      // IllegalStateException, so callers handle one exception type and the tracking status is
      // left unchanged.
      log.error("POD upload failed for document {}", podUploadDto.getPodDocumentTrackingId(), e);
      throw new IllegalStateException("POD upload failed", e);
    } catch (S3Error s3Error) {
      log.error("POD upload failed for document {}", podUploadDto.getPodDocumentTrackingId(), s3Error);
      throw new IllegalStateException("POD upload failed", s3Error);
    } catch (IOException e) {
      log.error("POD upload failed for document {}", podUploadDto.getPodDocumentTrackingId(), e);
      throw new IllegalStateException("POD upload failed", e);
    }
    // Completeness is checked after a successful upload, so the tracking turns SUBMITTED only
    // once every row for it is SUBMITTED.
    if (isPodUploadComplete(podTracking.getId())) {
      podTracking.setStatus(DocumentStatus.SUBMITTED);
      save(podTracking);
    }
    return podTracking;
  }

  /**
   * Returns true unless some row under the tracking has a status other than SUBMITTED, and stops
   * at the first such row. An empty row list counts as complete. It reads from the repository, so
   * the row just saved in uploadPod is included.
   */
  private boolean isPodUploadComplete(Long podTrackingId) {
    Boolean isPodComplete = true;
    List<PodDocumentTracking> podDocumentTrackings =
        podDocumentTrackingService.getPodDocumentTrackings(podTrackingId);
    for (PodDocumentTracking podDocumentTracking : podDocumentTrackings) {
      if (!podDocumentTracking.getDocumentStatus().equals(DocumentStatus.SUBMITTED)) {
        isPodComplete = false;
        break;
      }
    }
    return isPodComplete;
  }

  private PodTracking createPodTrackingObject(LineHaulTrip lineHaulTrip) {
    // New trackings start as PENDING, the status that the pending-tracking queries select on.
    return PodTracking.builder().journeyType(JourneyType.TRIP)
        .journeyId(lineHaulTrip.getId()).status(DocumentStatus.PENDING).build();
  }

  @Override
  public List<PodTracking> findAllNonSubmittedTrackingForNode(NodeType nodeType, Long nodeId) {
    // Only active PENDING trackings whose next node matches both the id and the type are returned,
    // so trackings without a next node set are not found here.
    return podTrackingRepository.findAllByNextVisitedNodeIdAndNextVisitedNodeTypeAndStatusAndIsActiveIsTrue(
        nodeId, nodeType, DocumentStatus.PENDING);
  }


  @Override
  public PodTracking findById(Long podTrackingId) {
    return podTrackingRepository.findById(podTrackingId).orElse(null);
  }

  @Override
  public void createMissingPodDocumentTracking() {
    // Trips are fetched in one batch for all affected journey ids and indexed by id, so the loop
    // does one map lookup per tracking instead of a query. Collectors.toMap throws
    // IllegalStateException if two trips share an id.
    List<PodTracking> missingDocumentPods = podTrackingRepository.getAllPodTrackingsMissingDocuments();
    List<Long> lineHaulTripIds = new ArrayList<>();
    missingDocumentPods.forEach(m -> lineHaulTripIds.add(m.getJourneyId()));
    List<LineHaulTrip> lineHaulTrips = lineHaulTripService.getActiveLineHaulTrips(lineHaulTripIds);
    Map<Long, LineHaulTrip> tripMap = lineHaulTrips.stream().collect(Collectors.toMap(LineHaulTrip::getId, c -> c));

    for (PodTracking podTracking : missingDocumentPods) {
      LineHaulTrip trip = tripMap.get(podTracking.getJourneyId());
      // These are the same steps as trip closure, except the tracking already exists, so rows are
      // attached to its id and no new tracking is saved.
      List<PodMaster> podMasterList = podMasterService.getPodMasters(trip);
      if(!CollectionUtils.isEmpty(podMasterList)){
        List<ClientRouteNode> routeNodes = getRouteNode(trip);
        /* countOFTouching gives the number of touching and to exclude origin and destination nodes*/
        int countOfTouching = routeNodes.size() - 2;
        Map<ClientWarehouseType, List<ClientRouteNode>> clientWarehouseTypeMap = new HashMap<>();
        List<ClientRouteNode> touchingList = populateTypeMap(routeNodes, clientWarehouseTypeMap);
        clientWarehouseTypeMap.put(ClientWarehouseType.TOUCHING, touchingList);

        List<PodDocumentTracking> podDocumentTrackings =
            podDocumentTrackingService
                .getPodDocumentTrackings(podTracking.getId(), podMasterList, countOfTouching,
                    clientWarehouseTypeMap);
        podDocumentTrackingService.save(podDocumentTrackings);
      }
    }

  }

  @Override
  public List<PodTracking> findAllNonSubmittedTracking() {
    // Returns every active PENDING tracking, without the node filter used above.
    return podTrackingRepository.findAllByStatusAndIsActiveIsTrue(DocumentStatus.PENDING);
  }
}
