/*
 * Binds a proof-of-delivery upload, which is an uploaded file together with the coordinates where
 * it was taken. Unknown JSON properties are ignored when the request is read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.web.multipart.MultipartFile;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"latitude", "longitude", "file"
})))
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotAppPodUploadDto {

  private Double latitude;
  private Double longitude;
  // A multipart part rather than encoded bytes, so this object is bound from a multipart form
  // request.
  private MultipartFile file;

}
