/*
 * Carries a vehicle's previous and next journey references and next-trip details as a mutable
 * bean; @FieldDefaults makes the fields private, and Lombok supplies the builder, accessors and
 * constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AssetPIRequestDto {
  String vehicleNumber;
  String vehicleDisplayType;
  String prevJourneyType;
  Long prevJourneyId;
  String nextJourneyType;
  Long nextJourneyId;
  /**
   * Joda DateTime, not java.time.
   */
  DateTime nextJourneyCDT;
  String nextTripCode;
  String nextTripClientCode;
  String nextTripBusinessType;
  String pitstopCode;
}
