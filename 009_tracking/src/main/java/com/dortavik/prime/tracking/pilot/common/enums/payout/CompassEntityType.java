/*
 * Pairs each entity type with two strings: getEntityCode gives the constant name and toString
 * gives the processor name from NAME_CONSTANTS. String concatenation or printing of a constant
 * therefore yields the processor name, not name().
 */
package com.dortavik.prime.tracking.pilot.common.enums.payout;

public enum CompassEntityType {

    /**
     * Every processor name here equals its constant's name, so both strings match; giving a
     * constant a different processor name changes only what toString returns.
     */
    PILOT_MONTHLY_PAYOUT_EXPENSE(NAME_CONSTANTS.PILOT_MONTHLY_PAYOUT_EXPENSE),
    PILOT_TEMP_PAYOUT_EXPENSE(NAME_CONSTANTS.PILOT_TEMP_PAYOUT_EXPENSE),
    PILOT_RELAY_PAYOUT_EXPENSE(NAME_CONSTANTS.PILOT_RELAY_PAYOUT_EXPENSE),
    PILOT_BONUS_PAYOUT_EXPENSE(NAME_CONSTANTS.PILOT_BONUS_PAYOUT_EXPENSE),
    PILOT_REGULAR_PAYOUT_EXPENSE(NAME_CONSTANTS.PILOT_REGULAR_PAYOUT_EXPENSE),
    FASTAG_DEDUCTION(NAME_CONSTANTS.FASTAG_DEDUCTION),
    PRIME_CASHBOOK_REPORT(NAME_CONSTANTS.PRIME_CASHBOOK_REPORT);

    private final String entityProcessorName;

    CompassEntityType(String entityProcessorName) {
        this.entityProcessorName = entityProcessorName;
    }

    /**
     * Built from name(), so renaming a constant changes this code even when its processor name
     * stays the same.
     */
    public String getEntityCode() {
        return this.name();
    }

    /**
     * Returns the processor name: the service-locator factory (CompassIntegrationConfig) looks the
     * processor bean up by it.
     */
    @Override
    public String toString() {
        return entityProcessorName;
    }

    /**
     * Processor names returned by toString, one per constant: the bean names of the processors.
     */
    public interface NAME_CONSTANTS {
        String PILOT_MONTHLY_PAYOUT_EXPENSE = "PILOT_MONTHLY_PAYOUT_EXPENSE";
        String PILOT_TEMP_PAYOUT_EXPENSE = "PILOT_TEMP_PAYOUT_EXPENSE";
        String PILOT_RELAY_PAYOUT_EXPENSE = "PILOT_RELAY_PAYOUT_EXPENSE";
        String PILOT_BONUS_PAYOUT_EXPENSE = "PILOT_BONUS_PAYOUT_EXPENSE";
        String PILOT_REGULAR_PAYOUT_EXPENSE = "PILOT_REGULAR_PAYOUT_EXPENSE";
        String FASTAG_DEDUCTION= "FASTAG_DEDUCTION";
        String PRIME_CASHBOOK_REPORT = "PRIME_CASHBOOK_REPORT";
    }

}
