/*
 * Holds one record's ids, vehicle and trip codes, hub, route endpoints and timestamps as a mutable
 * bean; the all-args constructor takes values in field declaration order.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DispatchToPodDataDTO {
  private BigInteger id;
  private BigInteger journeyId;
  private String vehicleNumber;
  private String tripCode;
  private BigInteger responsibleHubId;
  private BigInteger lastUpatedTimeStamp;
  private BigInteger completeApprovalTimeStamp;
  private String fromLocation;
  private String toLocation;
  private BigInteger pfnId;
}
