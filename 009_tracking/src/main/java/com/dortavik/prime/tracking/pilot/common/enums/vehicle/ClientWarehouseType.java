/*
 * Client warehouse roles, each tagged with an order number: origin 0, touching 1, destination 2.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum ClientWarehouseType {
    ORIGIN(0), TOUCHING(1), DESTINATION(2);

    private final int order;

    ClientWarehouseType(int order) {
        this.order = order;
    }

}
