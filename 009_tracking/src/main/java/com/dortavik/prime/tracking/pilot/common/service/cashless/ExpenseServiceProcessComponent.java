/*
 * Supports the cashless expense screens by turning a pilot's activities into per-trip expense
 * cards, deciding whether each card may be edited, and calling the cashbook service over HTTP for
 * previews, breakdowns, duty totals, expense forms, logs, approvals, fixed expenses and wallet and
 * bank statements. Every cashbook URL is the injected base URL plus a path, and each call unwraps
 * its payload from a Response envelope. Icon maps and the edit-blocker message come from pilot app
 * resources whose JSON info is parsed into ResourceDto. Cashless events are wrapped as JSON
 * pub-sub messages stamped with the current time. Most remote calls swallow failures and return
 * null, zero or false; three rethrow as PrimeException, and the trip breakage call has no handler
 * at all.
 */
package com.dortavik.prime.tracking.pilot.common.service.cashless;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.tracking.pilot.common.dto.NodeDescriptorPairDTO;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.app.ResourceDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpensePreviewDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpenseReasonDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.FixedExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.SubmitOrEditExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TripCardEditDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TripExpenseBreakageDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TripExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.BankStatementDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.DutyLevelExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseFormDetail;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseLogRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseLogResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.TripLevelExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.WalletStatementDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.ActivityStartCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.DutyAcceptCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.DutyEndCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.RoundTripAmountRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.MessageType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceService;
import com.dortavik.prime.tracking.pilot.common.util.HttpRequestUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ExpenseServiceProcessComponent {

  private static final Logger log = LoggerFactory.getLogger(ExpenseServiceProcessComponent.class);

  /**
   * Every endpoint path begins with "/" and is concatenated straight onto this value, so the
   * configured URL must not end with a slash or the paths would contain "//".
   */
  @Value("${cashbook.base.url}")
  private String CASHBOOK_BASE_URL;

  @Autowired
  private PrimeRestClient primeRestClient;

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  ExpenseManagementService expenseManagementService;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private ActivityPlanService activityPlanService;

  @Autowired
  private ExpenseAccountablePilotService expenseAccountablePilotService;

  @Autowired
  private PilotAppResourceService pilotAppResourceService;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private TranslationService translationService;

  /**
   * Builds one card per trip that appears in the activities; trips present only in the cashbook
   * list are ignored. The order of cards follows the grouping map's iteration order, not time.
   */
  protected List<TripExpenseDto> getExpenseDtoList(List<PilotActivity> activities,
      List<TripLevelExpenseDto> tripExpenseDtoList) {
    List<TripExpenseDto> retVal = new ArrayList<>();
    // Sorts the caller's list in place, so it must be mutable, and an activity with a null
    // completion time makes the comparator throw NullPointerException. The sort must happen before
    // grouping because groupingBy keeps encounter order, which is what lets each trip's list
    // arrive already sorted.
    activities.sort(Comparator.comparing(PilotActivity::getActualCompletionTime));
    // Collectors.toMap throws IllegalStateException if the cashbook returns two entries with the
    // same trip id.
    Map<Long, TripLevelExpenseDto> tripIdToExpenseDtoMap = tripExpenseDtoList.stream().collect(
        Collectors.toMap(TripLevelExpenseDto::getTripId, Function.identity()));
    // An activity with a null trip id makes groupingBy throw NullPointerException. A trip with no
    // cashbook entry is passed a null expense DTO.
    activities.stream().collect(Collectors.groupingBy(PilotActivity::getPilotTripId))
        .forEach((tripId, activityList) -> retVal
            .add(getTripExpenseDto(tripId, activityList, tripIdToExpenseDtoMap.get(tripId))));
    return retVal;
  }

  /**
   * Takes the vehicle number and start timestamp from the earliest-completed activity, which
   * relies on the list being sorted by the caller. get(0) needs a non-empty list, which groups
   * from groupingBy always are. For example, if trip 42 has no cashbook entry, the claimed amount
   * falls back to 0.0.
   */
  protected TripExpenseDto getTripExpenseDto(Long tripId, List<PilotActivity> sortedActivityList,
      TripLevelExpenseDto tripLevelExpenseDto) {
    PilotActivity firstActivity = sortedActivityList.get(0);
    return new TripExpenseDto(tripId,
        expenseManagementService.getRouteDisplayName(sortedActivityList),
        firstActivity.getVehicleNumber(),
        firstActivity.getActualStartTimestamp(),
        tripLevelExpenseDto == null ? 0.0 : tripLevelExpenseDto.getClaimedAmount().doubleValue(),
        getTripCardEditDetails(tripId, sortedActivityList)
    );
  }

  /*
    Permission validator
   */
  private TripCardEditDto getTripCardEditDetails(Long tripId,
      List<PilotActivity> sortedActivityList) {

    // Looks up the accountable pilot through the vehicle node tracking id of the first active plan
    // of the trip's earliest activity. An empty plan list throws IndexOutOfBoundsException, which
    // nothing here catches, so one bad trip fails the whole card list.
    PilotActivity startActivity = sortedActivityList.get(0);
    Long startVnt = activityPlanService
        .findAllActivePlanByPilotActivityId(startActivity.getId())
        .get(0).getVehicleNodeTrackingId();
    UserDto accountablePilot = expenseAccountablePilotService

        .getAccountablePilotForVntId(startVnt);

    // When an accountable pilot exists, the trip is editable only if that pilot's id equals the
    // earliest activity's pilot id. A drivingPilot of null counts as not driving in the other
    // branch.
    boolean isEditable = true;
    // Without an accountable pilot, editing needs at least one driving activity on the trip
    if(accountablePilot == null) {
      List<PilotActivity> drivingActivities = sortedActivityList.stream()
          .filter(x -> Boolean.TRUE.equals(x.getDrivingPilot())).collect(Collectors.toList());
      if(CollectionUtils.isEmpty(drivingActivities))
        isEditable = false;
    }
    else if (!accountablePilot.getId().equals(startActivity.getPilotId())) {
      isEditable= false;
    }

    // Editable cards carry no message; blocked cards carry the localised blocker text.
    if (isEditable) {
      return TripCardEditDto.builder().tripId(tripId).editable(Boolean.TRUE).build();
    } else {
      return TripCardEditDto.builder().tripId(tripId).editable(Boolean.FALSE).message(getDisplayMesageForTripCard()).build();
    }

  }

  private String getDisplayMesageForTripCard() {
    // This English default is returned whenever any step below fails. That includes a missing
    // resource, which surfaces as a NullPointerException caught by the generic branch, so the
    // method never throws.
    String message = "You are not the driving pilot. So cannot add expense!";
    try {
      // Reads the active INFORMATION resource tagged as the expense-add blocker. Its JSON display
      // text is the key that is then translated into the language HttpRequestUtils reports.
      PilotAppResource resource = pilotAppResourceService.findByPilotAppResourceTypeAndPilotAppResourceTagAndIsActiveIsTrue(
          PilotAppResourceType.INFORMATION, PilotAppResourceTag.EXPENSE_ADD_BLOCKER_MSG);
      ResourceDto resourceDto = objectMapper.readValue(resource.getResourceInfo(), ResourceDto.class);
      Translation translation = translationService
          .getTranslation(resourceDto.getDisplayText(), HttpRequestUtils.getLanguage());
      message = translation.getTranslation();
    } catch (IOException e) {
      // JSON parse failures from Jackson are IOException subclasses and land here rather than in
      // the generic branch.
      log.warn("Error while converting to resourceDto: I/O exception {}",  e.getMessage());
    } catch (Exception e) {
      log.warn("Error occurred while getting getDisplayMesageForTripCard: {}", e.getMessage());
    }
    return message;
  }


  /**
   * Asks the cashbook for the preview of a single expense by posting a one-element id list. The
   * result is a map keyed by string. Any exception is logged at info with its stack trace and
   * replaced by a PrimeException that keeps no cause.
   */
  protected Map<String, ExpensePreviewDto> getExpensePreviewById(Long expenseId)
      throws PrimeException {
    try {
      // Wraps the single id in a list because the endpoint takes a batch of ids.
      List<Long> expenseIds = new ArrayList<>(Arrays.asList(expenseId));
      String url = CASHBOOK_BASE_URL + "/expense/get_by_ids";
      ParameterizedTypeReference<Response<Map<String, ExpensePreviewDto>>> typeRef = new ParameterizedTypeReference<Response<Map<String, ExpensePreviewDto>>>() {
      };
      HttpHeaders headers = new HttpHeaders();
      headers.add("Content-Type", "application/json");
      return primeRestClient.post(url, headers, expenseIds, typeRef, false, true)
          .getResponse();
    } catch (Exception e) {
      log.info("Problem while fetching information from cashbook", e);
      throw new PrimeException("Problem while fetching information from cashbook");
    }
  }


  /**
   * Has no try block, so failures from the activity lookup, the request builder or the HTTP call
   * propagate unchanged to the caller. The body is the round-trip amount request built from all
   * activities of the trip for this duty, and the path is /expense/{dutyId}/{tripId}.
   */
  protected TripExpenseBreakageDto getTripLevelExpenseBreakage(Long tripId, Long dutyId) {
    List<PilotActivity> activities = activityService.getActivityByPilotTripId(tripId);
    RoundTripAmountRequestDto roundTripAmountRequestDto = expenseManagementService.getRoundTripAmountRequestDto(activities, dutyId);
    String url = CASHBOOK_BASE_URL + "/expense/" + dutyId + "/" + tripId;
    ParameterizedTypeReference<Response<TripExpenseBreakageDto>> typeRef = new ParameterizedTypeReference<Response<TripExpenseBreakageDto>>() {
    };
    HttpHeaders headers = new HttpHeaders();
    headers.add("Content-Type", "application/json");
    return primeRestClient.post(url, headers, roundTripAmountRequestDto, typeRef, true, true).getResponse();
  }

  protected DutyLevelExpenseDto getDutyLevelExpenseInfo(Long dutyId, List<PilotActivity> activities)
      throws PrimeException {
    try {
      // Null trip ids and repeats are kept here; nulls are dropped only when the query string is
      // joined.
      List<Long> tripIds = activities.stream().map(PilotActivity::getPilotTripId)
          .collect(Collectors.toList());
      // For activities on trips 7, 7, null and 9 the query becomes "?tripIds=7,7,9". With no
      // activities it becomes "?tripIds=" with an empty value.
      String url = CASHBOOK_BASE_URL + "/expense/" + dutyId + "?tripIds=" + tripIds.stream()
          .filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(","));
      // The request body maps each activity id to its trip id and skips activities without a trip.
      // A repeated activity id throws IllegalStateException, which the catch below turns into
      // PrimeException.
      Map<Long, Long> activityToTripIdMap = activities.stream()
          .filter(x -> x.getPilotTripId() != null)
          .collect(
              Collectors.toMap(PilotActivity::getId, PilotActivity::getPilotTripId));
      ParameterizedTypeReference<Response<DutyLevelExpenseDto>> typeReference = new ParameterizedTypeReference<Response<DutyLevelExpenseDto>>() {
      };
      HttpHeaders headers = new HttpHeaders();
      headers.add("Content-Type", "application/json");
      return primeRestClient.post(url, headers, activityToTripIdMap, typeReference, true, true)
          .getResponse();
    } catch (Exception e) {
      // Only the exception message is logged, not the stack trace. The caller receives a generic
      // PrimeException without the original cause.
      log.error("error while fetching cash expenses for duty id {}, error {}", dutyId,
          e.getMessage());
      throw new PrimeException("error while fetching cash expenses for duty id");
    }
  }



  /**
   * Fetches the form details for one expense type within a duty and trip. Returns null on any
   * failure, so callers must check for null before using the list.
   */
  protected List<ExpenseFormDetail> getExpenseReasonDetailFromCashbook(
      ExpenseDetailRequestDto requestDto) {

    try {
    // Ids are concatenated into the path as they are, so a null id appears as the literal text
    // "null".
    String url = CASHBOOK_BASE_URL + "/expense/" + requestDto.getDutyId() + "/" + requestDto.getTripId() +
          "/" + requestDto.getExpenseTypeId();
      ParameterizedTypeReference<Response<List<ExpenseFormDetail>>> typeReference = new ParameterizedTypeReference<Response<List<ExpenseFormDetail>>>() {
      };
      HttpHeaders headers = new HttpHeaders();
      headers.add("Content-Type", "application/json");
      return primeRestClient.get(url, headers, typeReference, true, true).getResponse();

    } catch (Exception e) {
      log.error("Getting error in getExpenseReasonDetailFromCashbook ", e);
      return null;
    }
  }

  /**
   * Pages through a pilot's expense log. The pilot id is sent as userId and the result size as
   * pageSize. Returns null on any failure.
   */
  protected ExpenseLogResponseDto getExpenseLog(ExpenseLogRequestDto requestDto) {

    try {
      String url = CASHBOOK_BASE_URL + "/expense_log?userId=" + requestDto.getPilotId()
          + "&pageNumber=" + requestDto.getPageNumber() + "&pageSize=" + requestDto.getResultSize();
      ParameterizedTypeReference<Response<ExpenseLogResponseDto>> typeReference = new ParameterizedTypeReference<Response<ExpenseLogResponseDto>>() {
      };
      HttpHeaders headers = new HttpHeaders();
      headers.add("Content-Type", "application/json");
      return primeRestClient.get(url, headers, typeReference, true, true).getResponse();

    } catch (Exception e) {
      log.error("Getting error in getExpenseReasonDetailFromCashbook ", e);
      return null;
    }
  }

  /**
   * Posts the submitted or edited expense to the approve endpoint and returns the cashbook's
   * version of it.
   */
  protected SubmitOrEditExpenseDto updateIntoCashExpenseService(SubmitOrEditExpenseDto requestDto)
      throws PrimeException {

    try{
      String url = CASHBOOK_BASE_URL + "/expense/approve";
      ParameterizedTypeReference<Response<SubmitOrEditExpenseDto>> typeReference = new ParameterizedTypeReference<Response<SubmitOrEditExpenseDto>>() {
      };
      HttpHeaders headers = new HttpHeaders();
      headers.add("Content-Type", "application/json");
      Response<SubmitOrEditExpenseDto> responseObj = primeRestClient.post(url, headers, requestDto, typeReference, true, true);
      // The FAILURE check throws inside the try, so it is caught below as well. The caller
      // therefore always sees the generic saving error, with the cashbook's error text only as the
      // cause's message.
      if(Response.RequestStatus.FAILURE.equals(responseObj.getStatus())){
        throw new PrimeException(responseObj.getErrorMessage());
      }
      return responseObj.getResponse();


    } catch (Exception e) {
      log.error("Getting error in updateIntoCashExpenseService", e);
      PrimeException exception = new PrimeException("Error saving data in cashbook ");
      // The cause is a bare Throwable holding just the original message, so the original exception
      // type and stack trace survive only in the log line above.
      exception.initCause(new Throwable(e.getMessage()));
      throw exception;
    }

  }

  /**
   * The four icon-map methods differ only in the resource tag they load. All read ICON resources
   * and share the conversion below.
   */
  protected Map<String, String> getExpenseTypeIconUrlMap() {
    List<PilotAppResource> pilotAppResources = pilotAppResourceService
        .getPilotAppResources(PilotAppResourceType.ICON,
            PilotAppResourceTag.CASHLESS_EXPENSE_TYPE);
    return getIconUrlMapFromResources(pilotAppResources);
  }

  protected Map<String, String> getPaymentModeToIconUrlMap() {
    List<PilotAppResource> pilotAppResources = pilotAppResourceService
        .getPilotAppResources(PilotAppResourceType.ICON,
            PilotAppResourceTag.PAYMENT_MODE);
    return getIconUrlMapFromResources(pilotAppResources);
  }

  protected Map<String, String> getWalletTransactionTypeToIconUrlMap() {
    List<PilotAppResource> pilotAppResources = pilotAppResourceService
        .getPilotAppResources(PilotAppResourceType.ICON,
            PilotAppResourceTag.WALLET_TRANSACTION_TYPE);
    return getIconUrlMapFromResources(pilotAppResources);
  }

  protected Map<String, String> getBankTransactionTypeToIconUrlMap() {
    List<PilotAppResource> pilotAppResources = pilotAppResourceService
        .getPilotAppResources(PilotAppResourceType.ICON,
            PilotAppResourceTag.BANK_TRANSACTION_TYPE);
    return getIconUrlMapFromResources(pilotAppResources);
  }

  /**
   * Maps each resource's display text to its URL. Entries whose JSON cannot be parsed are logged
   * and skipped, a later entry with the same display text overwrites an earlier one, and an empty
   * or null list yields an empty map rather than null.
   */
  private Map<String, String> getIconUrlMapFromResources(List<PilotAppResource> pilotAppResources) {
    Map<String, String> iconNameToUrlMap = new HashMap<>();
    if(!CollectionUtils.isEmpty(pilotAppResources)) {
      pilotAppResources.forEach(resource -> {
        try {
          ResourceDto resourceDto = objectMapper.readValue(resource.getResourceInfo(), ResourceDto.class);
          iconNameToUrlMap.put(resourceDto.getDisplayText(), resourceDto.getResourceUrl());
        } catch (IOException e) {
          log.error("unable to convert to resource dto, resource info : {}", resource.getResourceInfo());
        }
      });
    }
    return iconNameToUrlMap;
  }

  /**
   * Plain delegation to the vehicle tracking service for the node descriptors of a tracking id.
   */
  protected List<NodeDescriptorPairDTO> getNodeDescriptors(Long vntId) {
    return vehicleTrackingTriggerService.getNodeDescriptors(vntId);
  }

  /**
   * Gathers every string the breakdown screen shows so that one translation call covers them all.
   * For each claimed expense it adds the name and remarks only when they are non-null, but always
   * adds the type. It also adds the expense type of every reason under every category.
   */
  protected Map<String, String> getTranslatedStringMap(String language,
      TripExpenseBreakageDto expenseBreakage) {
    List<String> fromTextList = new ArrayList<>();
    log.info("getTripLevelExpenseBreakageAux response received from ");
    if (!CollectionUtils.isEmpty(expenseBreakage.getClaimedExpenseDtoList())) {
      expenseBreakage.getClaimedExpenseDtoList().forEach(x -> {
        if (x.getExpenseName() != null) {
          fromTextList.add(x.getExpenseName());
        }
        // The expense type is added even when null; a null type then fails with
        // NullPointerException at the underscore replacement below.
        fromTextList.add(x.getExpenseType());
        if (x.getRemarks() != null) {
          fromTextList.add(x.getRemarks());
        }
      });
    }
    if (!CollectionUtils.isEmpty(expenseBreakage.getExpenseCategoryToReasonListMap())) {
      expenseBreakage.getExpenseCategoryToReasonListMap().forEach((category, reasonDtoList) ->
          fromTextList.addAll(reasonDtoList.stream().map(ExpenseReasonDto::getExpenseType)
              .collect(Collectors.toList())));
    }
    // Underscores become spaces before the lookup, so a type written as "TOLL_TAX" is looked up as
    // "TOLL TAX".
    List<String> formattedStringList = fromTextList.stream()
        .map(text -> text.replace('_', ' '))
        .collect(Collectors.toList());
    Map<String, String> translationMap = translationService
        .getTranslationMap(formattedStringList, language);
    log.info("getTripLevelExpenseBreakageAux fetched translationMap . size {}",
        translationMap.size());
    return translationMap;
  }

  /**
   * Asks the cashbook for the amount needed for the duty's round trip, using the request built
   * from the duty id. Any failure returns 0.0, which callers cannot tell apart from a real zero
   * amount.
   */
  protected Double getRoundTripRequiredAmount(Long dutyId) {
    try {
      RoundTripAmountRequestDto requestDto = expenseManagementService.getRoundTripAmountRequestDtoByDutyId(dutyId);
      String url = CASHBOOK_BASE_URL + "/expense/_amount";
      ParameterizedTypeReference<Response<Double>> typeReference =
          new ParameterizedTypeReference<Response<Double>>() {};
      // The request is sent with null headers, unlike the earlier posts that set a JSON content
      // type explicitly.
      return primeRestClient.post(url, null, requestDto, typeReference, true, true).getResponse();
    } catch (Exception e) {
      log.error("Error while fetching round trip amount for dutyId : {}, error : {}", dutyId, e.getMessage());
      return 0.0;
    }
  }

  /**
   * Asks whether a loading or unloading charge applies at a node for a vehicle. Parameters are
   * concatenated without URL encoding, and any exception yields false, so a failed check reads as
   * "not to be paid".
   */
  protected Boolean isLoadingUnloadingChargeToBePaid(Long nodeId, DetentionType cwhType,
      String vehicleNumber) {
    try {
      String url = CASHBOOK_BASE_URL + "/is-cwh-charge-to-be-paid?nodeId=" + nodeId + "&cwhType=" + cwhType +
          "&vehicleNumber=" + vehicleNumber;
      ParameterizedTypeReference<Response<Boolean>> typeReference =
          new ParameterizedTypeReference<Response<Boolean>>() {};
      return primeRestClient.get(url, null, typeReference, false, true).getResponse();
    } catch (Exception e) {
      log.error("Error while fetching loadingUnloading Charge to be Paid for node : {}, error : {}", nodeId, e.getMessage());
      return false;
    }
  }

  /**
   * The three event wrappers share one shape: the event serialised as JSON, the message type name,
   * the current time and an id. Here the id is the duty id, and String.valueOf renders a null id
   * as "null".
   */
  protected BasePubSubDto getDutyAcceptMessage(DutyAcceptCashlessEvent event) {
    BasePubSubDto baseResponseDto = new BasePubSubDto();
    try {
      // Serialisation runs before any setter, so on JsonProcessingException the DTO is still
      // returned but with message, type, timestamp and id all unset.
      baseResponseDto.setMessage(objectMapper.writeValueAsString(event));
      baseResponseDto.setEventType(MessageType.DUTY_ACCEPT_EVENT.name());
      baseResponseDto.setEventTimestamp(DateTime.now());
      baseResponseDto.setId(String.valueOf(event.getDutyId()));
    } catch (JsonProcessingException e) {
      log.info("Duty accept Problem while parsing an event");
    }

    return baseResponseDto;
  }

  /**
   * Same wrapping as the duty-accept message, but keyed by activity id with the activity-start
   * message type.
   */
  public BasePubSubDto getActivityStartEvent(ActivityStartCashlessEvent event) {
    BasePubSubDto baseResponseDto = new BasePubSubDto();
    try {
      baseResponseDto.setMessage(objectMapper.writeValueAsString(event));
      baseResponseDto.setEventType(MessageType.ACTIVITY_START_CASHLESS_EVENT.name());
      baseResponseDto.setEventTimestamp(DateTime.now());
      baseResponseDto.setId(String.valueOf(event.getActivityId()));
    } catch (JsonProcessingException e) {
      log.info("Activity Start Problem while parsing an event");
    }
    return baseResponseDto;
  }

  /**
   * Same wrapping again, keyed by duty id with the duty-end message type.
   */
  public BasePubSubDto getDutyEndEvent(DutyEndCashlessEvent dutyEndCashlessEvent) {
    BasePubSubDto baseResponseDto = new BasePubSubDto();
    try {
      baseResponseDto.setMessage(objectMapper.writeValueAsString(dutyEndCashlessEvent));
      baseResponseDto.setEventType(MessageType.DUTY_END_EVENT.name());
      baseResponseDto.setEventTimestamp(DateTime.now());
      baseResponseDto.setId(String.valueOf(dutyEndCashlessEvent.getDutyId()));
    } catch (JsonProcessingException e) {
      log.info("Duty End Problem while parsing an event");
    }
    return baseResponseDto;
  }

  /**
   * Fetches the fixed expense attached to one activity. Returns null on any failure, so callers
   * must check for null.
   */
  public FixedExpenseDto getFixedExpenseOnActivity(Long activityId) {
        try{
          String url = CASHBOOK_BASE_URL + "/expense/fixed-expense/" + activityId;
          ParameterizedTypeReference<Response<FixedExpenseDto>> typeReference =
              new ParameterizedTypeReference<Response<FixedExpenseDto>>() {};
          return primeRestClient.get(url, null, typeReference, false, true).getResponse();
        }
        catch (Exception e) {
          log.error("Error while fetching fixed Expense on activityId {}, error : {}", activityId, e.getMessage());
          return null;
        }
  }

  /**
   * Fetches the wallet statement for a user between two raw long timestamps passed straight into
   * the query. Returns null on any failure.
   */
  public WalletStatementDto getWalletStatementForUser(Long userId, Long startTime, Long endTime) {
        try {
          String url = CASHBOOK_BASE_URL + "/payments/wallet-statement?userId=" + userId
              + "&startTime=" + startTime + "&endTime=" + endTime;
          ParameterizedTypeReference<Response<WalletStatementDto>> typeReference =
              new ParameterizedTypeReference<Response<WalletStatementDto>>() {};
          return primeRestClient.get(url, null, typeReference, false, true).getResponse();
        }  catch (Exception e) {
          log.error("Error while fetching wallet statement for user {} form {} to {}, error : {}", userId, startTime, endTime, e.getMessage());
          return null;
        }
  }

  /**
   * Same request shape as the wallet statement but against the bank-statement endpoint. It
   * likewise returns null on any failure.
   */
  public BankStatementDto getBankStatementForUser(Long userId, Long startTime, Long endTime) {

    try {
      String url = CASHBOOK_BASE_URL + "/payments/bank-statement?userId=" + userId
          + "&startTime=" + startTime + "&endTime=" + endTime;
      ParameterizedTypeReference<Response<BankStatementDto>> typeReference =
          new ParameterizedTypeReference<Response<BankStatementDto>>() {};
      return primeRestClient.get(url, null, typeReference, false, true).getResponse();
    }  catch (Exception e) {
      log.error("Error while fetching Bank statement for user {} form {} to {}, error : {}", userId, startTime, endTime, e.getMessage());
      return null;
    }
  }
}
