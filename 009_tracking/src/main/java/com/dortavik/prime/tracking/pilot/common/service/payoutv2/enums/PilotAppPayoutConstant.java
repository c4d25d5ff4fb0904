/*
 * Supplies the labels and messages of the pilot payout screens as configurable text. Every
 * constant carries a String JavaType and an English default. value() passes the base
 * PILOT_APP_PAYOUT_CONSTANT, the constant's name(), that type and that default to the shared
 * CacheablePrimePropertyService, and the typed accessors cast its result. The nested Spring
 * component assigns that service to every constant once its own injection finishes. A lookup made
 * before then dereferences a null field and throws NullPointerException. Because name() is the
 * lookup key, renaming a constant changes which property is read.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.IProperty;

import java.util.EnumSet;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public enum PilotAppPayoutConstant implements IProperty {

    /**
     * Every constant here is typed String with a text default, so stringValue is the matching
     * accessor; the other typed accessors would fail to cast a String.
     */
    HOURLY_PAYOUT_TYPE_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Hourly Payout"),
    MONTHLY_PAYOUT_TYPE_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Monthly Payout"),
    RELAY_PAYOUT_TYPE_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Relay Payout"),
    /**
     * Key names and default texts do not track each other: DUTY_COMPLETION_TIME_TEXT falls back to
     * "Round Trip Completion Time", while the lookup itself uses the constant name.
     */
    DUTY_COMPLETION_TIME_TEXT(TypeFactory.defaultInstance().constructType(String.class),
        "Round Trip Completion Time"),
    /**
     * PROCESSED_TEXT and UNPROCESSED_TEXT fall back to "Received" and "Outstanding", words
     * unrelated to their keys, so searching for the displayed word will not find the constant.
     */
    PROCESSED_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Received"),
    UNPROCESSED_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Outstanding"),
    DUTY_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Round Trip"),
    TRIP_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Trip"),
    /**
     * This default contains a %s format specifier; String.format with the argument "June" turns it
     * into "June's Total Amount".
     */
    HEADER_TEXT(TypeFactory.defaultInstance().constructType(String.class), "%s's Total Amount"),
    TOTAL_AMOUNT_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Total Amount"),
    EMPTY_PROCESSED_LIST(TypeFactory.defaultInstance().constructType(String.class),
        "Payouts are yet to be processed"),
    EMPTY_UNPROCESSED_LIST(TypeFactory.defaultInstance().constructType(String.class),
        "No payouts are pending"),
    DUTY_HOURS(TypeFactory.defaultInstance().constructType(String.class), "Round Trip Duration"),
    REST_HOURS(TypeFactory.defaultInstance().constructType(String.class), "Rest Duration"),
    RELAY_HEADER_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Total Earnings"),
    UNS_BONUS(TypeFactory.defaultInstance().constructType(String.class), "UNS"),
    MILEAGE_ADHERENCE(TypeFactory.defaultInstance().constructType(String.class), "Mileage"),
    TAT_ADHERENCE(TypeFactory.defaultInstance().constructType(String.class), "TAT"),
    COVID_BONUS(TypeFactory.defaultInstance().constructType(String.class), "Covid Relief Bonus"),
    TYRE_CARE(TypeFactory.defaultInstance().constructType(String.class), "Tyre Care"),
    CWH_BONUS(TypeFactory.defaultInstance().constructType(String.class), "Cwh Bonus"),
    /**
     * This key and NEW_PAYOUT_YET_TO_BE_PROCESSED are separate, with different texts, so editing
     * one property leaves the other unchanged.
     */
    PAYOUT_YET_TO_BE_PROCESSED(TypeFactory.defaultInstance().constructType(String.class),
        "Payout for this duty is being generated and will be processed in 24 hours"),
    BONUS_EARNED(TypeFactory.defaultInstance().constructType(String.class), "Earned"),
    BONUS_LOST(TypeFactory.defaultInstance().constructType(String.class), "Bonus lost"),
    /**
     * SECURITY_DEPOSIT falls back to "DEPOSIT" and DEPOSIT to "Deposit"; these are distinct keys
     * whose texts differ only in case.
     */
    SECURITY_DEPOSIT(TypeFactory.defaultInstance().constructType(String.class), "DEPOSIT"),
    BALANCE(TypeFactory.defaultInstance().constructType(String.class), "Closing Balance"),
    EMPTY_SECURITY_LIST(TypeFactory.defaultInstance().constructType(String.class),
        "Transactions done on your code will be visible here"),
    DEPOSIT(TypeFactory.defaultInstance().constructType(String.class), "Deposit"),
    PAYOUT(TypeFactory.defaultInstance().constructType(String.class), "PAYOUT"),
    NET_PAYOUT(TypeFactory.defaultInstance().constructType(String.class), "NET PAYOUT"),
    KMS(TypeFactory.defaultInstance().constructType(String.class), "KMs"),
    DUTIES(TypeFactory.defaultInstance().constructType(String.class), "DUTIES"),
    ON_TIME_REPORTING(TypeFactory.defaultInstance().constructType(String.class), "ON TIME REPORTING"),
    DUTY_ACCEPT(TypeFactory.defaultInstance().constructType(String.class), "DUTY ACCEPTED"),
    HOURS(TypeFactory.defaultInstance().constructType(String.class), "HOURS"),
    DUTIES_LIST(TypeFactory.defaultInstance().constructType(String.class), "Duties"),
    DUTY_ID(TypeFactory.defaultInstance().constructType(String.class), "Duty ID"),
    TRANSACTION_ID(TypeFactory.defaultInstance().constructType(String.class), "Txn Id"),
    EARNING(TypeFactory.defaultInstance().constructType(String.class), "Earning"),
    CWH_COVERED(TypeFactory.defaultInstance().constructType(String.class), "CWH VISITS"),
    ON_TIME(TypeFactory.defaultInstance().constructType(String.class), "ON TIME"),
    DUTY_TRANSACTIONS(TypeFactory.defaultInstance().constructType(String.class), "Duty Transactions"),
    ADJUSTMENTS(TypeFactory.defaultInstance().constructType(String.class), "Deduction & Adjustments"),
    DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER(TypeFactory.defaultInstance().constructType(String.class),
        "Driving hardship"),
    FESTIVAL_INCENTIVE(TypeFactory.defaultInstance().constructType(String.class), "Festival"),
    HIRING_BONUS(TypeFactory.defaultInstance().constructType(String.class), "Joining"),
    NIGHT_DUTY(TypeFactory.defaultInstance().constructType(String.class), "Night Duty"),
    ON_TIME_DUTY_REPORTING_BONUS(TypeFactory.defaultInstance().constructType(String.class), "On-time reporting"),
    WEEKEND_INCENTIVE(TypeFactory.defaultInstance().constructType(String.class), "Weekend"),
    /**
     * SECTION_HARDSHIP falls back to "Trip hardship" while SECTION_BONUS falls back to "Section
     * Hardship", so a default's wording cannot be inferred from its key.
     */
    SECTION_HARDSHIP(TypeFactory.defaultInstance().constructType(String.class), "Trip hardship"),
    SECTION_BONUS(TypeFactory.defaultInstance().constructType(String.class), "Section Hardship"),
    ADVANCE(TypeFactory.defaultInstance().constructType(String.class), "Advance"),
    PENALTY(TypeFactory.defaultInstance().constructType(String.class), "Penalty"),
    LATE_REPORTING_PENALTY(TypeFactory.defaultInstance().constructType(String.class), "Late reporting"),
    VEHICLE_DENIAL_PENALTY(TypeFactory.defaultInstance().constructType(String.class), "Vehicle denial"),
    NOT_REPORTED(TypeFactory.defaultInstance().constructType(String.class), "No reporting"),
    NEW_PAYOUT_YET_TO_BE_PROCESSED(TypeFactory.defaultInstance().constructType(String.class),
        "The payout is being calculated and will be processed soon"),
    NO_PAYOUT_GENERATED(TypeFactory.defaultInstance().constructType(String.class),
        "There are no duties eligible for payout this month"),
    PAYOUT_VISIBLE_ONCE_PROCESSED(TypeFactory.defaultInstance().constructType(String.class),
        "The Payout will be visible here once processed"),
    /**
     * Unlike HEADER_TEXT, this default ends with "due to" and has no format specifier, so the text
     * itself has no slot for a reason.
     */
    PAYOUT_ON_HOLD(TypeFactory.defaultInstance().constructType(String.class),
        "The payout for this duty is on HOLD due to"),
    MILEAGE_LOST(TypeFactory.defaultInstance().constructType(String.class), "Mileage Lost"),
    DEDUCTIONS(TypeFactory.defaultInstance().constructType(String.class), "DEDUCTIONS"),
    WALLET_SETTLED(TypeFactory.defaultInstance().constructType(String.class), "WALLET SETTLED"),
    EARNING_ON_CART(TypeFactory.defaultInstance().constructType(String.class), "EARNING"),
    MONTHLY_SUMMARY_NOT_GENERATED(TypeFactory.defaultInstance().constructType(String.class),
        "The monthly summary will be available once the payout for all duties of this month is processed"),
    /**
     * The semicolon ends the constant list; a new label goes before it, with a String JavaType so
     * that stringValue stays the matching accessor.
     */
    MONTHLY_SUMMARY_TEXT(TypeFactory.defaultInstance().constructType(String.class), "Monthly Summary");

    /**
     * This is the java type of the value returned by property service
     */
    private final JavaType javaType;

    /**
     * This is the default value that will be returned by property service when property value is not available
     */
    private final Object defaultValue;

    /**
     * This is the prime property service injected to this enum
     */
    private CacheablePrimePropertyService propertyService;

    /**
     * @param javaType     of the value returned by property
     * @param defaultValue returned by property when value is not available
     * @param <T>          type of the value returned by property
     */
    <T> PilotAppPayoutConstant(JavaType javaType, T defaultValue) {
        // Both fields are final and are set once per constant when the enum class initialises.
        this.javaType = javaType;
        this.defaultValue = defaultValue;
    }

    /**
     * This base differs from PayoutConstant's PAYOUT_CONSTANT, and value() passes it together with
     * name(), so the two enums' keys are looked up under separate bases.
     */
    @Override
    public PrimePropertyName getBase() {
        return PrimePropertyName.PILOT_APP_PAYOUT_CONSTANT;
    }

    /**
     * All typed accessors here only cast value(); because every default is a String,
     * dateTimeValue, integerValue and the others throw ClassCastException whenever the service
     * returns a String.
     */
    @Override
    public DateTime dateTimeValue() {
        return (DateTime) value();
    }

    @Override
    public Integer integerValue() {
        return (Integer) value();
    }

    @Override
    public Long longValue() {
        return (Long) value();
    }

    @Override
    public Boolean booleanValue() {
        return (Boolean) value();
    }

    /**
     * The one accessor that matches these String-typed constants; a null from the service passes
     * through the cast as null.
     */
    @Override
    public String stringValue() {
        return (String) value();
    }

    @Override
    public Double doubleValue() {
        return (Double) value();
    }

    @Override
    public Float floatValue() {
        return (Float) value();
    }

    /**
     * Each call re-queries the service; nothing is cached in the enum itself.
     */
    public Object value() {
        return propertyService
            .getValue(getBase(), name(), getJavaType(), getDefaultValue());
    }

    public JavaType getJavaType() {
        return javaType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns null until postConstruct of the nested injector has run.
     */
    public CacheablePrimePropertyService getPropertyService() {
        return propertyService;
    }

    /**
     * Spring creates this nested bean, fills cacheablePrimePropertyService, then calls
     * postConstruct; being inside the enum is what lets it write the private propertyService
     * field.
     */
    @Component
    public static class CacheablePrimePropertyServiceInjector {

        @Autowired
        private CacheablePrimePropertyService cacheablePrimePropertyService;

        @PostConstruct
        public void postConstruct() {
            // Every constant is visited, so all labels share the same service instance through a
            // plain write to each constant's field.
            for (PilotAppPayoutConstant payoutConstantElement : EnumSet.allOf(PilotAppPayoutConstant.class)) {
                payoutConstantElement.propertyService = cacheablePrimePropertyService;
            }
        }

    }
}
