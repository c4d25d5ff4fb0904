package com.dortavik.prime.tracking.common.enums.vehicle;

public enum VehicleType {
}
