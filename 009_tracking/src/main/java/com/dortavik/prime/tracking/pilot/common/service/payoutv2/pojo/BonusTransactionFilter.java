/*
 * Extends the payout transaction filter with the fields that select trip bonuses: bonus type,
 * identifier and trip code lists, amount bounds, an isCompassReport flag and an update-time range.
 * Instances come from childBuilder(), which sets inherited and own fields together, or from the
 * no-args constructor followed by setters; this class has no all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

/**
 * Filter of the trip bonuses. {@code bonusUIDList} and {@code partialTripCode} are
 * comma-separated lists; the amount bounds are inclusive.
 */
@Getter
@Setter
@NoArgsConstructor
public class BonusTransactionFilter extends TransactionFilter {

    private PilotBonusDisplayType bonusType;

    private String bonusUIDList;

    private String partialTripCode;

    private Double minimumBonusAmount;

    private Double maximumBonusAmount;

    private Boolean isCompassReport;

    private DateTime updatedStartDate;

    private DateTime updatedEndDate;

    /**
     * The first thirteen arguments go to TransactionFilter in the order its constructor expects,
     * and the remaining eight set the fields declared here. A new inherited field must be added
     * both to this parameter list and to the super call.
     */
    @Builder(builderMethodName = "childBuilder")
    public BonusTransactionFilter(DateTime startDate, DateTime endDate,
                                  String hubCode, PilotPayoutStatus status, String validStatusesString,
                                  String partialComment, String partialPilotCode,
                                  Boolean bankDetailsUpdated, Boolean panDetailsUpdated,
                                  Boolean isActive, String filterType, PilotPayoutTransactionType transactionType,
                                  Long pilotId, PilotBonusDisplayType bonusType, String bonusUIDList,
                                  String partialTripCode, Double minimumBonusAmount, Double maximumBonusAmount,
                                  Boolean isCompassReport, DateTime updatedStartDate, DateTime updatedEndDate) {
        super(startDate, endDate, hubCode, status, validStatusesString, partialComment, partialPilotCode, bankDetailsUpdated,
                panDetailsUpdated, isActive, filterType, transactionType, pilotId);
        this.bonusType = bonusType;
        this.bonusUIDList = bonusUIDList;
        this.partialTripCode = partialTripCode;
        this.minimumBonusAmount = minimumBonusAmount;
        this.maximumBonusAmount = maximumBonusAmount;
        this.isCompassReport = isCompassReport;
        this.updatedStartDate = updatedStartDate;
        this.updatedEndDate = updatedEndDate;
    }
}
