/*
 * Carries one trip document's id, name, sample and completed image URLs, required flag and image
 * side; it has no no-args constructor, so instances come from the all-arguments constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class DocumentInfo {

  private Long id;

  private String name;

  private String sampleImageUrl;

  private String compeleteImageUrl;

  private Boolean isRequired;
  private ImageSide documentSide;
}
