/*
 * Builds one row of a vehicle state report from a trip detail, turning several nullable string
 * sources into empty strings so the row can be rendered without null checks. Pilot columns are not
 * filled by the trip-detail constructor: callers build the row first, then call the incoming and
 * outgoing pilot setters, passing the same `now` so both waiting durations are measured from one
 * instant. The copy constructor copies every field, pilot columns included, so an already filled
 * row can be duplicated.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.util.StringUtilsPrime;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * Lombok adds getters and setters for every field; because two explicit constructors are declared,
 * the class has no no-argument constructor.
 */
@Getter
@Setter
public class PilotManagementVehicleStateReportDto {

  /**
   * Filled from the detail's trip id and trip type, despite the journey naming.
   */
  private Long journeyId;
  private JourneyType journeyType;

  private String vehicleNumber;
  private String vehicleType;

  private String tripCode;
  private String nonTripDutyType;
  private String clientCode;

  private String hub;
  private Long vehicleNodeTrackingId;

  private String currentLocation;
  private String previousNode;
  private String nextNode;
  /**
   * Taken from the detail's trip end location, with "" when that is null.
   */
  private String finalEndPoint;

  private DateTime eta;
  private DateTime etd;
  private String etaBucket;

  /**
   * Raw Long timestamps copied unchanged, so either may be null.
   */
  private Long vehicleInTime;
  private Long vehicleOutTime;
  private String psWaitTime;
  private String autoUnallocatedReason;
  private String tripCategory;
  private String psHoldReason;
  /**
   * Kept as text: the detail's value is converted with toString, and an absent value becomes "".
   */
  private String distanceFromHubInKm;

  // Vehicle's next node address
  private String nextNodeAddress;
  private String incomingPilotName;
  private String incomingPilotCode;
  private String incomingPilotHomePs;
  private String incomingPilotCurrentState;
  /**
   * Holds the epoch millis of the incoming pilot's next-available timestamp, or null when the
   * pilot or that timestamp is absent.
   */
  private Long incomingPilotNAT;
  /**
   * Formatted time since the incoming pilot's next-available timestamp, or "" when that time is
   * not yet past.
   */
  private String incomingPilotWaitingSince;

  private String outgoingPilotName;
  private String outgoingPilotCode;
  private String outgoingPilotHomePs;
  private String outgoingPilotCurrentState;
  private Long outgoingPilotNAT;
  private String outgoingPilotWaitingSince;

  /**
   * Pilot columns stay null after this constructor until a pilot setter is called.
   */
  public PilotManagementVehicleStateReportDto(PilotManagementTripDetailDto detail) {
    this.journeyId = detail.getTripId();
    this.journeyType = detail.getTripType();
    this.currentLocation = detail.getCurrentLocation();
    this.hub = detail.getHub();
    this.vehicleNodeTrackingId = detail.getVehicleNodeTrackingId();
    this.eta = detail.getEta();
    this.etd = detail.getEtd();
    this.vehicleNumber = detail.getVehicleNumber();
    this.vehicleType = detail.getVehicleType();
    // Only some strings get the null-to-"" default; vehicleNumber, hub, currentLocation,
    // previousNode, nextNode, etaBucket and tripCategory keep null when the detail has null.
    this.clientCode = detail.getClientCode() != null ? detail.getClientCode() : "";
    this.tripCode = detail.getTripCode() != null ? detail.getTripCode() : "";
    this.nonTripDutyType = detail.getNonTripDutyType() != null ? detail.getNonTripDutyType() : "";
    this.vehicleInTime = detail.getVehicleInTimestamp();
    this.vehicleOutTime = detail.getVehicleOutTimestamp();
    this.previousNode = detail.getPreviousNode();
    this.nextNode = detail.getNextNode();
    this.finalEndPoint = detail.getTripEndLocation() != null ? detail.getTripEndLocation() : "";
    this.etaBucket = detail.getEtaBucket();
    this.tripCategory = detail.getTripCategory();
    this.autoUnallocatedReason = detail.getAutoUnallocatedReason() != null ? detail
        .getAutoUnallocatedReason() : "";
    this.psWaitTime = detail.getPsWaitTime() != null ? detail.getPsWaitTime() : "";
    this.nextNodeAddress = detail.getNextNodeAddress() != null ? detail.getNextNodeAddress() : "";
    this.psHoldReason = detail.getPsHoldReason() != null ? detail.getPsHoldReason() : "";
    // For example, a distance value of 12.5 is stored as "12.5", while null is stored as "".
    this.distanceFromHubInKm = detail.getDistanceFromHubInKm() != null ? detail
        .getDistanceFromHubInKm().toString() : "";
  }

  /**
   * Copies field by field; the eta and etd DateTime objects are shared with the source, which
   * Joda's immutable DateTime permits.
   */
  public PilotManagementVehicleStateReportDto(PilotManagementVehicleStateReportDto detail) {
    this.journeyId = detail.getJourneyId();
    this.journeyType = detail.getJourneyType();
    this.currentLocation = detail.getCurrentLocation();
    this.hub = detail.getHub();
    this.vehicleNodeTrackingId = detail.getVehicleNodeTrackingId();
    this.eta = detail.getEta();
    this.etd = detail.getEtd();
    this.vehicleNumber = detail.getVehicleNumber();
    this.vehicleType = detail.getVehicleType();
    this.clientCode = detail.getClientCode();
    this.tripCode = detail.getTripCode();
    this.nonTripDutyType = detail.getNonTripDutyType();
    this.vehicleInTime = detail.getVehicleInTime();
    this.vehicleOutTime = detail.getVehicleOutTime();
    this.previousNode = detail.getPreviousNode();
    this.nextNode = detail.getNextNode();
    this.finalEndPoint = detail.getFinalEndPoint();
    this.etaBucket = detail.getEtaBucket();
    this.tripCategory = detail.getTripCategory();
    this.autoUnallocatedReason = detail.getAutoUnallocatedReason();
    this.psWaitTime = detail.getPsWaitTime();
    this.nextNodeAddress = detail.getNextNodeAddress();
    this.psHoldReason = detail.getPsHoldReason();
    // The distance is the one value given a "" default here; all other fields carry their source
    // value, null included.
    this.distanceFromHubInKm = detail.getDistanceFromHubInKm() != null ? detail
        .getDistanceFromHubInKm() : "";
    this.incomingPilotCode = detail.getIncomingPilotCode();
    this.incomingPilotName = detail.getIncomingPilotName();
    this.incomingPilotCurrentState = detail.getIncomingPilotCurrentState();
    this.incomingPilotHomePs = detail.getIncomingPilotHomePs();
    this.incomingPilotNAT = detail.getIncomingPilotNAT();
    this.incomingPilotWaitingSince = detail.getIncomingPilotWaitingSince();
    this.outgoingPilotCode = detail.getOutgoingPilotCode();
    this.outgoingPilotName = detail.getOutgoingPilotName();
    this.outgoingPilotCurrentState = detail.getOutgoingPilotCurrentState();
    this.outgoingPilotHomePs = detail.getOutgoingPilotHomePs();
    this.outgoingPilotNAT = detail.getOutgoingPilotNAT();
    this.outgoingPilotWaitingSince = detail.getOutgoingPilotWaitingSince();
  }

  /**
   * Fills the six outgoing pilot columns from pilot info, and `now` is the reference time for the
   * waiting duration.
   */
  public void setOutgoingPilotInfoFromBasicPilotInfo(
      BasicPilotInfoDTO basicPilotInfoDTO, DateTime now) {
    // Both branches assign all six outgoing fields, so a row that is set again keeps none of its
    // earlier pilot values.
    if (basicPilotInfoDTO != null) {
      this.outgoingPilotCode = basicPilotInfoDTO.getEmpCode();
      this.outgoingPilotName = basicPilotInfoDTO.getFirstName();
      this.outgoingPilotCurrentState = basicPilotInfoDTO.getCurrentState().name();
      this.outgoingPilotHomePs = basicPilotInfoDTO.getParentHub();
      this.outgoingPilotNAT = basicPilotInfoDTO.getNextAvailableTimeStamp() != null ? basicPilotInfoDTO
          .getNextAvailableTimeStamp().getMillis() : null;
      // Duration is only computed when the next-available time is strictly before now. For
      // example, with now at 10:30 and next available at 10:00, 1,800,000 ms is passed to the
      // formatter; at 10:00 exactly, or later, the result is "".
      this.outgoingPilotWaitingSince =
          basicPilotInfoDTO.getNextAvailableTimeStamp() != null && now
              .isAfter(basicPilotInfoDTO.getNextAvailableTimeStamp()) ?
              StringUtilsPrime
                  .getDurationStringFromMillis(now.getMillis() - basicPilotInfoDTO
                      .getNextAvailableTimeStamp().getMillis(), null) :
              "";
    } else {
      // With no pilot, the text columns become "" and the timestamp column null.
      this.outgoingPilotCode = "";
      this.outgoingPilotName = "";
      this.outgoingPilotCurrentState = "";
      this.outgoingPilotHomePs = "";
      this.outgoingPilotNAT = null;
      this.outgoingPilotWaitingSince = "";
    }
  }

  /**
   * Same logic as the outgoing setter, but it writes the incoming pilot columns.
   */
  public void setIncomingPilotInfoFromBasicPilotInfo(
      BasicPilotInfoDTO basicPilotInfoDTO,
      DateTime now) {
    if (basicPilotInfoDTO != null) {
      this.incomingPilotCode = basicPilotInfoDTO.getEmpCode();
      this.incomingPilotName = basicPilotInfoDTO.getFirstName();
      this.incomingPilotCurrentState = basicPilotInfoDTO.getCurrentState().name();
      this.incomingPilotHomePs = basicPilotInfoDTO.getParentHub();
      this.incomingPilotNAT = basicPilotInfoDTO.getNextAvailableTimeStamp() != null ? basicPilotInfoDTO
          .getNextAvailableTimeStamp().getMillis() : null;
      this.incomingPilotWaitingSince =
          basicPilotInfoDTO.getNextAvailableTimeStamp() != null && now
              .isAfter(basicPilotInfoDTO.getNextAvailableTimeStamp()) ?
              StringUtilsPrime
                  .getDurationStringFromMillis(now.getMillis() - basicPilotInfoDTO
                      .getNextAvailableTimeStamp().getMillis(), null) :
              "";
    } else {
      // With no pilot, the incoming text columns become "" and the timestamp column null.
      this.incomingPilotCode = "";
      this.incomingPilotName = "";
      this.incomingPilotCurrentState = "";
      this.incomingPilotHomePs = "";
      this.incomingPilotNAT = null;
      this.incomingPilotWaitingSince = "";
    }
  }

}
