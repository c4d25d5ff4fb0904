/*
 * Serves the pilot app's cashless expense screens and events. Most methods load a duty's
 * activities and activity plans, pass them to expenseServiceProcessComponent to read or write
 * expense data, then translate, add icons and reorder the results for display. Other methods build
 * vehicle context maps keyed by trip or by activity, and publish duty-accept, activity-start and
 * duty-end messages to the topic in dutyChangeEventArn. The wallet statement path turns the
 * component's statement into labelled amount blocks and a map of transactions grouped by day.
 * Translations are looked up by the English text; where the code checks the map first, a missing
 * key keeps the untranslated text.
 */
package com.dortavik.prime.tracking.pilot.common.service.cashless;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.DistanceCoveredDto;
import com.dortavik.prime.tracking.pilot.common.dto.NodeDescriptorPairDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.AppWalletStatementResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.CashContextDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.CashlessTripContext;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ClaimedExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.DutyExpenseSummaryDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpenseCard;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpenseLogDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpensePreviewDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpenseStatementDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.FixedExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.KharchaLogSectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.SubmitOrEditExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TimerInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TripExpenseBreakageDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TripExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TripWiseClaimedExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.WalletTransactionView;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.DutyLevelExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseFormDetail;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseLogRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseLogResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.WalletStatementDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.WalletTransactionDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.ActivityStartCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.DutyAcceptCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.DutyEndCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.RoundTripAmountRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleContextInfo;
import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.app.Month;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.WalletStatementDisplayLabel;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.publisher.SNSPublisherService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.HttpRequestUtils;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.DortavikDateUtil;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean behind ExpenseManagementService. Each public method is a separate entry point: none
 * depends on another having been called first, and the only shared inputs are the injected
 * collaborators and the topic property.
 */
@Slf4j
@Service
public class ExpenseManagementServiceImpl implements ExpenseManagementService {

  @Autowired private DutyService dutyService;

  @Autowired private TimerService timerService;

  @Autowired private ActivityService activityService;

  @Autowired private PrimeNodeService primeNodeService;

  @Autowired private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired private ActivityPlanService activityPlanService;

  /**
   * The validator returns the checked request object, and callers go on with that returned value
   * rather than the argument they passed in.
   */
  @Autowired private CashlessValidatorService cashlessValidatorService;

  @Autowired private HubService hubService;

  @Autowired private SNSPublisherService snsPublisherService;

  /**
   * Does the remote expense work: fetching duty and trip expenses, logs, previews, wallet
   * statements and icon maps, and building event messages. This class mostly prepares its inputs
   * and reshapes its outputs.
   */
  @Autowired private ExpenseServiceProcessComponent expenseServiceProcessComponent;

  @Autowired private UserService userService;

  @Autowired private TranslationService translationService;

  @Autowired private ClientWarehouseService clientWarehouseService;

  /**
   * Resolved from the pilot.cashless.duty.change.event.topic property. All three publishEvent
   * overloads send to this one topic, so only the message built by the component tells the event
   * kinds apart.
   */
  @Value("${pilot.cashless.duty.change.event.topic}")
  private String dutyChangeEventArn;

  private Map<String, List<WalletTransactionView>> transactions;

  public ExpenseManagementServiceImpl() {
    log.info(" tripIdToActivitiesMap getting null or empty");
  }

  /**
   * Formats the instant with the pattern "dd MMMM YYYY, hh:mm a" and splits the result on single
   * spaces into day, month name, "year,", time and AM/PM. It then swaps the month name for the
   * Month enum's text for the given language and rejoins the tokens with spaces. Only the month is
   * localized; the digits and AM/PM marker stay as formatted.
   */
  public static String getFormattedDateTimeForPilotApp(DateTime dateTime,
      @NotNull SupportedLanguage language) {
    String formatedDateTime = DortavikDateUtil.getFormattedDateTime(dateTime, "dd MMMM YYYY, hh:mm a");
    String[] split = formatedDateTime.split(" ");
    List<String> tokens = new ArrayList<>(Arrays.asList(split));
    // Index 1 is the full month name because the pattern starts with the day number followed by
    // one space.
    String monthName = tokens.get(1);
    // valueOf throws IllegalArgumentException when the formatted month name has no matching Month
    // constant. The puncture branch of getExpenseReasonDetail catches that and keeps its raw
    // display name.
    Month monthEnum = Month.valueOf(monthName.toUpperCase());
    // Month.get is keyed by the SupportedLanguage constant's name, not by its language code.
    tokens.set(1, monthEnum.get(language.name()));
    String collect = tokens.stream().collect(Collectors.joining(" "));
    return collect;
  }

  /**
   * Builds the duty summary in a fixed order: load the active duty, validate it, load its
   * activities, and fetch duty-level totals. It then merges those totals with the activities into
   * per-trip rows and attaches timer data. The advance amount and claimed-status map come straight
   * from the duty-level result.
   */
  @Override
  public DutyExpenseSummaryDto getRoundTripExpense(Long dutyId) throws PrimeException {
    PilotDuty duty = dutyService.getActiveDuty(dutyId);
    // Runs before any expense lookup, so if validation throws, nothing is fetched from the expense
    // backend.
    cashlessValidatorService.validateRequest(duty);
    List<PilotActivity> activities = activityService.getPilotActivitiesByDuty(dutyId);
    DutyLevelExpenseDto dutyLevelExpenseDto =
        expenseServiceProcessComponent.getDutyLevelExpenseInfo(dutyId, activities);
    List<TripExpenseDto> expenseDtoList =
        expenseServiceProcessComponent.getExpenseDtoList(
            activities, dutyLevelExpenseDto.getTripExpenseDtoList());
    // Timer data is keyed by the duty id and its actual completion time. For a duty still in
    // progress that time may be null, and it is passed through unchanged.
    TimerInfoDto timerInfoDto = timerService.getTimerData(duty.getId(), duty.getActualCompletionTimestamp());
    return new DutyExpenseSummaryDto(
        duty.getId(),
        dutyLevelExpenseDto.getAdvanceAmount(),
        dutyLevelExpenseDto.getClaimedAmountStatusMap(),
        expenseDtoList,
        timerInfoDto);
  }

  /**
   * Builds a route string such as "W1→P1→W2" from the start and end nodes of the given activities,
   * in list order, so callers must pass them already sorted. Only pitstop and client-warehouse
   * nodes are kept, and a node equal by key to the one just before it is skipped. Example: nodes
   * [W1, P1] and [P1, W2] flatten to W1, P1, P1, W2 and yield "W1→P1→W2". A node that comes back
   * later, as in W1, P1, W1, is shown again. An empty or fully filtered list gives an empty
   * string.
   */
  @Override
  public String getRouteDisplayName(List<PilotActivity> sortedActivityList) {
    String delimiter = "→";
    Set<NodeType> allowedNodeTypes =
        new HashSet<>(Arrays.asList(NodeType.PITSTOP, NodeType.CLIENT_WAREHOUSE));
    List<NodeDto> nodeDtoList = new ArrayList<>();
    for (PilotActivity activity : sortedActivityList) {
      nodeDtoList.addAll(activity.getStartAndEndNodes());
    }
    // Filtering happens before duplicate collapsing, so two identical warehouses split only by a
    // hub or other node type still collapse into one.
    nodeDtoList =
        nodeDtoList
            .stream()
            .filter(x -> allowedNodeTypes.contains(x.getNodeType()))
            .collect(Collectors.toList());
    String prev = "";
    String retVal = "";
    for (int i = 0; i < nodeDtoList.size(); i++) {
      // prev holds the key of the node last appended, so only consecutive repeats are dropped and
      // non-adjacent returns are kept.
      if (!prev.equals(nodeDtoList.get(i).getKey())) {
        // Puts the arrow before every name except the one at list position 0, so the string never
        // starts with a delimiter.
        if (i > 0 && i <= nodeDtoList.size() - 1) {
          retVal = retVal.concat(delimiter);
        }
        NodeDto currNode = nodeDtoList.get(i);
        prev = currNode.getKey();
        // One display-name lookup per emitted node; collapsed duplicates cost no extra call.
        retVal =
            retVal.concat(
                primeNodeService.getDisplayStringFromTypeAndId(
                    currNode.getNodeType(), currNode.getNodeId()));
      }
    }
    return retVal;
  }

  @Override
  public Double getRoundTripRequiredAmount(Long dutyId) {
    return expenseServiceProcessComponent.getRoundTripRequiredAmount(dutyId);
  }

  /**
   * Loads the duty's activities and builds the amount request from them; it adds nothing else to
   * the shared builder.
   */
  @Override
  public RoundTripAmountRequestDto getRoundTripAmountRequestDtoByDutyId(Long dutyId) {
    List<PilotActivity> activities = activityService.getPilotActivitiesByDuty(dutyId);
    return getRoundTripAmountRequestDto(activities, dutyId);
  }

  /**
   * Collects route inputs for the duty. The vehicle tracking id comes from the first active plan
   * of the first activity, and the vehicle number from the first activity that has one. The start
   * time is the first activity's actual start and the end time is the last activity's actual
   * completion. With a null or empty activity list all of these stay null, but node descriptors
   * and the pilot's home node are still looked up. The third constructor argument is always passed
   * as null here.
   */
  @Override
  public RoundTripAmountRequestDto getRoundTripAmountRequestDto(
      List<PilotActivity> activities, Long dutyId) {
    Long vntId = null;
    String vehicleNumber = null;
    DateTime startTime = null;
    DateTime endTime = null;
    User user = null;
    if (!CollectionUtils.isEmpty(activities)) {
      // Requires the first activity to have at least one active plan; that first plan's tracking
      // id then stands for the whole duty.
      List<PilotActivityPlan> plans =
          activityPlanService.findAllActivePlanByPilotActivityId(activities.get(0).getId());
      vntId = plans.get(0).getVehicleNodeTrackingId();
      List<PilotActivity> activitiesWithVehicle =
          activities.stream().filter(x -> x.getVehicleNumber() != null).collect(Collectors.toList());
      // Activities without a vehicle number are skipped, so a later activity can supply the number
      // when the first has none.
      vehicleNumber =
          activitiesWithVehicle.size() != 0 ? activitiesWithVehicle.get(0).getVehicleNumber() : null;
      // Start and end are read from the first and last list positions, so the list is expected in
      // time order.
      startTime = activities.get(0).getActualStartTimestamp();
      endTime = activities.get(activities.size() - 1).getActualCompletionTime();
    }
    // Called even when no activities were given, in which case the tracking id passed is null.
    List<NodeDescriptorPairDTO> nodeDescriptors =
        expenseServiceProcessComponent.getNodeDescriptors(vntId);
    // The duty is looked up again only to find its pilot. When no active duty comes back, the user
    // stays null and so does the home node.
    PilotDuty activeDuty = dutyService.getActiveDuty(dutyId);
    if (activeDuty != null) {
      user = userService.findById(activeDuty.getPilotId());
    }
    return new RoundTripAmountRequestDto(
        vehicleNumber,
        nodeDescriptors,
        null,
        getUserHomeDto(user),
        startTime,
        endTime);
  }

  /**
   * Resolves the pilot's current location to a hub node for the request, or returns null when
   * there is no user.
   */
  private NodeDto getUserHomeDto(User user) {
    if (user == null) {
      return null;
    }
    return hubService.getNodeDto(user.getCurrentLocation());
  }

  /**
   * Fetches a trip's expense breakdown and localizes it in place before returning it. Claimed
   * expenses get translated remarks, a type display name and a combined "Type:Name" display name.
   * Reason options in each category get a translated display name and an icon URL, and the claimed
   * list is then sorted. The translation map is built by the component from the language and the
   * breakdown itself, so it only covers strings present in this response.
   */
  @Override
  public TripExpenseBreakageDto getTripLevelExpenseBreakageAux(
      Long tripId, Long dutyId, String language) {
    TripExpenseBreakageDto expenseBreakage =
        expenseServiceProcessComponent.getTripLevelExpenseBreakage(tripId, dutyId);
    log.info("getTripLevelExpenseBreakageAux fetched expense from cashbook {}", language);
    Map<String, String> translationMap =
        expenseServiceProcessComponent.getTranslatedStringMap(language, expenseBreakage);
    Map<String, String> iconNameToUrlMap = expenseServiceProcessComponent.getExpenseTypeIconUrlMap();
    log.info(
        "getTripLevelExpenseBreakageAux translate remarks and expense name {}, {}",
        translationMap,
        iconNameToUrlMap);
    if (!CollectionUtils.isEmpty(expenseBreakage.getClaimedExpenseDtoList())) {
      expenseBreakage
          .getClaimedExpenseDtoList()
          .forEach(
              x -> {
                // Remarks are replaced only when a translation exists; otherwise the original
                // remark stays.
                if (x.getRemarks() != null && translationMap.containsKey(x.getRemarks())) {
                  x.setRemarks(translationMap.get(x.getRemarks()));
                }
                // expenseType must be non-null here. Underscores become spaces both for lookup and
                // for the untranslated fallback, so "TOLL_TAX" with no translation displays as
                // "TOLL TAX".
                String expenseTypeFormattedString = x.getExpenseType().replace("_", " ");
                // The name is looked up with underscores turned into spaces. The untranslated
                // fallback further down uses the raw name, underscores included.
                String expenseNameTranslatedString =
                    x.getExpenseName() != null
                        ? translationMap.get(x.getExpenseName().replace("_", " "))
                        : null;
                String expenseTypeTranslatedString = translationMap.get(expenseTypeFormattedString);
                x.setExpenseTypeDisplayName(
                    expenseTypeTranslatedString != null
                        ? expenseTypeTranslatedString
                        : expenseTypeFormattedString);
                // With a translated name, both the display name and the name become translated,
                // for example "FUEL:<translated name>".
                if (expenseNameTranslatedString != null) {
                  x.setExpenseDisplayName(
                      x.getExpenseTypeDisplayName().concat(":").concat(expenseNameTranslatedString));
                  x.setExpenseName(expenseNameTranslatedString);
                } else if (x.getExpenseName() != null) {
                  x.setExpenseDisplayName(x.getExpenseTypeDisplayName().concat(":").concat(x.getExpenseName()));
                } else if (x.getExpenseName() == null) {
                  x.setExpenseDisplayName(x.getExpenseTypeDisplayName());
                }
                // An expense with no name takes its display name as its name, so the name is
                // non-null afterwards. For example, type "TOLL_TAX" with no name gives name and
                // display "TOLL TAX".
                if (x.getExpenseName() == null) {
                  x.setExpenseName(x.getExpenseDisplayName());
                }
              });
    }
    log.info("getTripLevelExpenseBreakageAux translate display name and url for the icons");
    if (!CollectionUtils.isEmpty(expenseBreakage.getExpenseCategoryToReasonListMap())) {
      expenseBreakage
          .getExpenseCategoryToReasonListMap()
          .forEach(
              (category, reasonDtoList) ->
                  reasonDtoList
                      .stream()
                      .forEach(
                          x -> {
                            // Uses the same spaced lookup key as the claimed expenses, but the
                            // fallback here is the raw type with underscores, unlike the
                            // claimed-expense fallback.
                            String display = translationMap.get(x.getExpenseType().replace('_', ' '));
                            x.setDisplayName(
                                display != null ? display : x.getExpenseType());
                            // The icon map is keyed by the raw expense type; a type with no entry
                            // gets a null icon URL.
                            x.setIconUrl(iconNameToUrlMap.get(x.getExpenseType()));
                          }));
    }
    if (expenseBreakage.getClaimedExpenseDtoList() != null) {
      // Sorts in place by ClaimedExpenseDto's natural ordering, on the list held by the returned
      // DTO.
      Collections.sort(expenseBreakage.getClaimedExpenseDtoList());
    }
    return expenseBreakage;
  }

  @Override
  public SubmitOrEditExpenseDto submitOrUpdateExpenseDtoAux(
      SubmitOrEditExpenseDto submitOrEditExpenseDto) throws PrimeException {
    // The pilot id always comes from the current HTTP request and overwrites any value sent in the
    // body, before validation sees the DTO.
    submitOrEditExpenseDto.setPilotId(HttpRequestUtils.getPilotId());
    return submitOrUpdateExpenseDto(
        cashlessValidatorService.validateSubmitOrEditExpenseDto(submitOrEditExpenseDto));
  }

  /**
   * Sends the validated DTO to the expense backend and returns whatever the component returns,
   * unchanged.
   */
  private SubmitOrEditExpenseDto submitOrUpdateExpenseDto(
      SubmitOrEditExpenseDto submitOrEditExpenseDto) throws PrimeException {
    return expenseServiceProcessComponent.updateIntoCashExpenseService(submitOrEditExpenseDto);
  }

  /**
   * Fetches the expense form options for a duty. It validates the request, requires at least one
   * activity, and builds and validates the duty's round-trip route context before attaching it as
   * the section detail. It then asks the component for form details and decorates them with
   * payment-mode icons and localized display names. The language used for translation and date
   * formatting is read from the current HTTP request.
   */
  @Override
  public List<ExpenseFormDetail> getExpenseReasonDetail(
      ExpenseDetailRequestDto expenseDetailRequestDto, String language)
      throws PrimeException {
    expenseDetailRequestDto =
        cashlessValidatorService.validateReasonDetailDto(expenseDetailRequestDto);
    List<PilotActivity> activities =
        activityService.getPilotActivitiesByDuty(expenseDetailRequestDto.getDutyId());
    // A duty with no activities has no route context to send, so this is an error rather than an
    // empty result.
    if (CollectionUtils.isEmpty(activities)) {
      throw new PrimeException("Activities getting null on given dutyId");
    }
    RoundTripAmountRequestDto amountRequestDto =
        getRoundTripAmountRequestDto(activities, expenseDetailRequestDto.getDutyId());
    amountRequestDto = cashlessValidatorService.validateRoundTripAmountRequestDto(amountRequestDto);
    expenseDetailRequestDto.setSectionDetail(amountRequestDto);
    List<ExpenseFormDetail> expenseFormDetail =
        expenseServiceProcessComponent.getExpenseReasonDetailFromCashbook(expenseDetailRequestDto);
    if (!CollectionUtils.isEmpty(expenseFormDetail)) {
      // Null entries are skipped when collecting the texts to translate, so one batch translation
      // call covers every display name.
      List<String> displayNames =
          expenseFormDetail
              .stream()
              .filter(x -> x != null)
              .map(x -> x.getDisplayName())
              .collect(Collectors.toList());
      Map<String, String> paymentModeToIconUrlMap =
          expenseServiceProcessComponent.getPaymentModeToIconUrlMap();
      Map<String, String> translationMap =
          translationService.getTranslationMap(displayNames, HttpRequestUtils.getLanguage());
      expenseFormDetail.forEach(
          formDetail -> {
            // The icon is keyed by the payment mode enum's name; a form with no mode or no mapped
            // icon keeps whatever icon it already had.
            if (formDetail.getPaymentModeType() != null) {
              String paymentMethod = formDetail.getPaymentModeType().name();
              if (paymentModeToIconUrlMap.containsKey(paymentMethod)) {
                formDetail.setIconUrl(paymentModeToIconUrlMap.get(paymentMethod));
              }
            }
          });
      expenseFormDetail.forEach(
          formDetail -> {
            // Compared after upper-casing, so "puncture" in any case takes this branch;
            // expenseType must be non-null.
            if ("PUNCTURE".equals(formDetail.getExpenseType().toUpperCase())) {
              try {
                // For puncture entries the display name holds epoch milliseconds as text, and it
                // is replaced by a localized date and time. If parsing or the month lookup fails,
                // a warning is logged and the raw text stays.
                formDetail.setDisplayName(
                    getFormattedDateTimeForPilotApp(
                        new DateTime(Long.valueOf(formDetail.getDisplayName())),
                        SupportedLanguage.getLanguageByCode(HttpRequestUtils.getLanguage())));
              } catch (Exception e) {
                log.warn(
                    "unable to modify display name for puncture type, formDetail : {}, error : {}",
                    formDetail,
                    e.getMessage());
              }
            } else if (translationMap.containsKey(formDetail.getDisplayName())) {
              formDetail.setDisplayName(translationMap.get(formDetail.getDisplayName()));
            }
          });
    }
    return expenseFormDetail;
  }

  @Override
  public void publishEvent(DutyAcceptCashlessEvent event) {
    if (event == null) {
      log.info("Duty accept event getting null");
      return;
    }
    String messageId =
        snsPublisherService.publish(
            dutyChangeEventArn, expenseServiceProcessComponent.getDutyAcceptMessage(event));
    log.info(
        "Duty Accept: on duty accept, publishing event to the cashbook[] : {} message published  id"
            + " : {}",
        event.toString(),
        messageId);
  }

  /**
   * Builds route and vehicle context for each requested trip. Activities are grouped by trip and
   * sorted by actual start, and plans are grouped by activity and sorted by node sequence. For
   * each activity that has plans, one detail is recorded: a 1-based sequence, the first plan's
   * tracking id, vehicle info and distance covered. Only trips with at least one detail appear in
   * the result, each with node descriptors fetched from its first detail's tracking id. A trip id
   * listed twice is processed twice, and the later entry overwrites the earlier one.
   */
  @Override
  public Map<Long, CashlessTripContext> getCashlessExpenseTripContext(List<Long> tripIds) {
    Map<Long, CashlessTripContext> processTripContextHashMap = new HashMap<>();
    Map<Long, CashlessTripContext> responseTripContxtMap = new HashMap<>();
    log.info(" list of tripId associated {}", tripIds);
    List<PilotActivity> pilotActivities = activityService.getPilotActivities(tripIds);
    // Grouping with a sorting collector makes get(0) of each group the plan with the lowest node
    // sequence.
    Map<Long, List<PilotActivityPlan>> mapOfActivityIdToPlans =
        activityPlanService
            .findAllActivePlanByPilotActivityIdIn(
                pilotActivities.stream().map(z -> z.getId()).collect(Collectors.toList()))
            .stream()
            .collect(
                Collectors.groupingBy(
                    x -> x.getPilotActivityId(),
                    CommonUtils.toSortedArrayList(Comparator.comparing(PilotActivityPlan::getNodeSequence))));
    log.info(" list of activity associated with trip Id {}", pilotActivities);
    // Activities are ordered by actual start time, so sequence numbers follow the order the pilot
    // actually did them.
    Map<Long, List<PilotActivity>> tripIdToActivitiesMap =
        pilotActivities
            .stream()
            .collect(
                Collectors.groupingBy(
                    x -> x.getPilotTripId(),
                    CommonUtils.toSortedArrayList(Comparator.comparing(PilotActivity::getActualStartTimestamp))));
    log.info(" map of tripId and activities {}", tripIdToActivitiesMap);
    // If none of the trips has activities, the result is an empty map.
    if (!CollectionUtils.isEmpty(tripIdToActivitiesMap)) {
      tripIds.forEach(
          tripId -> {
            List<CashContextDetailDto> cashContextDetailDtos = new ArrayList<>();
            if (!CollectionUtils.isEmpty(tripIdToActivitiesMap.get(tripId))) {
              // Counts only activities that have plans. For activities A (plans), B (no plans) and
              // C (plans), A gets 1 and C gets 2.
              Long activitySequence = 1L;
              for (PilotActivity pilotActivity : tripIdToActivitiesMap.get(tripId)) {
                if (!CollectionUtils.isEmpty(mapOfActivityIdToPlans.get(pilotActivity.getId()))) {
                  Long activityId = pilotActivity.getId();
                  Long vntId =
                      mapOfActivityIdToPlans.get(activityId).get(0).getVehicleNodeTrackingId();
                  // One vehicle lookup per activity, each with a single tracking id; a missing
                  // entry leaves the vehicle info null.
                  Map<Long, VehicleContextInfo> vehicleInformationByVntIds =
                      vehicleTrackingTriggerService.getVehicleInformationByVntIds(
                          Collections.singletonList(vntId));
                  VehicleContextInfo vehicleContextInfo = null;
                  if (!CollectionUtils.isEmpty(vehicleInformationByVntIds)) {
                    vehicleContextInfo = vehicleInformationByVntIds.get(vntId);
                  }
                  DistanceCoveredDto distanceDto =
                      activityService.getDistanceCoveredOnActivity(pilotActivity);
                  cashContextDetailDtos.add(
                      CashContextDetailDto.builder()
                          .activitySequence(activitySequence)
                          .activityId(activityId)
                          .vntId(vntId)
                          .tripId(tripId)
                          .activityDistanceCovered(
                              null != distanceDto
                                  ? null != distanceDto.getGpsDistance()
                                          && 0d != distanceDto.getGpsDistance().doubleValue()
                                      ? distanceDto.getGpsDistance()
                                      : distanceDto.getHistoricalDistance()
                                  : null)
                          .vehicleContextInfo(vehicleContextInfo)
                          .build());
                  activitySequence++;
                }
              }
              // Stored even when no activity had plans; such a trip has an empty detail list and
              // is dropped in the second pass.
              processTripContextHashMap.put(
                  tripId, CashlessTripContext.builder().cashContextDetailDtos(cashContextDetailDtos).build());
            } else {
              // Reached when the trip has no activities at all; the trip gets no context entry.
              log.info(
                  "Getting plans null for activities {}", tripIdToActivitiesMap.get(tripId));
            }
          });
      if (!CollectionUtils.isEmpty(processTripContextHashMap)) {
        tripIds.forEach(
            x -> {
              CashlessTripContext cashlessTripContext = processTripContextHashMap.get(x);
              if (null != cashlessTripContext
                  && !CollectionUtils.isEmpty(cashlessTripContext.getCashContextDetailDtos())) {
                // Node descriptors come from the first recorded activity, the earliest one with
                // plans, and stand for the whole trip.
                List<NodeDescriptorPairDTO> nodeDescriptors =
                    expenseServiceProcessComponent.getNodeDescriptors(
                        cashlessTripContext.getCashContextDetailDtos().get(0).getVntId());
                cashlessTripContext.setNodeDescriptorPairDTOS(nodeDescriptors);
                // The response holds a freshly built context carrying the same detail list and the
                // descriptors.
                responseTripContxtMap.put(
                    x,
                    CashlessTripContext.builder()
                        .cashContextDetailDtos(
                            cashlessTripContext
                                .getCashContextDetailDtos())
                        .nodeDescriptorPairDTOS(nodeDescriptors)
                        .build());
              }
            });
      }
    }
    return responseTripContxtMap;
  }

  /**
   * Returns the pilot's expense log cards. Each card whose duty is active and completed gets timer
   * data, an end timestamp and one route section per trip. Cards are then ordered latest-ended
   * first, with cards lacking an end time last. When the pilot has a confirmed duty in progress,
   * the first card with no transaction type is made editable and moved to the top. A null response
   * or empty card list is returned as is.
   */
  @Override
  public ExpenseLogResponseDto getExpenseLogStatement(
      ExpenseLogRequestDto expenseLogRequestDto, String language) throws PrimeException {
    expenseLogRequestDto = cashlessValidatorService.validateExpenseLogRequest(expenseLogRequestDto);
    ExpenseLogResponseDto response =
        expenseServiceProcessComponent.getExpenseLog(expenseLogRequestDto);
    log.info("statement log response from cashbook", response);
    if (response != null && !CollectionUtils.isEmpty(response.getExpenseLogList())) {
      List<Long> dutyIds =
          response
              .getExpenseLogList()
              .stream()
              .filter(x -> x.getDutyId() != null)
              .map(x -> x.getDutyId())
              .collect(Collectors.toList());
      log.info(" Duty information  of requested pilotId {} {}", expenseLogRequestDto.getPilotId(), dutyIds);
      // Only active duties are loaded, so cards for inactive duties find no match below and keep
      // no end time.
      List<PilotDuty> pilotDuties = dutyService.findByIdInAndIsActiveIsTrue(dutyIds);
      if (CollectionUtils.isEmpty(pilotDuties)) {
        throw new PrimeException("No duties attached with the statement");
      }
      log.info(" Duty information  of requested pilotId {}  with duties {}", expenseLogRequestDto.getPilotId(), pilotDuties);
      // Indexes duties by id for lookup per card.
      Map<Long, PilotDuty> dutyIdToDutyMap =
          pilotDuties
              .stream()
              .filter(x -> x != null)
              .collect(
                  Collectors.toMap(
                      x -> x.getId(),
                      x -> x));
      if (CollectionUtils.isEmpty(dutyIdToDutyMap)) {
        throw new PrimeException("No duties attached with the statement");
      }
      response
          .getExpenseLogList()
          .forEach(
              x -> {
                PilotDuty pilotDuty = dutyIdToDutyMap.get(x.getDutyId());
                log.info(" duty in statement log {}", pilotDuty);
                // A card whose duty is missing or not yet completed gets no timer, end time or
                // sections, and later sorts to the bottom.
                if (pilotDuty != null && pilotDuty.getActualCompletionTimestamp() != null) {
                  TimerInfoDto timerInfoDto = timerService.getTimerData(
                      pilotDuty.getId(), pilotDuty.getActualCompletionTimestamp());
                  if (timerInfoDto != null) {
                    x.setTimerInfoDto(timerInfoDto);
                  }
                  x.setDutyEndTimeStamp(pilotDuty.getActualCompletionTimestamp().getMillis());
                  List<PilotActivity> activities =
                      activityService.getPilotActivitiesByDuty(x.getDutyId());
                  log.info(" activity list in statement log {}", activities);
                  if (!CollectionUtils.isEmpty(activities)) {
                    // Activities are grouped per trip and sorted by id, so each route string
                    // follows activity id order rather than start time.
                    Map<Long, List<PilotActivity>> tripIdToActivitiesMap =
                        activities
                            .stream()
                            .filter(y -> y.getPilotTripId() != null)
                            .collect(
                                Collectors.groupingBy(
                                    y -> y.getPilotTripId(),
                                    CommonUtils.toSortedArrayList(
                                        Comparator.comparing(PilotActivity::getId))));
                    log.info(" tripId activity map list in statement log {}", tripIdToActivitiesMap);
                    if (!CollectionUtils.isEmpty(tripIdToActivitiesMap)) {
                      // One section per trip with a non-empty group. groupingBy here uses a
                      // HashMap, so sections follow map iteration order, not trip id order.
                      List<KharchaLogSectionDto> sectionList =
                          tripIdToActivitiesMap
                              .values()
                              .stream()
                              .filter(z -> !CollectionUtils.isEmpty(z))
                              .map(
                                  z ->
                                      KharchaLogSectionDto.builder()
                                          .tripId(z.get(0).getPilotTripId())
                                          .routeDisplay(getRouteDisplayName(z))
                                          .build())
                              .collect(Collectors.toList());
                      x.setSectionInfo(sectionList);
                      log.info(" route map list in statement log {}", sectionList);
                    }
                  }
                } else {
                  log.info(" Duty information  of requested pilotId, not found dutyId {}", x.getDutyId());
                }
              });

      if (!CollectionUtils.isEmpty(response.getExpenseLogList())) {
        // nullsFirst ascending, then reversed, gives descending end time with null end times last.
        // For example, end times 5, null and 9 become 9, 5, null.
        response.getExpenseLogList().sort(Comparator.comparing(
                ExpenseCard::getDutyEndTimeStamp, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
        PilotDuty duty = dutyService.getLastDutyByPilotIdAndStatusIn(expenseLogRequestDto.getPilotId(),
                PilotDutyState.IN_PROGRESS);
        // Only a confirmed in-progress duty unlocks editing; otherwise the time-sorted order is
        // kept and no card is editable here.
        if (duty != null && duty.getIsConfirmed()) {
          // Move the first card without a transaction type to the top and make it editable
          int index = 0;
          // Finds the first card with no transaction type. If every card has one, nothing moves.
          while(index < response.getExpenseLogList().size()
                  && null != response.getExpenseLogList().get(index).getTransactionType()) {
            index ++;
          }
          if (index < response.getExpenseLogList().size()) {
            ExpenseCard expenseCard = response.getExpenseLogList().get(index);
            expenseCard.setIsEditable(Boolean.TRUE);
            // Remove then insert at 0 shifts the earlier cards down by one. For cards c1 (typed),
            // c2 (untyped) and c3, the order becomes c2, c1, c3.
            response.getExpenseLogList().remove(index);
            response.getExpenseLogList().add(0, expenseCard);
          }
        }
      }
      log.info(" Duty information of requested pilotId {}  with response {}", response);
      return response;
    }
    return response;
  }

  /**
   * Fetches a single expense preview. The backend map is keyed by the expense id as a string, so
   * the entry is read with String.valueOf. A non-empty map without that key returns null rather
   * than throwing.
   */
  @Override
  public ExpensePreviewDto getExpensePreview(Long expenseId, String language)
      throws PrimeException {
    if (expenseId == null) {
      throw new PrimeException("expenseId cannot be null");
    }
    Map<String, ExpensePreviewDto> map =
        expenseServiceProcessComponent.getExpensePreviewById(expenseId);
    if (CollectionUtils.isEmpty(map)) {
      throw new PrimeException("Getting empty information from cashbook");
    }
    log.info("Expense detail getting from cashbook {}", map);
    return map.get(String.valueOf(expenseId));
  }

  /**
   * Builds the statement detail for a duty and its listed trips. It validates the duty, fetches
   * duty-level expenses, and groups the merged per-trip expense rows by trip id. Then, for each
   * requested trip in request order, it pairs that trip's localized claimed expenses with its
   * first expense row, or null when the trip has none. Each trip costs one breakdown call through
   * getTripLevelExpenseBreakageAux.
   */
  @Override
  public ExpenseStatementDetailDto getExpenseLogDetailById(
      ExpenseLogDetailRequestDto expenseLogRequestDto, String language)
      throws PrimeException {
    // Both a duty id and a non-empty trip id list are required; either missing throws before any
    // lookup.
    if (null == expenseLogRequestDto
        || null == expenseLogRequestDto.getDutyId()
        || CollectionUtils.isEmpty(expenseLogRequestDto.getTripIds())) {
      throw new PrimeException("Please provide valid duty id");
    }
    PilotDuty duty = dutyService.getActiveDuty(expenseLogRequestDto.getDutyId());
    log.info(" statement detail duty {}", duty);
    cashlessValidatorService.validateRequest(duty);
    List<PilotActivity> activities =
        activityService.getPilotActivitiesByDuty(expenseLogRequestDto.getDutyId());
    log.info(" statement detail activity {}", duty);
    DutyLevelExpenseDto dutyLevelExpenseDto =
        expenseServiceProcessComponent.getDutyLevelExpenseInfo(
            expenseLogRequestDto.getDutyId(), activities);
    log.info(" statement detail fetch from cashbook whereas dutyLevelExpenseDto {}", dutyLevelExpenseDto);
    List<TripExpenseDto> expenseDtoList =
        expenseServiceProcessComponent.getExpenseDtoList(
            activities, dutyLevelExpenseDto.getTripExpenseDtoList());
    log.info(" statement detail expenseDtoList {}", expenseDtoList);
    Map<Long, List<TripExpenseDto>> tripIdToTripExpenseListMap =
        expenseDtoList
            .stream()
            .collect(
                Collectors.groupingBy(
                    x -> x.getTripId(),
                    CommonUtils.toSortedArrayList(Comparator.comparing(TripExpenseDto::getTripId))));
    log.info(" statement detail tripIdToTripExpenseListMap {}", tripIdToTripExpenseListMap);
    List<TripWiseClaimedExpenseDto> tripWiseClaimedExpenseDtos = new ArrayList<>();
    for (Long tripId : expenseLogRequestDto.getTripIds()) {
      TripExpenseBreakageDto expenseBreakage =
          getTripLevelExpenseBreakageAux(
              tripId, expenseLogRequestDto.getDutyId(), language);
      List<ClaimedExpenseDto> claimedExpenseDtoList = expenseBreakage.getClaimedExpenseDtoList();
      tripWiseClaimedExpenseDtos.add(
          TripWiseClaimedExpenseDto.builder()
              .claimedExpenseDtos(claimedExpenseDtoList)
              .tripExpenseDto(
                  CollectionUtils.isEmpty(tripIdToTripExpenseListMap.get(tripId))
                      ? null
                      : tripIdToTripExpenseListMap.get(tripId).get(0))
              .build());
    }
    log.info(" statement detail tripWiseClaimedExpenseDtos {}", tripWiseClaimedExpenseDtos);
    return ExpenseStatementDetailDto.builder()
        .claimedAmountStatusMap(dutyLevelExpenseDto.getClaimedAmountStatusMap())
        .tripWiseClaimedExpenseDtos(tripWiseClaimedExpenseDtos)
        .build();
  }

  @Override
  public DutyExpenseSummaryDto getDutyExpenseSummaryDto(PilotDuty duty) {
    try {
      if (duty == null) return null;
      return getRoundTripExpense(duty.getId());
    } catch (Exception e) {
      log.error("Error while fetching round trip expense: dutyId {}, error : {},", duty, e.getMessage());
      return null;
    }
  }

  @Override
  public void publishEvent(ActivityStartCashlessEvent event) {
    if (event == null) {
      log.info("Activity start event getting null");
      return;
    }
    String messageId =
        snsPublisherService.publish(
            dutyChangeEventArn, expenseServiceProcessComponent.getActivityStartEvent(event));
    log.info(
        "Activity start: on activity start, publishing event to the cashbook[] : {} message"
            + " published  id : {}",
        event.toString(),
        messageId);
  }

  /**
   * Builds context keyed by activity id, not trip id. Plans come from the start-tracking lookup,
   * and vehicle info for all their tracking ids is fetched in one batch. Each plan gets a context
   * with a single detail (tracking id, activity id, vehicle info; no sequence, trip or distance)
   * and its own node descriptors, which costs one descriptor call per plan. If two plans share an
   * activity id, the later one overwrites the earlier.
   */
  @Override
  public Map<Long, CashlessTripContext> getCashlessExpenseActivityContext(List<Long> activityIds) {
    if (CollectionUtils.isEmpty(activityIds)) {
      log.info("Received empty activityIds to fetch activity context");
      // Returns an immutable empty map without calling any service.
      return Collections.emptyMap();
    }
    List<PilotActivityPlan> activityPlans =
        activityPlanService.getStartTrackingIdsForActivityIds(activityIds);
    List<Long> vntIds =
        activityPlans
            .stream()
            .map(PilotActivityPlan::getVehicleNodeTrackingId)
            .collect(Collectors.toList());
    Map<Long, VehicleContextInfo> vehicleInformationByVntIds =
        vehicleTrackingTriggerService.getVehicleInformationByVntIds(vntIds);
    Map<Long, CashlessTripContext> contextMap = new HashMap<>();
    for (PilotActivityPlan pilotActivityPlan : activityPlans) {
      log.info(
          "Fetching activity context using pilotActivityPlan id {}", pilotActivityPlan.getId());
      CashContextDetailDto cashContextDetailDto =
          CashContextDetailDto.builder()
              .vntId(pilotActivityPlan.getVehicleNodeTrackingId())
              .activityId(pilotActivityPlan.getPilotActivityId())
              .vehicleContextInfo(
                  !CollectionUtils.isEmpty(vehicleInformationByVntIds)
                      ? vehicleInformationByVntIds.get(pilotActivityPlan.getVehicleNodeTrackingId())
                      : null)
              .build();
      List<NodeDescriptorPairDTO> nodeDescriptors =
          expenseServiceProcessComponent.getNodeDescriptors(
              pilotActivityPlan.getVehicleNodeTrackingId());
      contextMap.put(
          pilotActivityPlan.getPilotActivityId(),
          CashlessTripContext.builder()
              .cashContextDetailDtos(Collections.singletonList(cashContextDetailDto))
              .nodeDescriptorPairDTOS(nodeDescriptors)
              .build());
    }
    return contextMap;
  }

  @Override
  public Boolean checkForLoadingAndUnloadingCharge(
      Long vntId, Long nodeId, ClientWarehouseType cwhType) {
    VehicleNodeTrackingDto vntDto =
        vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vntId);
    DetentionType detentionType = clientWarehouseService.getDetentionType(cwhType);
    // Missing tracking data means no decision can be made, so the answer is false.
    if (null == vntDto || null == vntDto.getNodeId() || null == vntDto.getVehicleNumber()) {
      log.info("Getting nodeId as null so not able to send notification for pilot for nodeId {}", nodeId);
      return false;
    }
    Boolean loadingUnloadingChargeToBePaid =
        expenseServiceProcessComponent.isLoadingUnloadingChargeToBePaid(
            vntDto.getNodeId(), detentionType, vntDto.getVehicleNumber());
    log.info("is loadingUnloading sms to be sent {}", loadingUnloadingChargeToBePaid);
    // A null answer from the component is treated as false.
    return null != loadingUnloadingChargeToBePaid ? loadingUnloadingChargeToBePaid : false;
  }

  @Override
  public void publishEvent(DutyEndCashlessEvent dutyEndCashlessEvent) {
    if (dutyEndCashlessEvent == null) {
      log.info("Duty end event getting null");
      return;
    }
    String messageId =
        snsPublisherService.publish(
            dutyChangeEventArn, expenseServiceProcessComponent.getDutyEndEvent(dutyEndCashlessEvent));
    log.info(
        "Duty End: on duty end, publishing event to the cashbook[] : {} message published  id : {}",
        dutyEndCashlessEvent.toString(),
        messageId);
  }

  @Override
  public FixedExpenseDto getFixedExpenseForDisplay(Long userId) {
    PilotActivity pilotActivity =
        activityService.getLatestActivityByPilotIdAndStatus(userId, ActivityStatus.IN_PROGRESS);
    if (null != pilotActivity) {
      return expenseServiceProcessComponent.getFixedExpenseOnActivity(pilotActivity.getId());
    }
    return null;
  }

  /**
   * Same as getWalletStatement, plus highlighting. The statement window comes from
   * pilotAppInputDto, and the duty id is used only to choose which transaction to highlight. A
   * null duty id returns null before any backend call.
   */
  @Override
  public AppWalletStatementResponseDto getWalletStatementForDuty(
      Long dutyId,
      PilotAppInputDto pilotAppInputDto,
      Double amountNeedToHighlight,
      String language) {
    if (null == dutyId) {
      log.info("Duty Id is null for the request");
      return null;
    }
    WalletStatementDto response =
        expenseServiceProcessComponent.getWalletStatementForUser(
            pilotAppInputDto.getPilotId(),
            pilotAppInputDto.getStartTimestamp(),
            pilotAppInputDto.getEndTimestamp());
    // No statement yields a response holding only the translated empty-state message, with no
    // amount blocks and no highlighting.
    if (null == response) {
      log.info("No wallet statement response for dutyId {}", dutyId);
      AppWalletStatementResponseDto appWalletStatementResponseDto =
          new AppWalletStatementResponseDto();
      appWalletStatementResponseDto.setEmptyWalletResponseMsg(
          translationService.getTranslatedString(
              "Transactions done on your code will be visible here",
              getTranslationMapForWalletStatement(language)));
      return appWalletStatementResponseDto;
    }
    AppWalletStatementResponseDto walletStatementResponseDto =
        getAppWalletStatementResponse(response, language);
    // Runs after the views are built because it matches on their display values, such as the duty
    // id string and the type value.
    setHighlightedTransactionForApp(walletStatementResponseDto, amountNeedToHighlight, dutyId);
    return walletStatementResponseDto;
  }

  /**
   * Fetches the pilot's wallet statement for the requested time window. The result is either a
   * translated empty-state response or the full labelled statement, with no highlighting.
   */
  @Override
  public AppWalletStatementResponseDto getWalletStatement(
      PilotAppInputDto pilotAppInputDto, String language) {
    WalletStatementDto response =
        expenseServiceProcessComponent.getWalletStatementForUser(
            pilotAppInputDto.getPilotId(),
            pilotAppInputDto.getStartTimestamp(),
            pilotAppInputDto.getEndTimestamp());
    if (null == response) {
      log.info("No wallet statement response for user {} from {} to {}",
              pilotAppInputDto.getPilotId(), pilotAppInputDto.getStartTimestamp(), pilotAppInputDto.getEndTimestamp());
      AppWalletStatementResponseDto appWalletStatementResponseDto =
          new AppWalletStatementResponseDto();
      appWalletStatementResponseDto.setEmptyWalletResponseMsg(
          translationService.getTranslatedString(
              "Transactions done on your code will be visible here",
              getTranslationMapForWalletStatement(language)));
      return appWalletStatementResponseDto;
    }
    return getAppWalletStatementResponse(response, language);
  }

  /**
   * Maps the statement into labelled blocks. Credit is labelled ADVANCE, debit is labelled
   * APPROVED, and the approval-pending amount is shown in walletSettlement. The payable amount is
   * labelled by its sign. Transactions follow as a day-grouped map. All labels come from one
   * translation map built for the language.
   */
  private AppWalletStatementResponseDto getAppWalletStatementResponse(
      WalletStatementDto response, String language) {
    AppWalletStatementResponseDto appWalletStatementResponse = new AppWalletStatementResponseDto();
    Map<String, String> translationMap = getTranslationMapForWalletStatement(language);
    log.info("Translation map for lang {} is {}", language, translationMap);
    appWalletStatementResponse.setCreditAmount(
        new PilotAppBlockDto(
            translationService.getTranslatedString(
                WalletStatementDisplayLabel.ADVANCE.getLabelName(), translationMap),
            String.valueOf(response.getCreditAmount()),
            PilotAppDataType.AMOUNT));
    appWalletStatementResponse.setDebitAmount(
        new PilotAppBlockDto(
            translationService.getTranslatedString(
                WalletStatementDisplayLabel.APPROVED.getLabelName(), translationMap),
            String.valueOf(response.getDebitAmount()),
            PilotAppDataType.AMOUNT));
    appWalletStatementResponse.setWalletSettlement(
        new PilotAppBlockDto(
            translationService.getTranslatedString(
                WalletStatementDisplayLabel.APPROVAL_PENDING.getLabelName(), translationMap),
            String.valueOf(response.getApprovalPendingAmount()),
            PilotAppDataType.AMOUNT));
    // A non-negative payable uses the payable-to label, and a negative one uses the payable-from
    // label. The shown value is always the absolute amount, so -250.0 displays as "250.0" under
    // the payable-from label.
    String payableAmountLabel =
        response.getPayableAmount().doubleValue() >= 0
            ? translationService.getTranslatedString(
                WalletStatementDisplayLabel.PAYABLE_TO_DORTAVIK.getLabelName(), translationMap)
            : translationService.getTranslatedString(
                WalletStatementDisplayLabel.PAYABLE_FROM_DORTAVIK.getLabelName(), translationMap);
    appWalletStatementResponse.setPayableAmount(
        new PilotAppBlockDto(
            payableAmountLabel,
            String.valueOf(Math.abs(response.getPayableAmount().doubleValue())),
            PilotAppDataType.AMOUNT));
    Map<String, List<WalletTransactionView>> transactions =
        getWalletTransactionViews(response.getTransactionLogDTOS(), translationMap);
    appWalletStatementResponse.setTransactions(transactions);
    // Set only when the map is empty; this message is a fixed English string and is not
    // translated.
    if (CollectionUtils.isEmpty(transactions)) appWalletStatementResponse
            .setNoTransactionsMsg("No Transactions done");
    return appWalletStatementResponse;
  }

  /**
   * builds wallet transaction views from wallet transaction dto list
   *
   * @param walletTransactionDtos
   * @param translationMap
   * @return transaction views grouped by transaction date, latest first
   */
  private Map<String, List<WalletTransactionView>> getWalletTransactionViews(
      List<WalletTransactionDto> walletTransactionDtos, Map<String, String> translationMap) {
    // Turns each statement entry with a non-zero net amount into a view. Each view carries a duty
    // or reference id block, the absolute net amount, the wallet balance as pending, a credit
    // flag, and a type block with an icon. An optional cash suffix is added to the type label.
    List<WalletTransactionView> transactionList = new ArrayList<>();
    if (CollectionUtils.isEmpty(walletTransactionDtos)) {
      log.info("Received empty walletTransactionDtos");
      return Collections.emptyMap();
    }
    // Drops entries whose credited and debited amounts cancel out. Credited 100 and debited 100 is
    // dropped; credited 0 and debited 40 is kept with amount 40.
    List<WalletTransactionDto> filteredTransactions =
        walletTransactionDtos
            .stream()
            .filter(
                x ->
                    Math.abs(x.getAmountCredited().doubleValue() - x.getAmountDebited().doubleValue())
                        > 0)
            .collect(Collectors.toList());
    Map<String, String> iconNameToUrlMap =
        expenseServiceProcessComponent.getWalletTransactionTypeToIconUrlMap();
    for (WalletTransactionDto walletTransaction : filteredTransactions) {
      WalletTransactionView walletTransactionView = new WalletTransactionView();
      // Shows the duty id when there is one, otherwise the reference id, which must then be
      // non-null. setHighlightedTransactionForApp later matches on this value.
      if (null != walletTransaction.getDutyId()) {
        walletTransactionView.setDutyOrRefId(
            new PilotAppBlockDto(
                translationService.getTranslatedString(
                    WalletStatementDisplayLabel.DUTY_ID.getLabelName(), translationMap),
                walletTransaction.getDutyId().toString(),
                PilotAppDataType.NUMBER));
      } else {
        walletTransactionView.setDutyOrRefId(
            new PilotAppBlockDto(
                translationService.getTranslatedString(
                    WalletStatementDisplayLabel.TXN_ID.getLabelName(), translationMap),
                walletTransaction.getRefId().toString(),
                PilotAppDataType.NUMBER));
      }
      // The amount is unsigned; direction comes from the credit flag set just below.
      walletTransactionView.setAmount(Math.abs
              (walletTransaction.getAmountCredited().doubleValue() -
                      walletTransaction.getAmountDebited().doubleValue()));
      walletTransactionView.setPendingAmount(
          new PilotAppBlockDto(
              translationService.getTranslatedString(
                  WalletStatementDisplayLabel.PENDING.getLabelName(), translationMap),
              String.valueOf(walletTransaction.getWalletBalance()),
              PilotAppDataType.AMOUNT));
      walletTransactionView.setTransactionTimeStamp(walletTransaction.getTransactionTimeStamp());
      // Only the flow type "INFLOW" counts as a credit, and flowType must be non-null.
      walletTransactionView.setIsCreditType(walletTransaction.getFlowType().equals("INFLOW"));
      // An entry with no type gets the default label, a null value and no icon.
      if (null == walletTransaction.getTransactionType()) {
        walletTransactionView.setTransactionType(
            new PilotAppBlockDto(
                translationService.getTranslatedString(
                    WalletStatementDisplayLabel.DEFAULT_TYPE.getLabelName(), translationMap),
                walletTransaction.getTransactionType(),
                PilotAppDataType.TEXT));
      } else {
        // The transaction type must be a WalletStatementDisplayLabel constant name; otherwise
        // valueOf throws IllegalArgumentException and the whole statement fails.
        walletTransactionView.setTransactionType(
            new PilotAppBlockDto(
                translationService.getTranslatedString(
                    WalletStatementDisplayLabel.valueOf(walletTransaction.getTransactionType())
                        .getLabelName(),
                    translationMap),
                walletTransaction.getTransactionType(),
                PilotAppDataType.TEXT));
        walletTransactionView.setIconUrl(
            iconNameToUrlMap.get(walletTransaction.getTransactionType()));
      }
      // Cash payments get the translated cash label appended to whichever type label was set
      // above.
      if (null != walletTransaction.getIsCashPaymentMode() && walletTransaction
              .getIsCashPaymentMode().equals(Boolean.TRUE)) {
        String cashAppendedLabel =
            walletTransactionView.getTransactionType().getLabel()
                + translationService.getTranslatedString(
                    WalletStatementDisplayLabel.CASH_LABEL.getLabelName(), translationMap);
        walletTransactionView.getTransactionType().setLabel(cashAppendedLabel);
      }
      transactionList.add(walletTransactionView);
    }
    // Sorting newest first before grouping makes both the day keys and the entries within each day
    // come out latest first.
    transactionList.sort(
        Comparator.comparing(WalletTransactionView::getTransactionTimeStamp).reversed());
    return getDateToWalletTransactionViewMap(transactionList);
  }

  /**
   * Groups the already sorted views by day. The LinkedHashMap keeps the first-seen order of keys,
   * so the newest day is first, and each list keeps the input order.
   */
  private Map<String, List<WalletTransactionView>> getDateToWalletTransactionViewMap(
      List<WalletTransactionView> transactionList) {
    Map<String, List<WalletTransactionView>> dateWiseMap = new LinkedHashMap<>();
    for (WalletTransactionView walletTransactionView : transactionList) {
      // Converted to IST before formatting, so the day boundary is IST midnight whatever the
      // server zone.
      DateTime dateTime =
          TimeUtilsPrime.getISTDateTime(new DateTime(walletTransactionView.getTransactionTimeStamp()));
      String dateString =
          TimeUtilsPrime.getDayNumberWithSuffix(dateTime) + " " + TimeUtilsPrime.getMonth(dateTime);
      if (!dateWiseMap.containsKey(dateString)) {
        dateWiseMap.put(dateString, new ArrayList<>());
      }
      dateWiseMap.get(dateString).add(walletTransactionView);
    }
    return dateWiseMap;
  }

  /**
   * Marks a view whose id value equals the duty id as text, whose amount equals the given amount
   * exactly (Double.equals), and whose type value is MANUAL_DEDUCTION or ARREARS_ADJUSTMENT. For
   * example, duty 42 and amount 150.0 match a view with value "42", amount 150.0 and type
   * "MANUAL_DEDUCTION". The break leaves only the inner loop, so at most one view per day group is
   * marked. A null amount matches nothing.
   */
  private void setHighlightedTransactionForApp(
      AppWalletStatementResponseDto walletStatementResponseDto, Double amount, Long dutyId) {
    for (Map.Entry<String, List<WalletTransactionView>> entry :
        walletStatementResponseDto.getTransactions().entrySet()) {
      for (WalletTransactionView transactionView : entry.getValue()) {
        if (transactionView
            .getDutyOrRefId()
            .getValue()
            .equals(String.valueOf(dutyId))) {
          if (transactionView.getAmount().equals(amount)
              && Arrays.asList("MANUAL_DEDUCTION", "ARREARS_ADJUSTMENT")
                  .contains(transactionView.getTransactionType().getValue())) {
            transactionView.setIsHighlighted(true);
            break;
          }
        }
      }
    }
  }

  /**
   * Builds one translation map for every wallet label name plus the empty-state text, so label
   * lookups and the empty message share a single translation call.
   */
  private Map<String, String> getTranslationMapForWalletStatement(String language) {
    List<String> fromTextList =
        Arrays.stream(WalletStatementDisplayLabel.values())
            .map(WalletStatementDisplayLabel::getLabelName)
            .collect(Collectors.toList());
    fromTextList.add("Transactions done on your code will be visible here");
    Map<String, String> translationMap =
        translationService.getTranslationMap(fromTextList, language);
    return translationMap;
  }
}
