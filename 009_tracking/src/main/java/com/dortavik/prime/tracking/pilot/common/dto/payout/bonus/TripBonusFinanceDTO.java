/*
 * Builds one payment row for a pilot's trip bonus, laid out as the columns of a bank transfer
 * file. Most columns are fixed defaults set at declaration. The constructor fills the date, amount
 * and the beneficiary's name and bank details. It also stores the employee code, the first
 * activity id and the PAN in the enrichment and debit narration columns.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Getter
@Setter
@ToString
public class TripBonusFinanceDTO {

	private String clientCode = "ACMECO";

	private String productCode = "RPAY";

	private String paymentType = "NEFT";

	private String paymentRefNo = "";

	private String paymentDate;

	private String drAcNo = "DEBIT_ACCOUNT_NUMBER";

	private Integer amount;

	private String beneficiaryCode = "";

	private String beneficiaryName;

	private String ifscCode;

	private String beneficiaryAccountNumber;

	private String beneficiaryEmail = "";

	private String beneficiaryMobile = "";

	private String debitNarration;

	private String creditNarration = "Monthly Payment  by Acmeco Services.";

	private String enrichment_1;

	private Long enrichment_2;

	public TripBonusFinanceDTO(TripBonus tripBonus, User pilot, PilotBankDetailsDto pilotBankDetailsDto) {
		// The payment date is the day of construction in the Asia/Kolkata zone, not a date taken
		// from the trip, formatted as day/month/year.
		DateTime timeNow = new DateTime(DateTimeZone.forID("Asia/Kolkata"));
		this.paymentDate = timeNow.toString("dd/MM/YYYY");
		// Uses the stored total bonus as is, without recomputing it from the components.
		this.amount = tripBonus.getTotalBonus();
		this.beneficiaryName = pilot.getFirstName();
		this.beneficiaryAccountNumber = ExcelUtils.preventTextToNumberConversion(pilotBankDetailsDto
				.getBankAccountNumber());
		this.ifscCode = pilotBankDetailsDto.getIfscCode();
		this.enrichment_1 = pilot.getEmpCode();
		this.enrichment_2 = tripBonus.getFirstActivityId();
		// The debit narration column carries the pilot's PAN number.
		this.debitNarration = pilotBankDetailsDto.getPancardNumber();
	}

}
