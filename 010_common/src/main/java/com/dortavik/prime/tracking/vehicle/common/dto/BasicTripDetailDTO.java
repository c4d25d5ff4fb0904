/*
 * Holds a trip's vehicle, route, expense, fuel and pilot details as a mutable data holder with no
 * logic of its own. Lombok generates getters, setters, a no-argument constructor, an all-argument
 * constructor and a builder, so callers can fill it field by field or in one call. Nothing
 * validates or links the fields, so most stay null unless a caller sets them.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.FuelFillUpDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActionsProfileDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.TripValidationDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleMismatchRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingOverridesInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleChangeoverActions;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;
import com.dortavik.prime.tracking.pilot.common.pojo.ExpenseReasonMapAndMessage;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * The all-argument constructor takes its parameters in field declaration order, so reordering or
 * inserting fields changes its signature for every caller.
 */
@Getter
@Setter
@NoArgsConstructor
//TODO Move nested DTO from @common
@Builder
@AllArgsConstructor
public class BasicTripDetailDTO {

  private Long vehicleNodeTrackingId;

  private String vehicleNumber;

  private String vehicleType;

  private String displayVehicleType;

  /**
   * A boxed Boolean has three states, with null meaning unset, and Lombok names its getter
   * getIsRFIDTagged rather than isIsRFIDTagged.
   */
  private Boolean isRFIDTagged;

  private List<VehicleChangeoverActions> possibleChangeoverActions;

  private Map<String, List<String>> advanceVia;

  private Map<Long, String> startNodetrackingIdAndSectionMap;

  private String route;

  private TripValidationDetailsDTO validationDetailsDTO;

  private VehicleMismatchRequestDTO vehicleMismatchRequestDTO;

  private VehicleRequestStatus journeyMismatchRequestStatus;

  private TripCashDTO tripAdvanceExpenseList;

  private TripCashDTO tripClosureExpenseList;

  /**
   * Joda DateTime values keep their own time zone, so comparing timestamps from different sources
   * needs care.
   */
  private DateTime breakBulkTimestamp;

  private ExpenseReasonMapAndMessage expenseReasonMapAndReason;

  private DateTime expectedTouchingDepartureTimestamp;

  private List<String> tripalRemarks;

  private DateTime expectedDepartureTimestamp;

  private List<String> approvalUsers;

  private List<PilotActionsProfileDto> currentPilots;

  /**
   * Objects made through the builder get FALSE here when the builder does not set this field,
   * while the all-argument constructor stores whatever it is passed, null included.
   */
  @Builder.Default
  private Boolean hasEmergencyOrEstimatedExpenses = Boolean.FALSE;

  private String tripAdvanceOrCancelContextUniqueId;

  private Map<Long, String> tripClosureContextUniqueIdMap;

  private Boolean isEmergencyAdvanceWorkFlowActive;

  private List<VehicleNodeTrackingOverridesInfoDTO> vehicleNodeTrackingOverridesInfo;

  private List<FuelFillUpDTO> fuelFillUpDTOS;

  private List<FuelFillUpDTO> prevFuelFillUpDTOS;

  /**
   * Each accountable pilot and its duty id are separate fields with no link between them, so a
   * caller changing one must set the other too.
   */
  private UserDto advanceAccountablePilot;

  private UserDto closureAccountablePilot;

  private Long advanceAccountablePilotDutyId;

  private Long closureAccountablePilotDutyId;

}
