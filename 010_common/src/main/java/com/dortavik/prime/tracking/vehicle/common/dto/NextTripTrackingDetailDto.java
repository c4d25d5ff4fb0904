/*
 * Pairs a journey id with its loading and unloading address details and a placement time kept as
 * text. Lombok adds accessors, both constructors and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter @Setter
@ToString
public class NextTripTrackingDetailDto {

  private Long journeyId;

  private CwhAddressDetailDto loadingAddressDetail;

  private CwhAddressDetailDto unloadingAddressDetail;

  private String placedTimeStamp;
}
