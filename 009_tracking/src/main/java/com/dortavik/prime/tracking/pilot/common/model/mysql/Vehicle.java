/*
 * Holds a vehicle's attributes in a plain object, not a JPA entity, which Jackson can fill from
 * JSON through the all-argument constructor. getFuelCapacity and the two static helpers use those
 * attributes to work out a tank capacity, a low-fuel verdict and a manufacturer check.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Unknown JSON fields are skipped instead of failing. The ConstructorProperties names must follow
 * the field declaration order, because Lombok passes constructor arguments in that order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor(onConstructor_ = {@ConstructorProperties({"vehicleNumber", "vehicleType",
        "isActive", "isFastTagWorking", "length", "manufacturer", "axleType", "containerType",
        "fuelCapacity", "owner", "ladenWeightInTon", "unLadenWeightInTon", "maxIndentCapacity"})})
public class Vehicle {

  public static final long DEFAULT_MAX_FUEL_CAPACITY = 640;

  public static String vehicleNumberKeyConstant = "vehicleNumber";

  public static String vehicleTypeConstant = "vehicleType";

  private String vehicleNumber;

  private String vehicleType;

  private Boolean isActive;

  private Boolean isFastTagWorking;

  private Integer length;

  private String manufacturer;

  private String axleType;

  private String containerType;

  private Long fuelCapacity;

  private String owner;

  private Float ladenWeightInTon;

  private Float unLadenWeightInTon;

  private Float maxIndentCapacity;

  @Override
  public String toString() {
    return vehicleNumber;
  }

  // A stored capacity is used only when it is above 600, so 600 or less falls back to the type.
  // For example, capacity 500 with a type containing TYPE_24 yields 640, and a type matching none
  // of the checks gets the default.
  public Long getFuelCapacity() {
    if (fuelCapacity != null && fuelCapacity > 600L) {
      return fuelCapacity;
    }
    // no usable stored capacity: fall back to a value based on the vehicle type
    if (vehicleType != null && vehicleType.contains("TYPE_22")) {
      return 660L;
    }

    if (vehicleType != null && vehicleType.contains("TYPE_32")) {
      return 660L;
    }

    if (vehicleType != null && vehicleType.contains("TYPE_24")) {
      return 640L;
    }

    return DEFAULT_MAX_FUEL_CAPACITY;
  }


  // A null value or type is never critical. A type containing REEFER is critical below 300 and any
  // other type below 200, so 250 is critical only for REEFER.
  public static boolean isFuelValueCritical(Float fuelValue, String vehicleType) {
    if (null == fuelValue || null == vehicleType) {
      return false;
    }
    if (vehicleType.contains("REEFER")) {
      return fuelValue < 300;
    }
    return fuelValue < 200;
  }

  public static boolean isAshokaLeylandVehicle(Vehicle vehicle) {
    if (vehicle != null && "AL".equals(vehicle.getManufacturer())) {
      return true;
    }
    return false;
  }
}
