/*
 * Message extending BasePubSubDto that carries a journey id and a cwhId. Unknown JSON properties
 * are ignored when it is read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.dto.BasePubSubDto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class PilotCWHDocumentEvent extends BasePubSubDto {
  private Long journeyId;
  private Long cwhId;



}
