/*
 * Serializable cache entry for one pilot bonus, holding its trip completion time, display type,
 * amount, key, employee code, status, comments and merge id; Lombok supplies the accessors, both
 * constructors and the builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PilotBonusCacheObject implements Serializable {

    private static final long serialVersionUID = 5668810349372764059L;

    private DateTime pilotTripCompletionTime;
    private PilotBonusDisplayType bonusType;
    private Integer payoutAmount;
    /**
     * Entry key, a type prefix plus the bonus row id, for example TB_42.
     */
    private String bonusUID;
    private String empCode;
    private PilotPayoutStatus status;
    private String comments;
    private Long wflMergeId;

    public static PilotBonusCacheObjectBuilder builder() {
        return new PilotBonusCacheObjectBuilder();
    }

}
