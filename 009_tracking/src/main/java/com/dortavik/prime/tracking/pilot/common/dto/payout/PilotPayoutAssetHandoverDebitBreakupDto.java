/*
 * Describes one debit charged to a pilot for a failed asset handover, tying the amount to a trip,
 * the asset, the vehicle and the previous hub.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import org.joda.time.DateTime;

/**
 * There are no setters and the constructor is package-private, so code outside this package can
 * set values only through builder(), and instances do not change after building.
 */
@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"tripCode", "assetHandoverId",
                                                                "assetName", "assetHandoverFailureTimestamp",
                                                                "vehicleNumber", "previousHub", "amount"
                                                               }
)))
public class PilotPayoutAssetHandoverDebitBreakupDto {

    private String tripCode;
    private Long assetHandoverId;
    private String assetName;
    private DateTime assetHandoverFailureTimestamp;
    private String vehicleNumber;
    private String previousHub;
    // The amount is an Integer here, while the cashbook debit breakup holds a Double.
    private Integer amount;
}
