/*
 * Builds the pilot app's home-screen duty card for the pilot behind the current request, and
 * handles a few related app calls. getTopDuty resolves the session pilot, falls back to that
 * pilot's latest duty, then takes one of two paths: an after-duty view when there is no duty or it
 * is COMPLETED, or a converted active duty that is enriched with pending actions, activities,
 * cashbook text, an accept or start screen, location entries, a bonus flag, a detention type and
 * coordinator details. Order matters on the active path: activities and the location map must be
 * filled before setEligibleForBonusFlag and setCordinatorDetails read them. The remaining public
 * methods delegate resource and info lookups, and write or read a scrap-tyre answer kept as string
 * flags in chat bot metadata maps.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.PilotActivityConverter;
import com.dortavik.prime.tracking.pilot.common.converter.PilotDutyConverter;
import com.dortavik.prime.tracking.pilot.common.converter.TicketMetaDataConverter;
import com.dortavik.prime.tracking.pilot.common.dto.ClientWareHouseCoordinatorDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.LocationDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActivityDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppResourceDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.FixedExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.CwhLoadingUnloadingTimeDto;
import com.dortavik.prime.tracking.pilot.common.enums.EntityName;
import com.dortavik.prime.tracking.pilot.common.enums.FeatureName;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.ChatBotTagType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.chatbot.ChatBot;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.BonusMaster;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionValidation;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.MileageUstaadService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeFeatureConfigureService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.QRCodeService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDisplayTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDutyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceActionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyAcceptScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyExpenseScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.DutyStartScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.PilotOffDutyScreenInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.ScrapTyreDialogInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.PilotDutyAcceptActionService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.PilotDutyExpenseActionService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.PilotOffDutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.PilotPitStopScanScreenService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.ScrapTyreDialogActionService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.DrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.BonusMasterService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.HelperFunctions;
import com.dortavik.prime.tracking.pilot.common.util.HttpRequestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring singleton whose only state is injected collaborators, so all per-request data comes from
 * the session service and HttpRequestUtils rather than from fields.
 */
@Service
public class PilotAppDutyServiceImpl implements PilotAppDutyService {
    private static final Logger log = LoggerFactory.getLogger(PilotAppDutyServiceImpl.class);
    @Autowired
    private PilotAppActivityService pilotAppActivityService;
    @Autowired
    private PilotDutyConverter pilotDutyConverter;
    /**
     * Resolves the pilot behind the current request; every public method except
     * scrapTyreSubmittedResponse starts here and can throw InvalidAccessTokenException.
     */
    @Autowired
    private PilotAppSessionService pilotSessionService;
    @Autowired
    private DutyService dutyService;
    @Autowired
    private QRCodeService qrCodeService;
    @Autowired
    private PilotAppLocationService locationService;
    /**
     * Answers whether a duty is confirmed, started or passes the temperature check; the accept,
     * start and trip-summary decisions below all hinge on these answers.
     */
    @Autowired
    private DutyActionValidation dutyActionValidation;
    @Autowired
    NotificationHistoryService notificationHistoryService;
    @Autowired
    PrimePropertyService primePropertyService;
    @Autowired
    TranslationService translationService;
    /**
     * Injected lazily, so Spring supplies a proxy and resolves the real bean on first use; it is
     * called only from translate.
     */
    @Lazy
    @Autowired
    AsyncLazyService asyncLazyService;
    @Autowired
    BonusMasterService bonusMasterService;
    /**
     * Holds the pilot's cached next-available timestamp read by getAfterDutyInfo.
     */
    @Autowired
    PilotPoolCacheService pilotPoolCacheService;
    @Autowired
    PilotAppDisplayTemplateService pilotAppDisplayTemplateService;
    @Autowired
    private HubService hubService;
    @Autowired
    private PilotActionService pilotActionService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private PrimeFeatureConfigureService primeFeatureConfigureService;
    /**
     * Supplies median loading and unloading times per client warehouse for the detention check in
     * setEligibleForBonusFlag.
     */
    @Autowired
    DetentionBonusService detentionBonusService;

    @Autowired
    private PilotAppResourceActionService pilotAppResourceActionService;

    @Autowired
    private DrivingBehaviourService drivingBehaviourService;

    @Autowired
    private PilotActivityConverter pilotActivityConverter;

    @Autowired
    private MileageUstaadService mileageUstaadService;

    @Autowired
    private PilotDutyAcceptActionService pilotDutyAcceptActionService;

    @Autowired
    private PilotOffDutyActionService pilotOffDutyActionService;

    @Autowired
    private PilotDutyExpenseActionService pilotDutyExpenseActionService;

    @Autowired
    private PilotPitStopScanScreenService pilotPitStopScanScreenService;

    /**
     * Decides whether the app build supports the scrap-tyre dialog and builds its screen data.
     */
    @Autowired
    private ScrapTyreDialogActionService scrapTyreDialogActionService;

    @Autowired
    private ChatBotService chatBotService;

    @Autowired
    private TicketMetaDataConverter ticketMetaDataConverter;

    /**
     * Gives the fixed-expense figures behind the cashbook loader flag and text on an in-progress
     * duty.
     */
    @Autowired
    private ExpenseManagementService expenseManagementService;

    /**
     * Returns the duty card for the session pilot; a null duty argument means the pilot's latest
     * duty is used. The app build number gates build-dependent screens such as the scrap-tyre
     * dialog and is passed on to activity building.
     */
    @Override
    public PilotAppDutyDTO getTopDuty(PilotDuty duty, Integer appBuildNumber) throws InvalidAccessTokenException {
        User user = this.pilotSessionService.getSessionPilot();
        log.info("top session pilot {}", user);
        // Fetched before branching because both the after-duty and the active-duty result carry
        // the unread count.
        Integer unreadNotificationCount = this.notificationHistoryService.unreadNotificationCount(user.getId());
        // The feature is looked up per hub using the pilot's current location code; it gates the
        // end-of-activity tip, the trip-performance summary action and the driving tip.
        Boolean isMileageUstaadEnabled = this.primeFeatureConfigureService
                .isFeatureEnabled(FeatureName.MILEAGE_USTAAD, EntityName.HUB, user.getCurrentLocation());
        if (duty == null) {
            // Still null here means the pilot has never had a duty, which leads into the
            // after-duty branch below.
            duty = dutyService.getLatestDutyByUserId(user.getId());
        }
        // After-duty branch, taken when the pilot has no duty at all or the latest one is
        // COMPLETED; it returns early.
        if (duty == null || duty.getDutyState() == PilotDutyState.COMPLETED) {
            Hub hub = this.hubService.findByHubCode(user.getCurrentLocation());
            // The home hub is wrapped as a PITSTOP node so it can be matched with contains, and
            // thus NodeDto equality, against the configured v2 hub list.
            NodeDto homeNode = new NodeDto(hub.getId(), NodeType.PITSTOP);
            // Starts from a fresh DTO; getAfterDutyInfo sets the COMPLETED state and, when cached,
            // the next availability and cut-off times.
            PilotAppDutyDTO pilotAppDutyDTO = this.getAfterDutyInfo(user, new PilotAppDutyDTO());
            pilotAppDutyDTO.setUnreadNotificationCount(unreadNotificationCount);
            if (((List<?>) AllocationEnums.HUBS_FOR_V2.value()).contains(homeNode)) {
                pilotAppDutyDTO.setDisplayText(this.pilotAppDisplayTemplateService.getDisplayStringForTopCall(user.getId(), pilotAppDutyDTO, SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage())));
            }
            // For a finished duty with the feature on, the last completed activity is attached
            // with an ACTIVITY_END_TIP action, but only if that tip has not been recorded yet.
            if (null != duty && isMileageUstaadEnabled) {
                List<PilotAppActivityDTO> pilotActivities = getActivityWithActionForTripPerformance(duty.getId());
                if (!CollectionUtils.isEmpty(pilotActivities)) {
                    pilotAppDutyDTO.setActivities(pilotActivities);
                    pilotAppDutyDTO.setId(duty.getId());
                }
            }
            // Exactly one follow-up screen is chosen, in priority order: the scrap-tyre dialog
            // when the build supports it and the duty triggers it, else the expense summary until
            // DUTY_EXPENSE_SUMMARY is completed, else the off-duty screen.
            if (null != duty) {
                if(scrapTyreDialogActionService.isActionEnabled(PilotAppFeatureDto.builder()
                        .buildNumber(appBuildNumber).build())  && activityService.checkForScrapTyreDialog(duty)) {
                    pilotAppDutyDTO.setActionData(scrapTyreDialogActionService.getActionData(new ScrapTyreDialogInputData(duty.getPilotId(),
                            SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage()))));
                } else if (!pilotActionService
                        .hasPilotCompletedAction(PilotDutyActionType.DUTY_EXPENSE_SUMMARY, duty.getId())) {
                    pilotAppDutyDTO.setActionData(pilotDutyExpenseActionService.getActionData(new DutyExpenseScreenInputData(duty)));
                } else {
                    pilotAppDutyDTO.setActionData(pilotOffDutyActionService.getActionData(new PilotOffDutyScreenInputData(duty)));
                }
            }
            return pilotAppDutyDTO;
        }
        // Active-duty branch: the converter builds the base card, which later steps mutate in
        // place.
        PilotAppDutyDTO pilotAppDutyDTO = this.pilotDutyConverter.convertToAppDTO(duty);
        // Must run before setTipIfRequired, which only sets a tip when addActions has added a
        // TRIP_PERFORMANCE_SUMMARY action.
        this.addActions(duty, pilotAppDutyDTO, isMileageUstaadEnabled);
        Boolean temprecordCheck = this.dutyActionValidation.pilotDutyTemperatureCheck(duty);
        pilotAppDutyDTO.setTemperatureRecordCheck(temprecordCheck);
        if (isMileageUstaadEnabled) {
            setTipIfRequired(pilotAppDutyDTO, duty.getPilotId());
        }
        if (duty.getDutyState() == PilotDutyState.IN_PROGRESS) {
            // Activities are built only for IN_PROGRESS duties, in the request language; a PLANNED
            // duty keeps whatever the converter set, which decides whether the bonus and
            // coordinator steps find a first action.
            pilotAppDutyDTO.setActivities(this.pilotAppActivityService.getActivities(duty, pilotAppDutyDTO, appBuildNumber, SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage()), isMileageUstaadEnabled));
            // The scrap-tyre dialog can also appear mid-duty; here it does not replace an expense
            // or off-duty screen, since those belong to the after-duty branch only.
            if(scrapTyreDialogActionService.isActionEnabled(PilotAppFeatureDto.builder()
                    .buildNumber(appBuildNumber).build()) && activityService.checkForScrapTyreDialog(duty)) {
                pilotAppDutyDTO.setActionData(scrapTyreDialogActionService.getActionData(new ScrapTyreDialogInputData(duty.getPilotId(),
                        SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage()))));
            }
            FixedExpenseDto fixedExpenseDto = expenseManagementService.getFixedExpenseForDisplay(user.getId());
            if (null != fixedExpenseDto) {
                // The loader shows only when isFixedExpense is null; any non-null value, true or
                // false, sets it to false.
                pilotAppDutyDTO.setCashbookLoader(null!=fixedExpenseDto.getIsFixedExpense()?false:true);
                Map<String, String> values = new HashMap<>();
                // The amount fills the "amount" placeholder of the FIXED_EXPENSE template, for
                // example 500 becomes the string "500"; with no amount, no cashbook text is set at
                // all.
                if(null!=fixedExpenseDto.getFixedExpenseAmount()){
                    values.put("amount", fixedExpenseDto.getFixedExpenseAmount().toString());
                    pilotAppDutyDTO.setCashbookText(pilotAppDisplayTemplateService
                            .getDisplayString(PilotAppDisplayKeyword.FIXED_EXPENSE, SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage()), values));
                }
            }
        }
        // A PLANNED duty shows the accept screen until it is confirmed, then the pit-stop scan
        // screen until it is started; once both hold, no action data is set here.
        if (duty.getDutyState() == PilotDutyState.PLANNED) {
            if (!this.dutyActionValidation.checkHasConfirmed(duty)) {
                pilotAppDutyDTO.setActionData(pilotDutyAcceptActionService.getActionData(new DutyAcceptScreenInputData(duty)));
            } else if (this.dutyActionValidation.checkHasConfirmed(duty) && !this.dutyActionValidation.checkHasStarted(duty)) {
                pilotAppDutyDTO.setActionData(pilotPitStopScanScreenService.getActionData(new DutyStartScreenInputData(duty)));
            }
        }
        // Adds the reporting and completion nodes to the location map; the bonus lookup later
        // reads the reporting node's entry under an "id-type" key.
        this.locationService.updateMap(duty.getReportingNodeId(), duty.getReportingNodeType(), pilotAppDutyDTO.getLocationMap());
        this.locationService.updateMap(duty.getCompletionNodeId(), duty.getCompletionNodeType(), pilotAppDutyDTO.getLocationMap());
        pilotAppDutyDTO.setUnreadNotificationCount(unreadNotificationCount);
        // Runs after activities and locations are in place because it reads the first action's
        // location entry and falls back to the reporting node's entry.
        this.setEligibleForBonusFlag(pilotAppDutyDTO, duty);
        this.setCordinatorDetails(pilotAppDutyDTO);

        // Unlike the after-duty branch, v2 membership is checked against the duty's reporting node
        // rather than the pilot's home hub.
        if (((List<?>) AllocationEnums.HUBS_FOR_V2.value()).contains(duty.getReportingNode())) {
            pilotAppDutyDTO.setDisplayText(this.pilotAppDisplayTemplateService.getDisplayStringForTopCall(duty.getPilotId(), pilotAppDutyDTO, SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage())));
        }
        return pilotAppDutyDTO;
    }

    /**
     * Copies the client name, coordinator name and contact number onto every CLIENT_WAREHOUSE
     * entry of the location map, using the vehicle node tracking id of the first action of the
     * first activity. Leaves the card unchanged when there are no activities, the first activity
     * has no actions, that action has no tracking id, or the lookup returns null. All warehouse
     * entries receive the same details, even when the map holds several warehouses.
     */
    private void setCordinatorDetails(PilotAppDutyDTO pilotAppDutyDTO) {
        if (pilotAppDutyDTO != null) {
            List<PilotAppActivityDTO> activities = pilotAppDutyDTO.getActivities();
            if (!CollectionUtils.isEmpty(activities) && !CollectionUtils.isEmpty(activities.get(0).getActions())) {
                List<PilotAppActionDTO> actions = activities.get(0).getActions();
                if (!CollectionUtils.isEmpty(actions)) {
                    if (actions.get(0).getVehicleNodeTrackingId() != null) {
                        Long vehicleNodeTrackingId = actions.get(0).getVehicleNodeTrackingId();
                        ClientWareHouseCoordinatorDetailsDto coordinatorDetails =
                                locationService.getCoordinatorDetails(vehicleNodeTrackingId);
                        Map<String, LocationDTO> locationMap = pilotAppDutyDTO.getLocationMap();
                        for (Map.Entry<String, LocationDTO> map : locationMap.entrySet()) {
                            LocationDTO locationDTO = map.getValue();
                            if (NodeType.CLIENT_WAREHOUSE.equals(locationDTO.getType())) {
                                if (coordinatorDetails != null) {
                                    locationDTO.setRpClientName(coordinatorDetails.getClientName());
                                    locationDTO.setCoordinatorName(coordinatorDetails.getCoordinatorName());
                                    locationDTO.setCoordinatorContactNo(coordinatorDetails.getCoordinatorPersonContact());
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Looks up the latest COMPLETED activity of the duty and returns it with a single active
     * ACTIVITY_END_TIP action so the app prompts the tip. If that activity already has an
     * ACTIVITY_END_TIP among its active actions, or no completed activity exists, the result is an
     * empty list. For example, a completed activity whose only action is an unloading step yields
     * one DTO; one that already holds the tip yields nothing.
     */
    private List<PilotAppActivityDTO> getActivityWithActionForTripPerformance(Long dutyId) {
        List<PilotActivity> pa = activityService.getLatestPilotActivityForDutiesAndStatus(Collections.singletonList(dutyId)
                , ActivityStatus.COMPLETED.name());
        if (CollectionUtils.isEmpty(pa)) {
            return Collections.emptyList();
        }
        // Only the first returned activity is considered, even when the lookup returns several.
        List<PilotAction> pilotActions = pilotActionService.findByPilotActivityIdAndIsActiveOrderByCreatedTimestampDesc(pa.get(0).getId());
        if (CollectionUtils.isEmpty(pilotActions)
                || null == pilotActions.stream().filter(x -> PilotDutyActionType.ACTIVITY_END_TIP.equals(x.getActionType()))
                .findFirst().orElse(null)) {
            PilotAppActivityDTO pilotAppActivityDTO = this.pilotActivityConverter.convert(pa.get(0));
            // The action list is replaced rather than extended, so the converter's actions for
            // that activity are not returned.
            pilotAppActivityDTO.setActions(Collections.singletonList(PilotAppActionDTO.builder().
                    actionType(PilotDutyActionType.ACTIVITY_END_TIP).isActive(true).build()));
            return Collections.singletonList(pilotAppActivityDTO);
        }
        return Collections.emptyList();
    }

    /**
     * Sets the max-breach default tip when the card carries a TRIP_PERFORMANCE_SUMMARY action and
     * the pilot has any completed activity; otherwise the tip is left as the converter set it.
     */
    private void setTipIfRequired(PilotAppDutyDTO dutyDTO, Long pilotId) {
        if (CollectionUtils.isEmpty(dutyDTO.getActions())) {
            return;
        }
        PilotAppActionDTO tripPerformanceAction = dutyDTO.getActions().stream()
                .filter(x -> PilotDutyActionType.TRIP_PERFORMANCE_SUMMARY.equals(x.getActionType()))
                .findFirst().orElse(null);
        // Looked up by pilot rather than by duty, so the activity may belong to an earlier duty
        // than the one on the card.
        PilotActivity pa = activityService.getLatestActivityByPilotIdAndStatus(pilotId, ActivityStatus.COMPLETED);
        if (null != tripPerformanceAction && null != pa) {
            dutyDTO.setTip(drivingBehaviourService.getMaxBreachDefaultTip(pa.getId()));
        }
    }

    /**
     * Applies a resource action for the session pilot; the pilot id comes from the session, never
     * from the incoming DTO.
     */
    @Override
    public PilotAppResourceDto updateResourceAction(PilotAppResourceDto pilotAppResourceDto) throws
            InvalidAccessTokenException {
        User user = this.pilotSessionService.getSessionPilot();
        return pilotAppResourceActionService.updateResourceAction(user.getId(), pilotAppResourceDto);
    }

    /**
     * Returns the session pilot's info from the mileage service; no duty is needed.
     */
    @Override
    public MileageUstaadInfoDto getHowToBecomeMileageUstaadInfo() throws InvalidAccessTokenException {

        User pilot = this.pilotSessionService.getSessionPilot();
        return mileageUstaadService.getInfoForMileageUstaad(pilot.getId());

    }

    /**
     * Resets the bonus flag to false, then sets it when a bonus master exists for the action hub
     * at the current time. The hub code comes from the location entry of the first action of the
     * first activity, or from the reporting node's entry when there is no such action. For a
     * client-warehouse action it also sets the detention type from warehouse median times.
     */
    private void setEligibleForBonusFlag(PilotAppDutyDTO pilotAppDutyDTO, PilotDuty duty) {
        pilotAppDutyDTO.setEligibleForBonus(false);
        String actionHub = null;
        // Stays 0 when there is no first action; it is only used on the warehouse path, which that
        // case never reaches.
        Long vntId = 0L;
        // Default node type PITSTOP keeps the warehouse check below switched off when no first
        // action exists; the id 1 is then never read.
        NodeDto actionNode = new NodeDto(1L, NodeType.PITSTOP);

        if (!CollectionUtils.isEmpty(pilotAppDutyDTO.getActivities())) {
            if (!CollectionUtils.isEmpty(pilotAppDutyDTO.getActivities().get(0).getActions())) {
                // Expects an entry under the key "locationId-locationType", for example
                // "42-CLIENT_WAREHOUSE" for location 42, matching how the location map is keyed.
                actionHub = pilotAppDutyDTO.getLocationMap()
                        .get(pilotAppDutyDTO.getActivities().get(0).getActions().get(0).getLocationId() + "-"
                                + pilotAppDutyDTO.getActivities().get(0).getActions().get(0).getLocationType())
                        .getCode();


                actionNode.setNodeId(pilotAppDutyDTO.getActivities().get(0).getActions().get(0).getLocationId());
                actionNode.setNodeType(pilotAppDutyDTO.getActivities().get(0).getActions().get(0).getLocationType());

                vntId = pilotAppDutyDTO.getActivities().get(0).getActions().get(0).getVehicleNodeTrackingId();

            }
        }
        // Fallback to the reporting node's entry; if that entry is also missing, actionHub stays
        // null and is passed to the bonus lookup as is.
        if (actionHub == null) {
            LocationDTO locationDTO = pilotAppDutyDTO.getLocationMap()
                    .get(duty.getReportingNodeId() + "-" + duty.getReportingNodeType());
            actionHub = locationDTO != null ? locationDTO.getCode() : null;
        }
        // Eligibility is judged at the current wall-clock time in milliseconds, not at the duty's
        // planned times.
        BonusMaster bonusMaster = this.bonusMasterService.getBonusMasterDataForHubForTimestamp(actionHub,
                DateTime.now().getMillis());
        if (bonusMaster != null) {
            pilotAppDutyDTO.setEligibleForBonus(true);
        }
        // Detention applies only when the first action sits at a client warehouse.
        if (actionNode.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
            log.info("pilotapp duty dto {}, vntId {}", pilotAppDutyDTO.toString(), vntId);
            // The detention kind is derived from the action's vehicle node tracking id; null
            // leaves the detention type unset.
            DetentionType detentionType = pilotAppActivityService.getDetentionTypeFromActionVnt(vntId);
            log.info("detention type {}", detentionType);
            if (detentionType != null) {
                Long cwhId = actionNode.getNodeId();
                Map<Long, CwhLoadingUnloadingTimeDto> timeDtoMap =
                        detentionBonusService.medianLoadingUnloadingTimeForCwhList(Collections.singletonList(cwhId));
                // Without median times for this warehouse, no detention type is set, whatever its
                // kind.
                if (timeDtoMap.containsKey(cwhId)) {
                    // UNLOADING and LOADING are set only when the matching median is at least 12,
                    // so a median of 15 sets it and 10 does not; WFL is always set, and any other
                    // kind leaves it unset.
                    switch (detentionType) {
                        case UNLOADING: {
                            if (timeDtoMap.get(cwhId).getUnloadingTime() >= 12) {
                                pilotAppDutyDTO.setDetentionType(detentionType);
                            }
                            break;
                        }
                        case LOADING: {
                            if (timeDtoMap.get(cwhId).getLoadingTime() >= 12) {
                                pilotAppDutyDTO.setDetentionType(detentionType);
                            }
                            break;
                        }
                        case WFL: {
                            pilotAppDutyDTO.setDetentionType(detentionType);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the card COMPLETED and, when the pilot pool cache holds an entry, copies the next
     * available time and a cut-off four hours before it, so 18:00 gives 14:00. With no cache
     * entry, both times stay unset.
     */
    private PilotAppDutyDTO getAfterDutyInfo(User user, PilotAppDutyDTO dutyDTO) {
        PilotCacheObject pilotState = this.pilotPoolCacheService.get(user.getId(), true);
        if (null != pilotState) {
            dutyDTO.setNextAvailabilityTime(pilotState.getNextAvailableTimestamp());
            dutyDTO.setNextCutOffTime(pilotState.getNextAvailableTimestamp().minusHours(4));
        }
        dutyDTO.setDutyState(PilotDutyState.COMPLETED);
        return dutyDTO;
    }

    /**
     * Builds the duty-level action list in a fixed order: accept, start, then trip-performance
     * summary. Each action's sequence is the list size at the moment it is built, so sequences
     * stay contiguous from 0; if the duty is already confirmed, start gets 0 instead of 1. When
     * the feature is off, the list is set without the summary action.
     */
    private void addActions(PilotDuty duty, PilotAppDutyDTO dto, Boolean isMileageUstaadEnabled) {
        List<PilotAppActionDTO> actions = new ArrayList<>();
        PilotAppActionDTO action = this.getDutyAcceptAction(actions.size(), duty);
        if (null != action) {
            actions.add(action);
        }
        action = this.getDutyStartAction(actions.size(), duty);
        if (null != action) {
            actions.add(action);
        }
        if (!isMileageUstaadEnabled) {
            dto.setActions(actions);
            return;
        }
        action = this.getTripPerformanceSummaryAction(actions.size(), duty);
        if (null != action) {
            actions.add(action);
        }

        dto.setActions(actions);
    }

    /**
     * True only when the duty has started, no TRIP_PERFORMANCE_SUMMARY action is recorded for it,
     * and either the duty has no activities or its first listed activity is still PLANNED. Any
     * progress on the first activity, or an existing summary action, hides the summary.
     */
    private Boolean showTripPerformanceSummary(PilotDuty duty) {
        if (!this.dutyActionValidation.checkHasStarted(duty)) {
            return false;
        }

        List<PilotAction> pilotActions = pilotActionService.findByPilotDutyId(duty.getId());
        List<PilotActivity> pilotActivities = activityService.getPilotActivitiesByDuty(duty.getId());

        if ((!CollectionUtils.isEmpty(pilotActivities)
                && !ActivityStatus.PLANNED.equals(pilotActivities.get(0).getActivityStatus()))
                || (!CollectionUtils.isEmpty(pilotActions)
                && null != pilotActions.stream()
                .filter(x -> PilotDutyActionType.TRIP_PERFORMANCE_SUMMARY
                        .equals(x.getActionType())).findFirst().orElse(null))) {
            log.info("returning false for trip performance for duty id {}", duty.getId());
            return false;
        }
        return true;
    }

    /**
     * Places the summary action at the duty's reporting node; returns null when it should not be
     * shown.
     */
    private PilotAppActionDTO getTripPerformanceSummaryAction(int sequence, PilotDuty duty) {
        if (!this.showTripPerformanceSummary(duty)) {
            return null;
        }
        return this.getActionDTO(sequence, duty.getReportingNodeId(), duty.getReportingNodeType(),
                PilotDutyActionType.TRIP_PERFORMANCE_SUMMARY);
    }

    /**
     * Offered only while the duty is neither confirmed nor started; a started duty never shows
     * accept, even if confirmation was never recorded.
     */
    private PilotAppActionDTO getDutyAcceptAction(int sequence, PilotDuty duty) {
        if (this.dutyActionValidation.checkHasConfirmed(duty) || this.dutyActionValidation.checkHasStarted(duty)) {
            return null;
        }
        return this.getActionDTO(sequence, duty.getReportingNodeId(), duty.getReportingNodeType(),
                PilotDutyActionType.DUTY_ACCEPT);
    }

    /**
     * Offered until the duty starts. At a PITSTOP reporting node it carries the hub's encoded QR
     * text and turns on the QR check, but only when a QR code exists for that hub.
     */
    private PilotAppActionDTO getDutyStartAction(int sequence, PilotDuty duty) {
        if (this.dutyActionValidation.checkHasStarted(duty)) {
            return null;
        }
        PilotAppActionDTO action = this.getActionDTO(sequence, duty.getReportingNodeId(), duty.getReportingNodeType(),
                PilotDutyActionType.DUTY_START);
        if (duty.getReportingNodeType() == NodeType.PITSTOP) {
            // QR codes are looked up by entity type "HUB" and the node id as a string, so node 7
            // is looked up as "7".
            QRCode qrCode = this.qrCodeService.getQRCode("HUB", duty.getReportingNodeId() + "");
            if (null != qrCode) {
                action.setQrString(qrCode.getTextEncoded());
                action.setQrCheck(true);
            }
        }
        return action;
    }


    /**
     * Fills only sequence, type and location; flags such as active, QR or tracking id are left for
     * the caller to set.
     */
    private PilotAppActionDTO getActionDTO(int sequence, Long nodeId, NodeType nodeType, PilotDutyActionType
            actionType) {
        PilotAppActionDTO action = new PilotAppActionDTO();
        action.setSequence(sequence);
        action.setActionType(actionType);
        action.setLocationId(nodeId);
        action.setLocationType(nodeType);
        return action;
    }

    /**
     * Translates valid location addresses into the given language when the CWH address-translation
     * property is on (default off). Translations come back as one batch and replace addresses in
     * place, so the card's own location map is changed. Addresses without a translation are handed
     * to the transliteration service and stay unchanged in this response. Any exception is logged
     * and the card is returned as far as it was translated.
     */
    private PilotAppDutyDTO translate(PilotAppDutyDTO pilotAppDutyDTO, String language) {
        boolean isCWHAddressTranslationEnabled = primePropertyService.getValueOrDefault(PrimePropertyName.PILOT_APP_ENABLE_CWH_ADDRESS_TRANSLATION, false, Boolean.class);
        if (!isCWHAddressTranslationEnabled || null == pilotAppDutyDTO || CollectionUtils.isEmpty(pilotAppDutyDTO.getLocationMap()) || StringUtils.isEmpty(language)) {
            return pilotAppDutyDTO;
        }
        try {
            Map<String, LocationDTO> locationMap = pilotAppDutyDTO.getLocationMap();
            List<String> stringsToBeTranslated = new ArrayList<>();
            // Collects addresses in a first pass so a single batch call covers the whole map;
            // invalid addresses are skipped in both passes.
            for (Map.Entry<String, LocationDTO> entry : locationMap.entrySet()) {
                String address = entry.getValue().getAddress();
                if (HelperFunctions.isAddressInvalid(address)) {
                    continue;
                }
                stringsToBeTranslated.add(address);
            }
            Map<String, String> translatedTextMap = translationService.getTranslationMap(stringsToBeTranslated, language);
            List<String> stringsToBeTransliterated = new ArrayList<>();
            for (Map.Entry<String, LocationDTO> entry : locationMap.entrySet()) {
                String address = entry.getValue().getAddress();
                if (HelperFunctions.isAddressInvalid(address)) {
                    continue;
                }
                // The lookup is by address text, so two entries with the same address both get the
                // same translation.
                if (translatedTextMap.containsKey(address)) {
                    locationMap.get(entry.getKey()).setAddress(translatedTextMap.get(address));
                } else {
                    stringsToBeTransliterated.add(address);
                }
            }
            // Receives only the addresses that lacked a translation; nothing it produces is
            // applied to this card.
            asyncLazyService.generateTransliteration(stringsToBeTransliterated, language);
        } catch (Exception e) {
            log.error("Error occurred in transliteration {}", e);
        }
        return pilotAppDutyDTO;
    }

    /**
     * Records the pilot's scrap-tyre choice on the TICKET chat bots of the last completed activity
     * of the pilot's latest duty. Only bots whose metadata holds an isScrapTyreEventReceived key
     * are changed; each gets two string flags and is saved with its metadata serialized back to
     * text. With no completed activity, nothing is written and an error is logged.
     */
    @Override
    public void submitScrapTyreResponse(boolean selectedOption) throws InvalidAccessTokenException {
        User pilot = this.pilotSessionService.getSessionPilot();
        log.info("marking scrap tyre submit response pilot {}", pilot.getId());
        PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(pilot.getId());
        PilotActivity lastActivity = activityService.getLastCompletedActivity(pilotDuty);
        if(Objects.nonNull(lastActivity)) {
            log.info("checking pilot activity {} for scrap tyre event {}", lastActivity);
            List<ChatBot> chatBots = chatBotService.findByActivityIdAndTagName(lastActivity.getId(), ChatBotTagType.TICKET);
            log.info("chatbot data for activityId {} -> {}", lastActivity.getId(), chatBots);
            for (ChatBot chatBot : chatBots) {
                Map<String, String> metadata = chatBotService.getOrCreateMetadataMap(chatBot);
                // Only the key's presence counts, so a stored value of "false" still qualifies the
                // bot.
                if (metadata.get("isScrapTyreEventReceived") != null) {
                    log.info("marked submit tyre response {} for conversationId {}", selectedOption, chatBot.getConversationId());
                    // Both flags are stored as the strings "true" or "false", matching how
                    // scrapTyreSubmittedResponse parses them.
                    metadata.put("isScrapTyreResponseSubmitted", true+"");
                    metadata.put("isScrapTyreSubmitted", selectedOption+"");
                    chatBot.setMetadata(ticketMetaDataConverter.parseMapToString(metadata));
                    chatBotService.save(chatBot);
                }
            }
        } else {
            log.error("No scarp tyre event exists for for duty {}", pilotDuty.getId());
        }
    }

    /**
     * Reports the recorded scrap-tyre choice for a TICKET conversation, without checking the
     * session. Returns false when no bot matches or the flag is absent; otherwise
     * Boolean.parseBoolean applies, so only a case-insensitive "true" gives true.
     */
    @Override
    public Boolean scrapTyreSubmittedResponse(long conversationId) {
        ChatBot chatBot = chatBotService.findByConversationId(conversationId,
                ChatBotTagType.TICKET);
        if(chatBot != null) {
            Map<String, String> metadata = chatBotService.getOrCreateMetadataMap(chatBot);
            return Boolean.parseBoolean(Optional.ofNullable(
                    metadata.get("isScrapTyreSubmitted")).orElse(Boolean.FALSE+""));
        }
        log.warn("no conversation found for conversationId {}", conversationId);
        return false;
    }
}
