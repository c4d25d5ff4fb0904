/*
 * Mutable context for one trip section within a journey, covering vehicle, pilots, users on either
 * side, section timing and distance, and cash advance or closure amounts. Lombok generates a
 * no-args constructor, an all-args constructor, accessors and a builder. The builder builds
 * objects through the all-args constructor, so the field order matters for positional calls to
 * that constructor.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.model.User;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TransactionTripContextDTO {
	private Long id;
	private Long journeyId;
	private JourneyType journeyType;
	private String tripCode;
	private String vehicleNumber;
	private String vehicleType;
	private List<User> pilots;
	private List<User> fromUsers;
	private List<User> toUsers;
	private Long vehiclePlanningId;
	private String section;
	private String via;
	private String clientCode;
	/**
	 * Section and actual in and out times are Long values, while journey start and end use Joda
	 * DateTime.
	 */
	private Long sectionStartTimeStamp;
	private Long sectionEndTimeStamp;
	private Long tripAdvanceOrClosureId;
	private Double emergencyAdvanceAmountReceivedFromAnotherPilot;
	private Double advanceOrClosureAmount;
	/**
	 * Holds pairs of route and via strings.
	 */
	private List<RouteViaMapDTO> routeViaMapDTO;
	private Long actualInTimestamp;
	private Long actualOutTimestamp;
	/**
	 * Both flags are boxed Boolean and may be null. Lombok names their getters getIsAcrossTrips
	 * and getMarkedForManualReconciliation, not is-prefixed.
	 */
	private Boolean isAcrossTrips;
	private Boolean markedForManualReconciliation;
	private String cashTrackingRemarks;
	private Double sectionDistance;
	/**
	 * List of IDs, one for each emergency advance or cancellation linked to this context.
	 */
	private List<Long> emergencyAdvanceOrCancelId;
	private List<String> clientCodeForAccounting;
	private DateTime journeyStartTime;
	private DateTime journeyEndTime;
}
