/*
 * Defines the abstract base for payout reference payloads, which Jackson turns into a concrete
 * subclass by reading the JSON's existing "referenceType" value and matching it against the
 * subtype names listed below. Because the type id is visible, that same value is also stored in
 * the referenceType field, so subclasses mapped under several names still keep which name they
 * came from. When writing, no extra type id is added, so the referenceType field must be set
 * before serializing. Otherwise the JSON has no type name and reading it back into this abstract
 * type fails.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.IncentiveDoubleDriverDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.IncentiveSectionHardshipDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * Lombok's equals and hashCode here compare only referenceType and onBoardingType, the two fields
 * declared in this class.
 */
@ToString
@EqualsAndHashCode
@Setter
@Getter
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "referenceType",
        visible = true)
@JsonSubTypes({
        // Some classes serve several names: PayoutReferenceDto for CARRY_FORWARD and OVERFLOW,
        // IncentiveTatDto for INCENTIVE_TAT and UNS_BONUS, and IncentiveDutyDto for four names.
        // The deserialized referenceType field is what tells these apart. By default Jackson
        // rejects a name not listed here.
        @JsonSubTypes.Type(value = PayoutPilotDutyDto.class, name = "PILOT_DUTY")
        , @JsonSubTypes.Type(value = PayoutCashbookDebitDto.class, name = "DUTY_CASHBOOK_DEBIT")
        , @JsonSubTypes.Type(value = PayoutRestDto.class, name = "DUTY_REST")
        , @JsonSubTypes.Type(value = PayoutReferenceDto.class, name = "CARRY_FORWARD")
        , @JsonSubTypes.Type(value = PayoutReferenceDto.class, name = "OVERFLOW")
        , @JsonSubTypes.Type(value = IncentiveTatDto.class, name = "INCENTIVE_TAT")
        , @JsonSubTypes.Type(value = IncentiveOnTimeReportDto.class, name = "INCENTIVE_ON_TIME_REPORT")
        , @JsonSubTypes.Type(value = IncentiveMileageDto.class, name = "INCENTIVE_MILEAGE")
        , @JsonSubTypes.Type(value = IncentiveNightAllowanceDto.class, name = "INCENTIVE_NIGHT_ALLOWANCE")
        , @JsonSubTypes.Type(value = PayoutUploadComponentDto.class, name = "PAYOUT_UPLOAD_COMPONENT")
        , @JsonSubTypes.Type(value = IncentiveDutyDto.class,name = "BASE_PAYOUT")
        , @JsonSubTypes.Type(value = IncentiveDutyDto.class,name = "CITY_ALLOWANCE")
        , @JsonSubTypes.Type(value = IncentiveDutyDto.class,name = "HIRING_BONUS")
        , @JsonSubTypes.Type(value = IncentiveFestivalDto.class,name = "FESTIVAL_INCENTIVE")
        , @JsonSubTypes.Type(value = CovidBonusDto.class,name = "COVID_BONUS")
        , @JsonSubTypes.Type(value = IncentiveDutyDto.class,name = "WEEKEND_INCENTIVE")
        , @JsonSubTypes.Type(value = IncentiveTatDto.class,name = "UNS_BONUS")
        , @JsonSubTypes.Type(value = IncentiveTotalDistanceDto.class,name = "TOTAL_DISTANCE_DRIVEN")
        , @JsonSubTypes.Type(value = IncentiveDoubleDriverDto.class,name = "DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER")
        , @JsonSubTypes.Type(value = IncentiveBeatExtensionDto.class,name = "BEAT_EXTENSION")
        , @JsonSubTypes.Type(value = IncentiveAllocatedRestDto.class,name = "AVAILABILITY_BEFORE_ALLOCATED_REST")
        , @JsonSubTypes.Type(value = IncentiveDutyHardshipDto.class,name = "DUTY_HARDSHIP")
        , @JsonSubTypes.Type(value = IncentiveClientWareHouseDto.class,name = "CWH_BONUS")
        , @JsonSubTypes.Type(value = IncentiveSectionHardshipDto.class,name = "SECTION_HARDSHIP")
        , @JsonSubTypes.Type(value = DeductionLateReportingDto.class,name = "LATE_REPORTING")
        , @JsonSubTypes.Type(value = DeductionVehicleDenialDto.class,name = "VEHICLE_DENIAL")
        , @JsonSubTypes.Type(value = DeductionNotReportedDto.class,name = "NOT_REPORTED")
        , @JsonSubTypes.Type(value = IncentiveTyreCareDto.class,name="TYRE_CARE")
        , @JsonSubTypes.Type(value = DeductionSecurityDepositDto.class,name="SECURITY_DEPOSIT")
        , @JsonSubTypes.Type(value = IncentivePerDayHardshipDto.class,name="PER_DAY_HARDSHIP")
        , @JsonSubTypes.Type(value = IncentiveSectionBonusDto.class ,name = "SECTION_BONUS")

})

public abstract class ReferenceData implements Serializable {

    // Holds the type id read by Jackson, so each subtype name above must also match a
    // ReferenceType constant for this field to bind.
    private ReferenceType referenceType;
    // Onboarding type carried with every reference, independent of which subtype is chosen.
    private OnBoardingType onBoardingType;

}
