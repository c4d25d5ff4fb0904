/*
 * Describes one image for Jackson binding: its id, a comment, full and thumbnail URLs, a
 * three-value status, creator id and Joda creation and upload timestamps.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Unknown JSON properties are skipped on deserialization instead of making it fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ImageInfo {

  public enum ImageStatus {
    APPROVED,
    PENDING,
    REJECTED
  }

  private Long imageId;
  private String comment;
  private String uploadedImageUrl;
  private String thumbnailUrl;
  private ImageStatus imageStatus;
  private Long createdBy;
  private DateTime createdTimestamp;
  private DateTime uploadedTimestamp;
}
