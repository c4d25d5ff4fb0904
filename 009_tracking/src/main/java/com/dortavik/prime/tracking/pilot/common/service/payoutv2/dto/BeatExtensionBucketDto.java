/*
 * Wraps a single BeatExtensionCategorization value for transfer, with unknown JSON properties
 * ignored on read through the org.codehaus Jackson annotation.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.payout.BeatExtensionCategorization;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Slf4j
@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("beatExtensionCategorization")))
@JsonIgnoreProperties(ignoreUnknown = true)
public class BeatExtensionBucketDto {
  // Stays null after the empty constructor or a builder that never sets it.
  private BeatExtensionCategorization beatExtensionCategorization;

}
