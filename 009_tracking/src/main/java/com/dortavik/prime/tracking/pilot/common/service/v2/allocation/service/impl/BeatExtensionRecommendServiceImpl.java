/*
 * Decides, for one vehicle-node tracking event, whether the pilot driving a vehicle should keep
 * driving past the upcoming stop to the next pitstop, and if so alerts the pilot and emails that
 * stop's pitstop addresses. handleBeatExtensionEvent unpacks the event into handleBeatExtension.
 * That method reads the vehicle from the vehicle pool cache, runs the matching service over a time
 * window around the execution timestamp, and then checks waiting pilots, the pilot's home node and
 * the duty's trip count. When every check passes, it saves a BeatExtendRelation on the shared
 * executor and calls sendCommunicationToPilotAndPSE, which resolves node codes and sends both an
 * app notification and an email. Any exception thrown inside handleBeatExtension is logged and
 * swallowed, so the caller never sees it.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.BeatRecommendNotificationDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.BeatExtendRelation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.BeatExtendRelationRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.MatchingResponse;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.BeatExtensionRecommendService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.MatchingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.BeatExtensionRecommendEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BeatExtensionRecommendServiceImpl implements BeatExtensionRecommendService {

  private static final Logger log = LoggerFactory.getLogger(BeatExtensionRecommendServiceImpl.class);

  @Autowired
  private VehiclePoolCacheService vehiclePoolCacheService;
  @Autowired
  private MatchingService matchingService;
  @Autowired
  private DutyService dutyService;
  @Autowired
  private PilotTripService pilotTripService;
  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;
  @Autowired
  private HubService hubService;
  @Autowired
  private AsyncLazyService asyncLazyService;
  @Autowired
  private ActivityService activityService;
  @Autowired
  private UserService userService;
  @Autowired
  private ClientWarehouseService clientWarehouseService;
  @Autowired
  private ExecutorService executorService;
  @Autowired
  private BeatExtendRelationRepository beatExtendRelationRepository;

  /**
   * Prefix of the email subject; the vehicle number is appended by String.format, so vehicle AB12
   * gives a subject ending in ": AB12".
   */
  private static final String EMAIL_SUBJECT = "Beat Extension Recommended for incoming vehicle : ";

  @Override
  public void handleBeatExtensionEvent(BeatExtensionRecommendEvent event) {
    handleBeatExtension(event.getVehicleNumber(), event.getExecutionTimestamp(), event.getVntId());
  }

  private void handleBeatExtension(String vehicleNumber, DateTime executionTimestamp, Long vntId) {
    try {
      // These stay null or empty when matchingResponse is null, and that makes the final block
      // skip both the save and the notifications.
      PilotCacheObject runningPilotInfo = null;
      ExtendedTrackingDtoV2 beatExtendedNode = null;
      Optional<ExtendedTrackingDtoV2> previousNode = Optional.empty();

      VehicleCacheObject vehicleCacheObject = vehiclePoolCacheService.get(vehicleNumber, true);
      if (vehicleCacheObject == null) {
        return;
      }
      ExtendedTrackingDtoV2 extendedTrackingDtoV2 = vehicleCacheObject.getTrackingDto(vntId);
      // The event counts as expired when the vehicle no longer holds this tracking id or its node
      // is not in the HUBS_FOR_V2 list.
      if (extendedTrackingDtoV2 == null || !((List<?>) AllocationEnums.HUBS_FOR_V2.value())
          .contains(extendedTrackingDtoV2.getNodeDto())) {
        log.info("Event expired. vnt id {}", vntId);
        return;
      }

      // Pilots are matched over a window from execution time minus ALLOCATION_REFERENCE_SHIFT to
      // execution time plus ALLOCATION_PRIORITY_WINDOW; Joda's minus and plus with a long treat
      // these values as milliseconds.
      MatchingResponse matchingResponse = matchingService.match(extendedTrackingDtoV2.getNodeDto(),
          executionTimestamp.minus(AllocationEnums.ALLOCATION_REFERENCE_SHIFT.longValue()),
          executionTimestamp.plus(AllocationEnums.ALLOCATION_PRIORITY_WINDOW.longValue()));

      if (null != matchingResponse) {
        // will Allow only if no pilot is currently present on PS
        boolean anyPilotOnWaitingState = matchingResponse.getTrackingDetailToPilotDetailsMap()
            .entrySet().stream()
            .filter(m -> m.getKey().getVehicleNumber().equals(vehicleNumber)).anyMatch(m -> m
                .getValue().stream()
                .anyMatch(x -> x.getPilotState().equals(PilotState.WAITING_AT_NODE)));
        log.info("anyPilotOnWaitingState {}", anyPilotOnWaitingState);
        // Only map entries for this same vehicle are checked, and a single WAITING_AT_NODE pilot
        // on any of them is enough to stop.
        if (anyPilotOnWaitingState) {
          log.info("Pilot already present for vehicleNumber {} at PS {}", vehicleNumber,
              extendedTrackingDtoV2.getNodeDto());
          return;
        }
        int localSequence = extendedTrackingDtoV2.getLocalSequence();

        // The previous tracking is the one whose localSequence is exactly one less, so current
        // sequence 4 looks for 3; if there is none, the method returns at the check below.
        previousNode = vehicleCacheObject.getOrderedTrackingsV2().stream()
            .filter(x -> x.getLocalSequence() == localSequence - 1).findFirst();
        // This is the first PITSTOP tracking after the current one in the vehicle's ordered list.
        // With sequences 5 as a warehouse and 6 as a pitstop, it picks 6. It is null when no later
        // pitstop exists, and then nothing is saved or sent.
        beatExtendedNode = vehicleCacheObject.getOrderedTrackingsV2().stream()
            .filter(x -> NodeType.PITSTOP.equals(x.getNodeType()))
            .filter(x -> x.getLocalSequence() > localSequence).findFirst().orElse(null);
        if (!previousNode.isPresent()) {
          log.warn("Not Getting the Previous Node Info for vntId {}", vntId);
          return;
        }

        // The pilot taken as driving is the one on the activity recorded against the previous
        // tracking; with no activity, runningPilotInfo stays null and no recommendation follows.
        PilotActivity activity = activityService
            .getActivityByVehicleNodeTrackingId(previousNode.get().getId());
        runningPilotInfo =
            null != activity ? pilotPoolCacheService.get(activity.getPilotId(), true) : null;

        if (null != runningPilotInfo) {
          // no recommendation when a vehicle to the pilot's home node exists or the pilot is home
          NodeDto pilotHomeNode = runningPilotInfo.getHomeNode();
          // Only matched trackings with an assigned destination are compared, using NodeDto
          // equality against the pilot's home node.
          if (matchingResponse.getTrackingDetailToPilotDetailsMap().entrySet().stream()
              .filter(k -> k.getKey().getAssignedDestinationNode() != null)
              .anyMatch(k -> k.getKey().getAssignedDestinationNode().equals(pilotHomeNode))) {
            log.info("Pilot home PS vehicles for pilot {}", runningPilotInfo.getPilotId());
            return;
          }
          if (pilotHomeNode.equals(extendedTrackingDtoV2.getNodeDto())) {
            log.info("Current Node is Pilot Home Node so not recommending the beat Extension {}",
                pilotHomeNode);
            return;
          }
        }
      }

      // Both the driving pilot and a later pitstop are needed; if either is missing the method
      // ends without logging.
      if (null != runningPilotInfo && null != beatExtendedNode) {
        // Trips are counted only for the pilot's latest duty, fetched by that duty's id.
        PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(runningPilotInfo.getPilotId());
        List<PilotTrip> pilotTrips = pilotTripService
            .getByDutyIdIn(Collections.singletonList(pilotDuty.getId()));
        // A duty with 2 trips passes and one with 3 does not; a null trip list or a pilot in REST
        // state also stops the recommendation.
        if (null != pilotTrips && pilotTrips.size() < 3 && !runningPilotInfo.getPilotState()
            .equals(PilotState.REST)) {
           // The relation links the previous, current and next tracking ids to the duty, node and
           // pilot, with the ETA and execution time.
           BeatExtendRelation beatExtendRelation = BeatExtendRelation.builder()
            .dutyId(pilotDuty.getId())
            .previousVntId(previousNode.get().getId())
            .vntId(extendedTrackingDtoV2.getId())
            .nextVntId(beatExtendedNode.getId())
            .nodeId(extendedTrackingDtoV2.getNodeId())
            .nodeType(extendedTrackingDtoV2.getNodeType())
            .executionTimestamp(executionTimestamp)
            .eta(extendedTrackingDtoV2.getEta())
            .pilotId(runningPilotInfo.getPilotId())
            .build();
          // The save runs on the executor and is not awaited, so notifications go out whether or
          // not it succeeds, and its errors never reach the catch below.
          executorService
            .submit(() -> beatExtendRelationRepository.save(beatExtendRelation));
          // The current tracking's node id is passed on as the destination pitstop whose staff are
          // told to plan the extension.
          sendCommunicationToPilotAndPSE(runningPilotInfo.getPilotId(),
              extendedTrackingDtoV2.getNodeId(), beatExtendedNode, vehicleNumber);
        }
      }
    }catch(Exception e) {
      log.warn("Exception occurred while beat extension recommendation");
      log.info("Exception while recommending Beat Extension is {}", e);
    }
  }

  /**
   * Nothing is sent without a node id and a next node. The destination hub is looked up by node
   * id. The next node's code comes from a hub when it is a PITSTOP and from an active client
   * warehouse otherwise, and it becomes null when the lookup finds nothing.
   */
  private void sendCommunicationToPilotAndPSE(Long pilotId, Long nodeId,
      ExtendedTrackingDtoV2 beatExtendedNode, String vehicleNumber) {
    if (nodeId != null && null != beatExtendedNode) {
      Hub destinationPitstop = hubService.findByHubId(nodeId);
      String beatExtendedNodeCode;
      if (beatExtendedNode.getNodeType().equals(NodeType.PITSTOP)) {
        Hub hub = hubService.findByHubId(beatExtendedNode.getNodeId());
        beatExtendedNodeCode = hub != null ? hub.getCode() : null;
      } else {
        ClientWarehouse clientWarehouse = clientWarehouseService
            .getByIdAndIsActiveIsTrue(beatExtendedNode.getId());
        beatExtendedNodeCode = clientWarehouse != null ? clientWarehouse.getCode() : null;
      }
      sendBeatExtensionRecommendNotification(pilotId, destinationPitstop.getCode(),
          beatExtendedNodeCode, vehicleNumber);
      // The email is sent even when the app notification was skipped because the next node's code
      // was null.
      sendMailToPSE(pilotId, vehicleNumber, destinationPitstop);
    }
  }

  /**
   * The notification is sent only when all three of pilot id, destination code and extended code
   * are present. The payload is wrapped in NotificationDetailsDto and queued through
   * sendScheduledNotifications as BEAT_EXTENSION_RECOMMEND.
   */
  private void sendBeatExtensionRecommendNotification(Long pilotId, String destinationPitstop,
      String beatExtendedPitstop, String vehicleNumber) {
    if (beatExtendedPitstop != null && pilotId != null && destinationPitstop != null) {
      log.info("TRIGGERING_BEAT_EXTENSION_NOTIFICATION for vehicle number {}", vehicleNumber);
      BeatRecommendNotificationDto beatRecommendNotificationDto = BeatRecommendNotificationDto
          .builder()
          .destinationPitstop(destinationPitstop)
          .beatExtendedPitstop(beatExtendedPitstop)
          .vehicleNumber(vehicleNumber)
          .build();
      asyncLazyService.sendScheduledNotifications(pilotId,
          new NotificationDetailsDto(beatRecommendNotificationDto),
          PilotAppNotificationType.BEAT_EXTENSION_RECOMMEND);
    }
  }

  private void sendMailToPSE(Long pilotId, String vehicleNumber, Hub destinationPitstop) {
    if (pilotId != null && destinationPitstop != null) {
      User user = userService.findById(pilotId);
      String pilotName = user.getNameDetailsFromUser();
      // All whitespace is stripped before splitting on commas, so " a , b " yields the two
      // recipients "a" and "b".
      List<String> pitstopEmail = Arrays
          .asList(destinationPitstop.getPitstopEmailId().replaceAll("\\s+", "").split(","));
      // The user's current location is what fills the Pilot Home Pit-Stop line of the message.
      String message = generateMessage(user.getContactNo(), vehicleNumber,
          destinationPitstop.getCode(), pilotName, user.getCurrentLocation());
      asyncLazyService.sendEmail(pitstopEmail,
          String.format(EMAIL_SUBJECT + "%s", vehicleNumber), message, null);
    }
  }

  /**
   * Builds an HTML body with br line breaks and bold labels; any null argument appears in the text
   * as "null" through string concatenation.
   */
  private String generateMessage(String contactNo, String vehicleNumber, String hubCode,
      String pilotName, String homePitstop) {
    String stringBuilder = "Dear team, <br>"
        + pilotName + " ji, is arriving with Vehicle "
        + vehicleNumber + " at "
        + hubCode
        + ". Please plan this vehicle for beat extension till the next pitstop. Do not perform changeover for this vehicle at "
        +
        hubCode
        + "<br>"
        + "<b>Vehicle Number : </b>" + vehicleNumber
        + "<br><b>Pilot Name : </b>" + pilotName
        + " ji<br><b>Pilot Home Pit-Stop : </b>" + homePitstop
        + "<br><b>Pilot Phone Number : </b>" + contactNo
        + "<br>";
    return stringBuilder;
  }
}
