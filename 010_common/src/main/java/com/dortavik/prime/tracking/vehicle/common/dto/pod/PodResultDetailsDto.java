/*
 * Holds a flat record of a POD result for one trip: ids, trip and vehicle codes, acknowledgement
 * state and several timestamps kept as BigInteger.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates getters, setters, a no-arg constructor and an all-field constructor, so Jackson
 * can bind JSON through the no-arg constructor and setters; unknown JSON keys are skipped instead
 * of failing deserialization.
 */
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodResultDetailsDto {


  private BigInteger id;
  private BigInteger journeyId;
  private String vehicleNumber;
  private String tripCode;
  private BigInteger responsileHubId;
  private Boolean isAcknowledged;
  private BigInteger acknowledgedBy;
  private BigInteger acknowledgeTime;
  private BigInteger tripEndTime;
  private String tripStatus;
  private BigInteger mappingCompleteTimestamp;
  private BigInteger lastUpdatedTimestamp;
  private String clientCode;
  private String businessType;
}
