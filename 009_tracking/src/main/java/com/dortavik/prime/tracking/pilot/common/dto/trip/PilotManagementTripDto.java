/*
 * Carries one trip's data for pilot management: trip identity, vehicle, timings, locations,
 * client, route nodes and assigned pilots. Instances come from Lombok's builder and its
 * no-argument and all-argument constructors, from a linehaul trip, or as a copy of another
 * instance. The copy shares its lists with the source, so a change to a list through one object
 * shows through the other.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PilotManagementTripDto {

  private JourneyType tripType;
  private Long tripId;
  private String vehicleNumber;
  private String vehicleType;
  private String displayVehicleType;
  private Long vehicleNodeTrackingId;
  private DateTime eta;
  private DateTime etd;
  private String currentLocation;
  private String tripEndLocation;
  private String primePanelFilterString;
  private String clientCode;
  private String displayClientCode;
  private CommodityNature commodityNature;
  private String routeName;
  /**
   * Boxed, so null means not set; Lombok names the getter getIsBabyCareClient(), unlike the
   * primitive dry-run flag below.
   */
  private Boolean isBabyCareClient;
  private String nonTripDutyType;
  private List<NodeDto> nodeDtos;
  private Long associatedUserId;
  private Boolean isDoubleDriverRequired;
  private List<BasicPilotInfoDTO> pilots;
  private String reason;
  private String autoUnallocatedReason;
  /**
   * Primitive, so it reads false until set. Lombok's builder ignores this initializer but still
   * yields false. Lombok names the accessors isTripPlacementDryRun() and setTripPlacementDryRun(),
   * and the copy constructor calls the first.
   */
  private boolean isTripPlacementDryRun = false;
  private Long activityStartTime;
  private List<NodeDto> routeSequence;
  private String tripCategory;

  /**
   * Maps the linehaul journey type and id onto tripType and tripId and copies the vehicle number
   * and type; every other field stays null and the dry-run flag false, so callers must set the
   * rest.
   */
  public PilotManagementTripDto(LinehaulTripDto linehaulTripDto) {
    tripType = linehaulTripDto.getJourneyType();
    tripId = linehaulTripDto.getJourneyId();
    vehicleNumber = linehaulTripDto.getVehicleNumber();
    vehicleType = linehaulTripDto.getVehicleType();
  }

  /**
   * Shallow copy: nodeDtos, pilots and routeSequence keep the same list objects as the source,
   * while the Joda DateTime values are immutable and safe to share.
   */
  public PilotManagementTripDto(PilotManagementTripDto pilotManagementTripDto) {
    tripType = pilotManagementTripDto.getTripType();
    tripId = pilotManagementTripDto.getTripId();
    vehicleNumber = pilotManagementTripDto.getVehicleNumber();
    vehicleType = pilotManagementTripDto.getVehicleType();
    displayVehicleType = pilotManagementTripDto.getDisplayVehicleType();
    vehicleNodeTrackingId = pilotManagementTripDto.getVehicleNodeTrackingId();
    eta = pilotManagementTripDto.getEta();
    etd = pilotManagementTripDto.getEtd();
    currentLocation = pilotManagementTripDto.getCurrentLocation();
    tripEndLocation = pilotManagementTripDto.getTripEndLocation();
    primePanelFilterString = pilotManagementTripDto.getPrimePanelFilterString();
    clientCode = pilotManagementTripDto.getClientCode();
    displayClientCode = pilotManagementTripDto.getDisplayClientCode();
    commodityNature = pilotManagementTripDto.getCommodityNature();
    routeName = pilotManagementTripDto.getRouteName();
    isBabyCareClient = pilotManagementTripDto.getIsBabyCareClient();
    nonTripDutyType = pilotManagementTripDto.getNonTripDutyType();
    nodeDtos = pilotManagementTripDto.getNodeDtos();
    associatedUserId = pilotManagementTripDto.getAssociatedUserId();
    isDoubleDriverRequired = pilotManagementTripDto.getIsDoubleDriverRequired();
    pilots = pilotManagementTripDto.getPilots();
    reason = pilotManagementTripDto.getReason();
    autoUnallocatedReason = pilotManagementTripDto.getAutoUnallocatedReason();
    isTripPlacementDryRun = pilotManagementTripDto.isTripPlacementDryRun();
    activityStartTime = pilotManagementTripDto.getActivityStartTime();
    routeSequence = pilotManagementTripDto.getRouteSequence();
    tripCategory = pilotManagementTripDto.getTripCategory();
  }
}
