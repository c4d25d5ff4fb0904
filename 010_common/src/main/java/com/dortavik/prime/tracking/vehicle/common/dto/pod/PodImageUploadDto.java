/*
 * Holds the input of a pod image upload: the target journey and tracking ids, the files and an
 * availability flag with its reason.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodImageUploadDto {

  private Long journeyId;
  private Long podTrackingId;
  /**
   * Spring multipart parts; the list stays null when the builder or no-arg constructor leaves it
   * unset.
   */
  private List<MultipartFile> files;
  private Long podDocumentTrackingId;
  /**
   * Boxed, so null is possible besides true and false.
   */
  private Boolean isAvailable;
  private String unavailableReason;
  private Long uploadedAtNode;
}
