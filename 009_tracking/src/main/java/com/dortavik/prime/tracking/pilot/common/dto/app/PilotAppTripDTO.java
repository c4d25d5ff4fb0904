/*
 * Holds one trip as the pilot app lists it: vehicle, commodity nature, start and end times and
 * nodes, distance, and TAT and mileage ratings with colours and good flags.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter @Setter
public class PilotAppTripDTO {

  private Long id;
  private String vehicleNumber;
  private String vehicleType;
  private String displayVehicleType;
  private CommodityNature commodityNature;
  private DateTime startTime;
  private DateTime endTime;
  private Long startNodeId;
  private NodeType startNodeType;
  private Long endNodeId;
  private NodeType endNodeType;
  private Double distance;
  private Double tatRating;
  private String tatColor;
  private Boolean tatPerformaceGood;
  private Double mileageRating;
  private String mileageColor;
  private Boolean mileagePerformanceGood;

  /**
   * A new instance reads FALSE for both flags rather than null until a setter changes them.
   */
  private Boolean calculationComplete = Boolean.FALSE;
  private Boolean dryRun = Boolean.FALSE;

  // The single-axle variant is reported as the plain TYPE_32
  public void setVehicleType(String vehicleType) {
    // The literal is compared first, so a null argument does not throw and is stored as null; for
    // example "TYPE_32_SINGLE_AXLE" is read back as "TYPE_32", so the getter can return a value
    // other than the one set.
    if ("TYPE_32_SINGLE_AXLE".equals(vehicleType)) {
      this.vehicleType = "TYPE_32";
    } else {
      this.vehicleType = vehicleType;
    }
  }

}
