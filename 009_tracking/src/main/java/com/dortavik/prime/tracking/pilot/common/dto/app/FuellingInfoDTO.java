/*
 * Serializable snapshot of fuelling guidance: the current fuel level, the recommended fuel
 * quantity, soltron number and air top-up, what the pilot was detected to have filled, and the
 * pump id and payment mode. Unknown JSON properties are skipped when reading.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.PaymentMode;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.beans.ConstructorProperties;
import java.io.Serializable;

@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuellingInfoDTO implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it stops previously serialized instances
     * from deserializing.
     */
    private static final long serialVersionUID = 1654059911002L;
    Float currentFuelLevel;
    Float recommendedFuelQty;
    Integer recommendedSoltronNumber;
    private Boolean isAirTopupRecommended;
    /**
     * Primitive, so it reads false when absent, unlike the nullable Boolean flags around it.
     */
    private boolean fullTank = false;
    Float pilotFuelDetectedQty;
    Integer pilotSoltronDetectedQty;
    private Boolean pilotDetectedAirTopup;

    Long fuelPumpId;
    PaymentMode paymentMode;

    /**
     * Both the builder and the ConstructorProperties-based creation go through this constructor,
     * so the names list must stay in the same order as the parameters.
     */
    @Builder
    @ConstructorProperties(value = {"currentFuelLevel", "recommendedFuelQty", "recommendedSoltronNumber", "isAirTopupRecommended", "fullTank", "pilotFuelDetectedQty", "pilotSoltronDetectedQty", "pilotDetectedAirTopup", "fuelPumpId", "paymentMode"})
    public FuellingInfoDTO(final Float currentFuelLevel, final Float recommendedFuelQty, final Integer recommendedSoltronNumber, final Boolean isAirTopupRecommended, final boolean fullTank, final Float pilotFuelDetectedQty, final Integer pilotSoltronDetectedQty, final Boolean pilotDetectedAirTopup, final Long fuelPumpId, final PaymentMode paymentMode) {
        this.currentFuelLevel = currentFuelLevel;
        this.recommendedFuelQty = recommendedFuelQty;
        this.recommendedSoltronNumber = recommendedSoltronNumber;
        this.isAirTopupRecommended = isAirTopupRecommended;
        this.fullTank = fullTank;
        this.pilotFuelDetectedQty = pilotFuelDetectedQty;
        this.pilotSoltronDetectedQty = pilotSoltronDetectedQty;
        this.pilotDetectedAirTopup = pilotDetectedAirTopup;
        this.fuelPumpId = fuelPumpId;
        this.paymentMode = paymentMode;
    }
}
