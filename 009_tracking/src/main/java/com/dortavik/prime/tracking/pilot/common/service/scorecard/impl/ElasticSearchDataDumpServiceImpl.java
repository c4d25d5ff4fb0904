/*
 * Builds scorecard documents from relational tracking, duty and notification records and indexes
 * them into Elasticsearch. The sync entry point runs three independent pipelines in parallel:
 * journeys closed in a window, duties closed in a window, and feedback notifications updated in a
 * window. Each pipeline loads its entities through the injected services, converts them into DTOs
 * and sends one bulk request per kind. Journey conversion loads every related record once into
 * lookup maps, then walks each journey's stops in sequence to build placement, per-stop and
 * detention sections. The hub, warehouse and client maps also act as caches, filled on a miss, and
 * per-item try/catch blocks let a bad record drop out without failing the batch.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsConstants;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.TicketInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.NotificationHistoryDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardCashbookDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardDetentionDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardJourneyDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardPODDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardPlacementDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardUNSDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardVntDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.RankDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.TrendingScoresDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.TripDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UnsDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripOnlyDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.CwhDetentionTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.DetailedTripInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.StoppageAlertDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.TransactionDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.cash.CashTransactionSqliteDTO;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.NodeAdditionStatus;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.LineHaulTripPlacementDelay;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodImageTracking;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTracking;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleTrackingChangeRequest;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.SentNotificationData;
import com.dortavik.prime.tracking.pilot.common.pojo.vehicletracking.TripExpense;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.ElasticSearchService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.ElasticSearchDataDumpService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton bean. Every method takes its inputs as arguments and builds fresh local maps
 * per call, so parallel pipelines share only the injected services.
 */
@Service
public class ElasticSearchDataDumpServiceImpl implements ElasticSearchDataDumpService {

  private static final Logger log = LoggerFactory.getLogger(
      ElasticSearchDataDumpServiceImpl.class);

  @Autowired
  VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  ActivityPlanService activityPlanService;

  @Autowired
  ActivityService activityService;

  @Autowired
  PilotTripService pilotTripService;

  @Autowired
  DutyService dutyService;

  @Autowired
  ClientService clientService;

  @Autowired
  HubService hubService;

  @Autowired
  ClientWarehouseService clientWarehouseService;

  @Autowired
  UserService userService;

  @Autowired
  PilotAllocationChangeLogService pilotAllocationChangeLogService;

  @Autowired
  HopPolylineService hopPolylineService;

  @Autowired
  NotificationHistoryService notificationHistoryService;

  /**
   * Used directly only for the single trending-score document; all bulk writes go through
   * elasticSearchService instead.
   */
  @Autowired
  RestHighLevelClient elasticsearchClient;

  @Autowired
  ElasticSearchService elasticSearchService;

  @Autowired
  PilotTripHistoryService pilotTripHistoryService;

  /**
   * Prefixed to almost every log message in this class so scorecard sync output can be filtered
   * out of mixed logs.
   */
  private static String SCORECARD_LOG_MARKER = "[PSE SCORECARD]";

  @Override
  public void sendJourneyDataToElasticSearch(List<PseScorecardJourneyDto> journeys) {
    // Each journey becomes one index request into "scorecard_journey" with type "journey" and the
    // journey id as document id. Re-sending the same journey therefore replaces its document
    // instead of adding a copy. The id must be non-null because toString is called on it.
    BulkRequest request = new BulkRequest();
    Gson gson = new GsonBuilder().create();
    for (PseScorecardJourneyDto journey: journeys) {
      String data = gson.toJson(journey);
      IndexRequest indexRequest = new IndexRequest("scorecard_journey"
          , "journey", journey.getJourneyId().toString()).source(data, XContentType.JSON);
      request.add(indexRequest);
    }
    // The whole batch goes out as one bulk call; the text passed with it only labels the
    // operation.
    elasticSearchService.sendBulkRequest(request, " insertion of journey dto: " + SCORECARD_LOG_MARKER);
  }

  @Override
  public void sendNotificationDataToElasticSearch(List<NotificationHistoryDto> notifications) {
    // Same pattern as the journey writer: index "scorecard_notification", type "feedback", one
    // document per notification id, so a re-sync overwrites earlier copies.
    BulkRequest request = new BulkRequest();
    Gson gson = new GsonBuilder().create();
    for (NotificationHistoryDto notification: notifications) {
      String data = gson.toJson(notification);
      IndexRequest indexRequest = new IndexRequest("scorecard_notification"
          , "feedback", notification.getId().toString()).source(data, XContentType.JSON);
      request.add(indexRequest);
    }
    elasticSearchService.sendBulkRequest(request, "insertion of notification dto: " + SCORECARD_LOG_MARKER);
  }

  @Override
  public void sendDutyDataToElasticSearch(List<PseScorecardDutyDto> duties) {
    // Index "scorecard_duty", type "duty", keyed by duty id, so a duty closed and synced twice
    // keeps a single document.
    BulkRequest request = new BulkRequest();
    Gson gson = new GsonBuilder().create();
    for (PseScorecardDutyDto duty: duties) {
      String data = gson.toJson(duty);
      IndexRequest indexRequest = new IndexRequest("scorecard_duty"
          , "duty", duty.getDutyId().toString()).source(data, XContentType.JSON);
      request.add(indexRequest);
    }
    elasticSearchService.sendBulkRequest(request, "insertion of duty dto: " + SCORECARD_LOG_MARKER);
  }

  @Override
  public void sendToElasticSearch(List<RankDto> rankDtos) {
    // Ranks go into index "scorecard" keyed by user id, so each user holds exactly one rank
    // document and every push replaces the previous one.
    BulkRequest request = new BulkRequest();
    Gson gson = new GsonBuilder().create();
    for (RankDto rank: rankDtos) {
      String data = gson.toJson(rank);
      IndexRequest indexRequest = new IndexRequest("scorecard"
          , "rank", rank.getUserId().toString()).source(data, XContentType.JSON);
      request.add(indexRequest);
    }
    elasticSearchService.sendBulkRequest(request, "insertion of rank dto: " + SCORECARD_LOG_MARKER);
  }

  @Override
  public void sendToElasticSearch(TrendingScoresDto trendingScoresDto, PitstopType pitstopType) {
    // Not batched: a single document is written per call, with the pitstop type name in lower case
    // as its id. Each pitstop type therefore keeps one trending document that is replaced on every
    // call.
    Gson gson = new GsonBuilder().create();
      String data = gson.toJson(trendingScoresDto);
      IndexRequest request = new IndexRequest("scorecard_trending"
          , "week", pitstopType.name().toLowerCase()).source(data, XContentType.JSON);
      // A failed index request is only logged. The caller gets no exception and no return value,
      // so it cannot tell success from failure.
      try {
        elasticsearchClient
            .index(request, new Header[0]);
        log.info(SCORECARD_LOG_MARKER +"index success for trending scores");
      } catch (Exception ex) {
        log.error(SCORECARD_LOG_MARKER +"index request failed for trending scores", ex);
      }
  }

  @Override
  public Integer syncDBWithElasticSearch(DateTime startTime, DateTime endTime) {
    try {
      // supplyAsync without an executor runs on the common ForkJoinPool. The three fetches
      // therefore run concurrently and each indexes its own results as soon as they are built.
      CompletableFuture<List<PseScorecardJourneyDto>> journeyFuture =
          CompletableFuture.supplyAsync(() -> {
            List<PseScorecardJourneyDto> journeys = getJourneyDto(startTime, endTime);
            // An empty result skips the bulk call entirely, so no empty bulk request is sent.
            if (!CollectionUtils.isEmpty(journeys)) {
              sendJourneyDataToElasticSearch(journeys);
            }
            return journeys;
          });
      CompletableFuture<List<PseScorecardDutyDto>> dutyFuture =
          CompletableFuture.supplyAsync(() -> {
            List<PseScorecardDutyDto> duties = getDutyDataClosedBetween(startTime, endTime);
            if (!CollectionUtils.isEmpty(duties)) {
              sendDutyDataToElasticSearch(duties);
            }
            return duties;
          });
      CompletableFuture<List<NotificationHistoryDto>> notificationFuture =
          CompletableFuture.supplyAsync(() -> {
            List<NotificationHistoryDto> notifications = getNotificationHistoryDtoUpdatedBetween(
                startTime, endTime);
            if (!CollectionUtils.isEmpty(notifications)) {
              sendNotificationDataToElasticSearch(notifications);
            }
            return notifications;
          });

      // The journey and duty lists are paired first, then the notification list is added to the
      // pair, giving the total number of documents built. For example, 12 journeys, 5 duties and 3
      // notifications give 20. The count reflects DTOs built, not documents confirmed by the bulk
      // calls.
      CompletableFuture<Integer> combinedFuture =
          journeyFuture.thenCombine(dutyFuture, Pair::of).thenCombine(notificationFuture,
              (ab, c) -> ab.getLeft().size() + ab.getRight().size() + c.size());

      // get() blocks until all three pipelines finish. If any stage throws, the exception surfaces
      // here wrapped, is logged, and the method returns 0, even though the other pipelines may
      // already have indexed their data.
      return combinedFuture.get();
    } catch (Exception e) {
      log.error(SCORECARD_LOG_MARKER +  " Exception while syncing data from Database to Elasticsearch",
          e);
    }
    return 0;
  }

  @Override
  public List<PseScorecardJourneyDto> getJourneyDto(DateTime startTime, DateTime endTime) {
    // The returned trips carry their own stop trackings, the tracking just before and just after
    // the journey, expenses, stoppages and ticket data. Everything else is fetched below in a few
    // batch calls instead of one call per journey.
    List<DetailedTripInfoDTO> journeys = vehicleTrackingTriggerService.getTripsClosedBetween(
        startTime, endTime);
    // No closed trips means no further service calls at all.
    if (CollectionUtils.isEmpty(journeys)) {
      return new ArrayList<>();
    }
    log.info(SCORECARD_LOG_MARKER + " Journey Dto Size: {}", journeys.size());
    List<Long> journeyIds =
        journeys.stream().map(DetailedTripInfoDTO::getJourneyId).collect(Collectors.toList());

    // Stop trackings of all journeys are flattened into one list so activity plans for every stop
    // can be fetched in a single call.
    List<VehicleNodeTracking> vehicleNodeTrackings = journeys.stream()
        .map(DetailedTripInfoDTO::getVehicleNodeTrackings).flatMap(Collection::stream)
        .collect(Collectors.toList());
    List<VehicleNodeTracking> previousVnts = journeys.stream()
        .map(DetailedTripInfoDTO::getPreviousVnt).collect(Collectors.toList());
    List<VehicleNodeTracking> nextVnts =
        journeys.stream().map(DetailedTripInfoDTO::getNextVnt).collect(Collectors.toList());

    List<Long> vntIds =
        vehicleNodeTrackings.stream().map(VehicleNodeTracking::getId).collect(Collectors.toList());

    // The neighbouring trackings are added to the id list after dropping nulls, because a journey
    // need not have a tracking before or after it. Plans at those neighbours are needed for
    // placement and detention details.
    vntIds.addAll(
        previousVnts.stream().filter(x -> x != null).map(VehicleNodeTracking::getId).collect(
            Collectors.toList()));
    vntIds.addAll(
        nextVnts.stream().filter(x -> x != null).map(VehicleNodeTracking::getId).collect(
            Collectors.toList()));

    // Plans link trackings to pilot activities. Their activity ids give the activities, and those
    // activities' duty ids give the trips and duties loaded next.
    List<PilotActivityPlan> activityPlans =
        activityPlanService.getActivityPlansForTrackingIdIn(vntIds);
    List<Long> activityIds =
        activityPlans.stream().map(PilotActivityPlan::getPilotActivityId).collect(
            Collectors.toList());

    List<PilotActivity> activities = activityService.findCompletedActivitiesByIdIn(activityIds);
    List<Long> dutyIds =
        activities.stream().map(PilotActivity::getPilotDutyId).collect(Collectors.toList());

    List<PilotTrip> pilotTrips = pilotTripService.getByDutyIdIn(dutyIds);
    // Only active duties are kept. Because pilotDutyMap is built from this list, the full activity
    // list fetched below covers active duties only.
    List<PilotDuty> pilotDuties = dutyService.findByIdInAndIsActiveIsTrue(dutyIds);

    // Reference data is loaded once for the whole batch. The hub, warehouse and client maps are
    // later mutated by the helpers, which add entries fetched one by one when a node is missing.
    Map<String, Client> clientMap = clientService.getClientCodeToClientMap();
    Map<Long, Hub> hubMap = hubService.getHubMap(null);
    Map<Long, ClientWarehouse> clientWarehouseMap = clientWarehouseService.getAllClientWarehouseMap();
    Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();
    // Users are keyed by email so ticket first-action emails can be mapped to employee codes. Of
    // users sharing an email (or having none), the first is kept.
    Map<String, User> userMapByEmailId =
        userMap.values().stream().collect(
            Collectors.toMap(User::getEmail, x -> x, (first, second) -> first)
        );
    Map<Long, List<PilotActivityPlan>> vntIdToActivityPlanMap =
        activityPlans.stream().collect(Collectors.groupingBy(x -> x.getVehicleNodeTrackingId()));
    // Collectors.toMap without a merge function throws on a repeated key. Trip and duty ids must
    // therefore be unique in these lists, or the whole journey pipeline fails.
    Map<Long, PilotTrip> pilotTripMap =
        pilotTrips.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
    Map<Long, PilotDuty> pilotDutyMap =
        pilotDuties.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));

    // All activities of the loaded duties, not only those tied to this batch's plans. The start
    // and end helpers need a duty's neighbouring activities to find the pitstop before or after a
    // warehouse leg, and the duty-time gap sums need them too.
    List<PilotActivity> allActivities =
        activityService.getPilotActivitiesByDutyIdIn(new ArrayList<>(pilotDutyMap.keySet()));
    Map<Long, List<PilotActivity>> dutyIdToAllActivityMap =
        allActivities.stream().collect(Collectors.groupingBy(PilotActivity::getPilotDutyId));

    // Allocation change logs keyed by tracking id, later used to decide whether a stop's pilot
    // came from auto allocation.
    Map<Long, List<PilotAllocationChangeLog>> changeLogs =
        pilotAllocationChangeLogService.getAllocationLogsForVntId(vntIds);

    // activityMap is built from the full duty activity list, so an activity whose duty is inactive
    // or missing has no entry, and lookups by its id return null.
    Map<Long, PilotActivity> activityMap =
        allActivities.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
    Map<Long, List<PilotActivityPlan>> pilotActivityPlanMap = activityPlanService.getActivityIdToPlanMap(
        new ArrayList<>(activityMap.keySet()), false);

    List<PseScorecardJourneyDto> journeyDtoList = new ArrayList<>();

    // Fills journeyDtoList in place. Journeys that fail are simply absent from it, so the result
    // can be shorter than the trip list.
    getJourneyDtoList(journeys, vntIdToActivityPlanMap, activityMap, pilotTripMap, pilotDutyMap,
        dutyIdToAllActivityMap, journeyDtoList, journeyIds, clientMap, hubMap, clientWarehouseMap,
        userMap, userMapByEmailId, changeLogs, pilotActivityPlanMap);
    return journeyDtoList;
  }

  private void getJourneyDtoList(List<DetailedTripInfoDTO> journeys,
                                 Map<Long, List<PilotActivityPlan>> vntIdToActivityPlanMap,
                                 Map<Long, PilotActivity> activityMap,
                                 Map<Long, PilotTrip> pilotTripMap,
                                 Map<Long, PilotDuty> pilotDutyMap,
                                 Map<Long, List<PilotActivity>> dutyIdToAllActivityMap,
                                 List<PseScorecardJourneyDto> journeyDtoList,
                                 List<Long> journeyIds,
                                 Map<String, Client> clientMap,
                                 Map<Long, Hub> hubMap,
                                 Map<Long,ClientWarehouse> clientWarehouseMap,
                                 Map<Long, User> userMap,
                                 Map<String, User> userMapByEmailId,
                                 Map<Long, List<PilotAllocationChangeLog>> changeLogs,
                                 Map<Long, List<PilotActivityPlan>> pilotActivityPlanMap) {
    // Each journey is handled inside its own try block. An exception in one journey is logged with
    // its id and that journey is left out, while the rest continue.
    for (DetailedTripInfoDTO journey: journeys) {
      try {
        Long journeyId = journey.getJourneyId();
        PseScorecardJourneyDto journeyDto = new PseScorecardJourneyDto();
        LinehaulTripOnlyDto lineHaulTrip = journey.getLineHaulTrip();
        journeyDto.setJourneyId(journeyId);
        journeyDto.setClosedTimestamp(journey.getClosedTimestamp());
        journeyDto.setTripCode(lineHaulTrip.getTripCode());
        journeyDto.setClientCode(lineHaulTrip.getClientCode());
        journeyDto.setVehicleNumber(lineHaulTrip.getVehicleNumber());
        // A client code missing from the preloaded map is fetched once and cached in the shared
        // map, so later journeys of the same client hit the map. If the service also returns null,
        // the client type stays unset.
        if (clientMap.get(lineHaulTrip.getClientCode()) == null) {
          Client client = clientService.findByClientCode(lineHaulTrip.getClientCode());
          if (client != null) {
            clientMap.put(client.getCode(), client);
          }
        }
        if (clientMap.get(lineHaulTrip.getClientCode()) != null) {
          journeyDto.setClientType(clientMap.get(lineHaulTrip.getClientCode()).getClientBusinessType());
        }
        List<VehicleNodeTracking> vehicleNodeTrackings = journey.getVehicleNodeTrackings();
        // The sort is done in place on the journey's own list and must precede the index checks
        // below. The first and last elements decide whether placement and detention sections
        // exist, and an empty list throws here, dropping the journey.
        vehicleNodeTrackings.sort(Comparator.comparing(VehicleNodeTracking::getStopSequence));

        // Placement data exists only for journeys whose first stop is a client warehouse, meaning
        // the vehicle had to be placed there.
        if ((vehicleNodeTrackings.get(0).getNodeType()).equals(NodeType.CLIENT_WAREHOUSE)) {
          PseScorecardPlacementDto placementDto = new PseScorecardPlacementDto();
          getPlacementDtoForJourneyId(journey.getPreviousVnt(), vehicleNodeTrackings.get(0),
              lineHaulTrip, hubMap, userMap, clientWarehouseMap, vntIdToActivityPlanMap,
              activityMap, journey.getPlacementDelay(), placementDto, journey.getVntIdToTripExpensesMap());
          journeyDto.setPlacementDto(placementDto);
        }
        List<PseScorecardVntDto> vntDtoList = new ArrayList<>();
        // The trip start used for node-addition status is the placed timestamp when present,
        // otherwise the planned placement timestamp. The close time comes from the trip itself,
        // not from the journey record.
        getVntDtoListForJourneyId(vntDtoList, vehicleNodeTrackings,
            journey.getVehicleTrackingChangeRequestList(), journey.getVntIdToTripExpensesMap(),
            vntIdToActivityPlanMap, activityMap, hubMap, userMap, clientWarehouseMap,
            dutyIdToAllActivityMap, pilotTripMap,
            pilotDutyMap, changeLogs, journey.getUnscheduledStoppages(), journey.getPsWaitingStoppage(),
            journey.getTicketInfo(), pilotActivityPlanMap,
            (journey.getLineHaulTrip().getPlacedTimestamp()==null)
                ?journey.getLineHaulTrip().getPlacementTimestamp():journey.getLineHaulTrip().getPlacedTimestamp(),
            journey.getLineHaulTrip().getClosedTimestamp(),
            journey.getVehicleNodeTrackingOverridesMap(), journey.getPreviousVnt(), userMapByEmailId);
        journeyDto.setVntDtoList(vntDtoList);
        // Detention is reported only when the last stop is a client warehouse, where the vehicle
        // waited to be unloaded.
        if ((vehicleNodeTrackings.get(vehicleNodeTrackings.size() - 1).getNodeType()).equals(
            NodeType.CLIENT_WAREHOUSE)) {
          PseScorecardDetentionDto pseScorecardDetentionDto = new PseScorecardDetentionDto();
          getDetentionDtoForJourneyId(pseScorecardDetentionDto, vehicleNodeTrackings,
              vntIdToActivityPlanMap, activityMap, hubMap, userMap, clientWarehouseMap,
              journey.getPodDocumentTrackings(), journey.getPodImageTrackingMap(),
              journey.getPreviousVnt(), journey.getCwhDetentionTimeDto());
          journeyDto.setDetentionDto(pseScorecardDetentionDto);
        }

        journeyDtoList.add(journeyDto);
      } catch (Exception e) {
        log.error(SCORECARD_LOG_MARKER +  " Error while retrieving data for journey id: {}",
            journey.getJourneyId(), e);
      }
    }
  }

  private void getPlacementDtoForJourneyId(VehicleNodeTracking previousTracking,
                                           VehicleNodeTracking cwhTracking,
                                           LinehaulTripOnlyDto lineHaulTrip,
                                           Map<Long, Hub> hubMap,
                                           Map<Long, User> userMap,
                                           Map<Long,ClientWarehouse> clientWarehouseMap,
                                           Map<Long, List<PilotActivityPlan>> vntIdToActivityPlanMap,
                                           Map<Long, PilotActivity> activityMap,
                                           LineHaulTripPlacementDelay lineHaulTripPlacementDelay,
                                           PseScorecardPlacementDto placementDto,
                                           Map<Long, List<CashTransactionSqliteDTO>> tripExpensesMap
                                                          ) {
    // Any exception inside leaves the placement DTO with the fields set up to that point and is
    // logged with the journey id. The journey itself is still kept.
    try {
      // The tracking before the warehouse may be absent. In that case no origin hub code is set.
      // Its code goes through getCodeFromMap, so a warehouse origin carries the "CWH-" prefix.
      if (previousTracking != null) {
        placementDto.setHubCode(getCodeFromMap(hubMap, clientWarehouseMap,
            previousTracking.getNode()));
      }
      placementDto.setCwhCode(getCodeFromMap(hubMap, clientWarehouseMap,
          cwhTracking.getNode()));
      // Placement time is required, since getMillis is called on it. Placed time is optional.
      placementDto.setPlacementTime(lineHaulTrip.getPlacementTimestamp().getMillis());
      Long placedTime = lineHaulTrip.getPlacedTimestamp()!=null ? lineHaulTrip.getPlacedTimestamp().getMillis()
          : null;
      if (placedTime != null) {
        placementDto.setPlacedTime(placedTime);
        // The delay is placed minus planned placement, floored at zero. For example, planned
        // 1,000,000 ms and placed 1,900,000 ms give 900,000. A vehicle placed early gets 0, not a
        // negative value.
        placementDto.setPlacementDelay(
            (placementDto.getPlacedTime() > placementDto.getPlacementTime())
                ? placementDto.getPlacedTime() - placementDto.getPlacementTime()
                : 0L);
      }
      List<PilotActivityPlan> plans = vntIdToActivityPlanMap.get(cwhTracking.getId());
      if (!CollectionUtils.isEmpty(plans)) {
        // Dry-run plans are skipped. The loop keeps the first activity flagged as driving pilot.
        // If none is flagged, the last activity checked is used. Every id must resolve in
        // activityMap, or the lookup result breaks the loop and the remaining placement fields
        // stay unset.
        List<Long> activityIds =plans.stream().filter(x -> !x.getPilotRole().equals(PilotRole.DRY_RUN))
            .map(PilotActivityPlan::getPilotActivityId).collect(
            Collectors.toList());
        PilotActivity drivingPilot = null;
        for (Long activityId: activityIds) {
          PilotActivity pilotActivity = activityMap.get(activityId);
          drivingPilot = pilotActivity;
          if ((pilotActivity.getDrivingPilot())) {
            break;
          }
        }
        if (drivingPilot != null) {
          placementDto.setDrivingPilotId(drivingPilot.getPilotId());
          // The pilot must be present in userMap; a missing entry throws and ends placement
          // processing through the catch below.
          placementDto.setDrivingPilotEmpCode(userMap.get(drivingPilot.getPilotId()).getEmpCode());
          placementDto.setDrivingPilotHomeHub(userMap.get(drivingPilot.getPilotId()).getCurrentLocation());
          placementDto.setDrivingPilotName(
              userMap.get(drivingPilot.getPilotId()).getNameDetailsFromUser());
        }
      }
      if (lineHaulTripPlacementDelay != null) {
        placementDto.setReason(lineHaulTripPlacementDelay.getReason());
      }
      // The responsible person is whoever created the first cash transaction recorded at the
      // tracking before the warehouse. Both the expense map and that tracking's list must be
      // non-empty.
      if (previousTracking != null) if(!CollectionUtils.isEmpty(tripExpensesMap)) {
        if (!CollectionUtils.isEmpty(tripExpensesMap.get(previousTracking.getId()))) {
          placementDto.setResponsiblePSE(
              tripExpensesMap.get(previousTracking.getId()).get(0).getCreatedBy());
        }
      }

    } catch (Exception e) {
      log.error(SCORECARD_LOG_MARKER + " Error while retrieving placement data for journey id {}",
          lineHaulTrip.getJourneyId(), e);
    }
  }

  private void getVntDtoListForJourneyId(List<PseScorecardVntDto> vntDtoList,
      List<VehicleNodeTracking> vehicleNodeTrackings,
      List<VehicleTrackingChangeRequest> changeRequestList,
      Map<Long, List<CashTransactionSqliteDTO>> vntIdToTripExpensesMap,
      Map<Long, List<PilotActivityPlan>> vntIdToActivityPlanMap,
      Map<Long, PilotActivity> activityMap,
      Map<Long, Hub> hubMap,
      Map<Long, User> userMap,
      Map<Long, ClientWarehouse> clientWarehouseMap,
      Map<Long, List<PilotActivity>> dutyIdToAllActivityMap,
      Map<Long, PilotTrip> pilotTripMap,
      Map<Long, PilotDuty> pilotDutyMap,
      Map<Long, List<PilotAllocationChangeLog>> changeLogs,
      List<StoppageAlertDTO> unscheduledStoppages,
      List<StoppageAlertDTO> psWaitingStoppages,
      List<TicketInfoDto> ticketInfoDtos,
      Map<Long, List<PilotActivityPlan>> pilotActivityPlanMap,
      DateTime tripStartTime,
      DateTime tripClosedTime,
      Map<Long, VehicleNodeTrackingOverrides> vntIdToOverridesMap,
      VehicleNodeTracking previousTracking,
      Map<String, User> userMapByEmailId
      ) {
    // Builds one DTO per stop in stop order. Each stop has its own try block, so one failing stop
    // is logged and omitted while the others are still reported.
    Integer count = 0;
    vehicleNodeTrackings.sort(Comparator.comparing(VehicleNodeTracking::getStopSequence));
    for (VehicleNodeTracking currentTracking: vehicleNodeTrackings) {
      try {
        Long vntId = currentTracking.getId();
        PseScorecardVntDto vntDto = new PseScorecardVntDto();
        vntDto.setVntId(vntId);
        // Pitstops report the plain hub code, while warehouses report "CWH-" plus the warehouse
        // code; for example, warehouse code "W7" becomes "CWH-W7". Codes missing from the shared
        // maps are fetched and cached for later stops and journeys.
        if ((currentTracking.getNodeType()).equals(NodeType.PITSTOP)) {
          if (hubMap.get(currentTracking.getNodeId()) == null) {
            Hub hub = hubService.findByHubId(currentTracking.getNodeId());
            hubMap.put(hub.getId(), hub);
          }
          if (hubMap.get(currentTracking.getNodeId()) != null)
            vntDto.setHubCode(hubMap.get(currentTracking.getNodeId()).getCode());
        } else {
          if (clientWarehouseMap.get(currentTracking.getNodeId()) == null) {
            ClientWarehouse clientWarehouse = clientWarehouseService.getById(currentTracking.getNodeId());
            if (clientWarehouse != null) {
              clientWarehouseMap.put(clientWarehouse.getId(), clientWarehouse);
            }
          }
          if (clientWarehouseMap.get(currentTracking.getNodeId()) != null)
            vntDto.setHubCode("CWH-"+clientWarehouseMap.get(currentTracking.getNodeId()).getCode());
        }

        // Each stop time falls back from actual, to manual, to pilot-reported. A stop with none of
        // the three has no arrival or departure time set.
        DateTime nodeInTime =
            (currentTracking.getActualInTimestamp() != null) ? currentTracking.getActualInTimestamp()
                : ((currentTracking.getManualInTimestamp() != null) ? currentTracking
                    .getManualInTimestamp() : currentTracking.getPilotInTimestamp());
        DateTime nodeOutTime =(currentTracking.getActualOutTimestamp() != null) ? currentTracking.getActualOutTimestamp():
            ((currentTracking.getManualOutTimestamp() != null) ? currentTracking
                .getManualOutTimestamp() : currentTracking.getPilotOutTimestamp());

        if (nodeInTime != null) vntDto.setArrivalTime(nodeInTime.getMillis());
        if (nodeOutTime != null) vntDto.setDepartureTime(nodeOutTime.getMillis());
        // Hold time is computed only at pitstops with both times, as departure minus arrival
        // floored at zero. Arrival at 5,000 and departure at 65,000 give 60,000 ms. Warehouses
        // always get 0, and a pitstop missing either time leaves the hold unset.
        if (nodeInTime!=null && nodeOutTime != null
            && currentTracking.getNodeType().equals(NodeType.PITSTOP)) {
          vntDto.setPitStopHold(vntDto.getDepartureTime() - vntDto.getArrivalTime());
          if (vntDto.getPitStopHold() < 0) {
            vntDto.setPitStopHold(0L);
          }
        } else if (currentTracking.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
          vntDto.setPitStopHold(0L);
        }

        vntDto.setCreatedBy((currentTracking.getCreatedBy()));
        // A null creator or the system user is reported as "SYSTEM". Any other creator id must
        // exist in userMap, otherwise this stop is logged and left out.
        if (currentTracking.getCreatedBy() != null
            && !currentTracking.getCreatedBy().equals(Constants.SYSTEM_USER))
        {
          vntDto.setCreatedByEmpCode(userMap.get(currentTracking.getCreatedBy()).getEmpCode());
          vntDto.setCreatedByHomeHub(userMap.get(currentTracking.getCreatedBy()).getCurrentLocation());
        }
        else vntDto.setCreatedByEmpCode("SYSTEM");
        vntDto.setCreatedTime(currentTracking.getCreatedTimestamp().getMillis());
        // Created before the trip start gives BEFORE_TRIP; created before the close gives
        // DURING_TRIP; anything else gives POST_TRIP. With start 1,000, close 9,000 and creation
        // 1,000, start is not after creation, so the stop is DURING_TRIP. Both trip times must be
        // non-null.
        if (tripStartTime.isAfter(vntDto.getCreatedTime()))
          vntDto.setNodeAdditionStatus(NodeAdditionStatus.BEFORE_TRIP);
        else if (tripClosedTime.isAfter(vntDto.getCreatedTime())) vntDto.setNodeAdditionStatus(NodeAdditionStatus.DURING_TRIP);
        else vntDto.setNodeAdditionStatus(NodeAdditionStatus.POST_TRIP);

        // The override map may be null for a journey, so it is checked before looking up this
        // stop's override.
        getTicketInfoForVnt(vntDto, psWaitingStoppages, ticketInfoDtos,
            (vntIdToOverridesMap==null)?null:
                vntIdToOverridesMap.get(vntId), userMapByEmailId);

        // The reason is looked up only when the journey has change requests; otherwise it stays
        // unset.
        if (!CollectionUtils.isEmpty(changeRequestList)) {
          vntDto.setNodeAdditionReason(getNodeAdditionReasonForVnt(currentTracking,
              changeRequestList));
        }
        // Stops with cash transactions get cashbook rows. The creator of the first transaction
        // becomes the stop's responsible person, and that person must be in userMap whenever the
        // id is non-null.
        if (!CollectionUtils.isEmpty(vntIdToTripExpensesMap)) {
          if (vntIdToTripExpensesMap.get(vntId) != null) {
            vntDto.setCashbookDtoList(getCashbookDtoListForVnt(vntId, vntIdToTripExpensesMap.get(vntId), vntDto,
                userMap));
            Long responsiblePSE = vntIdToTripExpensesMap.get(vntId).get(0).getCreatedBy();
            vntDto.setResponsiblePSE(responsiblePSE);
            if (responsiblePSE != null) {
              vntDto.setPseCode(userMap.get(responsiblePSE).getEmpCode());
              vntDto.setPseName(userMap.get(responsiblePSE).getNameDetailsFromUser());
            }
          }
        }
        Boolean intermediaryNode = count != 0 && count != vehicleNodeTrackings.size()-1;
        // Activity details are built from the plans attached to this tracking id. The DTO is
        // passed in so the helper can also set the stop's driving pilot.
        vntDto.setActivityDtoList(getActivityDtoListForVnt(vntId, hubMap, clientWarehouseMap,
            vntIdToActivityPlanMap.get(vntId), changeLogs, activityMap, dutyIdToAllActivityMap,
            userMap, pilotTripMap, pilotDutyMap, currentTracking.getNodeId(), vntDto,
            pilotActivityPlanMap, intermediaryNode, previousTracking, currentTracking));
        // Unscheduled stoppages are attached to the stop they follow, matched on their previous
        // tracking id.
        if (!CollectionUtils.isEmpty(unscheduledStoppages)) {
          vntDto.setUnsDtoList(getUnsDtoForTrackingId(unscheduledStoppages, vntId));
        }
        vntDtoList.add(vntDto);
      }catch (Exception e) {
        log.error(SCORECARD_LOG_MARKER + " Error while retrieving data for vnt id: {}",
            currentTracking.getId(), e);
      }
    }
  }

  private String getNodeAdditionReasonForVnt(VehicleNodeTracking currentTracking,
                                             List<VehicleTrackingChangeRequest> changeRequests) {
    // Picks the first ADD change request made by the same user who created the tracking, for the
    // same node id and node type. Its reason becomes the stop's addition reason; no match yields
    // null.
    VehicleTrackingChangeRequest request = changeRequests.stream().filter(
        x -> x.getCreatedBy().equals(currentTracking.getCreatedBy()) &&
            x.getAction().equals("ADD") && x.getInputNodeId().equals(currentTracking.getNodeId())
            && x.getInputNodeType().equals(currentTracking.getNodeType())
    ).findFirst().orElse(null);
    if (request != null)
      return request.getReason();
    else
      return null;
  }

  private void getTicketInfoForVnt(PseScorecardVntDto vntDto,
      List<StoppageAlertDTO> psWaiting,
      List<TicketInfoDto> ticketInfoDtos,
      VehicleNodeTrackingOverrides overrides,
      Map<String, User> userMapByEmailId
   ) {
    // An override reason is set first and may be replaced below by a ticket reason. It is set even
    // when the early return on the next line follows.
    if (overrides != null) {
      vntDto.setPsWaitingReason(overrides.getOverrideType().getText());
    }
    if (CollectionUtils.isEmpty(psWaiting) || CollectionUtils.isEmpty(ticketInfoDtos)) return;
    // The waiting alert for this stop is one whose previous tracking id equals this stop's id. Its
    // stoppage id is then matched against the stoppage id extracted from each ticket's generator
    // id.
    StoppageAlertDTO currentWaitingAlert = psWaiting.stream().filter(
        x -> x.getPreviousVntId().equals(vntDto.getVntId())
    ).findAny().orElse(null);
    if (currentWaitingAlert != null) {
      TicketInfoDto ticketInfoDto = ticketInfoDtos.stream().filter(
          x -> x.extractStoppageId(x.getGeneratorId()).equals(currentWaitingAlert.getStoppageId())
      ).findAny().orElse(null);
      if (ticketInfoDto != null) {
        // Generation time is always copied from a matching ticket. The first-action fields are
        // filled only when the ticket has a reason, and in that case the first action time must be
        // present.
        vntDto.setPsWaitingTicketGenerationTime(ticketInfoDto.getTicketGenerationTime().getMillis());
        if (ticketInfoDto.getReason() != null){
          vntDto.setPsWaitingTicketFirstActionTime(ticketInfoDto.getTicketFirstActionTime().getMillis());
          // Action duration is first action minus generation time. A ticket generated at 100,000
          // and first handled at 400,000 gives 300,000 ms.
          vntDto.setPsWaitingTicketActionDuration(vntDto.getPsWaitingTicketFirstActionTime() -
              vntDto.getPsWaitingTicketGenerationTime());
          vntDto.setPsWaitingReason(ticketInfoDto.getReason());
          String firstActionBy = ticketInfoDto.getFirstActionBy();
          // The ticket records its first actor by email. The email-keyed user map turns it into an
          // employee code, and an unknown email leaves the field unset.
          if (userMapByEmailId.get(firstActionBy) != null) {
            vntDto.setPsWaitingFirstActionBy(userMapByEmailId.get(firstActionBy).getEmpCode());
          }
        }
      }
    }
  }

  private List<PseScorecardCashbookDto> getCashbookDtoListForVnt(Long vntId, List<CashTransactionSqliteDTO> cashTransactions,
      PseScorecardVntDto vntDto, Map<Long, User> userMap) {
    // Each trip expense inside each transaction's details becomes one row, so one transaction can
    // produce several rows. A transaction whose details fail to extract is logged and contributes
    // nothing.
    List<PseScorecardCashbookDto> cashbookDtos = new ArrayList<>();
    for (CashTransactionSqliteDTO transaction: cashTransactions) {
      try {
        List<TransactionDetailsDTO> details = transaction.extractTransactionDetails();
        for (TransactionDetailsDTO detailsDTO: details) {
          for (TripExpense tripExpense : detailsDTO.getTripExpenseList()) {
            PseScorecardCashbookDto cashbookDto = new PseScorecardCashbookDto();
            cashbookDto.setExpenseId(tripExpense.getExpenseId());
            cashbookDto.setActualAmount(tripExpense.getActualAmount());
            cashbookDto.setApprovedAmount(tripExpense.getApprovedAmount());
            cashbookDto.setExpenseType(tripExpense.getExpenseType());
            cashbookDto.setExpenseName(tripExpense.getExpenseName());
            // The raw recipient string is kept as-is before being parsed below.
            cashbookDto.setPilotDetails(transaction.getToUserId());
            try {
              // expenses without any recipient are not reported
              if (transaction.getToUserId().isEmpty()) {
                continue;
              }
              // The recipient string looks like a bracketed, comma-separated id list. Brackets and
              // spaces are stripped before splitting, so "[12, 34]" becomes the ids 12 and 34.
              String[] toUserId =
                  transaction.getToUserId().replace("[", "").replace("]", "").replace(" ", "").split(",");
              StringBuilder pilotEmpCodes = new StringBuilder("[");
              StringBuilder pilotNames = new StringBuilder("[");
              StringBuilder pilotHomePS = new StringBuilder("[");
              // Ids not found in userMap are skipped without leaving an empty slot. The separator
              // is added only once something follows the opening bracket, so ids 12 and 34 with
              // only 12 known give a single entry such as "[code12]".
              for (String s : toUserId) {
                Long userId = Long.valueOf(s);
                if (userMap.get(userId) != null) {
                  if (pilotEmpCodes.length() > 1) {
                    pilotEmpCodes.append(",");
                    pilotNames.append(",");
                    pilotHomePS.append(",");
                  }
                  pilotEmpCodes.append(userMap.get(userId).getEmpCode());
                  pilotNames.append(userMap.get(userId).getNameDetailsFromUser());
                  pilotHomePS.append(userMap.get(userId).getCurrentLocation());
                }
              }
              pilotEmpCodes.append("]");
              pilotNames.append("]");
              pilotHomePS.append("]");

              cashbookDto.setPilotEmpCode(pilotEmpCodes.toString());
              cashbookDto.setPilotName(pilotNames.toString());
              cashbookDto.setPilotHomePitstop(pilotHomePS.toString());
            } catch(Exception e) {
              log.error("Exception while calculation emp codes for to user id {}", transaction.getId(), e);
            }
            cashbookDtos.add(cashbookDto);
          }
        }
      }catch (Exception e) {
        log.error(SCORECARD_LOG_MARKER + " Error while retrieving cashbook details for {}", transaction.getId(), e);
      }
    }
    return cashbookDtos;
  }

  private List<PseScorecardActivityDto> getActivityDtoListForVnt(Long vntId,
      Map<Long, Hub> hubMap, Map<Long, ClientWarehouse> clientWarehouseMap,
      List<PilotActivityPlan> pilotActivityPlans,
      Map<Long, List<PilotAllocationChangeLog>> changeLogs,
      Map<Long, PilotActivity> activityMap,
      Map<Long, List<PilotActivity>> dutyIdToAllActivityMap,
      Map<Long, User> userMap,
      Map<Long, PilotTrip> pilotTripMap,
      Map<Long, PilotDuty> pilotDutyMap, Long nodeId,
      PseScorecardVntDto vntDto, Map<Long, List<PilotActivityPlan>> pilotActivityPlanMap,
      Boolean isIntermediateNode, VehicleNodeTracking previousTracking, VehicleNodeTracking currentTracking) {
    // Only activities that start at this stop's node produce rows. The plans for the tracking are
    // grouped by activity so each activity's first plan supplies its pilot role.
    List<PseScorecardActivityDto> activityDtos = new ArrayList<>();
    if (CollectionUtils.isEmpty(pilotActivityPlans)) return new ArrayList<>();
    Map<Long, List<PilotActivityPlan>> planMap = pilotActivityPlans.stream().collect(
        Collectors.groupingBy(PilotActivityPlan::getPilotActivityId)
    );
    List<Long> activityIds =
        pilotActivityPlans.stream().map(PilotActivityPlan::getPilotActivityId).collect(
            Collectors.toList());
    for (Long activityId: activityIds) {
      try {
        PilotActivity pilotActivity = activityMap.get(activityId);
        if (pilotActivity != null && pilotActivity.getStartNodeId().equals(nodeId)) {
          // Driving-pilot selection on the stop: the first non-dry-run activity fills the field if
          // it is empty. Any activity flagged as driving pilot then overwrites it, so the last
          // flagged activity wins, with the first non-dry-run one as fallback.
          if (vntDto.getDrivingPilot()==null &&
              (!planMap.get(activityId).get(0).getPilotRole().equals(PilotRole.DRY_RUN))) {
            Long pilotId = pilotActivity.getPilotId();
            vntDto.setDrivingPilot(pilotId);
            vntDto.setDrivingPilotHomeHub(userMap.get(pilotId).getCurrentLocation());
            vntDto.setDrivingPilotCode(userMap.get(pilotId).getEmpCode());
            vntDto.setDrivingPilotName(userMap.get(pilotId).getNameDetailsFromUser());
          }
          if (pilotActivity.getDrivingPilot()) {
            Long pilotId = pilotActivity.getPilotId();
            vntDto.setDrivingPilot(pilotId);
            vntDto.setDrivingPilotHomeHub(userMap.get(pilotId).getCurrentLocation());
            vntDto.setDrivingPilotCode(userMap.get(pilotId).getEmpCode());
            vntDto.setDrivingPilotName(userMap.get(pilotId).getNameDetailsFromUser());
          }

          PseScorecardActivityDto activityDto = new PseScorecardActivityDto();
          activityDto.setActivityId(activityId);
          // Start and end are resolved against the duty's full activity list. Both helpers re-sort
          // that shared list, each by its own key, before using it, so neither depends on the
          // order the other left behind.
          setStartPitstopForActivityDto(pilotActivity,
              dutyIdToAllActivityMap.get(pilotActivity.getPilotDutyId()), hubMap, activityDto,
              clientWarehouseMap,
              isIntermediateNode);
          setEndPitstopForActivityDto(pilotActivity,
              dutyIdToAllActivityMap.get(pilotActivity.getPilotDutyId()), hubMap, activityDto,
              clientWarehouseMap,isIntermediateNode);

          activityDto.setPilotId(pilotActivity.getPilotId());
          // The pilot must be in userMap; otherwise the catch below drops this activity silently.
          activityDto.setPilotEmpCode(userMap.get(pilotActivity.getPilotId()).getEmpCode());
          activityDto.setPilotName(userMap.get(pilotActivity.getPilotId()).getNameDetailsFromUser());
          activityDto.setPilotHomeHub(userMap.get(activityDto.getPilotId()).getCurrentLocation());

          activityDto.setPilotRole(planMap.get(activityId).get(0).getPilotRole());

          // Auto-allocation details are skipped when no change logs were found for the batch's
          // trackings.
          if (!CollectionUtils.isEmpty(changeLogs)) {
            setAutoAllocationDetailsForTrackingId(activityDto, changeLogs, pilotActivityPlanMap,
                currentTracking, pilotActivity, userMap);
          }

          // Trip and duty details come from the activity's own trip and duty ids. The trip may be
          // absent from the map, which the helper treats as no trip.
          setPilotTripDetails(activityDto, pilotTripMap.get(pilotActivity.getPilotTripId()),
              pilotDutyMap.get(pilotActivity.getPilotDutyId()),
              dutyIdToAllActivityMap.get(pilotActivity.getPilotDutyId()), hubMap);
          activityDtos.add(activityDto);
        }
      }catch (Exception e) {
        // activities with incomplete data are skipped
      }
    }
    return activityDtos;
  }

  private PilotActivity setStartPitstopForActivityDto(PilotActivity pilotActivity,
      List<PilotActivity> pilotActivities, Map<Long, Hub> hubMap, PseScorecardActivityDto activityDto,
      Map<Long, ClientWarehouse> clientWarehouseMap, Boolean isIntermediateNode) {
    // Returns the pitstop-start activity found, although callers ignore it. When the node is
    // treated as intermediate, no search happens and a warehouse start reports the warehouse
    // itself.
    PilotActivity previousActivity = null;
    if (!isIntermediateNode) {
      // Activities are ordered by actual start, falling back to expected start. The walk stops at
      // the current activity and remembers the last activity that started at a pitstop, including
      // the current one if it does.
      pilotActivities.sort(Comparator.comparing(x -> (x.getActualStartTimestamp() == null) ?
          x.getExpectedStartTimestamp() : x.getActualStartTimestamp()));
      for (PilotActivity currentActivity: pilotActivities) {
        if (currentActivity.getStartNodeType().equals(NodeType.PITSTOP)) {
          previousActivity = currentActivity;
        }
        if (currentActivity.getId().equals(pilotActivity.getId())) {
          break;
        }
      }

    }
    // A pitstop start is reported directly, and the section begins with its hub code. Hub codes
    // here carry no prefix.
    if (pilotActivity.getStartNodeType().equals(NodeType.PITSTOP)) {
      activityDto.setStartHubCode(hubMap.get(pilotActivity.getStartNodeId()).getCode());
      activityDto.setStartNodeType(pilotActivity.getStartNodeType());
      activityDto.setStartTime(
          (pilotActivity.getActualStartTimestamp() == null) ? pilotActivity.getExpectedStartTimestamp().getMillis() :
              pilotActivity.getActualStartTimestamp().getMillis());
      activityDto.setSection(activityDto.getStartHubCode());
    }
    else {
      // A warehouse start with no earlier pitstop activity reports the warehouse code itself,
      // without the "CWH-" prefix that getCodeFromMap adds.
      if (previousActivity == null){
        activityDto.setStartHubCode(clientWarehouseMap.get(pilotActivity.getStartNodeId()).getCode());
        activityDto.setStartNodeType(pilotActivity.getStartNodeType());
        activityDto.setStartTime(
            (pilotActivity.getActualStartTimestamp() == null) ? pilotActivity.getExpectedStartTimestamp()
                .getMillis():
                pilotActivity.getActualStartTimestamp().getMillis());
        activityDto.setSection(activityDto.getStartHubCode());
      } else {
        // Otherwise the row is re-based onto the earlier pitstop activity, taking its id, start
        // time and hub. The section becomes hub plus warehouse; for P1 then warehouse W it reads
        // "P1-W". Later steps that read the activity id see the earlier activity's id.
        activityDto.setActivityId(previousActivity.getId());
        activityDto.setStartTime(
            (previousActivity.getActualStartTimestamp() == null) ? previousActivity.getExpectedStartTimestamp()
                .getMillis():
                previousActivity.getActualStartTimestamp().getMillis());
        activityDto.setStartHubCode(hubMap.get(previousActivity.getStartNodeId()).getCode());
        activityDto.setStartNodeType(previousActivity.getStartNodeType());
        activityDto.setSection(activityDto.getStartHubCode());
        activityDto.setSection(activityDto.getSection()+"-"
            +clientWarehouseMap.get(pilotActivity.getStartNodeId()).getCode());
      }
    }
    return previousActivity;
  }

  private void setEndPitstopForActivityDto(PilotActivity pilotActivity, List<PilotActivity> pilotActivities,
      Map<Long, Hub> hubMap, PseScorecardActivityDto activityDto,
                                    Map<Long, ClientWarehouse> clientWarehouseMap,
                                           Boolean isIntermediateNode) {
    PilotActivity nextActivity = null;
    // Activities are ordered by completion time, actual before expected. Starting at the current
    // activity, the first one whose start node equals the current activity's end node becomes the
    // follow-on leg. The current activity is checked first, so it matches itself only if it starts
    // and ends at the same node.
    pilotActivities.sort(Comparator.comparing(x -> (x.getActualCompletionTime() == null) ?
        x.getExpectedCompletionTimestamp() : x.getActualCompletionTime()));
    if (!isIntermediateNode) {
      Boolean isCurrentActivity = false;
      for (PilotActivity currentActivity : pilotActivities) {
        if (currentActivity.getId().equals(pilotActivity.getId())) isCurrentActivity = true;
        if (isCurrentActivity && currentActivity.getStartNode().equals(pilotActivity.getEndNode())) {
          nextActivity = currentActivity;
          break;
        }
      }
    }

    // A pitstop end is reported directly, and its hub code is appended to the section built by the
    // start helper.
    if (pilotActivity.getEndNodeType().equals(NodeType.PITSTOP)) {
      activityDto.setEndHubCode(hubMap.get(pilotActivity.getEndNodeId()).getCode());
      activityDto.setEndNodeType(pilotActivity.getEndNodeType());
      activityDto.setEndTime(
          (pilotActivity.getActualCompletionTime() == null) ?
              pilotActivity.getExpectedCompletionTimestamp().getMillis() :
              pilotActivity.getActualCompletionTime().getMillis());
      activityDto.setSection(activityDto.getSection()+"-"+activityDto.getEndHubCode());
    }
    else {
      // A warehouse end without a follow-on leg reports the warehouse, fetched and cached if
      // missing. The unprefixed warehouse code is appended to the section.
      if (nextActivity == null) {
        if (clientWarehouseMap.get(pilotActivity.getEndNodeId()) == null) {
          ClientWarehouse clientWarehouse = clientWarehouseService.getById(pilotActivity.getEndNodeId());
          if (clientWarehouse != null) {
            clientWarehouseMap.put(pilotActivity.getEndNodeId(), clientWarehouse);
          }
        }
        activityDto.setEndHubCode(clientWarehouseMap.get(pilotActivity.getEndNodeId()).getCode());
        activityDto.setEndNodeType(pilotActivity.getEndNodeType());
        activityDto.setEndTime(
            (pilotActivity.getActualCompletionTime() == null) ?
                pilotActivity.getExpectedCompletionTimestamp().getMillis() :
                pilotActivity.getActualCompletionTime().getMillis());
        activityDto.setSection(activityDto.getSection()+"-"+activityDto.getEndHubCode());
      } else {
        // With a follow-on leg that ends at a pitstop, the reported end moves to that pitstop and
        // its completion time. For P1 to W followed by W to P2, the section becomes "P1-W-P2". A
        // follow-on ending at another warehouse leaves all end fields unset.
        if (nextActivity.getEndNodeType().equals(NodeType.PITSTOP)) {
          activityDto.setEndTime(
              (nextActivity.getActualCompletionTime() == null) ? nextActivity.getExpectedCompletionTimestamp()
                  .getMillis() :
                  nextActivity.getActualCompletionTime().getMillis());
          activityDto.setEndNodeType(nextActivity.getEndNodeType());
          activityDto.setEndHubCode(hubMap.get(nextActivity.getEndNodeId()).getCode());
          activityDto.setSection(activityDto.getSection()+"-"
              +clientWarehouseMap.get(pilotActivity.getEndNodeId()).getCode());
          activityDto.setSection(activityDto.getSection()+"-"+activityDto.getEndHubCode());
        }
      }
    }
  }

  private void setAutoAllocationDetailsForTrackingId(PseScorecardActivityDto activityDto,
      Map<Long, List<PilotAllocationChangeLog>> changeLogsMap,
      Map<Long, List<PilotActivityPlan>> pilotActivityPlanMap,
      VehicleNodeTracking currentTracking,
      PilotActivity pilotActivity,
      Map<Long, User> userMap) {
    // Nothing is set when the plan map has no plans for the activity id on the DTO. That id may
    // already have been replaced by the earlier pitstop activity's id.
    if (CollectionUtils.isEmpty(pilotActivityPlanMap.get(activityDto.getActivityId()))) return;
    List<PilotAllocationChangeLog> changeLogs = new ArrayList<>();
    // For a journey that starts at a warehouse (stop sequence 0), logs are fetched by activity id.
    // Every other stop uses the prefetched logs keyed by tracking id.
    if ((currentTracking.getStopSequence()==0) &&
        (currentTracking.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))) {
      changeLogs =
          pilotAllocationChangeLogService.getChangeLogsForActivityId(activityDto.getActivityId());
    } else {
      changeLogs = changeLogsMap.get(currentTracking.getId());
    }

    if (CollectionUtils.isEmpty(changeLogs)) return;
    // An activity created by the system user counts as both auto-adhered and auto-allocated. The
    // breach analysis below runs only for activities created by someone else.
    activityDto.setIsAutoAdhered(pilotActivity.getCreatedBy().equals(Constants.SYSTEM_USER));
    if (!activityDto.getIsAutoAdhered()) {
      // An auto allocation exists if the system user logged a creation for the same pilot role.
      // Without one, the reason and the user behind the manual allocation come from the last log
      // in the list.
      PilotAllocationChangeLog autoAllocatedLog = changeLogs.stream().filter(x ->
          (x.getCreatedBy().equals(Constants.SYSTEM_USER) &&
              x.getActionType().equals(ActivityAction.CREATION) &&
              x.getPilotRole().equals(activityDto.getPilotRole()))
      ).findFirst().orElse(null);

      if (autoAllocatedLog == null) {
        activityDto.setIsAutoAllocated(Boolean.FALSE);
        activityDto.setManualAllocationReason(changeLogs.get(changeLogs.size()-1).getReason());
        activityDto.setAaBreachedBy(changeLogs.get(changeLogs.size()-1).getCreatedBy());
      } else {
        activityDto.setIsAutoAllocated(Boolean.TRUE);
        // With an auto allocation present, its first deletion log decides the breach. A system
        // deletion points to the first later creation of the same role, ordered by log id, as the
        // manual change. A deletion by anyone else is itself the breach.
        PilotAllocationChangeLog deletionLog = changeLogs.stream().filter(
            x -> x.getActivityId().equals(autoAllocatedLog.getActivityId()) &&
                x.getActionType().equals(ActivityAction.DELETION)).findFirst().orElse(null);
        if (deletionLog!=null && deletionLog.getCreatedBy().equals(Constants.SYSTEM_USER)) {
          changeLogs =
              changeLogs.stream().filter(x -> x.getId() > deletionLog.getId() &&
                  x.getActionType().equals(ActivityAction.CREATION) &&
                  x.getPilotRole().equals(activityDto.getPilotRole())
              ).sorted(Comparator.comparing(PilotAllocationChangeLog::getId))
                  .collect(Collectors.toList());

          //pilot changed
          if (!CollectionUtils.isEmpty(changeLogs)) {
            activityDto.setManualAllocationReason(changeLogs.get(0).getReason());
            activityDto.setAaBreachedBy(changeLogs.get(0).getCreatedBy());
          }
        } else if (deletionLog != null) {
          activityDto.setManualAllocationReason(deletionLog.getReason());
          activityDto.setAaBreachedBy(deletionLog.getCreatedBy());
        }
      }
      // The user recorded as breaching must exist in userMap, otherwise the exception drops this
      // activity in the caller's silent handler.
      Long aaBreachedBy = activityDto.getAaBreachedBy();
      if (aaBreachedBy != null) {
        activityDto.setAaBreachedByName((userMap.get(aaBreachedBy).getNameDetailsFromUser()));
        activityDto.setAaBreachedByEmpCode(userMap.get(aaBreachedBy).getEmpCode());
      }
    } else {
      activityDto.setIsAutoAllocated(Boolean.TRUE);
    }
  }

  private void setPilotTripDetails(PseScorecardActivityDto activityDto,
      PilotTrip pilotTrip, PilotDuty pilotDuty, List<PilotActivity> pilotActivities,
      Map<Long, Hub> hubMap) {
    // Trip details apply only when the trip starts at a pitstop whose code equals the row's start
    // hub code. A row re-based onto an earlier pitstop activity can therefore differ from its own
    // trip.
    if (pilotTrip!=null && pilotTrip.getStartNodeType().equals(NodeType.PITSTOP) &&
        hubMap.get(pilotTrip.getStartNodeId()).getCode()
            .equals(activityDto.getStartHubCode())) {
      activityDto.setTripId(pilotTrip.getId());
      activityDto.setDistanceCoveredInTrip(pilotTrip.getDistance());
      HopPolylineDto hopPolylineDto = hopPolylineService.getHopPolyline(pilotTrip.getStartNodeType(),
          pilotTrip.getStartNodeId(), pilotTrip.getEndNodeType(), pilotTrip.getEndNodeId(), true);
      // The value stored as sectional TAT is the hop distance in kilometres: 125,400 metres gives
      // 125.4. The metres are truncated to a whole number before dividing.
      activityDto.setSectionalTAT(hopPolylineDto.getDistanceInMeters().longValue()/1000.0);
    }
    Long awayPsTime = 0L;
    Long detentionTime = 0L;
    // Away and detention times are computed only for rows starting at a pitstop other than the
    // pilot's home location.
    if (activityDto.getStartNodeType().equals(NodeType.PITSTOP) &&
        (!activityDto.getStartHubCode().equals(activityDto.getPilotHomeHub()))) {
      pilotActivities.sort(Comparator.comparing(x -> (x.getActualStartTimestamp() == null) ?
          x.getExpectedStartTimestamp() : x.getActualStartTimestamp()));
      // Consecutive activities in start order that connect end node to start node contribute their
      // gap. The gap counts as away time if the earlier one ended at a pitstop, and as detention
      // otherwise. For example, ending at P2 at 10,000 and leaving P2 at 70,000 adds 60,000 ms of
      // away time.
      for (int i=1; i<pilotActivities.size(); i++) {
        PilotActivity prevActivity = pilotActivities.get(i-1);
        PilotActivity currentActivity = pilotActivities.get(i);
        Long currentActivityStartTime =
            (currentActivity.getActualStartTimestamp() == null) ? currentActivity.getExpectedStartTimestamp()
                .getMillis():
                currentActivity.getActualStartTimestamp().getMillis();
        Long prevActivityEndTime =
            (prevActivity.getActualCompletionTime() == null) ? prevActivity.getExpectedCompletionTimestamp()
                .getMillis():
                prevActivity.getActualCompletionTime().getMillis();
        if (prevActivity.getEndNode().equals(currentActivity.getStartNode())) {
          if (prevActivity.getEndNodeType().equals(NodeType.PITSTOP)) {
            awayPsTime = awayPsTime + (currentActivityStartTime - prevActivityEndTime);
          } else {
            detentionTime = detentionTime + (currentActivityStartTime - prevActivityEndTime);
          }
        }
      }
      activityDto.setAwayPSTime(awayPsTime);
      activityDto.setCwhDetentionTime(detentionTime);
      // The duty must be present with an actual report time. The completion time is read only for
      // COMPLETED duties.
      activityDto.setDutyId(pilotDuty.getId());
      activityDto.setDutyStartTime(pilotDuty.getActualReportTimestamp().getMillis());
      if (pilotDuty.getDutyState().equals(PilotDutyState.COMPLETED)) {
        activityDto.setDutyEndTime(pilotDuty.getActualCompletionTimestamp().getMillis());
        Long dutyTime = activityDto.getDutyEndTime() - activityDto.getDutyStartTime();
        activityDto.setDutyCompletionTime(dutyTime);
        // Non-driving time is duty length minus away and detention. A 3,600,000 ms duty with
        // 600,000 away and 900,000 detention gives 2,100,000.
        activityDto.setNonDrivingTime(dutyTime-awayPsTime-detentionTime);
      }
    }
  }

  private List<PseScorecardUNSDto> getUnsDtoForTrackingId(
      List<StoppageAlertDTO> unscheduledStoppages, Long vntId) {
    List<PseScorecardUNSDto> unsDtos = new ArrayList<>();
    // Stoppages are matched on the stop they follow. Start and end times are dereferenced, so a
    // stoppage missing either throws into the caller's per-stop handler.
    List<StoppageAlertDTO> currentUNS = unscheduledStoppages.stream().filter(
        x -> x.getPreviousVntId().equals(vntId)).collect(
        Collectors.toList());
    for(StoppageAlertDTO stoppageAlert: currentUNS) {
      PseScorecardUNSDto dto = new PseScorecardUNSDto(
          stoppageAlert.getStoppageId(),
          stoppageAlert.getLocation(),
          stoppageAlert.getLatitude(),
          stoppageAlert.getLongitude(),
          stoppageAlert.getStartTime().getMillis(),
          stoppageAlert.getEndTime().getMillis(),
          stoppageAlert.getDuration(),
          stoppageAlert.getReason()
      );
      unsDtos.add(dto);
    }
    return unsDtos;
  }

  private void getDetentionDtoForJourneyId(PseScorecardDetentionDto detentionDto,
      List<VehicleNodeTracking> vehicleNodeTrackings,
      Map<Long, List<PilotActivityPlan>> vntIdToActivityPlanMap,
      Map<Long, PilotActivity> activityMap,
      Map<Long, Hub> hubMap,
      Map<Long, User> userMap,
      Map<Long, ClientWarehouse> clientWarehouseMap,
      List<PodDocumentTracking> podDocumentTrackings,
      Map<Long, PodImageTracking> podImageTrackingMap,
      VehicleNodeTracking previousTracking,
      CwhDetentionTimeDto cwhDetentionTimeDto) {
    try {
      // The last stop is the warehouse being reported, because the caller checks its type and has
      // already sorted the list. The hub reported is the last pitstop on the route, or the
      // tracking before the journey when the route has no pitstop.
      VehicleNodeTracking lastTracking = vehicleNodeTrackings.get(vehicleNodeTrackings.size() - 1);
      Long lastTrackingId = lastTracking.getId();
      List<PilotActivityPlan> plans = vntIdToActivityPlanMap.get(lastTrackingId);

      VehicleNodeTracking lastPitstopTracking = null;
      for (VehicleNodeTracking vehicleNodeTracking : vehicleNodeTrackings) {
        if (vehicleNodeTracking.getNodeType().equals(NodeType.PITSTOP))
          lastPitstopTracking = vehicleNodeTracking;
      }
      if (lastPitstopTracking == null) lastPitstopTracking = previousTracking;
      if (!CollectionUtils.isEmpty(plans)) {
        List<Long> activityIds =
        plans.stream().filter(x -> !x.getPilotRole().equals(PilotRole.DRY_RUN))
            .map(PilotActivityPlan::getPilotActivityId).collect(
                Collectors.toList());
        PilotActivity drivingPilot = null;
        // Here only an activity explicitly flagged as driving pilot is used, with no fallback. It
        // is reported only when it started at a pitstop.
        for (Long id: activityIds) {
          PilotActivity pilotActivity = activityMap.get(id);
          if (pilotActivity!= null && pilotActivity.getDrivingPilot()) {
            drivingPilot = pilotActivity;
            break;
          }
        }
        if (drivingPilot != null && drivingPilot.getStartNodeType().equals(NodeType.PITSTOP)) {
          detentionDto.setDrivingPilotId(drivingPilot.getPilotId());
          detentionDto.setDrivingPilotHomeHub(userMap.get(drivingPilot.getPilotId()).getCurrentLocation());
          detentionDto.setDrivingPilotEmpCode(userMap.get(drivingPilot.getPilotId()).getEmpCode());
          detentionDto.setDrivingPilotName(userMap.get(drivingPilot.getPilotId()).getNameDetailsFromUser());
        }
      }

      if (lastPitstopTracking != null) {
        // The hub entry is fetched and cached when missing; a later null check guards the code
        // read.
        if (hubMap.get(lastPitstopTracking.getNodeId()) == null) {
          Hub hub = hubService.findByHubId(lastPitstopTracking.getNodeId());
          hubMap.put(hub.getId(), hub);
        }
        if (hubMap.get(lastPitstopTracking.getNodeId()) != null)
          detentionDto.setHubCode(hubMap.get(lastPitstopTracking.getNodeId()).getCode());
      }

      if (clientWarehouseMap.get(lastTracking.getNodeId()) == null) {
        ClientWarehouse clientWarehouse = clientWarehouseService.getById(lastTracking.getNodeId());
        if (clientWarehouse != null) {
          clientWarehouseMap.put(clientWarehouse.getId(), clientWarehouse);
        }
      }
      // The warehouse code here carries no "CWH-" prefix, unlike the per-stop codes.
      if (clientWarehouseMap.get(lastTracking.getNodeId()) != null)
        detentionDto.setCwhCode(clientWarehouseMap.get(lastTracking.getNodeId()).getCode());
      // GPS data takes priority. Detention runs from the first GPS entry to the last GPS exit, so
      // visits 1,000 to 5,000 and 8,000 to 12,000 give 11,000 ms, including the gap. When a GPS
      // object exists but its list is empty, no detention times are set.
      if (cwhDetentionTimeDto != null) {
        if (!CollectionUtils.isEmpty(cwhDetentionTimeDto.getCwhGpsInOutTimeList())) {
          detentionDto.setCwhReachTime(cwhDetentionTimeDto.getCwhGpsInOutTimeList().get(0).getGpsInTimeStamp().getMillis());
          detentionDto.setCwhLeftTime(cwhDetentionTimeDto.getCwhGpsInOutTimeList()
              .get(cwhDetentionTimeDto.getCwhGpsInOutTimeList().size()-1).getGpsOutTimestamp()
              .getMillis());
          detentionDto.setDetentionTime(detentionDto.getCwhLeftTime()-detentionDto.getCwhReachTime());
        }
      } else {
        // Without GPS data, the times fall back from actual, to manual, to pilot, to estimated.
        // Detention is out minus in, floored at zero.
        DateTime cwhInTime =
            (lastTracking.getActualInTimestamp() != null) ? lastTracking.getActualInTimestamp() : (
                lastTracking.getManualInTimestamp() != null) ? lastTracking.getManualInTimestamp() : (
                lastTracking.getPilotInTimestamp() != null) ? lastTracking.getPilotInTimestamp() :
                lastTracking.getEta();
        DateTime cwhOutTime =
            (lastTracking.getActualOutTimestamp() != null) ? lastTracking.getActualOutTimestamp() : (
                lastTracking.getManualOutTimestamp() != null) ? lastTracking.getManualOutTimestamp()
                : (lastTracking.getPilotOutTimestamp() != null) ? lastTracking.getPilotOutTimestamp()
                    : lastTracking.getEtd();
        detentionDto.setCwhReachTime(cwhInTime.getMillis());
        detentionDto.setCwhLeftTime(cwhOutTime.getMillis());
        detentionDto.setDetentionTime(
            cwhOutTime.isAfter(cwhInTime) ? (cwhOutTime.getMillis() - cwhInTime.getMillis()) : 0L);
      }

      // POD rows are built last, so any earlier exception leaves the POD list unset.
      detentionDto.setPodDtoList(
          getPodDtoForJourneyId(podDocumentTrackings, podImageTrackingMap, userMap));
    } catch (Exception e) {
      log.error(SCORECARD_LOG_MARKER +  " Error while retrieving detention data", e);
    }

  }

  private List<PseScorecardPODDto> getPodDtoForJourneyId(List<PodDocumentTracking> podDocumentTrackings,
      Map<Long, PodImageTracking> podImageTrackingMap, Map<Long, User> userMap) {
    List<PseScorecardPODDto> podDtos = new ArrayList<>();
    // Rows are built for every document but kept only when an image was uploaded by a user whose
    // role matches the pilot role value. Documents without an image are dropped.
    if (CollectionUtils.isEmpty(podDocumentTrackings)) return new ArrayList<>();
    for (PodDocumentTracking documentTracking: podDocumentTrackings) {
      PseScorecardPODDto podDto = new PseScorecardPODDto();
      podDto.setPodTrackingId(documentTracking.getPodTrackingId());
      podDto.setPodDocumentId(documentTracking.getId());
      podDto.setPodStatus(documentTracking.getPodStatus().name());
      Boolean isUploadedByPilot = Boolean.FALSE;
      // The approver and approval time are optional. A non-null approver must exist in userMap.
      if (documentTracking.getApprovedBy() != null) {
        Long podApprovedby = documentTracking.getApprovedBy();
        podDto.setPodApprovedBy(podApprovedby);
        podDto.setPodApprovedByName(userMap.get(podApprovedby).getNameDetailsFromUser());
        podDto.setPodApprovedByEmpCode(userMap.get(podApprovedby).getEmpCode());
      }
      if (documentTracking.getApprovedTimestamp() != null) {
        podDto.setPodApprovedTime(documentTracking.getApprovedTimestamp().getMillis());
      }
      if (!CollectionUtils.isEmpty(podImageTrackingMap) &&
          podImageTrackingMap.get(documentTracking.getId()) != null) {
        PodImageTracking imageTracking = podImageTrackingMap.get(documentTracking.getId());
        // The uploader falls back to the image creator when no uploader is recorded. Upload time
        // is required once an image exists.
        Long uploadedByUser = (imageTracking.getUploadedBy()==null)?imageTracking.getCreatedBy():
            imageTracking.getUploadedBy();
        podDto.setUploadedBy(uploadedByUser);
        podDto.setUploadedByName(userMap.get(uploadedByUser).getNameDetailsFromUser());
        podDto.setUploadedByEmpCode(userMap.get(uploadedByUser).getEmpCode());
        podDto.setUploadedTime(imageTracking.getUploadedTimestamp().getMillis());
        if ((userMap.get(uploadedByUser).getRole()).equals(UserRole.PILOT.getValue()))
          isUploadedByPilot = Boolean.TRUE;
      }
      if (isUploadedByPilot) podDtos.add(podDto);
    }
    return podDtos;
  }

  @Override
  public List<NotificationHistoryDto> getNotificationHistoryDtoUpdatedBetween(DateTime startTime,
      DateTime endTime) {
    List<NotificationHistory> notifications =
        notificationHistoryService.getFeedbackNotificationsUpdatedBetween(startTime, endTime);
    // An empty result still reaches the loop and returns an empty list. Only a single user map
    // lookup is made for the whole batch.
    log.info(SCORECARD_LOG_MARKER + " Notification Dto Size: {}", notifications.size());
    Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();
    List<NotificationHistoryDto> dtos = new ArrayList<>();
    for (NotificationHistory notification : notifications) {
      try {
        NotificationHistoryDto notificationDto = new NotificationHistoryDto();
        notificationDto.setId(notification.getId());
        notificationDto.setUserId(notification.getUserId());
        // Both the home pitstop and the hub code come from the user's current location. A user
        // missing from the map throws and only that notification is logged and skipped.
        notificationDto.setEmpCode(userMap.get(notification.getUserId()).getEmpCode());
        notificationDto.setUserName(
            userMap.get(notification.getUserId()).getNameDetailsFromUser());
        notificationDto.setUserHomePitstop(
            userMap.get(notification.getUserId()).getCurrentLocation());
        notificationDto.setNotificationStatus(notification.getNotificationStatus());
        notificationDto.setHubCode(userMap.get(notification.getUserId()).getCurrentLocation());
        notificationDto.setSentTimestamp(notification.getSentTimestamp().getMillis());
        notificationDto.setDeliveredTimestamp(
            (notification.getDeliveredTimestamp() == null) ? null
                : notification.getDeliveredTimestamp().getMillis());
        notificationDto.setOpenedTimestamp(
            (notification.getOpenedTimestamp() == null) ? null
                : notification.getOpenedTimestamp().getMillis());
        notificationDto.setSurveyAnswer(notification.getSurveyAnswer());
        // The payload JSON is parsed after the other fields are filled. Notifications whose type
        // is not SURVEY are then discarded, so only survey notifications are returned.
        SentNotificationData sentNotificationData =
            new Gson().fromJson(notification.getData(), SentNotificationData.class);
        if (!sentNotificationData.getNotificationType().equals(NotificationType.SURVEY)) continue;
        notificationDto.setTopic(sentNotificationData.getTopic());
        notificationDto.setTitle(sentNotificationData.getTitle());
        notificationDto.setMessage(sentNotificationData.getMessage());
        dtos.add(notificationDto);
      } catch (Exception e) {
        log.error(SCORECARD_LOG_MARKER + " Exception while retrieving notification data for id: {}",
            notification.getId());
      }
    }
    return dtos;
  }

  @Override
  public List<PseScorecardDutyDto> getDutyDataClosedBetween(DateTime startTime, DateTime endTime) {
    // Duties closed in the window drive everything else. Their trips, the trips' activities and
    // the driving histories are then loaded in batch calls.
    List<PilotDuty> duties = dutyService.getDutiesClosedBetween(startTime, endTime);
    if (CollectionUtils.isEmpty(duties))
      return new ArrayList<>();
    log.info(SCORECARD_LOG_MARKER + " Duty Dto Size: {}", duties.size());
    List<Long> dutyIds = duties.stream().map(PilotDuty::getId).collect(Collectors.toList());

    List<PilotTrip> trips = pilotTripService.getByDutyIdIn(dutyIds);
    Map<Long, List<PilotTrip>> dutyIdToTripMap = trips.stream().collect(Collectors.groupingBy(
        PilotTrip::getPilotDutyId));
    List<Long> tripIds = trips.stream().map(PilotTrip::getId).collect(Collectors.toList());
    List<PilotActivity> activities = activityService.getPilotActivities(tripIds);
    Map<Long, List<PilotTripHistory>> tripHistoryMap =
        pilotTripHistoryService.getPilotHistoryFromPilotTripIdIn(tripIds);

    Map<Long, List<PilotActivity>> dutyIdToActivityMap =
        activities.stream().collect(
            Collectors.groupingBy(PilotActivity::getPilotDutyId)
        );
    Map<Long, List<PilotActivity>> tripIdToActivityMap =
        activities.stream().collect(
            Collectors.groupingBy(PilotActivity::getPilotTripId)
        );
    // Creation and deletion logs are fetched only for activities that have plans. Collectors.toMap
    // throws if an activity has more than one log of either type, which fails the whole duty
    // pipeline and makes the sync return 0.
    Map<Long, List<PilotActivityPlan>> activityIdToPlanMap =
        activityPlanService.getActivityIdToPlanMapByActivities(activities);
    List<PilotAllocationChangeLog> creationLogs =
        pilotAllocationChangeLogService.getLogsForActivityIdsAndActionType(
            new ArrayList<>(activityIdToPlanMap.keySet()), ActivityAction.CREATION);
    List<PilotAllocationChangeLog> deletionLogs =
        pilotAllocationChangeLogService.getLogsForActivityIdsAndActionType(
            new ArrayList<>(activityIdToPlanMap.keySet()), ActivityAction.DELETION);
    Map<Long, PilotAllocationChangeLog> activityIdToCreationLogMap =
        creationLogs.stream().collect(
            Collectors.toMap(
                x -> x.getActivityId(),
                x -> x
            )
        );
    Map<Long, PilotAllocationChangeLog> activityIdToDeletionLogMap =
        deletionLogs.stream().collect(
            Collectors.toMap(
                x -> x.getActivityId(),
                x -> x
            )
        );
    // Plans without a tracking id are dropped before stoppage lookup. Stoppages are grouped by the
    // tracking they follow, matching how the trip-level stoppage builder looks them up.
    List<Long> vntIds = activityIdToPlanMap.values().stream()
        .flatMap(Collection::stream).filter(x -> x.getVehicleNodeTrackingId() != null)
        .map(PilotActivityPlan::getVehicleNodeTrackingId)
        .collect(Collectors.toList());
    List<StoppageAlertDTO> stoppages = vehicleTrackingTriggerService.getStoppagesByPreviousVntAndAlertType(
        vntIds, AlertType.UNSCHEDULED_STOPPAGE);
    Map<Long, List<StoppageAlertDTO>> vntIdToStoppageMap =
        stoppages.stream().collect(Collectors.groupingBy(StoppageAlertDTO::getPreviousVntId));
    Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();
    Map<Long, Hub> hubMap = hubService.getHubMap(null);
    Map<Long, ClientWarehouse> cwhMap = clientWarehouseService.getAllClientWarehouseMap();

    List<PseScorecardDutyDto> dutyDtos = new ArrayList<>();
    // Duties with no activities are skipped entirely, so the result holds only duties that had
    // activities.
    for (PilotDuty duty: duties) {
      if (CollectionUtils.isEmpty(dutyIdToActivityMap) ||
          CollectionUtils.isEmpty(dutyIdToActivityMap.get(duty.getId()))) continue;
      PseScorecardDutyDto dutyDto = new PseScorecardDutyDto();
      populateDutyDto(dutyDto, duty, dutyIdToTripMap, tripIdToActivityMap, userMap, hubMap, cwhMap,
          activityIdToPlanMap, activityIdToCreationLogMap, activityIdToDeletionLogMap,
          vntIdToStoppageMap, tripHistoryMap);
      dutyDtos.add(dutyDto);
    }
    return dutyDtos;
  }

  private void populateDutyDto(PseScorecardDutyDto dutyDto, PilotDuty duty,
      Map<Long, List<PilotTrip>> dutyIdToTripMap,
      Map<Long, List<PilotActivity>> tripIdToActivityMap,
      Map<Long, User> userMap, Map<Long, Hub> hubMap,
      Map<Long, ClientWarehouse> cwhMap,
      Map<Long, List<PilotActivityPlan>> activityIdToPlanMap,
      Map<Long, PilotAllocationChangeLog> activityIdToCreationLogMap,
      Map<Long, PilotAllocationChangeLog> activityIdToDeletionLogMap,
      Map<Long, List<StoppageAlertDTO>> vntIdToStoppageMap,
      Map<Long, List<PilotTripHistory>> tripHistoryMap) {
    // An exception leaves the DTO partly filled but still added by the caller, because the catch
    // here only logs.
    try {
      dutyDto.setDutyId(duty.getId());
      dutyDto.setPilotId(duty.getPilotId());
      dutyDto.setEmpCode(userMap.get(duty.getPilotId()).getEmpCode());
      dutyDto.setPilotName(userMap.get(duty.getPilotId()).getNameDetailsFromUser());
      dutyDto.setHomeHub(userMap.get(duty.getPilotId()).getCurrentLocation());
      // Duty start is the actual report time, falling back to expected. The end requires an actual
      // completion. A duty reporting at 1,000 and completing at 7,201,000 has a duration of
      // 7,200,000 ms.
      dutyDto.setDutyStartTime(
          (duty.getActualReportTimestamp()==null)? duty.getExpectedReportTimestamp().getMillis():
              duty.getActualReportTimestamp().getMillis());
      dutyDto.setDutyEndTime(duty.getActualCompletionTimestamp().getMillis());
      dutyDto.setDutyDuration(dutyDto.getDutyEndTime() - dutyDto.getDutyStartTime());
      if (CollectionUtils.isEmpty(dutyIdToTripMap)) return;
      dutyDto.setTrips(getTripDtos(dutyDto, dutyIdToTripMap.get(duty.getId()), tripIdToActivityMap, hubMap, cwhMap,
          activityIdToPlanMap, activityIdToCreationLogMap, activityIdToDeletionLogMap, vntIdToStoppageMap,
          tripHistoryMap));
    } catch (Exception e) {
      log.error("Exception while getting duty data for {}", duty.getId(), e);
    }
  }

  private List<TripDto> getTripDtos(PseScorecardDutyDto dutyDto, List<PilotTrip> trips,
      Map<Long, List<PilotActivity>> tripIdToActivityMap, Map<Long, Hub> hubMap,
      Map<Long, ClientWarehouse> cwhMap,
      Map<Long, List<PilotActivityPlan>> activityIdToPlanMap,
      Map<Long, PilotAllocationChangeLog> activityIdToCreationLogMap,
      Map<Long, PilotAllocationChangeLog> activityIdToDeletionLogMap,
      Map<Long, List<StoppageAlertDTO>> vntIdToStoppageMap,
      Map<Long, List<PilotTripHistory>> tripHistoryMap) {
    // Activities of all trips are collected into one list so duty-level away and detention times
    // cover the whole duty, not a single trip.
    if (CollectionUtils.isEmpty(trips)) return new ArrayList<>();
    List<TripDto> tripDtos = new ArrayList<>();
    List<PilotActivity> activities = new ArrayList<>();
    for (PilotTrip trip: trips) {
      TripDto tripDto = new TripDto();
      tripDto.setTripId(trip.getId());
      List<PilotTripHistory> tripHistories = tripHistoryMap.get(trip.getId());
      // Distance is the sum of ON_TRIP_DRIVING history entries, for example 12.5 and 30.0 giving
      // 42.5. When no such entry exists, the trip's own distance is used instead.
      if (!CollectionUtils.isEmpty(tripHistories)) {
        tripHistories = tripHistories.stream()
            .filter(x -> x.getTransactionType().equals(
                PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING
            )).collect(Collectors.toList());
      }
      if (CollectionUtils.isEmpty(tripHistories)) {
        tripDto.setDistanceCoveredInTrip(trip.getDistance());
      } else {
        Double distanceCovered = tripHistories.stream().mapToDouble(PilotTripHistory::getDistance).sum();
        tripDto.setDistanceCoveredInTrip(distanceCovered);
      }
      tripDto.setVehicleNumber(trip.getVehicleNumber());
      tripDto.setTripStartTime((trip.getActualStartTime() == null)? null :
          trip.getActualStartTime().getMillis());
      tripDto.setTripEndTime((trip.getActualCompletionTime() == null)? null :
          trip.getActualCompletionTime().getMillis());
      tripDto.setFromNode(getCodeFromMap(hubMap, cwhMap, trip.getStartNode()));
      tripDto.setToNode(getCodeFromMap(hubMap, cwhMap, trip.getEndNode()));
      tripDto.setPilotId(trip.getPilotId());
      List<PilotActivity> currentTripActivities = new ArrayList<>();
      // The trip type is the first activity's type. A trip with no activities gets no type and
      // adds nothing to the duty totals.
      if (!CollectionUtils.isEmpty(tripIdToActivityMap.get(trip.getId()))){
        currentTripActivities = tripIdToActivityMap.get(trip.getId());
        tripDto.setTripType(currentTripActivities.get(0).getActivityType().name());
        activities.addAll(currentTripActivities);
      }

      if (!CollectionUtils.isEmpty(tripIdToActivityMap)) {
        tripDto.setActivities(getActivityDtos(dutyDto, tripDto, tripIdToActivityMap.get(trip.getId()), hubMap,
            cwhMap, activityIdToPlanMap, activityIdToCreationLogMap, activityIdToDeletionLogMap));
        // The weighting uses the pilot role of the first plan of the trip's first activity. A
        // distance of 42.5 with a weight of 0.5 gives 21.25. Any missing plan, activity or weight
        // falls back to the unweighted distance.
        try {
          PilotRole pilotRole =
              activityIdToPlanMap.get(tripIdToActivityMap.get(trip.getId()).get(0).getId())
                  .get(0).getPilotRole();
          tripDto.setWeightedDistance(tripDto.getDistanceCoveredInTrip() *
              MetricsConstants.UTILIZATION_WEIGHTAGE_MAP.get(pilotRole));
        } catch(Exception e) {
          tripDto.setWeightedDistance(tripDto.getDistanceCoveredInTrip());
        }
      }
      tripDto.setUns(getUnsForTrip(currentTripActivities, vntIdToStoppageMap, activityIdToPlanMap));
      tripDtos.add(tripDto);
    }
    if (CollectionUtils.isEmpty(activities)) {
      return tripDtos;
    }
    updateDutyTimeCategorization(activities, dutyDto);
    return tripDtos;
  }


  private List<UnsDto> getUnsForTrip(List<PilotActivity> activities,
      Map<Long, List<StoppageAlertDTO>> vntIdToStoppageMap,
      Map<Long, List<PilotActivityPlan>> activityIdToPlanMap) {
    List<UnsDto> unsDtos = new ArrayList<>();
    // Each stoppage is reported once per qualifying activity. Activities without plans are
    // skipped, as are non-driving pilots in a double-driver role, so a driver pair adds only the
    // driving pilot's stoppages.
    if (CollectionUtils.isEmpty(activities)) return new ArrayList<>();
    for (PilotActivity activity: activities) {
      List<PilotActivityPlan> plans = activityIdToPlanMap.get(activity.getId());
      if (CollectionUtils.isEmpty(plans) ||
          (!(activity.getDrivingPilot()) && plans.get(0).getPilotRole().equals(PilotRole.DOUBLE_DRIVER))) continue;
      // Plans at the activity's final node, inactive plans and dry-run plans are excluded.
      // Stoppages are collected only after the remaining trackings.
      List<Long> vntIds =
          plans.stream().filter(x -> !x.getNodeSequence().equals(x.getMaxSequence()) && x.getIsActive()
              && !x.getPilotRole().equals(PilotRole.DRY_RUN))
              .map(PilotActivityPlan::getVehicleNodeTrackingId).collect(
              Collectors.toList());
      for (Long vntId: vntIds) {
        List<StoppageAlertDTO> stoppages = vntIdToStoppageMap.get(vntId);
        if (CollectionUtils.isEmpty(stoppages)) continue;
        for(StoppageAlertDTO stoppage: stoppages) {
          UnsDto unsDto = new UnsDto();
          unsDto.setStoppageId(stoppage.getStoppageId());
          unsDto.setPreviousVntId(stoppage.getPreviousVntId());
          unsDto.setStoppageStartTime((stoppage.getStartTime() == null)?null:
              stoppage.getStartTime().getMillis());
          unsDto.setStoppageEndTime((stoppage.getEndTime() == null)?null:
              stoppage.getEndTime().getMillis());
          // Duration is end minus start and is set only when both times are known; otherwise it
          // stays unset.
          if(unsDto.getStoppageStartTime() != null && unsDto.getStoppageEndTime() != null)
            unsDto.setStoppageDuration(unsDto.getStoppageEndTime()-unsDto.getStoppageStartTime());
          unsDto.setLocation(stoppage.getLocation());
          unsDto.setLatitude(stoppage.getLatitude());
          unsDto.setLongitude(stoppage.getLongitude());
          unsDto.setReason(stoppage.getReason());
          unsDto.setVehicleNumber(stoppage.getVehicleNumber());
          unsDtos.add(unsDto);
        }
      }
    }
    return unsDtos;
  }

  private void updateDutyTimeCategorization(List<PilotActivity> activities, PseScorecardDutyDto dutyDto) {
    Long awayPsTime = 0L;
    Long detentionTime = 0L;
    // Unlike setPilotTripDetails, activities are ordered here by completion time. Each gap between
    // connected consecutive activities goes to away time after a pitstop and to detention after a
    // warehouse. A negative gap from overlapping activities is added as is.
    activities.sort(Comparator.comparing(x -> (x.getActualCompletionTime() == null) ?
        x.getExpectedCompletionTimestamp() : x.getActualCompletionTime()));
    for (int i=1; i<activities.size(); i++) {
      PilotActivity prevActivity = activities.get(i-1);
      PilotActivity currentActivity = activities.get(i);
      Long currentActivityStartTime =
          (currentActivity.getActualStartTimestamp() == null) ? currentActivity.getExpectedStartTimestamp()
              .getMillis():
              currentActivity.getActualStartTimestamp().getMillis();
      Long prevActivityEndTime =
          (prevActivity.getActualCompletionTime() == null) ? prevActivity.getExpectedCompletionTimestamp()
              .getMillis():
              prevActivity.getActualCompletionTime().getMillis();
      if (prevActivity.getEndNode().equals(currentActivity.getStartNode())) {
        if (prevActivity.getEndNodeType().equals(NodeType.PITSTOP)) {
          awayPsTime = awayPsTime + (currentActivityStartTime - prevActivityEndTime);
        } else {
          detentionTime = detentionTime + (currentActivityStartTime - prevActivityEndTime);
        }
      }
    }
    dutyDto.setAwayPSTime(awayPsTime);
    dutyDto.setCwhDetentionTime(detentionTime);
  }

  private List<ActivityDto> getActivityDtos(PseScorecardDutyDto dutyDto, TripDto tripDto,
      List<PilotActivity> pilotActivities,
      Map<Long, Hub> hubMap, Map<Long, ClientWarehouse> cwhMap,
      Map<Long, List<PilotActivityPlan>> activityIdToPlanMap,
      Map<Long, PilotAllocationChangeLog> activityIdToCreationLogMap,
      Map<Long, PilotAllocationChangeLog> activityIdToDeletionLogMap) {
    if (CollectionUtils.isEmpty(pilotActivities)) return new ArrayList<>();
    List<ActivityDto> activityDtos = new ArrayList<>();
    Double sectionalTat = 0.0;
    for (PilotActivity activity: pilotActivities) {
      ActivityDto activityDto = new ActivityDto();
      activityDto.setActivityId(activity.getId());
      activityDto.setStartNodeType(activity.getStartNodeType());
      activityDto.setEndNodeType(activity.getEndNodeType());
      activityDto.setStartHubCode(getCodeFromMap(hubMap, cwhMap, activity.getStartNode()));
      activityDto.setEndHubCode(getCodeFromMap(hubMap, cwhMap, activity.getEndNode()));
      activityDto.setStartTime((activity.getActualStartTimestamp() == null)? activity.getExpectedStartTimestamp()
          .getMillis() : activity.getActualStartTimestamp().getMillis());
      activityDto.setEndTime((activity.getActualCompletionTime() == null)? activity.getExpectedCompletionTimestamp()
          .getMillis() : activity.getActualCompletionTime().getMillis());
      // Every activity here must have at least one plan, since the role comes from the first plan.
      // The caller only passes activities whose plans were loaded.
      activityDto.setPilotRole(activityIdToPlanMap.get(activity.getId()).get(0).getPilotRole());
      activityDto.setIsActive(activity.getIsActive());
      PilotAllocationChangeLog creationLog = activityIdToCreationLogMap.get(activity.getId());
      PilotAllocationChangeLog deletionLog = activityIdToDeletionLogMap.get(activity.getId());
      // An activity counts as auto-allocated when its creation log, or the activity itself if no
      // log exists, has a null creator or a creator id of 1. It counts as auto-adhered when it is
      // auto-allocated and any deletion was also made by id 1.
      activityDto.setIsAutoAllocated(
          (creationLog == null)?
              ((null == activity.getCreatedBy())||(activity.getCreatedBy().equals(1L))):
              ((null == creationLog.getCreatedBy()) || (creationLog.getCreatedBy().equals(1L)))
      );
      activityDto.setIsAutoAdhered(
          activityDto.getIsAutoAllocated() && ((deletionLog == null) || deletionLog.getCreatedBy().equals(1L))
      );
      // A deletion by any other creator id records that user and the deletion's reason as the
      // manual override.
      if (deletionLog!=null && !deletionLog.getCreatedBy().equals(1L)) {
        activityDto.setAaBreachedBy(deletionLog.getCreatedBy());
        activityDto.setManualOverrideReason(deletionLog.getReason());
      }

      try {
        // Hop distances in metres are summed across the trip's activities; for example, 40,000 and
        // 25,500 give 65,500. An activity whose hop lookup fails is logged and left out of the
        // sum. This total stays in metres, unlike the kilometre value set in setPilotTripDetails.
        sectionalTat += hopPolylineService
            .getHopPolyline(activity.getStartNode(), activity.getEndNode(), true).getDistanceInMeters();
      } catch(Exception e) {
        log.error(SCORECARD_LOG_MARKER + "Exception while retrieving sectional tat for activity {}", activity.getId(), e);
      }

      activityDtos.add(activityDto);
    }
    tripDto.setSectionalDistance(sectionalTat);
    return activityDtos;
  }

  /**
   * Resolves a node to a display code: a pitstop yields its plain hub code, any other node type
   * yields "CWH-" plus the warehouse code. Misses are fetched and stored in the shared map. A node
   * the service cannot resolve makes the code read throw, which each caller catches in its own
   * handler.
   */
  private String getCodeFromMap(Map<Long, Hub> hubMap, Map<Long, ClientWarehouse> cwhMap, NodeDto node) {
    if (node.getNodeType().equals(NodeType.PITSTOP)) {
      if (hubMap.get(node.getNodeId()) == null) {
        Hub hub = hubService.findByHubId(node.getNodeId());
        hubMap.put(node.getNodeId(), hub);
      }
      return hubMap.get(node.getNodeId()).getCode();
    } else {
      if (cwhMap.get(node.getNodeId()) == null) {
        ClientWarehouse cwh = clientWarehouseService.getById(node.getNodeId());
        cwhMap.put(node.getNodeId(), cwh);
      }
      return "CWH-"+ cwhMap.get(node.getNodeId()).getCode();
    }
  }

}
