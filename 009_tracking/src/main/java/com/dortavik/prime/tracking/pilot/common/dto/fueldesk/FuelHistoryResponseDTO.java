/*
 * Pairs two fuel-history views in one response: the vendor portal's billed quantity, amount, price
 * and bill ids, and the vehicle-tracking record of pump, journey and fueling status. Each nested
 * class is a plain Lombok bean whose all-args constructor carries ConstructorProperties names.
 */
package com.dortavik.prime.tracking.pilot.common.dto.fueldesk;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"vendorPortalFuelHistoryDTO",
    "vehicleTrackingFuelHistoryDTO"})))
@NoArgsConstructor
@ToString
public class FuelHistoryResponseDTO {

  private VendorPortalFuelHistoryDTO vendorPortalFuelHistoryDTO;
  private VehicleTrackingFuelHistoryDTO vehicleTrackingFuelHistoryDTO;

  @Getter
  @Setter
  @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"fuelQty", "amount", "price",
      "fuelBillIds", "fntId"})))
  @NoArgsConstructor
  @ToString
  public static class VendorPortalFuelHistoryDTO {

    private Double fuelQty;
    private Double amount;
    private Double price;
    private List<Long> fuelBillIds;
    private Long fntId;
  }

  @Getter
  @Setter
  @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "fuelPumpId",
      "fuelPumpCode", "fuelPumpName", "fuelPumpAddress", "vehicleNumber", "journeyType",
      "journeyId", "vntId", "pilotId", "fuelingStatus"})))
  @NoArgsConstructor
  @ToString
  public static class VehicleTrackingFuelHistoryDTO {

    private Long id;
    private Long fuelPumpId;
    private String fuelPumpCode;
    private String fuelPumpName;
    private String fuelPumpAddress;
    private String vehicleNumber;
    private String journeyType;
    private Long journeyId;
    private Long vntId;
    private Long pilotId;
    // FuelingStatus has no import, so it must resolve from this same package.
    private FuelingStatus fuelingStatus;
  }
}
