/*
 * Holds the data of one uploaded document image, with accessors, toString and both constructors
 * generated by Lombok. Jackson skips unknown JSON fields when reading it, and since no equals is
 * generated, instances compare by identity.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PODImageUploadDto {

  private Long id;

  private Long imageId;

  private ImageSide documentSide;

  private String docName;

  private String url;

  private Long userId;

  /**
   * A Joda-Time DateTime, which carries its own time zone.
   */
  private DateTime uploadedTimestamp;

}
