/*
 * Holds a pilot id, a profile photo URL and an uploaded multipart file, with Lombok accessors and
 * both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.web.multipart.MultipartFile;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ProfilePhotoUploadDTO {
  Long pilotId;
  String profilePhotoUrl;
  MultipartFile multipartFile;

}
