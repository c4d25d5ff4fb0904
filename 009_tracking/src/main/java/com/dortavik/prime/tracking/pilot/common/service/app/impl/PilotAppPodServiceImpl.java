/*
 * Handles proof-of-delivery (POD) work for the pilot app. It decides whether POD is required and
 * enabled, uploads a POD file and records the matching PilotAction, marks POD as unavailable,
 * saves a detention estimate for a node visit and lists a journey's POD documents. The acting
 * pilot always comes from the session service, and tracking data comes from
 * VehicleTrackingTriggerService. Actions are built by PilotActionConverter and saved by
 * PilotActionService.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.app.PilotActionConverter;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.NodeWaitTimeEstimateService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDutyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPodService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.external.PrimeBillingExternalService;
import com.dortavik.prime.tracking.pilot.common.util.HttpRequestUtils;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class PilotAppPodServiceImpl implements PilotAppPodService {

  private static final Logger log = LoggerFactory.getLogger(PilotAppPodServiceImpl.class);

  @Autowired PrimePropertyService primePropertyService;

  @Autowired
  private PilotAppSessionService pilotSessionService;

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private ActivityPlanService activityPlanService;

  @Autowired
  private PilotActionService pilotActionService;

  @Autowired
  NodeWaitTimeEstimateService nodeWaitTimeEstimateService;

  @Autowired PrimeBillingExternalService primeBillingExternalService;

	@Autowired
	PilotAppDutyService pilotAppDutyService;

  /**
   * Callers can treat any non-null result as "POD required", mandatory or not, because both a
   * missing requirement and POD_NOT_REQUIRED come back as null.
   */
  @Override
  public PilotAppPodType getPodTypeIfRequired(Long vehicleNodeTrackingId) {
    PilotAppPodType pilotAppPodType =
        vehicleTrackingTriggerService.getPodRequirement(vehicleNodeTrackingId);
    return (null != pilotAppPodType && !PilotAppPodType.POD_NOT_REQUIRED.equals(pilotAppPodType))
        ? pilotAppPodType
        : null;
  }

  /**
   * check if pilot POD feature is enabled for the activity they are doing. It will return true only
   * if Global POD feature is enabled, Pilot is dutying at Hub enabled for POD and pilot is not
   * blacklisted / marked inactive for POD feature.
   */
  @Override
  public boolean isPilotAppPodEnabled(
      Long userId, String hubCode, PilotActivity pilotActivity) {
    // Defaults to false when the global property is not set, which turns POD off for everyone.
    boolean isGlobalPodEnabled =
        primePropertyService.getBoolean(PrimePropertyName.ENABLE_PILOT_APP_POD_FEATURE, false);
    // POD feature applies only to driving pilots
    if (isGlobalPodEnabled && (null != pilotActivity && pilotActivity.getDrivingPilot())) {

      boolean isPodEnabledAtHub = false;
      // A null hub code counts as an enabled hub rather than a disabled one.
      if (null == hubCode) {
        isPodEnabledAtHub = true;
      } else {
        // get hubs enabled for POD feature
        List<String> enabledHubs =
            primePropertyService.getListFromCsv(PrimePropertyName.ENABLE_PILOT_APP_POD_FEATURE_HUBS);
        if (!CollectionUtils.isEmpty(enabledHubs)) {
          // The hub must match a list entry exactly; the comparison is case-sensitive.
          isPodEnabledAtHub = enabledHubs.stream().anyMatch(s -> s.equals(hubCode));
        } else {
          // all hubs enabled for POD feature when property value is not set
          isPodEnabledAtHub = true;
        }
      }
      if (isPodEnabledAtHub) {
        // pilot is dutying at POD enabled hub, check for blacklist
        List<String> disabledUserIds =
            primePropertyService.getListFromCsv(
                PrimePropertyName.DISABLE_PILOT_APP_POD_FEATURE_FOR_USER_IDS);
        // User ids are compared as strings, so user 105 is blocked only by an entry equal to
        // "105". userId must be non-null whenever the list is non-empty.
        if (!CollectionUtils.isEmpty(disabledUserIds)) {
          for (String uId : disabledUserIds) {
            if (uId.equals(userId.toString())) {
              return false;
            }
          }
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean uploadPod(
      Long vehicleNodeTrackingId, MultipartFile file, Double latitude, Double longitude)
      throws InvalidAccessTokenException {
    // The session pilot is resolved before any upload, so a failed session lookup stops the method
    // before anything is sent.
    User pilot = pilotSessionService.getSessionPilot();
    // The POD type is read before uploading because it decides which activity lookup is used
    // below.
    PilotAppPodType pilotAppPodType = getPodTypeIfRequired(vehicleNodeTrackingId);
    log.info("starting pod upload for vnt - {}", vehicleNodeTrackingId);
    String url =
        vehicleTrackingTriggerService.uploadPodThroughPilotApp(
            pilot.getId(), vehicleNodeTrackingId, file);
    log.info("Uploaded Url: {}", url);
    // A null URL means no file was stored, so the method returns false and records no action.
    if (null != url) {
      PilotActivity pilotActivity = null;
      // POD_NON_MANDATORY uses a different activity query from every other type, including a null
      // type.
      if (pilotAppPodType == PilotAppPodType.POD_NON_MANDATORY) {
        pilotActivity =
            activityService.getActivityByPilotIdAndVntIdAndStopSeqNeither0NorMax(
                pilot.getId(), vehicleNodeTrackingId);
      } else {
        pilotActivity = activityService.getActivityByPilotIdAndVntId(pilot.getId(), vehicleNodeTrackingId);
      }
      // Save PilotAction
      if (null != pilotActivity) {
        PilotActivityPlan pilotActivityPlan =
            activityPlanService.getActivityPlanByActivityIdAndTrackingId(
                pilotActivity.getId(), vehicleNodeTrackingId);
        PilotAction pilotAction =
            PilotActionConverter.convertFrom(
                pilotActivity,
                pilotActivityPlan,
                PilotDutyActionType.ACTIVITY_POD_UPLOAD,
                HistoryTriggerSource.PILOT_APP,
                latitude,
                longitude);
        if (null != pilotAction) {
          pilotActionService.save(pilotAction);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public void saveDetentionEstimate(Long vehicleNodeTrackingId, Float hours, String remarks)
      throws InvalidAccessTokenException {
    User pilot = pilotSessionService.getSessionPilot();
    // By default the given tracking id is the arrival record and the departure is unknown.
    Long inVntId = vehicleNodeTrackingId;
    Long outVntId = null;
    CustomVehicleNodeTrackingDto customVehicleNodeTrackingDto =
        vehicleTrackingTriggerService.previousAndNextPitstopOrCwhTrackingAcrossTrips(
            vehicleNodeTrackingId);
    if (null != customVehicleNodeTrackingDto) {
      VehicleNodeTrackingDto currentDto = customVehicleNodeTrackingDto.getCurrentTrackingDto();
      VehicleNodeTrackingDto prevDto = customVehicleNodeTrackingDto.getPreviousTrackingDto();
      VehicleNodeTrackingDto nextDto = customVehicleNodeTrackingDto.getNextTrackingDto();
      // The neighbours are used only when the current record returned is the one asked for.
      if (null != currentDto && currentDto.getId().equals(vehicleNodeTrackingId)) {
        // When the previous record is the same node (same id and type), it is the arrival and the
        // given id is the departure. Otherwise a matching next record makes the given id the
        // arrival. The previous record wins if both match.
        if (null != prevDto
            && prevDto.getNodeId().equals(currentDto.getNodeId())
            && prevDto.getNodeType().equals(currentDto.getNodeType())) {
          inVntId = prevDto.getId();
          outVntId = vehicleNodeTrackingId;
        } else if (null != nextDto
            && nextDto.getNodeId().equals(currentDto.getNodeId())
            && nextDto.getNodeType().equals(currentDto.getNodeType())) {
          inVntId = vehicleNodeTrackingId;
          outVntId = nextDto.getId();
        }
      }
    }
    // With null hours nothing is saved, even if remarks were given.
    if (null != hours) {
      // save estimated wait finish time
      DateTime estimatedTime = DateTime.now().plusSeconds((int) (hours * 60 * 60));
      nodeWaitTimeEstimateService.saveWaitFinishTimestamp(
          inVntId, outVntId, estimatedTime, remarks, pilot.getId());
    }
  }

  @Override
  public List<String> getPodDocuments(Long vehicleNodeTrackingId) {
    // Only the first tracking DTO returned is used, and its journey id drives the billing lookup.
    List<VehicleNodeTrackingDto> vehicleNodeTrackingDtos =
        vehicleTrackingTriggerService.getVehicleTrackingInfo(
            Collections.singletonList(vehicleNodeTrackingId));
    if (!CollectionUtils.isEmpty(vehicleNodeTrackingDtos)) {
      VehicleNodeTrackingDto vntDto = vehicleNodeTrackingDtos.get(0);
      Long journeyId = vntDto.getJourneyId();
      return primeBillingExternalService.getPodDocuments(journeyId);
    }
    // Returns null, not an empty list, when no tracking info exists.
    return null;
  }

  /** Records a POD not available action for the activity and returns the top duty. */
  @Override
  public PilotAppDutyDTO markPodUnavailable(Long vehicleNodeTrackingId, Long pilotActivityId, Double latitude, Double longitude)
      throws InvalidAccessTokenException {

      User pilot = pilotSessionService.getSessionPilot();
      // The action is recorded only when the activity exists and belongs to the session pilot;
      // otherwise the method returns null.
      PilotActivity pilotActivity = activityService.getById(pilotActivityId);
      if (null != pilotActivity && pilot.getId().equals(pilotActivity.getPilotId())) {
        PilotActivityPlan pilotActivityPlan =
            activityPlanService.getActivityPlanByActivityIdAndTrackingId(
                pilotActivityId, vehicleNodeTrackingId);
        PilotAction pilotAction =
            PilotActionConverter.convertFrom(
                pilotActivity,
                pilotActivityPlan,
                PilotDutyActionType.ACTIVITY_POD_NOT_AVAILABLE,
                HistoryTriggerSource.PILOT_APP,
                latitude,
                longitude);
        if (null != pilotAction) {
          pilotActionService.save(pilotAction);
          // The top duty is fetched after the save, with a null first argument and the build
          // number taken from the current HTTP request.
          return pilotAppDutyService.getTopDuty(null, HttpRequestUtils.getAppBuildNumber());

        }
      }
      // Also reached when the converter yields no action, so null covers both "not allowed" and
      // "nothing recorded".
      return null;
  }
}
