/*
 * Holds one linehaul trip's journey data (identity, type, status, client, route, vehicle and
 * lifecycle timestamps) as a mutable bean that implements IJourney. It can be built empty and
 * filled through setters, or built from another instance, in which case only a subset of fields is
 * carried over. The IJourney id is served by the same field as the plain id, so
 * getJourneyId/setJourneyId and getId/setId read and write one value. All fields are nullable
 * wrapper or reference types with no initializers. Every field is protected, so subclasses can
 * read and write them directly without the accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.ClientType;
import com.dortavik.prime.tracking.pilot.common.interfaces.IJourney;

import lombok.ToString;
import org.joda.time.DateTime;

@ToString
public class LinehaulTripOnlyDto implements IJourney {
  // Unique ID of the journey object.
  protected Long id;

  /**
   * Returned through the IJourney override getJourneyType; it is null until set or copied.
   */
  protected JourneyType journeyType;

  protected String tripStatus;
  protected String vehicleType;

  protected String clientCode;
  protected Integer clientId;
  protected ClientType clientType;

  /**
   * Dispatch, planned, departure, arrival and closed times are copied by the copy constructor, but
   * placed, scheduled-arrival, placement and placement-assurance times are not.
   */
  protected DateTime dispatchTimestamp;
  protected DateTime plannedTimestamp;
  protected DateTime placedTimestamp;

  protected DateTime departureTimestamp;
  protected DateTime arrivalTimestamp;
  protected DateTime schArrivalTimestamp;

  protected DateTime closedTimestamp;

  /**
   * Vehicle number, client code, client id and client route id are also carried over by the copy
   * constructor.
   */
  protected String vehicleNumber;

  /**
   * Duty type, request id, trip code, route id, trip status, vehicle type, client type and
   * turnaround time are left null by the copy constructor.
   */
  protected VehicleDutyType vehicleDutyType;

  protected Long vehicleRequestId;

  protected String tripCode;

  protected Long clientRouteId;
  protected Long routeId;

  protected Double turnAroundTime;

  protected DateTime placementTimestamp;
  protected DateTime placementAssuranceDispatchTimestamp;

  /**
   * Copies only id (read through getJourneyId), journey type, vehicle number, the dispatch,
   * planned, departure, arrival and closed timestamps, client code, client id and client route id.
   * Every other field stays null. A null argument throws NullPointerException on the first getter
   * call. DateTime values are shared by reference, so both objects point at the same instances.
   */
  public LinehaulTripOnlyDto(LinehaulTripOnlyDto dto) {
    this.id = dto.getJourneyId();
    this.journeyType = dto.getJourneyType();
    this.setVehicleNumber(dto.getVehicleNumber());
    this.setDispatchTimestamp(dto.getDispatchTimestamp());
    this.setPlannedTimestamp(dto.getPlannedTimestamp());
    this.setDepartureTimestamp(dto.getDepartureTimestamp());
    this.setArrivalTimestamp(dto.getArrivalTimestamp());
    this.setClosedTimestamp(dto.getClosedTimestamp());
    this.setVehicleNumber(dto.getVehicleNumber());
    this.setClientCode(dto.getClientCode());
    this.setClientId(dto.getClientId());
    this.setClientRouteId(dto.getClientRouteId());
  }

  /**
   * Satisfies IJourney by delegating to getId, so overriding getId in a subclass also changes the
   * journey id.
   */
  @Override
  public Long getJourneyId() {
    return getId();
  }

  /**
   * Routes through setId, so a subclass override of setId also applies here. Setting 42 here makes
   * both getId and getJourneyId return 42.
   */
  public void setJourneyId(Long journeyId) {
    this.setId(journeyId);
  }

  public Long getId() {
    return this.id;
  }

  @Override
  public JourneyType getJourneyType() {
    return this.journeyType;
  }

  public String getTripStatus() {
    return this.tripStatus;
  }

  public String getVehicleType() {
    return this.vehicleType;
  }

  public String getClientCode() {
    return this.clientCode;
  }

  public Integer getClientId() {
    return this.clientId;
  }

  public ClientType getClientType() {
    return this.clientType;
  }

  public DateTime getDispatchTimestamp() {
    return this.dispatchTimestamp;
  }

  public DateTime getPlannedTimestamp() {
    return this.plannedTimestamp;
  }

  public DateTime getPlacedTimestamp() {
    return this.placedTimestamp;
  }

  public DateTime getDepartureTimestamp() {
    return this.departureTimestamp;
  }

  public DateTime getArrivalTimestamp() {
    return this.arrivalTimestamp;
  }

  public DateTime getSchArrivalTimestamp() {
    return this.schArrivalTimestamp;
  }

  public DateTime getClosedTimestamp() {
    return this.closedTimestamp;
  }

  public String getVehicleNumber() {
    return this.vehicleNumber;
  }

  public VehicleDutyType getVehicleDutyType() {
    return this.vehicleDutyType;
  }

  public Long getVehicleRequestId() {
    return this.vehicleRequestId;
  }

  public String getTripCode() {
    return this.tripCode;
  }

  public Long getClientRouteId() {
    return this.clientRouteId;
  }

  public Long getRouteId() {
    return this.routeId;
  }

  public Double getTurnAroundTime() {
    return this.turnAroundTime;
  }

  public DateTime getPlacementTimestamp() {
    return this.placementTimestamp;
  }

  public DateTime getPlacementAssuranceDispatchTimestamp() {
    return this.placementAssuranceDispatchTimestamp;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public void setJourneyType(final JourneyType journeyType) {
    this.journeyType = journeyType;
  }

  public void setTripStatus(final String tripStatus) {
    this.tripStatus = tripStatus;
  }

  public void setVehicleType(final String vehicleType) {
    this.vehicleType = vehicleType;
  }

  public void setClientCode(final String clientCode) {
    this.clientCode = clientCode;
  }

  public void setClientId(final Integer clientId) {
    this.clientId = clientId;
  }

  public void setClientType(final ClientType clientType) {
    this.clientType = clientType;
  }

  public void setDispatchTimestamp(final DateTime dispatchTimestamp) {
    this.dispatchTimestamp = dispatchTimestamp;
  }

  public void setPlannedTimestamp(final DateTime plannedTimestamp) {
    this.plannedTimestamp = plannedTimestamp;
  }

  public void setPlacedTimestamp(final DateTime placedTimestamp) {
    this.placedTimestamp = placedTimestamp;
  }

  public void setDepartureTimestamp(final DateTime departureTimestamp) {
    this.departureTimestamp = departureTimestamp;
  }

  public void setArrivalTimestamp(final DateTime arrivalTimestamp) {
    this.arrivalTimestamp = arrivalTimestamp;
  }

  public void setSchArrivalTimestamp(final DateTime schArrivalTimestamp) {
    this.schArrivalTimestamp = schArrivalTimestamp;
  }

  public void setClosedTimestamp(final DateTime closedTimestamp) {
    this.closedTimestamp = closedTimestamp;
  }

  public void setVehicleNumber(final String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  public void setVehicleDutyType(final VehicleDutyType vehicleDutyType) {
    this.vehicleDutyType = vehicleDutyType;
  }

  public void setVehicleRequestId(final Long vehicleRequestId) {
    this.vehicleRequestId = vehicleRequestId;
  }

  public void setTripCode(final String tripCode) {
    this.tripCode = tripCode;
  }

  public void setClientRouteId(final Long clientRouteId) {
    this.clientRouteId = clientRouteId;
  }

  public void setRouteId(final Long routeId) {
    this.routeId = routeId;
  }

  public void setTurnAroundTime(final Double turnAroundTime) {
    this.turnAroundTime = turnAroundTime;
  }

  public void setPlacementTimestamp(final DateTime placementTimestamp) {
    this.placementTimestamp = placementTimestamp;
  }

  public void setPlacementAssuranceDispatchTimestamp(final DateTime placementAssuranceDispatchTimestamp) {
    this.placementAssuranceDispatchTimestamp = placementAssuranceDispatchTimestamp;
  }

  /**
   * Leaves every field null. Callers fill them through setters before use.
   */
  public LinehaulTripOnlyDto() {
  }
}
