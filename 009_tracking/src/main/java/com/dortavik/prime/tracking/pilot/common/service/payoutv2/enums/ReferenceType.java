package com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;

/**
 * Constructor flags are, in order: regular, temp, relay, incentive, tripLevel. For example,
 * FESTIVAL_INCENTIVE(true, false, true, true, false) applies to regular and relay pilots and
 * counts as an incentive.
 */
public enum ReferenceType {

    // The reference is valid for temp pilots only
    PILOT_DUTY(false, true, false, false, false),

    // The reference is valid for temp pilots only
    DUTY_CASHBOOK_DEBIT(false, true, false, false, false),

    // The reference is valid for temp pilots only
    DUTY_REST(false, true, false, false, false),

    // The reference is valid for regular/temp/relay pilots only
    CARRY_FORWARD(true, true, true, false, false),

    // The reference is valid for regular/temp/relay pilots only
    OVERFLOW(true, true, true, false, false),

    // The reference is valid for regular/temp/relay pilots only
    PAYOUT_UPLOAD_COMPONENT(true, true, true, false, false),

    // The reference is valid for regular/temp/relay pilots only
    INCENTIVE_ON_TIME_REPORT(true, true, true, true, true),

    // The reference is valid for regular/temp/relay pilots only
    INCENTIVE_NIGHT_ALLOWANCE(true, true, true, true, true),

    // The reference is valid for regular/temp/relay pilots only
    INCENTIVE_TAT(true, true, true, true, true),

    // The reference is valid for regular/temp/relay pilots only
    INCENTIVE_MILEAGE(true, true, true, true, true),

    // The reference is valid for relay pilots only
    BASE_PAYOUT(false, false, true, true, false),

    // The reference is valid for relay pilots only
    CITY_ALLOWANCE(false, false, true, false, false),

    // The reference is valid for relay pilots only
    HIRING_BONUS(false, false, true, false, false),

    // The reference is valid for regular/relay pilots only
    FESTIVAL_INCENTIVE(true, false, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    COVID_BONUS(true, true, true, true, false),

    // The reference is valid for regular/relay pilots only
    WEEKEND_INCENTIVE(true, false, true, true, false),

    // The reference is valid for regular/relay pilots only
    UNS_BONUS(true, false, true, true, false),

    // The reference is valid for regular/relay pilots only
    TOTAL_DISTANCE_DRIVEN(true, false, true, true, false),

    // The reference is valid for regular/relay pilots only
    DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER(true, false, true, true, false),

    // The reference is valid for regular/relay pilots only
    AVAILABILITY_BEFORE_ALLOCATED_REST(true, false, true, true, false),

    // The reference is valid for regular/relay pilots only
    BEAT_EXTENSION(true, false, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    DUTY_HARDSHIP(true, true, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    PER_DAY_HARDSHIP(true, true, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    CWH_BONUS(true, true, true, true, false),

    // The reference is valid for regular/relay pilots only
    SECTION_HARDSHIP(true, false, true, true, false),

    // The reference is valid for regular/relay pilots only
    SECTION_BONUS(true, false, true, true, false),

    // The reference is valid for regular/relay pilots only
    LATE_REPORTING(true, false, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    VEHICLE_DENIAL(true, true, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    NOT_REPORTED(true, true, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    TYRE_CARE(true, true, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    SECURITY_DEPOSIT(true, true, true, true, false),

    // The reference is valid for regular/relay pilots only
    PERF(true, false, true, true, false),

    // The reference is valid for regular/relay pilots only
    ADVANCE(true, false, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    BONUS_EARNED(true, true, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    BONUS_LOST(true, true, true, true, false),

    // The reference is valid for regular/temp/relay pilots only
    MILEAGE_LOST(true, true, true, true, false);

    // This field specifies if the reference type is valid for Regular pilots
    private final boolean regular;

    // This field specifies if the reference type is valid for Temp pilots
    private final boolean temp;

    // This field specifies if the reference type is valid for Relay pilots
    private final boolean relay;

    // This field specifies if the reference type is an incentive like bonus, mileage etc.
    private final boolean incentive;

    // This field specifies if the reference type is at trip level
    private final boolean tripLevel;

    /**
     * All five parameters are booleans, so swapping arguments in a constant still compiles but
     * silently changes eligibility.
     */
    ReferenceType(boolean regular, boolean temp, boolean relay, boolean incentive, boolean tripLevel) {
        this.regular = regular;
        this.temp = temp;
        this.relay = relay;
        this.incentive = incentive;
        this.tripLevel = tripLevel;
    }

    /**
     * Resolves an event type to a reference type. An exact constant name wins; otherwise three
     * event names are mapped, and every other string resolves to PILOT_DUTY. A null eventType
     * throws a NullPointerException from the switch, because only the valueOf failure is caught.
     */
    public static ReferenceType getReferenceTypeFomEventType(String eventType) {
        ReferenceType type = null;
        // valueOf throws for names that are not constants. That exception is swallowed here so the
        // switch can map the name instead.
        try {
            type = ReferenceType.valueOf(eventType);
        } catch (Exception e) {
            // do nothing
        }
        if (null == type) {
            switch (eventType) {
                case "PILOT_DUTY_END":
                    type = PILOT_DUTY;
                    break;
                case "PILOT_CASHBOOK_DEBIT":
                    type = DUTY_CASHBOOK_DEBIT;
                    break;
                case "DUTY_REST_COMPLETION":
                    type = DUTY_REST;
                    break;
                // Unrecognized event types never fail; they fall back to PILOT_DUTY.
                default:
                    type = PILOT_DUTY;
                    break;
            }
        }
        return type;
    }

    /**
     * Returns false for null or for any onboarding type other than TEMP, REGULAR or RELAY.
     * Comparing with the constant first avoids a NullPointerException on null.
     */
    public boolean isValid(OnBoardingType onBoardingType) {
        if (OnBoardingType.TEMP.equals(onBoardingType)) {
            return isTemp();
        } else if (OnBoardingType.REGULAR.equals(onBoardingType)) {
            return isRegular();
        } else if (OnBoardingType.RELAY.equals(onBoardingType)) {
            return isRelay();
        }
        return false;
    }

    public boolean isRegular() {
        return regular;
    }

    public boolean isTemp() {
        return temp;
    }

    public boolean isRelay() {
        return relay;
    }

    /**
     * False for the duty, cashbook, rest, carry-forward, overflow, upload, city allowance and
     * hiring bonus types. True for the rest, including BASE_PAYOUT.
     */
    public boolean isIncentive() {
        return incentive;
    }

    /**
     * True only for INCENTIVE_ON_TIME_REPORT, INCENTIVE_NIGHT_ALLOWANCE, INCENTIVE_TAT and
     * INCENTIVE_MILEAGE.
     */
    public boolean isTripLevel() {
        return tripLevel;
    }
}
