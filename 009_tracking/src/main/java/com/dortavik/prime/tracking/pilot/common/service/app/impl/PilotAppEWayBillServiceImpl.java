/*
 * Keeps the e-way bill records tied to a vnt for the pilot app. Uploads replace the stored bills,
 * and each scanned number is checked through vyomEwayBillService and saved with a status. A
 * number-less REQUIERD_BLOCKER row marks a vnt that still needs a bill. Status decisions run from
 * uploadEwayBill through createNewEntry and createEwayBillDao into isVehicleMovingRightDirection,
 * which compares the bill's destination with the trip's last-node client warehouse. Tickets are
 * raised through ewayBillService.createOrUpdateTicket and closed by
 * updateTicketAndSendNotification. Uploads and ticket closure end with a hidden notification to
 * the vnt's primary pilot, and expiry alerts go out for bills expiring within one or two days.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.google.gson.Gson;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.dto.PilotAppEwayBillResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppManualConfirmDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.AccountDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBLocationDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.GeneratedEWBdetailDto;
import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PinCode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PinCodeRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.EWayBillRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.EwayBillService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.VyomEwayBillService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppEWayBillService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAppEWayBillServiceImpl implements PilotAppEWayBillService {

  @Value("${vehicle.internalurl}")
  public String VEHICLE_INTERNEL_BASE_URL;

  /**
   * The two credential properties are copied into a fresh AccountDto by createAccountDto for every
   * detail lookup.
   */
  @Value("${vyom.eway.account_username}")
  public String ACCOUNT_USERNAME;

  @Value("${vyom.eway.account_password}")
  public String ACCOUNT_PASSWORD;

  private static final Logger log = LoggerFactory.getLogger(PilotAppEWayBillServiceImpl.class);

  /**
   * Collaborators are injected by field: ewayBillService does persistence and ticketing, while
   * vehicleTrackingTriggerService resolves the journey and trip data for a vnt.
   */
  @Autowired VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired EwayBillService ewayBillService;
  @Autowired UserService userService;
  @Autowired PilotAppNotificationService pilotAppNotificationService;
  @Autowired VyomEwayBillService vyomEwayBillService;
  @Autowired ActivityService activityService;
  @Autowired ClientWarehouseService clientWarehouseService;
  @Autowired PinCodeRepository pinCodeRepository;
  @Autowired EWayBillRepository eWayBillRepository;

  /**
   * Replaces the stored bills for the vnt with the uploaded numbers. An empty or null list records
   * one REQUIERD_BLOCKER placeholder instead, so the vnt stays blocked. Otherwise each number is
   * verified through validateEwayBillFromVyom. Either way the primary pilot is notified and the
   * resulting list is returned.
   */
  @Override
  public List<PilotAppEwayBillResponseDto> uploadEwayBill(
      User user, Long vntId, List<String> ewayBillNumberList, Boolean isLoading) {
    List<EWayBill> eWayBills = ewayBillService.getEwayBillByVntId(vntId);
    List<EWayBill> eWayBillsToDelete = null;
    // Counts stored bills still in a pending blocker or non-blocker state; any such entry forces
    // the full replacement chosen below.
    long absentEbnCount = 0l;
    if (!CollectionUtils.isEmpty(eWayBills)) {
      absentEbnCount =
          eWayBills
              .stream()
              .filter(
                  x ->
                      x.getEwayBillStatus() == EwayBillRequestStatusType.NOT_REQUIERD_NON_BLOCKER
                          || x.getEwayBillStatus() == EwayBillRequestStatusType.REQUIERD_BLOCKER)
              .count();
    }
    // All bills of the vnt are removed when the caller is a pilot, when isLoading is passed at all
    // (true or false alike), or when a pending entry exists. For example, a non-pilot with
    // isLoading null and only SUCCESS bills removes just the bills whose numbers match the upload.
    if (user.getRole() == UserRole.PILOT.getValue()
        || null != isLoading
        || absentEbnCount > 0l) {
      eWayBillsToDelete = eWayBills;
    } else if (!CollectionUtils.isEmpty(ewayBillNumberList)) {
      eWayBillsToDelete = ewayBillService.getEwayBillByNumber(ewayBillNumberList);
    }
    // eWayBillsToDelete stays null when neither branch applies (a non-pilot, no loading flag, no
    // pending entry and an empty list), and it is passed on as is.
    ewayBillService.removeEwayBills(eWayBillsToDelete);
    if (CollectionUtils.isEmpty(ewayBillNumberList)) {
      VehicleNodeTrackingDto vehicleNodeTrackingDto =
          vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vntId);
      // This placeholder has no bill number, and journeyId stays unset when no tracking info is
      // found.
      EWayBill eWayBill = new EWayBill();
      eWayBill.setVntId(vntId);
      eWayBill.setCreatedBy(user.getId());
      if (null != vehicleNodeTrackingDto) {
        eWayBill.setJourneyId(vehicleNodeTrackingDto.getJourneyId());
      }
      eWayBill.setEwayBillStatus(EwayBillRequestStatusType.REQUIERD_BLOCKER);
      ewayBillService.save(eWayBill);
      sendNotification(vntId);
      // Reloading from storage makes the response include the new placeholder together with any
      // bills that were not removed.
      return createEwayBillDto(ewayBillService.getEwayBillByVntId(vntId));
    } else {
      List<PilotAppEwayBillResponseDto> tempEwayBills =
          validateEwayBillFromVyom(vntId, ewayBillNumberList, user.getId());
      sendNotification(vntId);
      return tempEwayBills;
    }
  }


  @Override
  public List<PilotAppEwayBillResponseDto> inActiveAllEwbVntId(Long vntId) {
    List<EWayBill> eWayBills = ewayBillService.getEwayBillByVntId(vntId);
    if (!CollectionUtils.isEmpty(eWayBills)) {
      ewayBillService.removeEwayBills(eWayBills);
    }
    return null;
  }

  /**
   * 1.Check vntId existence in EwayBill table 2. if exist then return otherwise save in Ewaybill
   * table with required blocker status and raise a ticket
   */
  @Override
  public void generateEwayBillTicket(
      Long vntId, Long journeyId, EWayBillGeneratedTicketType generatedTicketType) {
    List<EWayBill> eWayBills = ewayBillService.getEwayBillByVntId(vntId);
    if (!CollectionUtils.isEmpty(eWayBills)) {
      // Any existing row, whatever its status, counts as already ticketed, so repeated calls for
      // the same vnt create nothing.
      log.info("Eway bill ticket already generated vntId {}, journeyId {}", vntId, journeyId);
      return;
    }

    // The row is saved before the ticket request so the ticket call gets a persisted entity.
    // ticketType changes from NO_TICKET only when createOrUpdateTicket reports success, so a
    // failed request leaves a blocker row without a ticket.
    EWayBill eWayBill =
        ewayBillService.save(
            EWayBill.builder()
                .ewayBillStatus(EwayBillRequestStatusType.REQUIERD_BLOCKER)
                .ticketType(EWayBillGeneratedTicketType.NO_TICKET)
                .vntId(vntId)
                .journeyId(journeyId)
                .build());

    boolean isTicketGenerated = ewayBillService.createOrUpdateTicket(eWayBill, generatedTicketType);
    if (isTicketGenerated) {
      eWayBill.setTicketType(generatedTicketType);
      ewayBillService.save(eWayBill);
    }
  }

  /**
   * Resolves the journey for the vnt and returns that journey's valid bills as DTOs. It returns
   * null, not an empty list, when vntId is null or no tracking info exists.
   */
  @Override
  public List<PilotAppEwayBillResponseDto> getActiveEWayBillByVntId(Long vntId) {
    if (vntId != null) {
      VehicleNodeTrackingDto vehicleNodeTrackingDto =
          vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vntId);
      if (vehicleNodeTrackingDto != null) {
        return createEwayBillDto(
            ewayBillService.getValidEwayBills(vehicleNodeTrackingDto.getJourneyId()));
      }
    }
    return null;
  }

  /**
   * Copies only the number, status and scan string into each DTO; a null or empty input gives an
   * empty list.
   */
  @Override
  public List<PilotAppEwayBillResponseDto> createEwayBillDto(List<EWayBill> eWayBills) {
    List<PilotAppEwayBillResponseDto> pilotAppEwayBillDtoList = new ArrayList<>();
    if (!CollectionUtils.isEmpty(eWayBills)) {
      for (EWayBill eWayBill : eWayBills) {
        pilotAppEwayBillDtoList.add(
            PilotAppEwayBillResponseDto.builder()
                .ewayBillNumber(eWayBill.getEwayBillNumber())
                .ewayBillStatus(eWayBill.getEwayBillStatus())
                .ewbScanString(eWayBill.getEwbScanString())
                .build());
      }
    }
    return pilotAppEwayBillDtoList;
  }

  /**
   * Numbers are handled in list order, and a number listed twice is looked up and saved twice. The
   * result is read back as all active bills of the vnt, so earlier bills that were not removed
   * appear too.
   */
  private List<PilotAppEwayBillResponseDto> validateEwayBillFromVyom(
      Long vntId, List<String> eWayBillToBeGenerated, Long pilotId) {
    for (String scan : eWayBillToBeGenerated) {
      createNewEntry(scan, vntId, pilotId);
    }
    return createEwayBillDto(ewayBillService.getEwayBillListbyVntIdAndIsActiveTrue(vntId));
  }

  /**
   * Looks up one scanned number and stores it with a status. It is REQUIERD_BLOCKER when the
   * response, its details or the validity date is missing, and also for pending or failed lookups.
   * It is SUCCESS only when the direction check passes. Otherwise it is FAILURE with TICKET_OPEN
   * if an INCORRECT_LOADING ticket is raised, or REQUIERD_BLOCKER if not.
   */
  private void createNewEntry(String scan, Long vntId, Long pilotId) {
    // The reference is the scan plus the current epoch millis, e.g. scan "123" at 1000 ms gives
    // "123_1000", so repeated lookups of one number get distinct references.
    String transactionReferenceString = getTransactionReferenceString(scan);
    AccountDto accountDto = createAccountDto();
    EWBDetailRequestDto eWayBillDetailRequestDto = new EWBDetailRequestDto();
    eWayBillDetailRequestDto.setEwbNumber(scan);
    eWayBillDetailRequestDto.setAccount(accountDto);
    eWayBillDetailRequestDto.setClientTransactionRef(transactionReferenceString);
    log.info("Create a new job to fetch E-wayBill details {}", eWayBillDetailRequestDto);
    EWBDetailResponseDto eWayBillDetailResponseDto =
        vyomEwayBillService.ewayBillDetails(eWayBillDetailRequestDto);
    log.info("EWBResponseDto {}", eWayBillDetailResponseDto);
    // Tracking info only supplies the journeyId here, and it may be null.
    VehicleNodeTrackingDto vehicleNodeTrackingDtos =
        vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vntId);
    // without a validity date the eway bill is kept as a blocker
    if (null == eWayBillDetailResponseDto
        || null == eWayBillDetailResponseDto.getDetails()
        || null == eWayBillDetailResponseDto.getDetails().getValidityDate()) {
      // Saved first with the status createEwayBillDao derived (the response status, or FAILURE),
      // then overwritten to blocker and saved again.
      EWayBill eWayBill =
          ewayBillService.save(
              createEwayBillDao(
                  vehicleNodeTrackingDtos,
                  eWayBillDetailResponseDto,
                  scan,
                  transactionReferenceString,
                  vntId,
                  pilotId));
      eWayBill.setEwayBillStatus(EwayBillRequestStatusType.REQUIERD_BLOCKER);
      ewayBillService.save(eWayBill);
    } else {
      EWayBill eWayBill =
          ewayBillService.save(
              createEwayBillDao(
                  vehicleNodeTrackingDtos,
                  eWayBillDetailResponseDto,
                  scan,
                  transactionReferenceString,
                  vntId,
                  pilotId));
      // Statuses not listed keep the value createEwayBillDao copied from the response.
      switch (eWayBillDetailResponseDto.getStatus()) {
        case IN_PROGRESS:
        case STARTED:
        case FAILURE:
          eWayBill.setEwayBillStatus(EwayBillRequestStatusType.REQUIERD_BLOCKER);
          ewayBillService.save(eWayBill);
          break;
        case SUCCESS:
          // Boolean.TRUE.equals makes a null result count as a wrong direction.
          if (Boolean.TRUE.equals(
              isVehicleMovingRightDirection(
                  eWayBillDetailResponseDto.getDetails(), eWayBill.getVntId()))) {
            eWayBill.setEwayBillStatus(EwayBillRequestStatusType.SUCCESS);
          } else {
            // The ticket is requested as INCORRECT_LOADING but recorded on the bill as
            // TICKET_OPEN, the same convention manualConfirmation follows.
            boolean isTicketGenerated =
                ewayBillService.createOrUpdateTicket(
                    eWayBill, EWayBillGeneratedTicketType.INCORRECT_LOADING);
            if (isTicketGenerated) {
              eWayBill.setTicketType(EWayBillGeneratedTicketType.TICKET_OPEN);
              eWayBill.setEwayBillStatus(EwayBillRequestStatusType.FAILURE);
            } else {
              eWayBill.setEwayBillStatus(EwayBillRequestStatusType.REQUIERD_BLOCKER);
            }
          }
          // One save covers all three outcomes of the SUCCESS branch.
          ewayBillService.save(eWayBill);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Decides whether the bill's destination matches the trip's final client warehouse. It returns
   * true only when the pin codes are equal as strings, or when the pin code's coordinates lie
   * within 50 km of the warehouse. Missing data and every other case return false.
   */
  @Override
  public Boolean isVehicleMovingRightDirection(
      GeneratedEWBdetailDto generatedEWBdetailDto, Long vntId) {

    // Step 1: Fetch destination details from E-way response
    if (null != generatedEWBdetailDto.getEWayBillDetail()
        && null != generatedEWBdetailDto.getEWayBillDetail().getToUser()) {
      EWBLocationDto locationDto =
          generatedEWBdetailDto.getEWayBillDetail().getToUser().getLocationDetailDto();
      // Step 2: Find destination info for given vntId
      if (null == locationDto) {
        // A missing location returns false before any trip lookup is made.
        log.info("Unable to identify the moving location");
        return false;
      }

      if (null != locationDto.getPinCode()) {
        ClientWarehouse destinationClientWareHouse;
        // The last node of the vnt's linehaul trip is taken as the destination, and its node id is
        // used directly as the client warehouse id.
        LinehaulTripDto linehaulTripDto =
            vehicleTrackingTriggerService.lookupTripDtoForTripId(vntId);
        log.info("Unable to identify linehaul for this vntId {}", linehaulTripDto);
        if (linehaulTripDto == null) {
          log.info("Unable to identify linehaul for this vntId {}", vntId);
          return false;
        }

        destinationClientWareHouse =
            clientWarehouseService.getById(linehaulTripDto.getLastNode().getNodeId().longValue());
        log.info("information of destination client warehouse {}", destinationClientWareHouse);
        if (null == destinationClientWareHouse) {
          log.info("Unable to identify destinationClientWarehous {}", vntId);
          return false;
        }
        // same pin code as the destination client warehouse
        if (String.valueOf(destinationClientWareHouse.getPincode()).equals(locationDto.getPinCode()))
          return true;

        // if pin code not matching then check distance details from PinCode
        PinCode pinCode = null;
        // A non-numeric pin code, which makes Long.valueOf throw, or a repository error is only
        // logged and leaves pinCode null, so the method returns false.
        try {
          pinCode =
              pinCodeRepository.findByPincodeAndIsActiveIsTrue(Long.valueOf(locationDto.getPinCode()));
          log.info("Fetch pincode as per Eway bill response {} {} ", locationDto.getPinCode(), pinCode);
        } catch (Exception e) {
          log.info("Pincode table error {}", e.getMessage());
        }
        if (pinCode == null) {
          log.info("Unable to find pincode from pincode table");
          return false;
        }
        // Without warehouse coordinates the distance check is skipped and the method falls through
        // to false.
        if (destinationClientWareHouse.getLatitude() != null
            && destinationClientWareHouse.getLongitude() != null) {
          // The distance is computed twice, once for this log and once for the test. For example,
          // 30 km returns true and 60 km falls through.
          log.info(
              "HaversineDistance of two different lat/lng {}",
              HaversineDistance.distanceInKilometers(
                  destinationClientWareHouse.getLatitude().doubleValue(),
                  destinationClientWareHouse.getLongitude().doubleValue(),
                  pinCode.getLatitude().doubleValue(),
                  pinCode.getLongitude().doubleValue()));
          // calculate distance , if destination client warehouse is within 50 km from pincode's
          // lat/lng then treat as valid
          if (HaversineDistance.distanceInKilometers(
                  destinationClientWareHouse.getLatitude().doubleValue(),
                  destinationClientWareHouse.getLongitude().doubleValue(),
                  pinCode.getLatitude().doubleValue(),
                  pinCode.getLongitude().doubleValue())
              <= 50) {
            log.info(
                "Distance lat/lon with cwh {} and pincode {} under 50 km",
                destinationClientWareHouse,
                pinCode);
            return true;
          }
        }
      }
      // pin code not matching and distance more than 50 km: look up client warehouses with the
      // same state code; the direction is treated as invalid either way
      if (null != locationDto.getStateCode()) {
        // This branch is also reached when the location carries no pin code at all.
        List<ClientWarehouse> clientWarehouses =
            clientWarehouseService.getAllClientWarehouseByStateCode(locationDto.getStateCode());
        log.info(
            "Client warehouse details for state code matched {} {}",
            clientWarehouses,
            locationDto.getStateCode());
        if (!CollectionUtils.isEmpty(clientWarehouses)) {
          return false;
        }
      }
    }else{
      // Missing bill detail or destination user returns false immediately.
      log.info("Eway bill details getting null");
      return  false;
    }
    return false;
  }

  /**
   * Records a manual answer against the vnt's first stored bill. A null answer, a null vntId or no
   * stored bill throws PrimeException before anything changes.
   */
  @Override
  public EWayBill manualConfirmation(PilotAppManualConfirmDto dto) throws PrimeException {
    if (dto.getAnswer() == null) {
      throw new PrimeException("Answer getting null");
    }
    if (dto.getVntId() == null) {
      throw new PrimeException("Vnt getting null");
    }
    List<EWayBill> eWayBills = ewayBillService.getEwayBillByVntId(dto.getVntId());
    if (CollectionUtils.isEmpty(eWayBills)) {
      throw new PrimeException("No entry found in Eway-bill table for " + dto.getVntId());
    }
    // For a false answer an INCORRECT_LOADING ticket is requested. If it is raised, the bill is
    // marked TICKET_OPEN with manualConfirm "No" and its status is left as is. If not, nothing is
    // saved and the pilot is only notified.
    if (!dto.getAnswer()) {
      boolean isTicketGenerated =
          ewayBillService.createOrUpdateTicket(
              eWayBills.get(0), EWayBillGeneratedTicketType.INCORRECT_LOADING);
      if (isTicketGenerated) {
        EWayBill ewb = eWayBills.get(0);
        ewb.setTicketType(EWayBillGeneratedTicketType.TICKET_OPEN);
        ewb.setManualConfirm("No");
        ewayBillService.save(ewb);
        return ewb;

      } else {
        sendNotification(dto.getVntId());
        return eWayBills.get(0);
      }
    }
    // For a true answer only the first bill is marked SUCCESS, other bills of the same vnt keep
    // their status, and no notification is sent.
    EWayBill ewb = eWayBills.get(0);
    ewb.setEwayBillStatus(EwayBillRequestStatusType.SUCCESS);
    ewb.setManualConfirm("Yes");
    ewayBillService.save(ewb);
    return ewb;
  }

  /** Sends a hidden eway bill update notification to the primary pilot on the vnt. */
  @Override
  public void sendNotification(Long vntId) {
    // The primary pilot is resolved for the CLIENT_WAREHOUSE node type and handed straight to the
    // notification service.
    User pilot =
        activityService.getPrimaryPilotOnVnt(vntId, NodeType.CLIENT_WAREHOUSE);
    log.info("send eway update notification. Pilot {}", pilot);
    pilotAppNotificationService.sendEmptyHiddenNotification(
        pilot, PilotAppNotificationType.EWAY_BILL_PROCESSED);
  }

  /**
   * Closes a ticket whose id is "INCORRECT_LOADING-" followed by the bill id, e.g.
   * "INCORRECT_LOADING-42" selects bill 42, which is then marked SUCCESS and TICKET_CLOSED.
   */
  @Override
  public void updateTicketAndSendNotification(String generatedTicketId) {
    // Long.valueOf throws NumberFormatException when anything other than digits remains after the
    // prefix is removed.
    Long id =
        Long.valueOf(generatedTicketId.replace("INCORRECT_LOADING-", ""));
    if (id == null) {
      log.info("id getting null");
      return;
    }
    EWayBill eWayBill = ewayBillService.getById(id);
    if (null == eWayBill) {
      log.info("No Ticket generated with this Id in EwayBill table {}", id);
      return;
    }
    eWayBill.setEwayBillStatus(EwayBillRequestStatusType.SUCCESS);
    eWayBill.setTicketType(EWayBillGeneratedTicketType.TICKET_CLOSED);
    // The pilot is notified before the new status is saved.
    sendNotification(eWayBill.getVntId());
    ewayBillService.save(eWayBill);
    }

  /**
   * Builds an unsaved entity from the scan and the lookup response, using the scan string as both
   * scan and bill number. Status comes from the response, or FAILURE when there is no response or
   * status. Expiry, raw JSON and the to and from location JSON are set only when details exist.
   * Any exception is logged and the partly filled entity is still returned.
   */
  private EWayBill createEwayBillDao(
      VehicleNodeTrackingDto vehicleNodeTrackingDto,
      EWBDetailResponseDto eWayBillDetail,
      String scanString,
      String transactionString,
      Long vntId,
      Long userId) {
    EWayBill eWayBill = new EWayBill();
    Gson gson = new Gson();
    try {
      if (null != vehicleNodeTrackingDto) {
        eWayBill.setJourneyId(vehicleNodeTrackingDto.getJourneyId());
      }
      eWayBill.setEwbScanString(scanString);
      eWayBill.setEwayBillNumber(scanString);
      eWayBill.setTransactionRef(transactionString);
      eWayBill.setCreatedBy(userId);
      eWayBill.setCreatedTimestamp(DateTime.now());
      eWayBill.setVntId(vntId);
      if (null != eWayBillDetail && eWayBillDetail.getStatus() != null) {
        eWayBill.setEwayBillStatus(eWayBillDetail.getStatus());
        if (null != eWayBillDetail.getDetails()) {
          eWayBill.setEwbExpiryTimeStamp(eWayBillDetail.getDetails().getValidityDate());
          // The whole lookup response is kept as a Gson JSON string, alongside the separate
          // destination and origin location JSON below.
          eWayBill.setEwbResponse(gson.toJson(eWayBillDetail));
          if (null != eWayBillDetail.getDetails().getEWayBillDetail().getToUser()) {
            eWayBill.setToCwh(
                gson.toJson(
                    eWayBillDetail
                        .getDetails()
                        .getEWayBillDetail()
                        .getToUser()
                        .getLocationDetailDto()));
          }
          if (null != eWayBillDetail.getDetails().getEWayBillDetail().getFromUser()) {
            eWayBill.setFromCwh(
                gson.toJson(
                    eWayBillDetail
                        .getDetails()
                        .getEWayBillDetail()
                        .getFromUser()
                        .getLocationDetailDto()));
          }
        }
      } else {
        eWayBill.setEwayBillStatus(EwayBillRequestStatusType.FAILURE);
      }
    } catch (Exception e) {
      log.error("Exception {}", e);
    }

    return eWayBill;
  }

  private String getTransactionReferenceString(String ewayBillNumber) {
    // Joins the number and the millis with an underscore.
    return ewayBillNumber + "_" + DateTime.now().getMillis();
  }

  private AccountDto createAccountDto() {
    // The credentials are read from the injected properties on every call, so each request gets
    // its own account object.
    AccountDto accountDto = new AccountDto();
    accountDto.setUserName(ACCOUNT_USERNAME);
    accountDto.setPassword(ACCOUNT_PASSWORD);
    return accountDto;
  }

  /**
   * Alerts pilots about active bills whose expiry falls 1 to 25 hours after Time, labelled 24
   * hours, or 25 to 49 hours after it, labelled 48 hours.
   */
  @Override
  public void EWayBillsExpiryAlerts(DateTime Time) {

    final String marker = "[EWAY_BILL]";
    log.info(marker + "sending expiry alerts at {}", Time);

    // Bounds are epoch seconds, e.g. Time at 0 s queries 3600 to 90000 and then 90000 to 176400.
    List<EWayBill> NextDayBills =
        eWayBillRepository.findByEwbExpiryTimeStampBetweenAndIsActiveIsTrue(
            Time.plusHours(1).getMillis() / 1000, Time.plusHours(25).getMillis() / 1000);
    List<EWayBill> NextToNextDayBills =
        eWayBillRepository.findByEwbExpiryTimeStampBetweenAndIsActiveIsTrue(
            Time.plusHours(25).getMillis() / 1000, Time.plusHours(49).getMillis() / 1000);

    log.info(marker + "number of ewayBills expiring in 24 hours :{}", NextDayBills.size());
    // Each bill triggers its own alert, so a vnt with several expiring bills notifies its pilot
    // once per bill.
    for (EWayBill Bill : NextDayBills) {
      sendEWayBillExpiryNotification(
          Bill.getVntId(),
          Bill.getEwayBillNumber(),
          PilotAppNotificationType.EWAY_BILL_EXPIRING,
          24);
    }
    log.info(marker + "number of ewayBills expiring in 48 hours :{}", NextToNextDayBills.size());
    for (EWayBill Bill : NextToNextDayBills) {
      sendEWayBillExpiryNotification(
          Bill.getVntId(),
          Bill.getEwayBillNumber(),
          PilotAppNotificationType.EWAY_BILL_EXPIRING,
          48);
    }
  }

  /** sends the EWay Bill Expiry notification. */
  public void sendEWayBillExpiryNotification(
      Long vntId, String billNumber, PilotAppNotificationType NotificationType, Integer hoursLeft) {
    final String marker = "[EWAY_BILL]";
    // Each missing input is logged as an error and skips the alert: a null vntId, no primary
    // activity, or a null bill number.
    if (null != vntId) {
      PilotActivity pilotActivity = activityService.getPrimaryActivityOnVnt(vntId);
      if (null != pilotActivity) {
        // The pilot is taken from the primary activity's pilotId, whereas sendNotification asks
        // activityService for the pilot directly.
        User pilot = userService.findById(pilotActivity.getPilotId());
        if (null != billNumber) {
          log.info(
              marker
                  + "sending EWay Bill expiry alert notification. Pilot {}. The bill {} is expiring in {} hours",
              pilotActivity.getPilotId(),
              billNumber,
              hoursLeft);
          pilotAppNotificationService.sendEWayBillAlert(
              pilot, billNumber, NotificationType, hoursLeft);
        } else {
          log.error(marker + "Eway Bill number is null for vntID {}", vntId);
        }
      } else {
        log.error(marker + "No Activity found for the vntId {}", vntId);
      }
    } else {
      log.error(marker + "Null vntId for bill number {}", billNumber);
    }
  }

  @Override
  public List<PilotAppEwayBillResponseDto> getActiveEWayBillByJourneyId(Long journeyId) {
    // Same mapping as createEwayBillDto but keyed by journeyId. The loop has no empty check, so it
    // expects getValidEwayBills to return a list rather than null.
    List<EWayBill> eWayBills = ewayBillService.getValidEwayBills(journeyId);
    List<PilotAppEwayBillResponseDto> pilotAppEwayBillResponseDtos = new ArrayList<>();
    for(EWayBill eWayBill: eWayBills){
      pilotAppEwayBillResponseDtos.add(PilotAppEwayBillResponseDto.builder()
              .ewayBillStatus(eWayBill.getEwayBillStatus())
              .ewayBillNumber(eWayBill.getEwayBillNumber())
              .ewbScanString(eWayBill.getEwbScanString())
              .build());
    }
    return pilotAppEwayBillResponseDtos;
  }
}
