/*
 * Seventeen expense kinds; declaration order fixes each constant's ordinal, so adding new
 * constants only at the end keeps existing ordinals unchanged.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

/**
 * Types of Expenses in PRIME
 */
public enum ExpenseType {

    TOLL, GREEN_TAX_EMPTY, GREEN_TAX_LOADED, RTO, BORDER, LOADING_UNLOADING, OTHER_EXPENSES, EMERGENCY_ADVANCE, ESTIMATED_EXPENSES,
    MONTHLY_THIRTY_DAYS, MONTHLY_MONTH_END, FIXED, NO_EXPENSE, LR_CHARGES, TARPAULIN, WEIGH_BRIDGE, ADDITIONAL_FUND

}
