/*
 * Serializable holder of a user's onboarding type and payout type, built with the Lombok builder
 * or constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
@Setter
@Getter
public class PilotInfoDto implements Serializable {

    /**
     * A fixed serialVersionUID keeps older serialized instances readable while the class stays
     * compatible; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 1654059562437L;

    private OnBoardingType onBoardingType;
    private PayoutType payoutType;
    private Long userId;

}
