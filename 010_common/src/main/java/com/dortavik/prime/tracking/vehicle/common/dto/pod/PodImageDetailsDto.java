/*
 * Plain data holder for one pod image record with its upload, review and scan fields. Lombok
 * generates getters, setters, a builder and both constructors, and Jackson skips unknown JSON
 * properties when reading it.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.DocumentStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodImageDetailsDto {

  private Long id;
  private Long podTrackingId;
  private Long podDocumentTrackingId;
  private String documentUrl;
  private DateTime uploadedAt;
  /**
   * Holds a full UserDto rather than the plain string used by PodImageDto.
   */
  private UserDto uploadedBy;
  private ImageSide imageSide;
  /**
   * Boxed Booleans here can be null, which callers must treat apart from false.
   */
  private Boolean isRejected;
  private String reason;
  private String additionalComments;
  private Boolean isActionTakenOnAllImages;
  private String grNumber;
  private DocumentStatus status;
  private String imageName;
  private Boolean isScanned;
}
