/*
 * Holds one trip transaction record linking two users, source and destination nodes, vehicle,
 * journey, duty and approval state. Lombok generates the accessors, constructors, builder and
 * toString. Jackson skips unknown JSON properties when reading it.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.ApprovalStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashFlowType;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashCategory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-arguments constructor takes fields in declaration order, so reordering or inserting
 * fields changes its parameter list for every caller.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class TripTransaction {

	private Long id;
	private String fromUserId;
	private String toUserId;
	private Long createdBy;
	private CashFlowType flowType;
	/**
	 * Instances made through the builder start this amount and systemApprovedAmount at 0.0 unless
	 * they are set, while finalApprovedAmount stays null.
	 */
	@Builder.Default
	private Double amount = 0.0;
	@Builder.Default
	private Double systemApprovedAmount = 0.0;
	private Double finalApprovedAmount;
	private CashCategory categoryName;
	private String transactionDetails;
	private Long sourceId;
	private NodeType sourceType;
	private String sourceCode;
	private Long destinationId;
	private NodeType destinationType;
	private String destinationCode;
	private String vehicleNumber;
	private Long journeyId;
	private JourneyType journeyType;
	private Boolean isValidForApproval;
	private String txnContextId;
	private Long sessionId;
	private String remarks;
	private ApprovalStatus approvalStatus;
	private Long dutyId;
	private Long emergencyAdvanceReceivedPilotId;
	private Long txnIdReconciled;
}
