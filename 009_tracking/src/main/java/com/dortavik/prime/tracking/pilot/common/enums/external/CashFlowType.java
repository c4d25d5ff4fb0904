/*
 * Direction of a cash movement, either inflow or outflow.
 */
package com.dortavik.prime.tracking.pilot.common.enums.external;

public enum CashFlowType {
    INFLOW,
    OUTFLOW
}
