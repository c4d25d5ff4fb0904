/*
 * Extends the fuelling guidance of FuellingInfoDTO with the pump's address, vendor name, fuel
 * price and distance, without inheriting from it: the ten shared fields are duplicated here. A
 * FuellingInfoDTO is lifted into this class by the copy constructor, while the builder and
 * ConstructorProperties-based creation use the all-args constructor. Unknown JSON properties are
 * ignored, so payloads with extra keys still read.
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
public class FuellingInfoDTOV2 implements Serializable {
    private static final long serialVersionUID = 1654059958448L;
    Float currentFuelLevel;
    Float recommendedFuelQty;
    Integer recommendedSoltronNumber;
    private Boolean isAirTopupRecommended;
    /**
     * Defaults to false; with the no-args constructor and no fullTank value set, it stays false.
     */
    private boolean fullTank = false;
    Float pilotFuelDetectedQty;
    Integer pilotSoltronDetectedQty;
    private Boolean pilotDetectedAirTopup;

    Long fuelPumpId;
    PaymentMode paymentMode;

    /**
     * These four fields have no counterpart in FuellingInfoDTO and are passed separately to both
     * constructors.
     */
    String address;
    String vendorName;
    Double fuelPrice;
    Double distance;

    /**
     * Copies each of the ten shared fields from the given DTO and takes the four extra ones as
     * arguments; a null fuellingInfoDTO throws NullPointerException on the first getter call.
     * References are copied, so the boxed numbers and the enum are shared, and these types are
     * immutable.
     */
    public FuellingInfoDTOV2(FuellingInfoDTO fuellingInfoDTO, String address, String vendorName, Double fuelPrice,
                             Double distance) {
        this.currentFuelLevel = fuellingInfoDTO.getCurrentFuelLevel();
        this.recommendedFuelQty = fuellingInfoDTO.getRecommendedFuelQty();
        this.recommendedSoltronNumber = fuellingInfoDTO.getRecommendedSoltronNumber();
        this.isAirTopupRecommended = fuellingInfoDTO.getIsAirTopupRecommended();
        // isFullTank is the Lombok getter name for the primitive boolean, while the Boolean fields
        // use get-prefixed getters.
        this.fullTank = fuellingInfoDTO.isFullTank();
        this.pilotFuelDetectedQty = fuellingInfoDTO.getPilotFuelDetectedQty();
        this.pilotSoltronDetectedQty = fuellingInfoDTO.getPilotSoltronDetectedQty();
        this.pilotDetectedAirTopup = fuellingInfoDTO.getPilotDetectedAirTopup();
        this.fuelPumpId = fuellingInfoDTO.getFuelPumpId();
        this.paymentMode = fuellingInfoDTO.getPaymentMode();
        this.address = address;
        this.vendorName = vendorName;
        this.fuelPrice = fuelPrice;
        this.distance = distance;
    }

    /**
     * Full constructor behind the builder and ConstructorProperties-based creation. The names must
     * match the parameter order, with the four new names after the ten shared ones, which keep the
     * same order as in FuellingInfoDTO.
     */
    @Builder
    @ConstructorProperties(value = { "currentFuelLevel",
            "recommendedFuelQty",
            "recommendedSoltronNumber",
            "isAirTopupRecommended",
            "fullTank",
            "pilotFuelDetectedQty",
            "pilotSoltronDetectedQty",
            "pilotDetectedAirTopup",
            "fuelPumpId",
            "paymentMode",
            "address",
            "vendorName",
            "fuelPrice",
            "distance" })
    public FuellingInfoDTOV2(final Float currentFuelLevel,
                             final Float recommendedFuelQty, final Integer recommendedSoltronNumber,
                             final Boolean isAirTopupRecommended, final boolean fullTank,
                             final Float pilotFuelDetectedQty, final Integer pilotSoltronDetectedQty,
                             final Boolean pilotDetectedAirTopup, final Long fuelPumpId,
                             final PaymentMode paymentMode, final String address, final String vendorName, final Double fuelPrice, final Double distance) {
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
        this.address = address;
        this.vendorName = vendorName;
        this.fuelPrice = fuelPrice;
        this.distance = distance;
    }
}
