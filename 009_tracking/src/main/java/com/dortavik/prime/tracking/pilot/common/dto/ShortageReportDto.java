/*
 * Holds one row of a vehicle shortage report: vehicle type and number, node tracking id, expected
 * start, the entry's creation time, creator and action, end node and pilot id, with Lombok
 * supplying accessors, toString and both standard constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.io.Serializable;
import java.math.BigInteger;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ShortageReportDto  implements Serializable {

  protected String vehicleType;

  protected String vehicleNumber;

  protected BigInteger vehicleNodeTrackingId;

  protected BigInteger expectedStartTime;

  protected BigInteger createdTimestamp;

  protected BigInteger createdBy;

  protected String actionType;

  protected String endNode;

  protected BigInteger pilotId;

  /**
   * Copies all nine fields, sharing the referenced values rather than duplicating them.
   */
  public ShortageReportDto(ShortageReportDto shortageReportDto){
    pilotId = shortageReportDto.pilotId;
    vehicleType = shortageReportDto.vehicleType;
    vehicleNumber = shortageReportDto.vehicleNumber;
    vehicleNodeTrackingId = shortageReportDto.vehicleNodeTrackingId;
    expectedStartTime = shortageReportDto.expectedStartTime;
    createdTimestamp = shortageReportDto.createdTimestamp;
    createdBy = shortageReportDto.createdBy;
    actionType = shortageReportDto.actionType;
    endNode = shortageReportDto.endNode;
  }
}
