/*
 * Direction of a cash movement: money coming in or going out.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.cash;

public enum  CashFlowType {
    INFLOW,
    OUTFLOW;
}
