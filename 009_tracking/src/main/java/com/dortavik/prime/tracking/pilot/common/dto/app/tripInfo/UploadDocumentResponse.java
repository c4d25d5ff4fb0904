/*
 * Reply after a document upload, giving the stored image's id, display name and URLs for the full
 * image and its thumbnail.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class UploadDocumentResponse {

  private Long imageId;
  private String documentDisplayName;
  private String uploadedImageUrl;
  private String imageThumbnailUrl;

}
