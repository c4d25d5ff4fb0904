/*
 * Compact journey summary whose package-private fields each get their own Lombok getter and
 * setter; journeyId is a BigInteger and journeyType a plain String, not an enum.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class VehicleInfoTinyDto {

  @Getter
  @Setter
  BigInteger journeyId;

  @Getter
  @Setter
  String vehicleNumber;

  @Getter
  @Setter
  String vehicleType;

  @Getter
  @Setter
  String journeyType;

  @Getter
  @Setter
  String commodityNature;

  @Getter
  @Setter
  String clientCode;
}
