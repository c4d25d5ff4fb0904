/*
 * Describes one contract document: its name, a sample, which image side it covers and whether it
 * is mandatory.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContractDocumentDTO {

  private String documentName;
  private String documentSample;
  private ImageSide documentSide;
  /**
   * Boxed, so an absent JSON value leaves it null rather than false.
   */
  private Boolean isRequired;
}
