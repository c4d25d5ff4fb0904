/*
 * Holds document counts for one podTrackingId as Long values, with pending, approved and total
 * counts also split into loading, touching and unloading; instances can be made with a builder,
 * and unknown JSON properties are ignored when reading JSON.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Doc counts, with L, T and U docs counted separately
 */
@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocCountDto {

  private Long podTrackingId;

  private Long pendingDocs;

  private Long uploadedDocs;

  private Long approvedDocs;

  private Long totalDocs;

  private Long pendingLoadingDocs;

  private Long pendingTouchingDocs;

  private Long pendingUnloadingDocs;

  private Long approvedLoadingDocs;

  private Long approvedTouchingDocs;

  private Long approvedUnloadingDocs;

  private Long totalLoadingDocs;

  private Long totalTouchingDocs;

  private Long totalUnloadingDocs;
}
