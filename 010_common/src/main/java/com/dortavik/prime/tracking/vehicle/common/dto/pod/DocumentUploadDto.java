/*
 * Wraps a list of PodImageUploadDto entries so that several image uploads travel together as one
 * object; the list field is package-private.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DocumentUploadDto {
  List<PodImageUploadDto> podImageUploadDtos;
}
