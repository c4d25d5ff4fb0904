/*
 * Keeps a vehicle trip's cash accounting in step between a remote cashbook service, reached over
 * HTTP, and local CashTracking rows, each linked to one PilotCashTrackingRelation per pilot. Route
 * and expense queries turn a node list into consecutive source/destination pairs, post them for an
 * expense breakup, and shape the reply into a TripCashDTO. Posting an advance creates a cashbook
 * transaction first, then opens a CashTracking keyed by the source node tracking id. Closure posts
 * any FAV collection and pay-to-pilot transactions, then the closure transaction, and then closes
 * every open tracking reached through the pilots' open relations. Read paths rebuild a TripCashDTO
 * from stored transactions, and map transaction ids back to trip, vehicle and user context.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.dto.cash.FAVCollectionDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.LoadingUnloadingExpenseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.cash.PayToPilotDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TripCashDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ExpenseType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.vehicle.common.pojo.TripExpense;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.vehicle.common.dto.NodeDescriptorDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.NodeDescriptorPairDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.RouteExpenseBreakupDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TransactionDetailsDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TransactionTripContextDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TripApprovedAmountDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TripExpenseDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TripRouteExpenseDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TripRouteLoadingUnloadingExpenseDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.UserCashbookSessionDTO;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashCategory;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashFlowType;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashTrackingStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.TripExpenseCategory;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.CashTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripVehiclePlanningRelation;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PilotCashTrackingRelation;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.pojo.TripTransaction;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.CashTrackingRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripVehiclePlanningRelationRepository;
import com.dortavik.prime.tracking.vehicle.common.service.CashTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.ClientService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.PilotCashTrackingRelationService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * A Spring singleton; the only instance state is injected URLs and collaborators, while each
 * method builds its own RestTemplate and header map, so calls share nothing per request. Every
 * outgoing request forwards the caller's token unchanged as the Authorization header.
 */
@Service
public class CashTrackingServiceImpl implements CashTrackingService {

  private static final Logger log = LoggerFactory.getLogger(CashTrackingServiceImpl.class);

  /**
   * A String.format template that receives six values in order: source node type, source node id,
   * destination node type, destination node id, client code and client type.
   */
  @Value("${cashbook.route.url}")
  public String CASHBOOK_ROUTE_URL;

  /**
   * A String.format template that receives the vehicle number, client code and client type, in
   * that order.
   */
  @Value("${cashbook.expense.break.url}")
  public String CASHBOOK_EXPENSE_BREAKUP_URL;

  /**
   * Serves two ways: as the POST target for any single transaction, and as a GET prefix to which a
   * transaction id is appended by plain concatenation in getTxnBreakUp. The property value
   * therefore has to end where an id can follow directly.
   */
  @Value("${cashbook.txn.details}")
  public String CASHBOOK_TXN_DETAILS_URL;

  /**
   * The POST target for the list of FAV collection transactions, sent as one JSON array in a
   * single request.
   */
  @Value("${cashbook.txn.list.save.details}")
  public String CASHBOOK_TXN_LIST_SAVE_URL;

  /**
   * A String.format template that receives the stored FAV transaction ids as one comma-separated
   * string without brackets.
   */
  @Value("${cashbook.txn.list.fetch.details}")
  public String CASHBOOK_TXN_LIST_FETCH_URL;

  /**
   * A String.format template that receives line haul trip ids as one comma-separated string
   * without brackets.
   */
  @Value("${cashbook.fav.collection}")
  public String CASHBOOK_FAV_COLLECTION_URL;

  /**
   * A String.format template that receives the closure transaction id to which the uploaded files
   * belong.
   */
  @Value("${cashbook.file.upload}")
  public String CASHBOOK_FILE_UPLOAD;

  /**
   * A String.format template that receives a hub code and the start node timestamp, in that order.
   */
  @Value("${cashbook.user.session.for.hub}")
  public String CASHBOOK_USER_FOR_HUB;

  /**
   * Holds the local CashTracking rows; the pilot links live in separate relation rows reached
   * through pilotCashTrackingRelationService.
   */
  @Autowired CashTrackingRepository cashTrackingRepository;

  @Autowired PilotCashTrackingRelationService pilotCashTrackingRelationService;

  @Autowired VehicleService vehicleService;

  @Autowired LineHaulTripVehiclePlanningRelationRepository lineHaulTripVehiclePlanningRelationRepository;

  @Autowired LineHaulTripService lineHaulTripService;

  @Autowired PrimePropertyService primePropertyService;

  @Autowired VehicleNodeTrackingService vehicleNodeTrackingService;

  @Autowired UserService userService;

  /**
   * Supplies the market client codes that decide which line haul trips can carry FAV collections.
   */
  @Autowired ClientService clientService;

  /**
   * Used only to turn a source hub id into the hub code that the cashbook session lookup expects.
   */
  @Autowired HubService hubService;

  /**
   * Asks the cashbook for the via points between two nodes with a GET, filling the route template
   * from both node descriptors and the client fields.
   */
  @Override
  public List<String> getAllViaPointsBetweenNodes(
      NodeDescriptorDTO source,
      NodeDescriptorDTO destination,
      String AuthToken,
      String clientCode,
      String clientType) {

    MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
    headers.add("Authorization", AuthToken);
    HttpEntity<?> httpEntity = new HttpEntity<>(headers);

    String via_url =
        String.format(
            CASHBOOK_ROUTE_URL,
            source.getNodeType(),
            source.getNodeId(),
            destination.getNodeType(),
            destination.getNodeId(),
            clientCode,
            clientType);

    log.info("URL for via {}", via_url);

    // A default RestTemplate; any non-2xx reply surfaces as an exception from exchange, and
    // nothing here catches it.
    RestTemplate restTemplate = new RestTemplate();
    log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());
    ResponseEntity<String[]> responseEntity =
        restTemplate.exchange(via_url, HttpMethod.GET, httpEntity, String[].class);

    String[] result = responseEntity.getBody();
    // A missing body or an empty array both yield a new, modifiable empty list.
    if (result == null || result.length == 0) {
      return new ArrayList<>();
    }
    // Arrays.asList gives a fixed-size view of the response array, so callers can set entries but
    // cannot add or remove them.
    return Arrays.asList(result);
  }

  /**
   * Returns a new empty list for any input; none of its arguments are read and no remote call is
   * made.
   */
  @Override
  public List<TripApprovedAmountDTO> fetchApprovedAmountBySourceAndDestinationNodeAndViaAndVehicleNumber(
      List<NodeDescriptorDTO> nodeList, String via, String vehicleNumber, String AuthToken) {

    return new ArrayList<>();
  }

  /**
   * This API will return the expense amount for the trip
   *
   * @param nodeList
   * @param via
   * @param vehicleNumber
   * @return
   */
  @Override
  public TripCashDTO fetchTripExpenseForSourceAndDestinationAndViaAndVehicleNumber(
      List<NodeDescriptorDTO> nodeList,
      String via,
      String vehicleNumber,
      String AuthToken,
      String clientCode,
      String clientType) {

    // The pairs built here serve twice: as the POST body for the breakup request, and as the keys
    // used later to pick each pair's expenses out of the reply. For that matching to work, the
    // service has to echo back equal pair descriptors.
    List<NodeDescriptorPairDTO> pairDTOList = getPairList(nodeList, via);

    MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
    headers.add("Authorization", AuthToken);
    HttpEntity<?> httpEntity = new HttpEntity<>(pairDTOList, headers);
    log.info("[CASH-TRACKING] pair list DTO {}", pairDTOList.toString());
    log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());
    // Only the vehicle number and client fields go in the URL; the route itself travels in the
    // body.
    String url = String.format(CASHBOOK_EXPENSE_BREAKUP_URL, vehicleNumber, clientCode, clientType);

    log.info("URL for expense breakup {}", url);
    RestTemplate restTemplate = new RestTemplate();
    ResponseEntity<RouteExpenseBreakupDTO> responseEntity =
        restTemplate.exchange(url, HttpMethod.POST, httpEntity, RouteExpenseBreakupDTO.class);

    // The vehicle number is passed on so that the fast tag status of its active vehicle can decide
    // whether toll expenses apply.
    return getTripCashDTOForTrip(pairDTOList, responseEntity.getBody(), vehicleNumber);
  }

  /**
   * this method populates the expense amount for loading unloading and other trip expenses based on
   * the pair list formed.
   *
   * @return
   */
  private TripCashDTO getTripCashDTOForTrip(
      List<NodeDescriptorPairDTO> pairList,
      RouteExpenseBreakupDTO routeExpenseBreakupDTO,
      String vehicleNumber) {

    // Looks up the active vehicle for this number. It is read only inside
    // setApplicableForExpenseList, and only while a list is non-empty, so an active vehicle must
    // exist whenever any pair produced expenses.
    Vehicle vehicle = vehicleService.findByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
    TripCashDTO tripCashDTO = new TripCashDTO();
    // Sums every approved amount in the advance list, so entries of 1500 and 2500 give a total of
    // 4000. This sum becomes the trip's total approved amount whether or not a pair belongs to the
    // next trip.
    Double totalApprovedAmount = 0d;

    for (TripApprovedAmountDTO dto : routeExpenseBreakupDTO.getAdvanceAmountDTOList()) {
      totalApprovedAmount += dto.getApprovedAmount();
    }
    tripCashDTO.setTotalApprovedAmount(totalApprovedAmount);
    List<TripExpense> expenseList = new ArrayList<>();
    List<TripExpense> nextTripExpenseList = new ArrayList<>();
    // Holds at most one loading/unloading expense for the pair now being processed.
    TripExpense loadingUnloadingExpense = null;

    // Each pair adds its matched expenses plus at most one loading/unloading expense. Pairs
    // flagged as next trip go into a separate list, which later becomes the next-trip advance
    // list.
    for (NodeDescriptorPairDTO pairDTO : pairList) {

      // Reset on each pair, so a charge from an earlier pair is never added again to a later one.
      loadingUnloadingExpense = null;
      // Returns the client warehouse end of the pair, or null when neither end or both ends are
      // client warehouses.
      NodeDescriptorDTO cwhNode = getLoadingAndUnloadingChargedApplicable(pairDTO);
      if (cwhNode != null) {
        LoadingUnloadingExpenseDTO dto =
            fetchAmountForUnloadingLoadingCharges(
                routeExpenseBreakupDTO.getLoadingUnloadingExpenseList(), cwhNode);
        loadingUnloadingExpense = new TripExpense();
        loadingUnloadingExpense.setExpenseType(ExpenseType.LOADING_UNLOADING);
        loadingUnloadingExpense.setIsApplicable(Boolean.TRUE);
        // When no breakup entry matches the warehouse node, the expense is still added, but with a
        // null approved amount.
        loadingUnloadingExpense.setApprovedAmount(dto != null ? dto.getCharges() : null);
      }
      if (pairDTO.getIsNextTrip()) {
        nextTripExpenseList.addAll(
            fetchExpenseList(routeExpenseBreakupDTO.getTripExpenseList(), pairDTO));
        // The loading/unloading expense follows the pair's own expenses, so list order follows the
        // pair order.
        if (loadingUnloadingExpense != null) nextTripExpenseList.add(loadingUnloadingExpense);
      } else {
        expenseList.addAll(fetchExpenseList(routeExpenseBreakupDTO.getTripExpenseList(), pairDTO));
        if (loadingUnloadingExpense != null) expenseList.add(loadingUnloadingExpense);
      }
    }

    // Applicability is recomputed here for every expense in both lists, overwriting the flag
    // copied from the breakup and the TRUE set on loading/unloading expenses above.
    setApplicableForExpenseList(expenseList, vehicle);
    setApplicableForExpenseList(nextTripExpenseList, vehicle);
    tripCashDTO.setTripExpenseList(expenseList);
    tripCashDTO.setNextTripAdvanceExpenseList(nextTripExpenseList);
    return tripCashDTO;
  }

  /**
   * Returns the first entry whose node equals the given node under the static two-argument
   * NodeDescriptorDTO.equals, and null for an empty list or no match.
   */
  private LoadingUnloadingExpenseDTO fetchAmountForUnloadingLoadingCharges(
      List<TripRouteLoadingUnloadingExpenseDTO> expenseList, NodeDescriptorDTO nodeDTO) {
    if (CollectionUtils.isEmpty(expenseList)) return null;
    for (TripRouteLoadingUnloadingExpenseDTO dto : expenseList) {
      if (NodeDescriptorDTO.equals(dto.getNodeDTO(), nodeDTO))
        return dto.getLoadingUnloadingExpenseDTO();
    }
    return null;
  }

  /**
   * Uses the first entry whose pair equals the given pair, converted to TripExpense objects. A
   * pair with no entry contributes a new empty list, so the trip is built from the pairs that do
   * match.
   */
  private List<TripExpense> fetchExpenseList(
      List<TripRouteExpenseDTO> tripExpenseList, NodeDescriptorPairDTO pairDTO) {
    for (TripRouteExpenseDTO dto : tripExpenseList) {
      if (NodeDescriptorPairDTO.equals(dto.getPairDTO(), pairDTO))
        return populateTripExpenseList(dto.getTripExpenseList());
    }
    return new ArrayList<>();
  }

  /**
   * Copies each breakup expense into a new TripExpense field by field; a null or empty input
   * yields an empty list.
   */
  private List<TripExpense> populateTripExpenseList(List<TripExpenseDTO> tripExpenseList) {
    List<TripExpense> expenseList = new ArrayList<>();
    if (CollectionUtils.isEmpty(tripExpenseList)) return expenseList;
    Gson gson = new Gson();
    for (TripExpenseDTO dto : tripExpenseList) {
      TripExpense expense = new TripExpense();
      expense.setIsApplicable(dto.getIsApplicable());
      expense.setApprovedAmount(dto.getApprovedAmount());
      expense.setActualAmount(dto.getActualAmount());
      expense.setExpenseType(dto.getExpenseType());
      // Objects.toString with a null default keeps a missing vehicle type as null, rather than the
      // text "null", and stores any other value in its string form.
      expense.setVehicleType(Objects.toString(dto.getVehicleType(), null));
      expense.setExpenseName(dto.getExpenseName());
      expense.setIsFastTagEnabled(dto.getIsFastTagEnabled());
      expenseList.add(expense);
    }
    return expenseList;
  }

  /**
   * A toll expense is marked not applicable only when both the vehicle's fast tag is working and
   * the expense is fast-tag enabled; every other expense is marked applicable. Boolean.TRUE.equals
   * treats null as false, so a TOLL expense with a null enabled flag stays applicable even on a
   * fast-tag vehicle. Neither flag is checked for any expense type other than TOLL.
   */
  private void setApplicableForExpenseList(List<TripExpense> expenseList, Vehicle vehicle) {
    if (CollectionUtils.isEmpty(expenseList)) return;
    for (TripExpense expense : expenseList) {

      if (Boolean.TRUE.equals(vehicle.getIsFastTagWorking())
          && Boolean.TRUE.equals(expense.getIsFastTagEnabled())
          && expense.getExpenseType().equals(ExpenseType.TOLL)) {
        expense.setIsApplicable(false);

      } else {
        expense.setIsApplicable(true);
      }
    }
  }

  private NodeDescriptorDTO getLoadingAndUnloadingChargedApplicable(
      NodeDescriptorPairDTO pairDTO) {

    // Moves between two client warehouses carry no loading/unloading charge, so this returns null
    // before the one-sided checks run.
    if (pairDTO.getSource().getNodeType().equals(NodeType.CLIENT_WAREHOUSE)
        && pairDTO.getDestination().getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) return null;

    // When only one end is a client warehouse, that end is returned: for a hub-to-warehouse pair,
    // the destination.
    if (pairDTO.getSource().getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
      return pairDTO.getSource();
    if (pairDTO.getDestination().getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
      return pairDTO.getDestination();

    return null;
  }

  /**
   * Turns n nodes into n-1 consecutive pairs; a list with fewer than two nodes yields an empty
   * list, because the loop bound is negative or zero. The via value goes only on the first pair,
   * and a pair counts as next trip when either end is flagged. For example, nodes A, B, C with via
   * X and only C flagged give (A,B,X,false) and (B,C,null,true).
   */
  private List<NodeDescriptorPairDTO> getPairList(
      List<NodeDescriptorDTO> nodeList, String via) {

    List<NodeDescriptorPairDTO> pairDTOList = new ArrayList<>();

    for (int index = 0; index <= nodeList.size() - 2; index++) {

      pairDTOList.add(
          NodeDescriptorPairDTO.builder()
              .source(nodeList.get(index))
              .destination(nodeList.get(index + 1))
              .via(index == 0 ? via : null)
              .isNextTrip(
                  nodeList.get(index).getIsNextTrip() || nodeList.get(index + 1).getIsNextTrip())
              .build());
    }
    return pairDTOList;
  }

  /**
   * this method saves the trip advance for a source and destination. It creates an entry in the
   * cashTracking and pilotCashTracking Entities It creates the transaction entry in the cashbook
   * application
   *
   * @param vehicleNodeTrackingId
   * @param sourceNode
   * @param destinationNode
   * @param vehicle
   * @param pilotIds
   * @param tripCashDTO
   * @param userId
   */
  @Override
  public Long saveTripAdvance(
      Long vehicleNodeTrackingId,
      IPrimeNode sourceNode,
      IPrimeNode destinationNode,
      Vehicle vehicle,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long userId,
      String AuthToken,
      String section) {

    // An open tracking that already has this source node tracking means the advance was already
    // posted. No new transaction is sent in that case, and the first match's advance id is
    // returned, so repeated calls for the same node tracking do not post twice.
    List<CashTracking> cashTrackingWithSourceNodeTracking =
        getOpenCashTrackingWithSourceNodeTracking(vehicleNodeTrackingId);
    if (CollectionUtils.isEmpty(cashTrackingWithSourceNodeTracking)) {

      // The FAV amount argument is 0 because only the closure branch of populateTripTxnPojo reads
      // it.
      TripTransaction txn =
          populateTripTxnPojo(
              sourceNode,
              destinationNode,
              vehicle.getVehicleNumber(),
              pilotIds,
              tripCashDTO,
              userId,
              CashCategory.TRIP_ADVANCE,
              0d);

      MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
      headers.add("Authorization", AuthToken);
      HttpEntity<?> httpEntity = new HttpEntity<>(txn, headers);
      log.info("[CASH-TRACKING] txn to save {}", txn.toString());
      log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());
      log.info("[CASH-TRACKING] URL for expense breakup {}", CASHBOOK_TXN_DETAILS_URL);
      RestTemplate restTemplate = new RestTemplate();
      ResponseEntity<TripTransaction> responseEntity =
          restTemplate.exchange(
              CASHBOOK_TXN_DETAILS_URL, HttpMethod.POST, httpEntity, TripTransaction.class);
      // The id comes from the cashbook reply and is written to the local tracking, so the local
      // record is created only after the remote transaction exists.
      Long txnId = responseEntity.getBody().getId();
      createCashTrackingAndPilotCashRelation(
          vehicleNodeTrackingId, vehicle, pilotIds, tripCashDTO, txnId, userId, section);
      return txnId;
    } else {
      log.info(
          "[CASH-TRACKING] Open Cash tracking already created for this tracking id {} ",
          vehicleNodeTrackingId);
      // Only the first open match is reported, even if the query returns several.
      return cashTrackingWithSourceNodeTracking.get(0).getTripAdvanceId();
    }
  }

  /**
   * Saves one OPEN CashTracking and then one OPEN relation for each pilot id. The tracking must be
   * saved first, because each relation needs the database id that save returns.
   */
  private void createCashTrackingAndPilotCashRelation(
      Long vehicleNodeTrackingId,
      Vehicle vehicle,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long txnId,
      Long userId,
      String section) {
    CashTracking cashTracking = new CashTracking();

    cashTracking.setVehicleNumber(vehicle.getVehicleNumber());
    cashTracking.setVehicleType(vehicle.getVehicleType());
    cashTracking.setCashTrackingStatus(CashTrackingStatus.OPEN);
    cashTracking.setTripAdvanceId(txnId);
    // The amount handed out is stored locally, so closure and breakup reads can later recover the
    // approved amount from the closure transaction.
    cashTracking.setTotalAdvanceGiven(tripCashDTO.getTotalAmountGiven());
    // The via is stored as JSON and read back in getTxnBreakUp as a Map of strings to strings.
    cashTracking.setVia(new Gson().toJson(tripCashDTO.getVia()));
    cashTracking.setCreatedBy(userId);
    // This source id is the key that getOpenCashTrackingWithSourceNodeTracking uses to find the
    // tracking again, both to block a second advance and to cancel this one.
    cashTracking.setSourceVehicleNodeTrackingId(vehicleNodeTrackingId);
    // The section string is kept as the route node sequence and returned later as the section of
    // the transaction trip context.
    cashTracking.setRouteNodeSequence(section);
    cashTracking = cashTrackingRepository.save(cashTracking);

    List<PilotCashTrackingRelation> pilotCashTrackingRelationList = new ArrayList<>();

    // One relation per list entry, so a pilot id listed twice gets two relation rows.
    for (Long pilotId : pilotIds) {
      PilotCashTrackingRelation pilotCashTrackingRelation = new PilotCashTrackingRelation();
      pilotCashTrackingRelation.setPilotId(pilotId);
      pilotCashTrackingRelation.setCashTrackingId(cashTracking.getId());
      pilotCashTrackingRelation.setStatus(CashTrackingStatus.OPEN);
      pilotCashTrackingRelationList.add(pilotCashTrackingRelation);
    }
    pilotCashTrackingRelationService.save(pilotCashTrackingRelationList);
  }

  /**
   * Builds the cashbook transaction for an advance, a closure or an advance cancel. User fields
   * are bracketed list strings: user 7 becomes "[7]", and pilots 3 and 9 become "[3, 9]" through
   * List.toString.
   */
  private TripTransaction populateTripTxnPojo(
      IPrimeNode sourceNode,
      IPrimeNode destinationNode,
      String vehicleNumber,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long userId,
      CashCategory cashCategory,
      Double favCollectionAmount) {
    TripTransaction txn = new TripTransaction();
    Gson gson = new Gson();
    txn.setVehicleNumber(vehicleNumber);

    // Only these three categories set the user, flow and amount fields; any other category leaves
    // them unset.
    switch (cashCategory) {
      // An advance goes out from the issuing user to the pilots, with the approved total as the
      // system figure and the amount actually handed out as the amount.
      case TRIP_ADVANCE:
        txn.setFromUserId("[" + userId + "]");
        txn.setToUserId(pilotIds.toString());
        txn.setFlowType(CashFlowType.OUTFLOW);
        txn.setSystemApprovedAmount(tripCashDTO.getTotalApprovedAmount());
        txn.setAmount(tripCashDTO.getTotalAmountGiven());
        break;
      // Closure runs from the pilots back to the user. The sign of given minus expense, both
      // truncated to int, picks the direction: given 5000 and expense 4200.7 give 5000 - 4200 =
      // 800, so the flow is INFLOW.
      case TRIP_CLOSURE:
        txn.setFromUserId(pilotIds.toString());
        txn.setToUserId("[" + userId + "]");
        txn.setFlowType(
            tripCashDTO.getTotalAmountGiven().intValue()
                        - tripCashDTO.getTotalExpenseAmount().intValue()
                    >= 0
                ? CashFlowType.INFLOW
                : CashFlowType.OUTFLOW);
        // Stores given minus approved, for example 5000 - 4000 = 1000. getTxnBreakUp reverses this
        // as advance given minus system approved amount, giving 4000 back.
        txn.setSystemApprovedAmount(
            tripCashDTO.getTotalAmountGiven() - tripCashDTO.getTotalApprovedAmount());
        // With a non-negative balance, the amount is the collected cash less the FAV total posted
        // separately, for example 1350 - 550 = 800. With a negative balance, the shortfall is
        // measured against whichever of given and approved is larger. Given 3000, approved 3500
        // and expense 4000 give 4000 - 3500 = 500; given 4000, approved 3000 and expense 4500 give
        // 4500 - 4000 = 500.
        txn.setAmount(
            tripCashDTO.getTotalAmountGiven().intValue()
                        - tripCashDTO.getTotalExpenseAmount().intValue()
                    >= 0
                ? tripCashDTO.getTotalCollectedAmount() - favCollectionAmount
                : tripCashDTO.getTotalAmountGiven() > tripCashDTO.getTotalApprovedAmount()
                    ? tripCashDTO.getTotalExpenseAmount() - tripCashDTO.getTotalAmountGiven()
                    : tripCashDTO.getTotalExpenseAmount() - tripCashDTO.getTotalApprovedAmount());
        break;
      // A cancel returns the whole amount handed out, from the pilots back to the user, as an
      // inflow.
      case TRIP_ADVANCE_CANCEL:
        txn.setFromUserId(pilotIds.toString());
        txn.setToUserId("[" + userId + "]");
        txn.setFlowType(CashFlowType.INFLOW);
        txn.setSystemApprovedAmount(tripCashDTO.getTotalAmountGiven());
        txn.setAmount(tripCashDTO.getTotalAmountGiven());
        break;
    }

    txn.setCreatedBy(userId);
    txn.setCategoryName(cashCategory);
    // The details JSON always holds the current-trip list followed by the next-trip list;
    // populateTripAndNextTripExpenseList splits it back by category.
    txn.setTransactionDetails(
        populateTransactionDetails(
            gson,
            tripCashDTO.getTripExpenseList(),
            tripCashDTO.getNextTripAdvanceExpenseList()));
    txn.setSourceId(sourceNode.getNodeId());
    txn.setSourceType(sourceNode.getNodeType());
    // Codes are sent as empty strings; only the ids and types from the IPrimeNode values identify
    // the ends.
    txn.setSourceCode("");
    txn.setDestinationCode("");
    txn.setDestinationType(destinationNode.getNodeType());
    txn.setDestinationId(destinationNode.getNodeId());
    return txn;
  }

  /**
   * Always writes a two-element JSON array tagged CURRENT_TRIP and NEXT_TRIP. A null list leaves
   * out that element's list field, because Gson skips nulls by default, so reading it back gives
   * null rather than an empty list.
   */
  private String populateTransactionDetails(
      Gson gson,
      List<TripExpense> tripExpenseList,
      List<TripExpense> nextTripAdvanceExpenseList) {
    List<TransactionDetailsDTO> transactionDetailsDTOs = new ArrayList<>();
    transactionDetailsDTOs.add(
        new TransactionDetailsDTO(TripExpenseCategory.CURRENT_TRIP, tripExpenseList));
    transactionDetailsDTOs.add(
        new TransactionDetailsDTO(TripExpenseCategory.NEXT_TRIP, nextTripAdvanceExpenseList));
    String jsonString = gson.toJson(transactionDetailsDTOs);
    log.info("[CASH-TRACKING] Txn details json string {}", jsonString);
    return jsonString;
  }

  /**
   * This method saves the trip closure information in CashTracking and PilotCashTrackingRelation
   * tables and post the request to the cashbook application
   *
   * @param vehicleNodeTrackingId
   * @param sourceNode
   * @param destinationNode
   * @param vehicle
   * @param pilotIds
   * @param tripCashDTO
   * @param userId
   * @param AuthToken
   * @param section
   * @return
   */
  @Override
  public Long saveTripClosure(
      Long vehicleNodeTrackingId,
      IPrimeNode sourceNode,
      IPrimeNode destinationNode,
      Vehicle vehicle,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long userId,
      String AuthToken,
      String section,
      List<MultipartFile> filesToUpload) {
    // A closed tracking whose destination is this node tracking and whose source is a different
    // node tracking means the closure was already done. Its closure id is returned in that case
    // and nothing is posted.
    List<CashTracking> cashTrackingWithDestinationNodeTracking =
        getClosedCashTrackingWithDestinationNodeTrackingAndSourceNodeTrackingNot(
            vehicleNodeTrackingId);

    if (CollectionUtils.isEmpty(cashTrackingWithDestinationNodeTracking)) {
      // One header map and one RestTemplate serve every request in this closure.
      MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
      headers.add("Authorization", AuthToken);
      RestTemplate restTemplate = new RestTemplate();
      List<TripTransaction> txnList = new ArrayList<>();
      List<Long> favCollectionIds = new ArrayList<>();
      Long payToPilotTxn = null;
      // The total FAV amount collected, subtracted later from the closure amount so that cash is
      // not counted twice.
      Double favCollectionAmount = 0d;

      // FAV entries become one INFLOW transaction each, all posted together in a single list
      // request.
      if (!CollectionUtils.isEmpty(tripCashDTO.getFavCollectionAmount())) {
        txnList =
            populateTripTxnPojoForFAVCollection(
                sourceNode,
                destinationNode,
                vehicle.getVehicleNumber(),
                pilotIds,
                tripCashDTO,
                userId,
                CashCategory.FAV_COLLECTION);

        // Sums the collected amounts from the request objects before posting, so FAV amounts of
        // 200 and 350 subtract 550 from the closure amount.
        for (TripTransaction txn : txnList) {
          favCollectionAmount += txn.getAmount();
        }
        HttpEntity<?> httpEntity = new HttpEntity<>(txnList, headers);
        log.info("[CASH-TRACKING] FAV txn to save {}", txnList.toString());
        log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());

        ResponseEntity<TripTransaction[]> responseEntity =
            restTemplate.exchange(
                CASHBOOK_TXN_LIST_SAVE_URL,
                HttpMethod.POST,
                httpEntity,
                TripTransaction[].class);

        // The reply replaces the request list, so the stored FAV ids are the ones assigned by the
        // cashbook.
        txnList = Arrays.asList(responseEntity.getBody());
        txnList.forEach(x -> favCollectionIds.add(x.getId()));
      }

      // A pay-to-pilot transaction is posted only when the amount due or the amount paid is
      // positive; with both at zero, nothing is posted and the stored id stays null.
      if (tripCashDTO.getPayToPilot() != null
          && (tripCashDTO.getPayToPilot().getPaidToPilot() > 0
              || tripCashDTO.getPayToPilot().getPayToPilot() > 0)) {
        TripTransaction payToPilot =
            populateTripTxnPojoForPayToPilot(
                sourceNode,
                destinationNode,
                vehicle.getVehicleNumber(),
                pilotIds,
                tripCashDTO,
                userId,
                CashCategory.PAID_TO_PILOT);

        HttpEntity<?> httpEntity = new HttpEntity<>(payToPilot, headers);
        log.info("[CASH-TRACKING] paytoPilot txn to save {}", payToPilot.toString());
        log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());

        ResponseEntity<TripTransaction> responseEntity =
            restTemplate.exchange(
                CASHBOOK_TXN_DETAILS_URL, HttpMethod.POST, httpEntity, TripTransaction.class);

        payToPilotTxn = responseEntity.getBody().getId();
      }

      // The closure is built only after the FAV step, because its amount subtracts the FAV total
      // computed above.
      TripTransaction txn =
          populateTripTxnPojo(
              sourceNode,
              destinationNode,
              vehicle.getVehicleNumber(),
              pilotIds,
              tripCashDTO,
              userId,
              CashCategory.TRIP_CLOSURE,
              favCollectionAmount);
      HttpEntity<?> httpEntity = new HttpEntity<>(txn, headers);
      log.info("[CASH-TRACKING] txn to save {}", txn.toString());
      log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());
      log.info("URL for expense breakup {}", CASHBOOK_TXN_DETAILS_URL);
      ResponseEntity<TripTransaction> responseEntity =
          restTemplate.exchange(
              CASHBOOK_TXN_DETAILS_URL, HttpMethod.POST, httpEntity, TripTransaction.class);
      Long txnId = responseEntity.getBody().getId();

      // Closes every open tracking reached through these pilots' open relations, not only the one
      // for this node, and writes the closure, FAV and pay-to-pilot ids onto each of them.
      closeCashTrackingAndPilotCashRelation(
          vehicleNodeTrackingId,
          vehicle,
          pilotIds,
          tripCashDTO,
          txnId,
          favCollectionIds,
          payToPilotTxn,
          userId);
      // The upload runs last, after the local records are closed. An upload failure reaches the
      // caller, though the closure transaction and the closed records stay. It also changes
      // Content-Type on the same header map that the earlier requests used.
      try {
        // upload the files for the transaction, each as a "files" part of the form
        headers.set("Content-Type", "multipart/form-data");
        // Each file becomes a part named "files". ByteArrayResource has no file name of its own,
        // so the override supplies the original upload name for the part.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // With a null file list, the form stays empty, but the upload request is still sent.
        if (filesToUpload != null) {
          for (MultipartFile file : filesToUpload) {
            form.add("files", new ByteArrayResource(file.getBytes()) {
              @Override
              public String getFilename() {
                return file.getOriginalFilename();
              }
            });
          }
        }
        HttpEntity<?> newHttpEntity = new HttpEntity<>(form, headers);
        // The upload is tied to the closure transaction through its id in the URL.
        String fileURL = String.format(CASHBOOK_FILE_UPLOAD, txnId);
        log.info("[CASH-TRACKING] Http entity {}", newHttpEntity.toString());
        ResponseEntity<TripTransaction[]> fileUploadResposneEntity =
            restTemplate.exchange(
                fileURL, HttpMethod.POST, newHttpEntity, TripTransaction[].class);
        List<TripTransaction> asList = Arrays.asList(fileUploadResposneEntity.getBody());
      } catch (Exception exp) {
        log.error("Cannot upload file");
        // Any failure, from reading file bytes to the HTTP call, becomes an IllegalStateException
        // that keeps the original as its cause.
        throw new IllegalStateException("Cannot upload file", exp);
      }

      return txnId;

    } else {
      log.info(
          "[CASH-TRACKING] closed cash tracking found for tracking id {}", vehicleNodeTrackingId);
      // Only the first closed match is reported.
      return cashTrackingWithDestinationNodeTracking.get(0).getTripClosureId();
    }
  }

  /**
   * The system figure is the amount due to the pilot and the amount is what was actually paid;
   * getTxnBreakUp maps them back the same way. The whole PayToPilotDTO is also kept as the details
   * JSON. The last parameter is the category written on the transaction.
   */
  private TripTransaction populateTripTxnPojoForPayToPilot(
      IPrimeNode sourceNode,
      IPrimeNode destinationNode,
      String vehicleNumber,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long userId,
      CashCategory paidToPilot) {

    TripTransaction txn = new TripTransaction();
    Gson gson = new Gson();
    txn.setVehicleNumber(vehicleNumber);
    txn.setFromUserId(pilotIds.toString());
    txn.setToUserId("[" + userId + "]");
    txn.setFlowType(CashFlowType.OUTFLOW);
    txn.setSystemApprovedAmount(tripCashDTO.getPayToPilot().getPayToPilot());
    txn.setAmount(tripCashDTO.getPayToPilot().getPaidToPilot());
    txn.setCreatedBy(userId);
    txn.setCategoryName(paidToPilot);
    txn.setTransactionDetails(gson.toJson(tripCashDTO.getPayToPilot()));
    txn.setSourceId(sourceNode.getNodeId());
    txn.setSourceType(sourceNode.getNodeType());
    txn.setSourceCode("");
    txn.setDestinationCode("");
    txn.setDestinationType(destinationNode.getNodeType());
    txn.setDestinationId(destinationNode.getNodeId());
    return txn;
  }

  /**
   * Builds one INFLOW transaction per FAV entry. The expected amount goes into the system field
   * and the collected amount into the amount field. The full entry is stored as the details JSON,
   * which populatePayToPilotAmountAndFAVCollected later parses to recover the collected amount.
   */
  private List<TripTransaction> populateTripTxnPojoForFAVCollection(
      IPrimeNode sourceNode,
      IPrimeNode destinationNode,
      String vehicleNumber,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long userId,
      CashCategory cashCategory) {

    List<TripTransaction> txnList = new ArrayList<>();
    for (FAVCollectionDTO favCollectionDTO : tripCashDTO.getFavCollectionAmount()) {
      TripTransaction txn = new TripTransaction();
      Gson gson = new Gson();
      txn.setVehicleNumber(vehicleNumber);
      txn.setFromUserId(pilotIds.toString());
      txn.setToUserId("[" + userId + "]");
      txn.setFlowType(CashFlowType.INFLOW);
      txn.setSystemApprovedAmount(favCollectionDTO.getFavCollectionAmount());
      txn.setAmount(favCollectionDTO.getFavCollectedAmount());
      txn.setCreatedBy(userId);
      txn.setCategoryName(cashCategory);
      txn.setTransactionDetails(gson.toJson(favCollectionDTO));
      txn.setSourceId(sourceNode.getNodeId());
      txn.setSourceType(sourceNode.getNodeType());
      txn.setSourceCode("");
      txn.setDestinationCode("");
      txn.setDestinationType(destinationNode.getNodeType());
      txn.setDestinationId(destinationNode.getNodeId());
      txnList.add(txn);
    }

    return txnList;
  }

  private void closeCashTrackingAndPilotCashRelation(
      Long vehicleNodeTrackingId,
      Vehicle vehicle,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long txnId,
      List<Long> favCollections,
      Long payToPilot,
      Long userId) {
    // Every open tracking linked to any of these pilots is closed with the same values, so one
    // call may close more than one tracking.
    List<CashTracking> openCashTrackings = getOpenCashTrackingForPilotIds(pilotIds);
    for (CashTracking ct : openCashTrackings) {
      // A tracking opened on a different vehicle number, compared without regard to case, takes
      // the closing vehicle's number and type.
      if (!ct.getVehicleNumber().equalsIgnoreCase(vehicle.getVehicleNumber())) {
        ct.setVehicleNumber(vehicle.getVehicleNumber());
        ct.setVehicleType(vehicle.getVehicleType());
      }
      ct.setCashTrackingStatus(CashTrackingStatus.CLOSED);
      ct.setTotalExpenseAmount(tripCashDTO.getTotalExpenseAmount());
      ct.setTripClosureId(txnId);
      ct.setDestinationVehicleNodeTrackingId(vehicleNodeTrackingId);
      ct.setLastUpdatedBy(userId);
      // Written on every call, so a closure without a pay-to-pilot step stores null here.
      ct.setPayToPilotId(payToPilot);
      // The ids are stored as a list string such as "[101, 102]". fetchTransactionTripContext
      // parses it as a JSON array, and getTxnBreakUp strips the brackets to "101, 102".
      if (!CollectionUtils.isEmpty(favCollections)) {
        ct.setFavCollectionIds(favCollections.toString());
      }
      cashTrackingRepository.save(ct);
    }

    // The relations are fetched again by pilot and all marked CLOSED, matching the trackings
    // closed above.
    List<PilotCashTrackingRelation> pilotCashTrackingRelationList =
        pilotCashTrackingRelationService.getOpenCashTrackingRelationForPilotIds(pilotIds);

    for (PilotCashTrackingRelation relation : pilotCashTrackingRelationList) {
      relation.setStatus(CashTrackingStatus.CLOSED);
    }
    pilotCashTrackingRelationService.save(pilotCashTrackingRelationList);
  }

  /**
   * This method will return the cash tracking entry for the given vehicleNodeTracking id as the
   * source node.
   *
   * @param nodeTrackingId
   * @return
   */
  @Override
  public List<CashTracking> getOpenCashTrackingWithSourceNodeTracking(Long nodeTrackingId) {

    // Matches only OPEN, active rows whose source node tracking is the given id.
    List<CashTracking> cashTrackingList =
        cashTrackingRepository
            .findAllBySourceVehicleNodeTrackingIdAndCashTrackingStatusAndIsActiveIsTrue(
                nodeTrackingId, CashTrackingStatus.OPEN);
    return cashTrackingList;
  }

  /**
   * This API will fetch the saved information or entries for the cash transaction in cashbook
   * application
   *
   * @param txnId
   * @param cashTrackingId
   * @param AuthToken
   * @return
   */
  @Override
  public TripCashDTO getTxnBreakUp(Long txnId, Long cashTrackingId, String AuthToken) {

    // The tracking row supplies the advance given, the expense total, the via, and the ids of any
    // linked FAV and pay-to-pilot transactions.
    CashTracking cashTracking = (cashTrackingRepository.findById(cashTrackingId).orElse(null));
    log.info("cash tracking {}", cashTracking);
    MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
    headers.add("Authorization", AuthToken);
    HttpEntity<?> httpEntity = new HttpEntity<>(headers);
    // The id is appended directly to the transaction details URL.
    String url = CASHBOOK_TXN_DETAILS_URL.concat(txnId.toString());
    List<TripTransaction> favCollections = null;

    log.info("[CASH-TRACKING] Txn fetch Url {}", url);
    RestTemplate restTemplate = new RestTemplate();
    log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());
    ResponseEntity<TripTransaction> responseEntity =
        restTemplate.exchange(url, HttpMethod.GET, httpEntity, TripTransaction.class);
    TripTransaction transaction = responseEntity.getBody();
    // The stored "[101, 102]" becomes "101, 102" before it is put into the list fetch template.
    if (cashTracking.getFavCollectionIds() != null) {
      url =
          String.format(
              CASHBOOK_TXN_LIST_FETCH_URL,
              trimStringForUrlList(cashTracking.getFavCollectionIds()));
      log.info("FAV Collection URL {}", url);
      ResponseEntity<TripTransaction[]> response =
          restTemplate.exchange(url, HttpMethod.GET, httpEntity, TripTransaction[].class);
      favCollections = Arrays.asList(response.getBody());
    }
    TripTransaction payToPilotTransaction = null;
    if (cashTracking.getPayToPilotId() != null) {
      url = CASHBOOK_TXN_DETAILS_URL.concat(cashTracking.getPayToPilotId().toString());
      log.info("PayToPilot URL {}", url);
      ResponseEntity<TripTransaction> payToPilotResponseEntity =
          restTemplate.exchange(url, HttpMethod.GET, httpEntity, TripTransaction.class);
      payToPilotTransaction = payToPilotResponseEntity.getBody();
    }

    // A missing transaction or missing details gives null, though the FAV and pay-to-pilot
    // requests above have already run.
    if (transaction == null || transaction == null || transaction.getTransactionDetails() == null) {
      log.info("No Transaction details found .. ");
      return null;
    }
    log.info("[CASH-TRACKING] transaction found for txnId {}", txnId);
    log.info("[CASH-TRACKING] transaction {}", transaction);
    Gson gson = new Gson();

    // For a closure, given and expense totals come from the local tracking. Approved is the
    // advance given less the closure's system amount: 5000 - 1000 = 4000. Collected is the closure
    // amount. For an advance or a cancel, given and approved come straight from the transaction,
    // and expense and collected stay null.
    TripCashDTO tripCashDTO =
        TripCashDTO.builder()
            .totalAmountGiven(
                transaction.getCategoryName().equals(CashCategory.TRIP_CLOSURE)
                    ? cashTracking.getTotalAdvanceGiven()
                    : transaction.getAmount())
            .totalApprovedAmount(
                transaction.getCategoryName().equals(CashCategory.TRIP_CLOSURE)
                    ? cashTracking.getTotalAdvanceGiven() - transaction.getSystemApprovedAmount()
                    : transaction.getSystemApprovedAmount())
            .totalExpenseAmount(
                transaction.getCategoryName().equals(CashCategory.TRIP_CLOSURE)
                    ? cashTracking.getTotalExpenseAmount()
                    : null)
            .totalCollectedAmount(
                transaction.getCategoryName().equals(CashCategory.TRIP_CLOSURE)
                    ? transaction.getAmount()
                    : null)
            .via(gson.fromJson(cashTracking.getVia(), new TypeToken<Map<String, String>>() {}.getType()))
            .build();
    populateTripAndNextTripExpenseList(gson, transaction, tripCashDTO);
    // FAV and pay-to-pilot data are merged only when at least one of them was fetched.
    if (!CollectionUtils.isEmpty(favCollections) || payToPilotTransaction != null) {
      populatePayToPilotAmountAndFAVCollected(
          gson, favCollections, payToPilotTransaction, tripCashDTO);
    }
    return tripCashDTO;
  }

  /**
   * Finds the tracking that carries this closure id and then reads the same transaction through
   * getTxnBreakUp; an unknown closure id gives null.
   */
  @Override
  public TripCashDTO getTxnBreakUpByTripClosureId(Long txnId, String AuthToken) {

    CashTracking cashTracking = findCashTrackngByTripCloureId(txnId);

    if (null != cashTracking) {
      return getTxnBreakUp(txnId, cashTracking.getId(), AuthToken);
    } else {
      return null;
    }
  }

  /**
   * Restores the pay-to-pilot figures and FAV entries from their transactions. The FAV collected
   * amounts are added back to the collected total only when that total exists, which holds only
   * for closures. A stored closure amount of 800 with FAV of 550 gives 1350, undoing the
   * subtraction made when the closure was posted.
   */
  private void populatePayToPilotAmountAndFAVCollected(
      Gson gson,
      List<TripTransaction> favCollections,
      TripTransaction payToPilotTransaction,
      TripCashDTO tripCashDTO) {
    if (payToPilotTransaction != null) {
      PayToPilotDTO payToPilotDTO = new PayToPilotDTO();
      payToPilotDTO.setPayToPilot(payToPilotTransaction.getSystemApprovedAmount());
      payToPilotDTO.setPaidToPilot(payToPilotTransaction.getAmount());
      tripCashDTO.setPayToPilot(payToPilotDTO);
    }

    double favCollectionAmount = 0d;
    if (!CollectionUtils.isEmpty(favCollections)) {
      List<FAVCollectionDTO> favCollectionDTOList = new ArrayList<>();
      for (TripTransaction favCollection : favCollections) {
        FAVCollectionDTO dto =
            gson.fromJson(favCollection.getTransactionDetails(), FAVCollectionDTO.class);
        favCollectionAmount += dto.getFavCollectedAmount();
        favCollectionDTOList.add(dto);
      }
      tripCashDTO.setFavCollectionAmount(favCollectionDTOList);
      if (tripCashDTO.getTotalCollectedAmount() != null)
        tripCashDTO.setTotalCollectedAmount(
            tripCashDTO.getTotalCollectedAmount() + favCollectionAmount);
    }
  }

  private void populateTripAndNextTripExpenseList(
      Gson gson, TripTransaction transaction, TripCashDTO tripCashDTO) {
    List<TransactionDetailsDTO> txnDetailsDTO = null;
    // The literal "{}", written by populateTripAdvanceAtClosure, parses to no entries, so both
    // expense lists stay unset.
    if (transaction.getTransactionDetails().equalsIgnoreCase("{}")) {
      txnDetailsDTO = new ArrayList<>();
    } else {
      txnDetailsDTO =
          Arrays.asList(
              gson.fromJson(
                  transaction.getTransactionDetails(), TransactionDetailsDTO[].class));
    }
    for (TransactionDetailsDTO dto : txnDetailsDTO) {
      // Each entry fills the list for its category; if a category appeared twice, the later entry
      // would win.
      switch (dto.getTripExpenseCategory()) {
        case CURRENT_TRIP:
          tripCashDTO.setTripExpenseList(dto.getTripExpenseList());
          break;
        case NEXT_TRIP:
          tripCashDTO.setNextTripAdvanceExpenseList(dto.getTripExpenseList());
          break;
      }
    }
  }

  /**
   * This method will return all closed cash tracking entities which has destination node tracking
   * as current node tracking id
   *
   * @param nodeTrackingId
   * @return
   */
  @Override
  public List<CashTracking> getClosedCashTrackingWithDestinationNodeTrackingAndSourceNodeTrackingNot(
      Long nodeTrackingId) {

    // The same id is passed for both the destination match and the source exclusion.
    List<CashTracking> resultSet =
        cashTrackingRepository
            .findAllByDestinationVehicleNodeTrackingIdAndSourceVehicleNodeTrackingIdNotAndCashTrackingStatusAndIsActiveIsTrue(
                nodeTrackingId, nodeTrackingId, CashTrackingStatus.CLOSED);
    return resultSet;
  }

  /**
   * This method will fetch the closed tracking with the given destination node tracking and the
   * given source node tracking
   *
   * @param destNodeTrackingId
   * @param sourceNodeTrackingId
   * @return
   */
  @Override
  public List<CashTracking> getClosedCashTrackingWithDestinationNodeTrackingAndSourceNodeTracking(
      Long destNodeTrackingId, Long sourceNodeTrackingId) {
    // Matches CLOSED, active rows with exactly this destination and source pair.
    return cashTrackingRepository
        .findAllByDestinationVehicleNodeTrackingIdAndSourceVehicleNodeTrackingIdAndCashTrackingStatusAndIsActiveIsTrue(
            destNodeTrackingId, sourceNodeTrackingId, CashTrackingStatus.CLOSED);
  }

  /**
   * Finds the active line haul trips on the route that belong to market clients, and asks the
   * cashbook for their FAV collections. The result replaces the DTO's FAV list, and the same DTO
   * instance is returned.
   */
  @Override
  public TripCashDTO checkAndFetchFAVCollections(
      TripCashDTO tripCashDTO,
      List<NodeDescriptorDTO> nodeForRoute,
      String authToken,
      VehicleNodeTracking absolutePreviousPitstopNodeTracking) {

    List<String> favCollectionClientCodes = clientService.getMarketClientCodes();
    List<Long> journeyIds = new ArrayList<>();
    // Only route nodes that carry a journey id contribute one.
    nodeForRoute.forEach(
        x -> {
          if (x.getJourneyId() != null) journeyIds.add(x.getJourneyId());
        });

    // The previous pitstop's journey id is always added, even when it is null.
    journeyIds.add(absolutePreviousPitstopNodeTracking.getJourneyId());
    if (CollectionUtils.isEmpty(journeyIds)) {
      return tripCashDTO;
    }

    List<LineHaulTrip> lineHaulTrips = lineHaulTripService.getActiveLineHaulTrips(journeyIds);

    // Removing through the iterator drops trips of non-market clients while the list is being
    // walked.
    Iterator<LineHaulTrip> lhtIterator = lineHaulTrips.listIterator();
    LineHaulTrip tmp = null;
    while (lhtIterator.hasNext()) {
      tmp = lhtIterator.next();
      if (!favCollectionClientCodes.contains(tmp.getClientCode())) lhtIterator.remove();
    }

    if (CollectionUtils.isEmpty(lineHaulTrips)) {
      return tripCashDTO;
    }
    // The list is reused to hold line haul trip ids rather than journey ids, and those trip ids
    // are what the FAV URL receives.
    journeyIds.clear();
    lineHaulTrips.forEach(x -> journeyIds.add(x.getId()));
    log.info("Journey ids for FAV Collections {}", trimStringForUrlList(journeyIds.toString()));
    // Ids 11 and 12 become "11, 12" in the URL, with the space kept.
    String url =
        String.format(CASHBOOK_FAV_COLLECTION_URL, trimStringForUrlList(journeyIds.toString()));
    log.info("Fav Collection URL {}", url);

    RestTemplate restTemplate = new RestTemplate();
    MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();

    headers.add("Authorization", authToken);
    HttpEntity<?> httpEntity = new HttpEntity<>(headers);
    log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());

    List<FAVCollectionDTO> favCollectionDTOs =
        Arrays.asList(
            restTemplate
                .exchange(url, HttpMethod.GET, httpEntity, FAVCollectionDTO[].class)
                .getBody());
    log.info("[CASH-TRACKING] FAV Collection list DTO {}", favCollectionDTOs.toString());

    // The reply replaces any FAV entries already on the DTO.
    tripCashDTO.setFavCollectionAmount(favCollectionDTOs);
    return tripCashDTO;
  }

  /**
   * Removes every square bracket and keeps everything else, so "[11, 12]" becomes "11, 12".
   */
  private String trimStringForUrlList(String s) {
    String res = s.replace("[", "");
    res = res.replace("]", "");
    return res;
  }

  /**
   * This method will cancel the Trip Advance It will close the current tracking
   *
   * @param vehicleNodeTrackingId
   * @param source
   * @param destination
   * @param vehicle
   * @param pilotIds
   * @param userId
   * @param authToken
   * @return
   */
  @Override
  public Long cancelTripAdvance(
      Long vehicleNodeTrackingId,
      IPrimeNode source,
      IPrimeNode destination,
      Vehicle vehicle,
      List<Long> pilotIds,
      Long userId,
      String authToken) {

    // Cancelling needs exactly one open tracking at this source node tracking. None, several, or
    // one without an advance id all return null without any change.
    List<CashTracking> cashTrackingList =
        getOpenCashTrackingWithSourceNodeTracking(vehicleNodeTrackingId);

    if (CollectionUtils.isEmpty(cashTrackingList)) {
      log.info("No open cash tracking found for tracking id {}", vehicleNodeTrackingId);
      return null;
    } else if (cashTrackingList.size() > 1) {
      log.info(
          "Multiple open cash tracking with source node tracking {} found .. this should not happen",
          vehicleNodeTrackingId);
      return null;
    }

    if (cashTrackingList.get(0).getTripAdvanceId() == null) {
      log.info("No trip advance txn id found ... exiting ..");
      return null;
    }

    // Reads the advance back from the cashbook, so the cancel returns exactly the amount that was
    // handed out.
    TripCashDTO advanceTripCashDTO =
        getTxnBreakUp(
            cashTrackingList.get(0).getTripAdvanceId(), cashTrackingList.get(0).getId(), authToken);

    TripTransaction txn =
        populateTripTxnPojo(
            source,
            destination,
            vehicle.getVehicleNumber(),
            pilotIds,
            advanceTripCashDTO,
            userId,
            CashCategory.TRIP_ADVANCE_CANCEL,
            0d);

    MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
    headers.add("Authorization", authToken);
    HttpEntity<?> httpEntity = new HttpEntity<>(txn, headers);
    log.info("[CASH-TRACKING] txn DTO {}", txn.toString());
    log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());
    RestTemplate restTemplate = new RestTemplate();
    ResponseEntity<TripTransaction> responseEntity =
        restTemplate.exchange(
            CASHBOOK_TXN_DETAILS_URL, HttpMethod.POST, httpEntity, TripTransaction.class);
    // The cancel transaction's id is stored as the closure id of the closed trackings.
    Long txnId = responseEntity.getBody().getId();

    // The advance DTO carries a null expense total, so the closed trackings get null there, with
    // no FAV or pay-to-pilot ids.
    closeCashTrackingAndPilotCashRelation(
        vehicleNodeTrackingId, vehicle, pilotIds, advanceTripCashDTO, txnId, null, null, userId);

    return txnId;
  }

  /**
   * Maps each given transaction id to its tracking, then builds one context per match: vehicle,
   * planning id, trip code, section, and the users on each side. Results follow HashMap key order,
   * not input order.
   */
  @Override
  public List<TransactionTripContextDTO> fetchTransactionTripContext(List<Long> txnIds) {
    Gson gson = new Gson();
    // The same id list is passed for the advance, closure and pay-to-pilot id columns.
    List<CashTracking> advanceOrClosureTrackings =
        cashTrackingRepository
            .findAllByTripAdvanceIdInOrTripClosureIdInOrPayToPilotIdInAndIsActiveIsTrue(
                txnIds, txnIds, txnIds);
    List<CashTracking> favCollectionTracking = cashTrackingRepository.findByFavCollectionIds(txnIds);
    List<CashTracking> resultSetCashTracking = new ArrayList<>();
    resultSetCashTracking.addAll(advanceOrClosureTrackings);
    resultSetCashTracking.addAll(favCollectionTracking);
    List<TransactionTripContextDTO> result = new ArrayList<>();
    // If one transaction id matches several trackings, the last one put here wins.
    Map<Long, CashTracking> txnToCashTrackingMap = new HashMap<>();

    for (CashTracking tracking : resultSetCashTracking) {
      if (txnIds.contains(tracking.getTripAdvanceId())) {
        txnToCashTrackingMap.put(tracking.getTripAdvanceId(), tracking);
      }
      if (txnIds.contains(tracking.getTripClosureId())) {
        txnToCashTrackingMap.put(tracking.getTripClosureId(), tracking);
      }
      if (txnIds.contains(tracking.getPayToPilotId())) {
        txnToCashTrackingMap.put(tracking.getPayToPilotId(), tracking);
      }
      if (tracking.getFavCollectionIds() != null) {
        // The stored FAV id string is valid JSON array text, so it can be parsed here directly.
        JSONArray jsonArray = new JSONArray(tracking.getFavCollectionIds());
        for (int i = 0; i < jsonArray.length(); i++) {
          if (txnIds.contains(jsonArray.getLong(i))) {
            txnToCashTrackingMap.put(jsonArray.getLong(i), tracking);
          }
        }
      }
    }

    for (Long txn : txnToCashTrackingMap.keySet()) {
      CashTracking tracking = txnToCashTrackingMap.get(txn);
      // Branches are tried in order: advance, closure, pay-to-pilot, then FAV. An id equal to
      // several fields of one tracking is reported only once.
      if (txn.equals(tracking.getTripAdvanceId())) {

        List<Long> pilotIds =
            pilotCashTrackingRelationService.findPilotIdsForCashTrackingId(tracking.getId());
        VehicleNodeTracking source =
            tracking.getSourceVehicleNodeTrackingId() != null
                ? vehicleNodeTrackingService.getVehicleNodeTracking(
                    tracking.getSourceVehicleNodeTrackingId())
                : null;
        VehicleNodeTracking destination =
            tracking.getDestinationVehicleNodeTrackingId() != null
                ? vehicleNodeTrackingService.getVehicleNodeTracking(
                    tracking.getDestinationVehicleNodeTrackingId())
                : null;

        TransactionTripContextDTO dto = new TransactionTripContextDTO();

        // The relation and the trip both come from the source node tracking's journey id.
        LineHaulTripVehiclePlanningRelation relation =
            (source != null)
                ? lineHaulTripVehiclePlanningRelationRepository.findByLineHaulTripId(
                    source.getJourneyId())
                : null;
        LineHaulTrip lineHaulTrip =
            (source != null)
                ? lineHaulTripService.getLineHaulTrip(source.getJourneyId())
                : null;
        dto.setId(tracking.getTripAdvanceId());
        dto.setVehicleNumber(tracking.getVehicleNumber());
        dto.setVehiclePlanningId(
            (relation != null) ? relation.getVehiclePlanningId() : null);
        // For an advance, money goes from the creator of the tracking to its active pilots.
        dto.setFromUsers(
            (tracking.getCreatedBy() != null)
                ? Arrays.asList(userService.findById(tracking.getCreatedBy()))
                : null);
        dto.setToUsers(
            CollectionUtils.isEmpty(pilotIds)
                ? null
                : userService.findByIdInAndIsActive(pilotIds, true));
        if (lineHaulTrip != null) {
          String tripCode = lineHaulTrip.getTripCode();
          // Keeps the trip code up to and including its last "|" and appends the planning id:
          // "AB|CD|5" with planning id 42 gives "AB|CD|42". A code with no "|" becomes just "42".
          // A found trip therefore needs a relation as well.
          tripCode = tripCode.substring(0, tripCode.lastIndexOf("|") + 1);
          tripCode = tripCode.concat(relation.getVehiclePlanningId().toString());
          dto.setTripCode(tripCode);
        } else {
          dto.setTripCode(null);
        }
        dto.setSection(tracking.getRouteNodeSequence());
        result.add(dto);
      } else if (txn.equals(tracking.getTripClosureId())) {

        List<Long> pilotIds =
            pilotCashTrackingRelationService.findPilotIdsForCashTrackingId(tracking.getId());
        VehicleNodeTracking source =
            tracking.getSourceVehicleNodeTrackingId() != null
                ? vehicleNodeTrackingService.getVehicleNodeTracking(
                    tracking.getSourceVehicleNodeTrackingId())
                : null;
        VehicleNodeTracking destination =
            tracking.getDestinationVehicleNodeTrackingId() != null
                ? vehicleNodeTrackingService.getVehicleNodeTracking(
                    tracking.getDestinationVehicleNodeTrackingId())
                : null;

        TransactionTripContextDTO dto = new TransactionTripContextDTO();

        LineHaulTripVehiclePlanningRelation relation =
            (source != null)
                ? lineHaulTripVehiclePlanningRelationRepository.findByLineHaulTripId(
                    source.getJourneyId())
                : null;
        LineHaulTrip lineHaulTrip =
            (source != null)
                ? lineHaulTripService.getLineHaulTrip(source.getJourneyId())
                : null;
        dto.setId(tracking.getTripClosureId());
        dto.setVehicleNumber(tracking.getVehicleNumber());
        dto.setVehiclePlanningId(
            (relation != null) ? relation.getVehiclePlanningId() : null);
        // For a closure, money goes from the active pilots to the user who last updated the
        // tracking, which is the closing user.
        dto.setFromUsers(
            CollectionUtils.isEmpty(pilotIds)
                ? null
                : userService.findByIdInAndIsActive(pilotIds, true));
        dto.setToUsers(
            (tracking.getLastUpdatedBy() != null)
                ? Arrays.asList(userService.findById(tracking.getLastUpdatedBy()))
                : null);
        if (lineHaulTrip != null) {
          String tripCode = lineHaulTrip.getTripCode();
          tripCode = tripCode.substring(0, tripCode.lastIndexOf("|") + 1);
          tripCode = tripCode.concat(relation.getVehiclePlanningId().toString());
          dto.setTripCode(tripCode);
        } else {
          dto.setTripCode(null);
        }
        dto.setSection(tracking.getRouteNodeSequence());
        result.add(dto);
      } else if (txn.equals(tracking.getPayToPilotId())) {
        List<Long> pilotIds =
            pilotCashTrackingRelationService.findPilotIdsForCashTrackingId(tracking.getId());
        VehicleNodeTracking source =
            tracking.getSourceVehicleNodeTrackingId() != null
                ? vehicleNodeTrackingService.getVehicleNodeTracking(
                    tracking.getSourceVehicleNodeTrackingId())
                : null;
        VehicleNodeTracking destination =
            tracking.getDestinationVehicleNodeTrackingId() != null
                ? vehicleNodeTrackingService.getVehicleNodeTracking(
                    tracking.getDestinationVehicleNodeTrackingId())
                : null;

        TransactionTripContextDTO dto = new TransactionTripContextDTO();

        LineHaulTripVehiclePlanningRelation relation =
            (source != null)
                ? lineHaulTripVehiclePlanningRelationRepository.findByLineHaulTripId(
                    source.getJourneyId())
                : null;
        LineHaulTrip lineHaulTrip =
            (source != null)
                ? lineHaulTripService.getLineHaulTrip(source.getJourneyId())
                : null;
        dto.setId(tracking.getPayToPilotId());
        dto.setVehicleNumber(tracking.getVehicleNumber());
        dto.setVehiclePlanningId(
            (relation != null) ? relation.getVehiclePlanningId() : null);
        // For pay-to-pilot, the direction reverses: from the last updater to the active pilots.
        dto.setFromUsers(
            (tracking.getLastUpdatedBy() != null)
                ? Arrays.asList(userService.findById(tracking.getLastUpdatedBy()))
                : null);
        dto.setToUsers(
            CollectionUtils.isEmpty(pilotIds)
                ? null
                : userService.findByIdInAndIsActive(pilotIds, true));
        if (lineHaulTrip != null) {
          String tripCode = lineHaulTrip.getTripCode();
          tripCode = tripCode.substring(0, tripCode.lastIndexOf("|") + 1);
          tripCode = tripCode.concat(relation.getVehiclePlanningId().toString());
          dto.setTripCode(tripCode);
        } else {
          dto.setTripCode(null);
        }
        dto.setSection(tracking.getRouteNodeSequence());
        result.add(dto);
      } else {
        // Reached only for ids that matched a FAV entry, since only those are left in the map.
        JSONArray jsonArray = new JSONArray(tracking.getFavCollectionIds());
        for (int i = 0; i < jsonArray.length(); i++) {
          if (txn.equals(jsonArray.getLong(i))) {
            List<Long> pilotIds =
                pilotCashTrackingRelationService.findPilotIdsForCashTrackingId(tracking.getId());
            VehicleNodeTracking source =
                tracking.getSourceVehicleNodeTrackingId() != null
                    ? vehicleNodeTrackingService.getVehicleNodeTracking(
                        tracking.getSourceVehicleNodeTrackingId())
                    : null;
            VehicleNodeTracking destination =
                tracking.getDestinationVehicleNodeTrackingId() != null
                    ? vehicleNodeTrackingService.getVehicleNodeTracking(
                        tracking.getDestinationVehicleNodeTrackingId())
                    : null;

            TransactionTripContextDTO dto = new TransactionTripContextDTO();

            LineHaulTripVehiclePlanningRelation relation;
            // The first FAV id uses the source node's journey and every later one the
            // destination's; for stored ids [101, 102], 101 maps to the source journey and 102 to
            // the destination journey.
            if (i == 0) {
              relation =
                  (source != null)
                      ? lineHaulTripVehiclePlanningRelationRepository.findByLineHaulTripId(
                          source.getJourneyId())
                      : null;
            } else {
              relation =
                  (destination != null)
                      ? lineHaulTripVehiclePlanningRelationRepository.findByLineHaulTripId(
                          destination.getJourneyId())
                      : null;
            }
            // Unlike the other branches, the trip is looked up through the relation's line haul
            // trip id.
            LineHaulTrip lineHaulTrip =
                (relation != null)
                    ? lineHaulTripService.getLineHaulTrip(relation.getLineHaulTripId())
                    : null;
            dto.setId(txn);
            dto.setVehicleNumber(tracking.getVehicleNumber());
            dto.setVehiclePlanningId(
                (relation != null) ? relation.getVehiclePlanningId() : null);
            dto.setFromUsers(
                CollectionUtils.isEmpty(pilotIds)
                    ? null
                    : userService.findByIdInAndIsActive(pilotIds, true));
            dto.setToUsers(
                (tracking.getLastUpdatedBy() != null)
                    ? Arrays.asList(userService.findById(tracking.getLastUpdatedBy()))
                    : null);
            if (lineHaulTrip != null) {
              String tripCode = lineHaulTrip.getTripCode();
              tripCode = tripCode.substring(0, tripCode.lastIndexOf("|") + 1);
              tripCode = tripCode.concat(relation.getVehiclePlanningId().toString());
              dto.setTripCode(tripCode);
            } else {
              dto.setTripCode(null);
            }
            dto.setSection(tracking.getRouteNodeSequence());
            result.add(dto);
          }
        }
      }
    }

    return result;
  }

  /**
   * This method will return all open cash tracking entities for given pilot ids
   *
   * @param pilotIds
   * @return
   */
  @Override
  public List<CashTracking> getOpenCashTrackingForPilotIds(List<Long> pilotIds) {
    // Starts from the pilots' open relations, then keeps only linked trackings that are active and
    // themselves OPEN.
    List<PilotCashTrackingRelation> pilotCashTrackingRelationList =
        pilotCashTrackingRelationService.getOpenCashTrackingRelationForPilotIds(pilotIds);

    // No open relations gives a new empty list without a tracking query.
    if (CollectionUtils.isEmpty(pilotCashTrackingRelationList)) {
      return new ArrayList<>();
    }

    List<Long> cashTrackingIds = new ArrayList<>();
    for (PilotCashTrackingRelation relation : pilotCashTrackingRelationList) {
      cashTrackingIds.add(relation.getCashTrackingId());
    }

    List<CashTracking> cashTrackingList =
        cashTrackingRepository.findAllByIdInAndIsActiveIsTrue(cashTrackingIds);

    List<CashTracking> resultSet = new ArrayList<>();
    for (CashTracking cashTracking : cashTrackingList) {
      if (cashTracking.getCashTrackingStatus().equals(CashTrackingStatus.OPEN)) {
        resultSet.add(cashTracking);
      }
    }

    return resultSet;
  }

  /**
   * This method will check if user has any open trip
   *
   * @param pilotIds
   * @return
   */
  @Override
  public Map<Long, Boolean> getOpenCashTrackingMapForPilotIds(List<Long> pilotIds) {

    // Only pilots with an open relation appear, each mapped to TRUE; a pilot with none is absent,
    // so get returns null rather than FALSE.
    List<PilotCashTrackingRelation> pilotCashTrackingRelationList =
        pilotCashTrackingRelationService.getOpenCashTrackingRelationForPilotIds(pilotIds);
    if (CollectionUtils.isEmpty(pilotCashTrackingRelationList)) return new HashMap<>();

    Map<Long, Boolean> map = new HashMap<>();
    for (PilotCashTrackingRelation relation : pilotCashTrackingRelationList) {
      map.put(relation.getPilotId(), Boolean.TRUE);
    }

    return map;
  }

  /**
   * This method will check if the pilot syncing is done for any trip or not if it is then it will
   * add new entries in the trip tracking
   *
   * @param vehicleNodeTrackingId
   * @param assignedPilots
   */
  @Override
  public void updateCashTrackingAndPilotCashRelationForPilotUpdate(
      Long vehicleNodeTrackingId, List<BasicPilotInfoDTO> assignedPilots) {
    // A null tracking id means there is no trip to update.
    if (vehicleNodeTrackingId == null) {
      log.info("[CASH-TRACKING] vehicle tracking is null .. hence returning ..");
      return;
    }

    // Targets the open tracking whose source is this node tracking and whose destination differs;
    // it proceeds only when exactly one such tracking exists.
    List<CashTracking> cashTrackingList =
        cashTrackingRepository
            .findAllBySourceVehicleNodeTrackingIdAndDestinationVehicleNodeTrackingIdNotAndCashTrackingStatusAndIsActiveIsTrue(
                vehicleNodeTrackingId, vehicleNodeTrackingId, CashTrackingStatus.OPEN);

    if (CollectionUtils.isEmpty(cashTrackingList)) {
      log.info(
          "[CASH-TRACKING] No cash tracking created for vehicle node tracking {}",
          vehicleNodeTrackingId);
      return;
    } else if (cashTrackingList.size() > 1) {
      log.info(
          "[CASH-TRACKING] More than One open cash tracking found tracking id {} .. This should not happen ...",
          vehicleNodeTrackingId);
      return;
    }

    List<PilotCashTrackingRelation> pilotCashTrackingRelationList =
        pilotCashTrackingRelationService.findCashRelationsForCashTrackingId(
            cashTrackingList.get(0).getId());

    if (CollectionUtils.isEmpty(pilotCashTrackingRelationList))
      log.info(
          "[CASH-TRACKING] No open pilot cash relation found ... cash tracking id  {}",
          cashTrackingList.get(0).getId());

    // Collectors.toMap throws IllegalStateException on a duplicate key, so a pilot listed twice,
    // or two relations for one pilot, stop the update.
    Map<Long, BasicPilotInfoDTO> pilotInfoMap =
        assignedPilots.stream().collect(Collectors.toMap(UserDto::getId, x -> x));
    Map<Long, PilotCashTrackingRelation> trackingRelationMap =
        pilotCashTrackingRelationList
            .stream()
            .collect(Collectors.toMap(PilotCashTrackingRelation::getPilotId, x -> x));

    List<PilotCashTrackingRelation> newRelationList = new ArrayList<>();

    // An assigned PRIMARY or DOUBLE_DRIVER pilot without a relation gets a new OPEN one. An
    // assigned DRY_RUN pilot with a relation has it deactivated. Every other case, including
    // pilots who are no longer assigned, is left unchanged.
    for (Long pilotId : pilotInfoMap.keySet()) {
      if (!trackingRelationMap.containsKey(pilotId)
          && (pilotInfoMap.get(pilotId).getPilotRole().equals(PilotRole.PRIMARY)
              || pilotInfoMap.get(pilotId).getPilotRole().equals(PilotRole.DOUBLE_DRIVER))) {
        PilotCashTrackingRelation pilotCashTrackingRelation = new PilotCashTrackingRelation();
        pilotCashTrackingRelation.setPilotId(pilotId);
        pilotCashTrackingRelation.setCashTrackingId(cashTrackingList.get(0).getId());
        pilotCashTrackingRelation.setStatus(CashTrackingStatus.OPEN);
        newRelationList.add(pilotCashTrackingRelation);
      } else if (trackingRelationMap.containsKey(pilotId)
          && pilotInfoMap.get(pilotId).getPilotRole().equals(PilotRole.DRY_RUN)) {

        PilotCashTrackingRelation tmp = trackingRelationMap.get(pilotId);
        tmp.setIsActive(false);
        tmp.setLastUpdatedBy(1L);
        newRelationList.add(tmp);
      }
    }
    // New and deactivated relations are saved together in one call.
    pilotCashTrackingRelationService.save(newRelationList);
  }

  /**
   * this method saves a trip advance issued by the cashbook user of the source hub's session at
   * the start node time, and then saves the trip closure.
   *
   * @param vehicleNodeTrackingId
   * @param source
   * @param destination
   * @param vehicle
   * @param pilotIds
   * @param tripCashDTO
   * @param userId
   * @param authToken
   * @param section
   * @return
   */
  @Override
  public Long saveTripAdvanceAndClosure(
      Long vehicleNodeTrackingId,
      IPrimeNode source,
      IPrimeNode destination,
      Vehicle vehicle,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long userId,
      String authToken,
      String section,
      List<MultipartFile> filesToUpload,
      Long startNodeTimestamp,
      Long previousNodeTrackingId) {
    // The source node id is looked up as a hub, so this path expects the trip to start at a hub.
    String hubCode = hubService.findByHubId(source.getNodeId()).getCode();
    // Finds the user whose cashbook session at this hub covered the start node time; that user,
    // not the caller, issues the advance.
    String userURL = String.format(CASHBOOK_USER_FOR_HUB, hubCode, startNodeTimestamp);
    log.info("userURL {}", userURL);
    MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
    headers.add("Authorization", authToken);
    HttpEntity<?> entity = new HttpEntity<>(headers);
    RestTemplate restTemplate = new RestTemplate();
    log.info("[CASH-TRACKING] Http entity {}", entity.toString());
    ResponseEntity<UserCashbookSessionDTO> responseEntity =
        restTemplate.exchange(userURL, HttpMethod.GET, entity, UserCashbookSessionDTO.class);
    UserCashbookSessionDTO previousUser = responseEntity.getBody();
    log.info("previous user {}", previousUser);
    // The advance amount is what was handed out, with a system approved amount of zero.
    TripTransaction tripAdvance =
        populateTripAdvanceAtClosure(
            source, destination, vehicle.getVehicleNumber(), pilotIds, tripCashDTO, previousUser.getUserId());
    HttpEntity<?> httpEntity = new HttpEntity<>(tripAdvance, headers);
    log.info("[CASH-TRACKING] txn to save {}", tripAdvance.toString());
    log.info("[CASH-TRACKING] Http entity {}", httpEntity.toString());
    log.info("[CASH-TRACKING] URL for expense breakup {}", CASHBOOK_TXN_DETAILS_URL);
    ResponseEntity<TripTransaction> adavnceResponseEntity =
        restTemplate.exchange(
            CASHBOOK_TXN_DETAILS_URL, HttpMethod.POST, httpEntity, TripTransaction.class);
    Long advanceTxnId = adavnceResponseEntity.getBody().getId();
    // The local tracking is opened at the previous node tracking and recorded as created by the
    // caller. Because it is open for these pilots, the closure below closes it.
    createCashTrackingAndPilotCashRelation(
        previousNodeTrackingId,
        vehicle,
        pilotIds,
        tripCashDTO,
        advanceTxnId,
        userId,
        section);

    // The closure runs only after the advance and its tracking exist, so this one call records
    // both halves of the trip.
    Long txnId =
        saveTripClosure(
            vehicleNodeTrackingId,
            source,
            destination,
            vehicle,
            pilotIds,
            tripCashDTO,
            userId,
            authToken,
            section,
            filesToUpload);

    return txnId;
  }

  /**
   * Builds a TRIP_ADVANCE from the given user to the pilots. Its details are the literal "{}",
   * which populateTripAndNextTripExpenseList reads as having no expense lists.
   */
  private TripTransaction populateTripAdvanceAtClosure(
      IPrimeNode source,
      IPrimeNode destination,
      String vehicleNumber,
      List<Long> pilotIds,
      TripCashDTO tripCashDTO,
      Long userId) {
    TripTransaction transaction = new TripTransaction();
    transaction.setVehicleNumber(vehicleNumber);
    transaction.setFromUserId("["+userId+"]");
    transaction.setToUserId(pilotIds.toString());
    transaction.setFlowType(CashFlowType.OUTFLOW);
    transaction.setSystemApprovedAmount(0d);
    transaction.setAmount(tripCashDTO.getTotalAmountGiven());
    transaction.setCreatedBy(userId);
    transaction.setCategoryName(CashCategory.TRIP_ADVANCE);
    transaction.setTransactionDetails("{}");
    transaction.setSourceId(source.getNodeId());
    transaction.setSourceType(source.getNodeType());
    transaction.setSourceCode("");
    transaction.setDestinationCode("");
    transaction.setDestinationType(destination.getNodeType());
    transaction.setDestinationId(destination.getNodeId());
    return transaction;
  }

  @Override
  public CashTracking findCashTrackngByTripCloureId(Long tripClosureId) {
    // Matches only an active tracking carrying this closure id.
    return cashTrackingRepository.findByTripClosureIdAndIsActiveTrue(tripClosureId);
  }
}
