/*
 * Static mapping of line-haul trips, non-trip journeys and node-tracking rows into transfer
 * objects, with no shared state. Each convertToLinehaulTripDto overload first fills the trip-level
 * fields through the matching copyFields overload, then attaches either a route name or a node
 * list. Node lists go through the list converter, which picks its conversion path from the first
 * element's type and passes each row to the single-row converter. A client is optional in
 * copyFields, but the basic-info and detention-allowance builders read it without a null check.
 */
package com.dortavik.prime.tracking.vehicle.common.converter;

import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripOnlyDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripBasicInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripDetentionAllowanceDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedVehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.dto.LineHaulTripChangeRequestDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.CollectionUtils;

@Slf4j
public class LineHaulDtoConverter {

  /**
   * The node list comes from the list converter, so a null or empty tracking list gives an empty
   * list rather than null.
   */
  public static LinehaulTripDto convertToLinehaulTripDto(LineHaulTrip lineHaulTrip,
      List<VehicleNodeTracking> vehicleNodeTrackings, Client client) {

    LinehaulTripDto linehaulTripDto = new LinehaulTripDto();
    copyFields(lineHaulTrip, linehaulTripDto, client);
    linehaulTripDto.setNodeList(convertToVehicleNodeTrackingDto(vehicleNodeTrackings));

    return linehaulTripDto;
  }

  /**
   * This overload attaches no node list; it copies the trip fields and then sets only the route
   * name.
   */
  public static LinehaulTripDto convertToLinehaulTripDto(LineHaulTrip lineHaulTrip, String routeName,
      Client client) {

    LinehaulTripDto linehaulTripDto = new LinehaulTripDto();
    copyFields(lineHaulTrip, linehaulTripDto, client);
    // sets the given route name
    linehaulTripDto.setRouteName(routeName);

    return linehaulTripDto;
  }

  /**
   * The change-request target receives only the id, the timestamps and the vehicle fields that its
   * copyFields overload copies; it has no client fields.
   */
  public static LineHaulTripChangeRequestDto converToLineHaulTripChangeRequestDto(
      LineHaulTrip lineHaulTrip) {

    LineHaulTripChangeRequestDto lineHaulTripChangeRequestDto = new LineHaulTripChangeRequestDto();
    copyFields(lineHaulTrip, lineHaulTripChangeRequestDto);

    return lineHaulTripChangeRequestDto;
  }

  /**
   * Journey type is always TRIP here, and getTripStatus().name() throws NullPointerException when
   * the trip has no status. The route id is taken from the actual route id, while the client route
   * id goes to its own field.
   */
  public static void copyFields(LineHaulTrip sourceObj, LinehaulTripOnlyDto targetObj,
      Client client) {
    targetObj.setId(sourceObj.getId());
    targetObj.setJourneyType(JourneyType.TRIP);
    targetObj.setTripStatus(sourceObj.getTripStatus().name());
    targetObj.setTripCode(sourceObj.getTripCode());
    // Each client field checks for null on its own, so a null client leaves code, id and type null
    // while every trip field is still copied.
    targetObj.setClientCode(client != null ? client.getCode() : null);
    targetObj.setClientId(client != null ? client.getId() : null);
    targetObj.setClientType(client != null ? client.getClientType() : null);
    targetObj.setClientRouteId(sourceObj.getClientRouteId());
    targetObj.setVehicleNumber(sourceObj.getVehicleNumber());
    targetObj.setVehicleType(sourceObj.getVehicleType());
    targetObj.setRouteId(sourceObj.getActualRouteId());
    targetObj.setTurnAroundTime(sourceObj.getTurnAroundTime());
    targetObj.setPlannedTimestamp(sourceObj.getPlannedTimestamp());
    targetObj.setPlacementTimestamp(sourceObj.getPlacementTimestamp());
    targetObj.setPlacementAssuranceDispatchTimestamp(
        sourceObj.getPlacementAssuranceDispatchTimestamp());
    targetObj.setPlacedTimestamp(sourceObj.getPlacedTimestamp());
    targetObj.setArrivalTimestamp(sourceObj.getArrivalTimestamp());
    targetObj.setClosedTimestamp(sourceObj.getClosedTimestamp());
    targetObj.setDepartureTimestamp(sourceObj.getDepartureTimestamp());
    targetObj.setDispatchTimestamp(sourceObj.getDispatchTimestamp());
  }

  /**
   * Without the client, the client code, id and type stay null.
   */
  public static void copyFields(LineHaulTrip sourceObj, LinehaulTripOnlyDto targetObj) {
    copyFields(sourceObj, targetObj, null);
  }

  /**
   * Journey type is NON_TRIP. Actual placement, arrival and departure map to placed, arrival and
   * departure, scheduled departure maps to dispatch, and scheduled arrival to schArrival. No
   * client or route fields are set, and a null trip status throws NullPointerException.
   */
  public static void copyFields(NonTrip sourceObj, LinehaulTripOnlyDto targetObj) {
    targetObj.setId(sourceObj.getId());
    targetObj.setJourneyType(JourneyType.NON_TRIP);
    targetObj.setTripStatus(sourceObj.getTripStatus().name());
    targetObj.setVehicleDutyType(sourceObj.getVehicleDutyType());
    targetObj.setVehicleRequestId(sourceObj.getVehicleRequestId());
    // The null default keeps a missing vehicle type null instead of turning it into the text
    // "null".
    targetObj.setVehicleType(Objects.toString(sourceObj.getVehicleType(), null));
    targetObj.setVehicleNumber(sourceObj.getVehicleNumber());
    targetObj.setPlannedTimestamp(sourceObj.getPlannedTimestamp());
    targetObj.setPlacedTimestamp(sourceObj.getActPlacementTimestamp());
    targetObj.setArrivalTimestamp(sourceObj.getActArrivalTimestamp());
    targetObj.setSchArrivalTimestamp(sourceObj.getSchArrivalTimestamp());
    targetObj.setDepartureTimestamp(sourceObj.getActDepartureTimestamp());
    targetObj.setDispatchTimestamp(sourceObj.getSchDepartureTimestamp());
  }

  /**
   * Here the id goes to lineHaulTripId, and the unloaded timestamp is copied, which the trip-DTO
   * mapping leaves out.
   */
  public static void copyFields(LineHaulTrip sourceObj, LineHaulTripChangeRequestDto targetObj) {
    targetObj.setLineHaulTripId(sourceObj.getId());
    targetObj.setPlacementAssuranceDispatchTimestamp(
        sourceObj.getPlacementAssuranceDispatchTimestamp());
    targetObj.setPlacementTimestamp(sourceObj.getPlacementTimestamp());
    targetObj.setPlacedTimestamp(sourceObj.getPlacedTimestamp());
    targetObj.setDepartureTimestamp(sourceObj.getDepartureTimestamp());
    targetObj.setArrivalTimestamp(sourceObj.getArrivalTimestamp());
    targetObj.setUnloadedTimestamp(sourceObj.getUnloadedTimestamp());
    targetObj.setClosedTimestamp(sourceObj.getClosedTimestamp());
    targetObj.setVehicleNumber(sourceObj.getVehicleNumber());
    targetObj.setVehicleType(sourceObj.getVehicleType());
  }

  /**
   * Same flow as the trip variant, but trip fields come from the NonTrip copyFields overload.
   */
  public static LinehaulTripDto convertToLinehaulTripDto(NonTrip nonTrip,
      List<VehicleNodeTracking> vehicleNodeTrackings) {

    LinehaulTripDto linehaulTripDto = new LinehaulTripDto();
    copyFields(nonTrip, linehaulTripDto);
    linehaulTripDto.setNodeList(convertToVehicleNodeTrackingDto(vehicleNodeTrackings));

    return linehaulTripDto;
  }

  public static VehicleNodeTrackingDto convertToVehicleNodeTrackingDto(
      VehicleNodeTracking vehicleNodeTracking) {

    // A null row is logged and mapped to null; when this is called from the list converter, that
    // null is added to the output list.
    if (null == vehicleNodeTracking) {
      log.error("vehicle node tracking is null:::: nothing to convert!!!!");
      return null;
    }

    VehicleNodeTrackingDto tmpDto = new VehicleNodeTrackingDto();
    tmpDto.setId(vehicleNodeTracking.getId());
    tmpDto.setJourneyId(vehicleNodeTracking.getJourneyId());
    tmpDto.setJourneyType(vehicleNodeTracking.getJourneyType());
    tmpDto.setVehicleNumber(vehicleNodeTracking.getVehicleNumber());
    tmpDto.setStopSequence(vehicleNodeTracking.getStopSequence());
    tmpDto.setNodeId(vehicleNodeTracking.getNodeId());
    tmpDto.setNodeType(vehicleNodeTracking.getNodeType());
    tmpDto.setScheduledInTimestamp(vehicleNodeTracking.getScheduledInTimestamp());
    tmpDto.setScheduledOutTimestamp(vehicleNodeTracking.getScheduledOutTimestamp());
    tmpDto.setManualInTimestamp(vehicleNodeTracking.getManualInTimestamp());
    tmpDto.setManualOutTimestamp(vehicleNodeTracking.getManualOutTimestamp());
    tmpDto.setGpsInTimestamp(vehicleNodeTracking.getGpsInTimestamp());
    tmpDto.setGpsOutTimestamp(vehicleNodeTracking.getGpsOutTimestamp());
    tmpDto.setEta(vehicleNodeTracking.getEta());
    tmpDto.setEtd(vehicleNodeTracking.getEtd());
    tmpDto.setActualInTimestamp(vehicleNodeTracking.getActualInTimestamp());
    tmpDto.setActualOutTimestamp(vehicleNodeTracking.getActualOutTimestamp());
    tmpDto.setPilotInTimestamp(vehicleNodeTracking.getPilotInTimestamp());
    tmpDto.setPilotOutTimestamp(vehicleNodeTracking.getPilotOutTimestamp());
    tmpDto.setBreakBulkTimestamp(vehicleNodeTracking.getBreakBulkTimestamp());
    tmpDto.setInputSource(vehicleNodeTracking.getInputSource());
    tmpDto.setManualInBy(vehicleNodeTracking.getManualInBy());
    tmpDto.setManualOutBy(vehicleNodeTracking.getManualOutBy());
    return tmpDto;
  }

  public static <T> List<VehicleNodeTrackingDto> convertToVehicleNodeTrackingDto(List<T> args) {

    if (CollectionUtils.isEmpty(args)) {
      return new ArrayList<>();
    }

    List<VehicleNodeTrackingDto> vehicleNodeTrackingDtos = new ArrayList<>();

    // The path is chosen from the first element only and every element is then cast to that type,
    // so a later element of another type throws ClassCastException. A null first element, or one
    // of any other type, gives an empty list.
    if (args.get(0) instanceof VehicleNodeTracking) {
      args.forEach(arg -> {
        vehicleNodeTrackingDtos.add(convertToVehicleNodeTrackingDto((VehicleNodeTracking) arg));
      });
    } else if (args.get(0) instanceof SimulatedVehicleNodeTracking) {
      args.forEach(arg -> {
        // Simulated rows are first wrapped by the VehicleNodeTracking constructor, so both paths
        // share the single-row field mapping.
        vehicleNodeTrackingDtos
            .add(convertToVehicleNodeTrackingDto(new VehicleNodeTracking((SimulatedVehicleNodeTracking) arg)));
      });
    }
    return vehicleNodeTrackingDtos;
  }

  /**
   * Unlike copyFields, the client is read without a null check, so a null client throws
   * NullPointerException.
   */
  public static LineHaulTripBasicInfoDto convertToLineHaulTripBasicInfoDto(
      final LineHaulTrip lht, final Client client) {
    return LineHaulTripBasicInfoDto.builder()
        .clientCode(client.getCode())
        .tripCode(lht.getTripCode())
        .tripId(lht.getId())
        .build();
  }

  public static LineHaulTripDetentionAllowanceDto convertToLineHaulTripDetentionAllowanceDto(
      final LineHaulTrip lht, final Client client) {
    return LineHaulTripDetentionAllowanceDto.builder()
        .clientCode(client.getCode())
        .tripId(lht.getId())
        .createdTimestamp(lht.getCreatedTimestamp())
        .destinationLocation(lht.getDestinationLocation().getCoordinates())
        .placementLocation(lht.getPlacementLocation().getCoordinates())
        .closedTimeStamp(lht.getClosedTimestamp())
        .build();
  }

}
