/*
 * Holds the details of one POD upload for a trip: who uploaded it, when, whether it is approved,
 * and its cwhId. Unknown JSON properties are ignored when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DestinationCwhPodUploadInfoDto {

  @Getter @Setter
  private Long tripId;

  @Getter @Setter
  private Long podTrackingId;

  @Getter @Setter
  private Long pfnId;

  @Getter @Setter
  private Long podUploadedBy;

  @Getter @Setter
  private DateTime podUploadedAtTimestamp;

  /**
   * This is a boxed Boolean, so it can be null when no approval state is set.
   */
  @Getter @Setter
  private Boolean isPodApproved;

  @Getter @Setter
  private Long cwhId;
}
