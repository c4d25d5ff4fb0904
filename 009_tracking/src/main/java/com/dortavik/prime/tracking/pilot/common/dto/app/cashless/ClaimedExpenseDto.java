package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * Class to store information regarding expense's claimed on the trip
 *
 */
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"expenseId", "claimedAmount",
		"expenseType", "expenseTypeDisplayName", "expenseName", "expenseDisplayName",
		"status", "remarks", "lastUpdatedTimestamp"})))
@NoArgsConstructor
public class ClaimedExpenseDto implements Comparable<ClaimedExpenseDto> {

	// The constructor property names above must stay in this field order, since the generated
	// constructor takes the fields as declared.
	private Long expenseId;
	private Double claimedAmount;
	private String expenseType;
	private String expenseTypeDisplayName;
	private String expenseName;
	private String expenseDisplayName;
	private Status status;
	private String remarks;
	private DateTime lastUpdatedTimestamp;

	private enum Status {
		PENDING, APPROVED, REJECTED
	}

	@Override
	public int compareTo(ClaimedExpenseDto claimedExpenseDto) {
		// Orders by status alone: a REJECTED expense always sorts first and PENDING sorts before
		// APPROVED. Expenses with the same status compare equal; a missing status sorts last.
		return Integer.compare(statusRank(this.getStatus()), statusRank(claimedExpenseDto.getStatus()));
	}

	private static int statusRank(Status status) {
		if (status == null) {
			return Status.values().length;
		}
		return Status.REJECTED.equals(status) ? -1 : status.ordinal();
	}
}
