/*
 * Stores and looks up e-way bill records, and raises, updates or closes incorrect-loading tickets
 * for them through the vehicle tracking trigger service. createOrUpdateTicket picks a change type
 * from the bill's stored ticket type and the requested type. It then builds ticket metadata from
 * the bill's stored response JSON, the warehouse at the trip's last node, pin code coordinates and
 * the trip's primary pilot. removeEwayBills marks bills inactive, closes their open tickets in one
 * bulk call and saves them. Both ticket paths build the id as "INCORRECT_LOADING-" plus the bill
 * id, so the two formats must stay identical for closure to reach tickets created earlier.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.google.gson.Gson;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBLocationDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertTicketChangeType;
import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PinCode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PinCodeRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.EWayBillRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.EwayBillService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class EwayBillServiceImpl implements EwayBillService {

  @Autowired EWayBillRepository eWayBillRepository;
  @Autowired ActivityService activityService;
  @Autowired VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired ClientWarehouseService clientWarehouseService;
  @Autowired PinCodeRepository pinCodeRepository;

  @Override
  public EWayBill save(EWayBill eWayBill) {
    return eWayBillRepository.save(eWayBill);
  }

  @Override
  public void save(List<EWayBill> eWayBillList) {
    // A null or empty list skips the repository call entirely.
    if (!CollectionUtils.isEmpty(eWayBillList)) {
      eWayBillRepository.saveAll(eWayBillList);
    }
  }

  @Override
  public List<EWayBill> getEwayBillListbyVntIdAndIsActiveTrue(Long vntId) {
    return eWayBillRepository.findByVntIdAndIsActiveTrue(vntId);
  }

  /**
   * This returns the same active-only list as getEwayBillListbyVntIdAndIsActiveTrue, because both
   * call the same repository query.
   */
  @Override
  public List<EWayBill> getEwayBillByVntId(Long vntId) {
    return eWayBillRepository.findByVntIdAndIsActiveTrue(vntId);
  }

  @Override
  public boolean createOrUpdateTicket(EWayBill eWayBill, EWayBillGeneratedTicketType ticketType) {
    boolean isTicketGenerated = false;
    AlertTicketChangeType changeType = null;

    // The change type is chosen as follows: a null or NO_TICKET stored type gives NEW_TICKET, and
    // TICKET_CLOSED gives REOPEN. Any other stored type gives METADATA_UPDATE only when it differs
    // from the requested type. For example, if the stored and requested types are equal and open,
    // changeType stays null, no ticket call is made, and false is returned.
    if (null != eWayBill.getTicketType()
        && eWayBill.getTicketType() != EWayBillGeneratedTicketType.NO_TICKET) {
      if (eWayBill.getTicketType() == EWayBillGeneratedTicketType.TICKET_CLOSED) {
        changeType = AlertTicketChangeType.REOPEN;
      } else {
        // This method never writes the requested ticket type back onto the bill, so the stored
        // type changes only if the caller sets it.
        if (ticketType != eWayBill.getTicketType()) changeType = AlertTicketChangeType.METADATA_UPDATE;
      }
    } else {
      changeType = AlertTicketChangeType.NEW_TICKET;
    }
    if (null != changeType) {
      // The generator ticket id must match the format used in closeOpenTickets, or bulk closure
      // will not find this ticket.
      TicketDto ticketGenerationDto =
          TicketDto.builder()
              .metadata(getTicketMetadata(eWayBill, ticketType))
              .generatorTicketId(String.format("INCORRECT_LOADING-%s", eWayBill.getId()))
              .build();
      isTicketGenerated =
          vehicleTrackingTriggerService.createOrUpdateTicket(
              ticketGenerationDto, changeType, eWayBill.getVntId());
    }
    log.info(
        "Generate ticket ewayBillId {}, changeType {}, ticketType {} isTicketGenerated {}",
        eWayBill.getId(),
        ticketType,
        changeType,
        isTicketGenerated);
    // This is false when no change was needed, as well as when the trigger service reports
    // failure.
    return isTicketGenerated;
  }

  /**
   * The map always holds alertType; every other key is added only when its source data exists. The
   * trip, warehouse and pilot keys need a non-null vntId.
   */
  private Map<String, String> getTicketMetadata(
      EWayBill eWayBill, EWayBillGeneratedTicketType ticketType) {

    Map<String, String> metaData = new HashMap<>();
    metaData.put("alertType", ticketType.name());
    if (null != eWayBill.getEwayBillNumber()) {
      metaData.put("ewayBillNumber", eWayBill.getEwayBillNumber());
    }
    if (null != eWayBill.getVntId()) {
      // The warehouse is looked up by the node id of the trip's last node.
      LinehaulTripDto linehaulTripDto =
          vehicleTrackingTriggerService.lookupTripDtoForTripId(eWayBill.getVntId());

      ClientWarehouse clientWarehouse =
          clientWarehouseService.getById(linehaulTripDto.getLastNode().getNodeId());
      // The bill's stored response JSON is parsed here. Gson returns null for a null JSON string,
      // and the null-guard chain below then skips all ewb* keys.
      EWBDetailResponseDto dto =
          new Gson().fromJson(eWayBill.getEwbResponse(), EWBDetailResponseDto.class);
      if (null != dto
          && null != dto.getDetails()
          && null != dto.getDetails().getEWayBillDetail()
          && null != dto.getDetails().getEWayBillDetail().getToUser()
          && null != dto.getDetails().getEWayBillDetail().getToUser().getLocationDetailDto()) {
        log.info("Parsed dto getting {}", dto);
        EWBLocationDto locationDto =
            dto.getDetails().getEWayBillDetail().getToUser().getLocationDetailDto();
        // ewbPincode is written whenever the response has a pin code. Latitude and longitude are
        // added only if an active pin code row exists for it.
        if (null != locationDto.getPinCode()) {
          PinCode pinCode =
              pinCodeRepository.findByPincodeAndIsActiveIsTrue(
                  Long.valueOf(locationDto.getPinCode()));
          metaData.put("ewbPincode", String.valueOf(locationDto.getPinCode()));
          if (null != pinCode) {
            metaData.put("ewbLatitude", String.valueOf(pinCode.getLatitude()));
            metaData.put("ewbLongitude", String.valueOf(pinCode.getLongitude()));
          }
        }
        metaData.put("ewbStateCode", locationDto.getStateCode());
      }
      // String.valueOf turns null warehouse or trip fields into the text "null" rather than
      // leaving the key out.
      metaData.put("vntId", String.valueOf(eWayBill.getVntId()));
      metaData.put("cwh", String.valueOf(clientWarehouse.getCode()));
      metaData.put("cwhState", String.valueOf(clientWarehouse.getStateCode()));
      metaData.put("cwhCity", String.valueOf(clientWarehouse.getCity()));
      metaData.put("cwhLatitude", String.valueOf(clientWarehouse.getLatitude()));
      metaData.put("cwhLongitude", String.valueOf(clientWarehouse.getLongitude()));
      metaData.put("journeyId", String.valueOf(linehaulTripDto.getJourneyId()));
      // pilotDetails joins first name, employee code and contact number with " | ", for example
      // "Name | E123 | 9999". It and pilotId are set only when a primary pilot is found.
      User pilot =
          activityService.getPrimaryPilotOnVnt(eWayBill.getVntId(), NodeType.CLIENT_WAREHOUSE);
      if (null != pilot) {
        metaData.put(
            "pilotDetails",
            pilot.getFirstName() + " | " + pilot.getEmpCode() + " | " + pilot.getContactNo());
        metaData.put("pilotId", String.valueOf(pilot.getId()));
      }
    }
    // ewayBillId is added only for bills that already have an id.
    if (null != eWayBill.getId()) metaData.put("ewayBillId", String.valueOf(eWayBill.getId()));

    return metaData;
  }

  @Override
  public List<EWayBill> getValidEwayBills(Long journeyId) {
    // Only active bills whose request status is SUCCESS are returned.
    return eWayBillRepository.findByJourneyIdAndEwayBillStatusInAndIsActiveTrue(
        journeyId, Collections.singletonList(EwayBillRequestStatusType.SUCCESS));
  }

  @Override
  public String parseWayBillNumber(String scan) throws InvalidActionException {
    if (null != scan) {
      // Spaces are removed, and the text before the first "/" is taken as the bill number. For
      // example, "1234 5678 90/XYZ" gives "1234567890", which is 10 characters and is accepted.
      // Only lengths 10 to 12 pass.
      String[] splitScanString = scan.replaceAll(" ", "").split("/");
      if (splitScanString != null && splitScanString.length > 0) {
        if (splitScanString[0].length() > 9 && splitScanString[0].length() < 13) {
          return splitScanString[0];
        }
      }
    }
    // A null scan, an empty first segment such as in "/123", or a segment shorter than 10 or
    // longer than 12 characters all end here.
    throw new InvalidActionException(ErrorCode.INVALID_EWAY_BILL_NUMBER);
  }

  @Override
  public List<EWayBill> getEwayBillByNumber(List<String> ewayBillNumberList) {
    return eWayBillRepository.findByEwayBillNumberInAndIsActiveTrue(ewayBillNumberList);
  }

  @Override
  public EWayBill getById(Long id) {
    Optional<EWayBill> eWayBillOptional = eWayBillRepository.findById(id);
    // A missing id yields null rather than an empty Optional, so callers must null-check.
    return eWayBillOptional.isPresent() ? eWayBillOptional.get() : null;
  }

  @Override
  public void removeEwayBills(List<EWayBill> eWayBillList) {
    if (!CollectionUtils.isEmpty(eWayBillList)) {
      // closeOpenTickets returns a new list holding the same bill objects, now inactive. That list
      // is what gets saved.
      eWayBillList = closeOpenTickets(eWayBillList);
      this.save(eWayBillList);
    }
  }

  /**
   * The two filters are exact complements, so each bill lands in exactly one of the two lists.
   */
  private List<EWayBill> closeOpenTickets(List<EWayBill> eWayBillToDelete) {
    // Deactivation happens before the split, so every bill is saved inactive whether or not its
    // ticket closes.
    eWayBillToDelete.forEach(x -> x.setIsActive(false));
    List<EWayBill> eWayBillWithOpenTicket =
        eWayBillToDelete
            .stream()
            .filter(
                x ->
                    null != x.getTicketType()
                        && x.getTicketType() != EWayBillGeneratedTicketType.TICKET_CLOSED
                        && x.getTicketType() != EWayBillGeneratedTicketType.NO_TICKET)
            .collect(Collectors.toList());
    List<EWayBill> eWayBillWithoutOpenTicket =
        eWayBillToDelete
            .stream()
            .filter(
                x ->
                    null == x.getTicketType()
                        || x.getTicketType() == EWayBillGeneratedTicketType.TICKET_CLOSED
                        || x.getTicketType() == EWayBillGeneratedTicketType.NO_TICKET)
            .collect(Collectors.toList());
    if (!CollectionUtils.isEmpty(eWayBillWithOpenTicket)) {
      List<String> generatorTicketIds =
          eWayBillWithOpenTicket
              .stream()
              .map(x -> String.format("INCORRECT_LOADING-%s", x.getId()))
              .collect(Collectors.toList());
      // One bulk call covers all open tickets. If it returns false, the ticket types stay
      // unchanged, and those bills are still saved inactive with their open ticket type.
      boolean ticketClosed = vehicleTrackingTriggerService.closeTickets(generatorTicketIds);
      log.info("Bulk ticket closure");
      if (ticketClosed) {
        eWayBillWithOpenTicket.forEach(
            x -> x.setTicketType(EWayBillGeneratedTicketType.TICKET_CLOSED));
      }
    }
    // The returned list holds the bills without open tickets first, then those that had open
    // tickets.
    eWayBillWithoutOpenTicket.addAll(eWayBillWithOpenTicket);
    return eWayBillWithoutOpenTicket;
  }
}
