/*
 * Flattens a trip's bonus record, the trip itself and the pilot's user record into one row for
 * reporting. Name, employee code and home PS come from the pilot, bonus components and status from
 * TripBonus, and timing, vehicle and distance from PilotTrip. The completion time, preferring the
 * manual one, drives tat and both timestamps. It also decides whether the CWH touching amount goes
 * to the final festival figure or the final trip figure. The PAN and bank fields are declared but
 * not filled by the constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.joda.time.Duration;

@Getter
@Setter
@ToString
public class TripBonusDTO {

	private Long id;

	private String name;

	private String empCode;

	private PilotRole pilotRole;

	private String homePS;

	private Long tripId;

	private Long firstActivityId;

	private String startNode;

	private String endNode;

	private Double mileage;

	private Long tat;

	private Long tripCompletionTimestamp;

	private Integer payoutAmount;

	private Integer festivalBonus;
	
	private Integer tripBonus;

	private Integer cwhTouchingAmount;

	private Integer finalFestivalBonus;

	private Integer finalTripBonus;

	private PilotPayoutStatus status;

	private String comments;

	private Long creationTimestamp;

	private String vehicleNo;

	private Double distance;

	private NodeType startNodeType;

	private NodeType endNodeType;

	private Long tripStartTimestamp;

	private String panCardNumber;

	private String bankAccount;

	private String bankIFSC;
	
	

	public TripBonusDTO(TripBonus tripBonus, PilotTrip pilotTrip, User pilot) {
		DateTime completionTime = pilotTrip.getManualCompletionTime();
		// Falls back to the actual completion time only when no manual one is recorded.
		if (Objects.isNull(completionTime))
			completionTime = pilotTrip.getActualCompletionTime();
		this.id = tripBonus.getId();
		this.name = pilot.getFirstName();
		this.empCode = pilot.getEmpCode();
		this.pilotRole = tripBonus.getPilotRole();
		this.homePS = pilot.getCurrentLocation();
		this.tripId = tripBonus.getPilotTripId();
		this.firstActivityId = tripBonus.getFirstActivityId();
		// Counts whole hours from the manual start to completion and truncates any remainder.
		this.tat = new Duration(pilotTrip.getManualStartTime(), completionTime).getStandardHours();
		this.mileage = pilotTrip.getMileage();
		// Sums all three components, so festival 100, trip 200 and CWH 50 give 350.
		this.payoutAmount = tripBonus.getFestivalBonusAmount() + tripBonus.getTripBonusAmount() + tripBonus
				.getCwhTouchingAmount();
		this.festivalBonus = tripBonus.getFestivalBonusAmount();
		this.tripBonus=tripBonus.getTripBonusAmount();
		this.cwhTouchingAmount = tripBonus.getCwhTouchingAmount();
		// The CWH touching amount counts towards the festival bonus for trips completed before this cutoff,
		// and towards the trip bonus afterwards
		if (completionTime.isBefore(1541874599001L)) {
			// With those amounts, a trip completed before the cutoff gets a final festival bonus
			// of 150 and a final trip bonus of 200.
			this.finalFestivalBonus = tripBonus.getCwhTouchingAmount() + tripBonus.getFestivalBonusAmount();
			this.finalTripBonus = tripBonus.getTripBonusAmount();
		} else {
			this.finalFestivalBonus = tripBonus.getFestivalBonusAmount();
			// After the cutoff, the same amounts give a final festival bonus of 100 and a final
			// trip bonus of 250; in either branch the two final figures add up to payoutAmount.
			this.finalTripBonus = tripBonus.getCwhTouchingAmount() + tripBonus.getTripBonusAmount();
		}
		this.status = tripBonus.getStatus();
		this.comments = tripBonus.getComments();
		this.creationTimestamp = completionTime.getMillis();
		this.tripCompletionTimestamp = completionTime.getMillis();
		this.startNodeType = pilotTrip.getStartNodeType();
		this.endNodeType = pilotTrip.getEndNodeType();
		// The start timestamp uses the actual start time, whereas tat is measured from the manual
		// start time.
		this.tripStartTimestamp = pilotTrip.getActualStartTime().getMillis();
		this.vehicleNo = pilotTrip.getVehicleNumber();
		this.distance = pilotTrip.getDistance();
	}
}
