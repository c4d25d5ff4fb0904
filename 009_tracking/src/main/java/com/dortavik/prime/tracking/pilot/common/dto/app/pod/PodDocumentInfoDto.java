/*
 * Pairs a list of UploadedDocumentInfoDto entries with a Joda firstUploadedTimestamp; unknown JSON
 * fields are ignored when reading.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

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
public class PodDocumentInfoDto {
  private DateTime firstUploadedTimestamp;
  private List<UploadedDocumentInfoDto> documentInfoDtos;
}
