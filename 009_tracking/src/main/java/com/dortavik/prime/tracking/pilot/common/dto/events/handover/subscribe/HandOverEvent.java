/*
 * Inbound message naming a handover, whether it should be closed, and who last updated it; unknown
 * JSON properties are ignored so extra sender fields don't fail parsing.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.dto.BasePubSubDto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class HandOverEvent extends BasePubSubDto {

  private Long    handOverId;

  /**
   * Boxed, so an omitted value stays null rather than false.
   */
  private Boolean closeHandOver;

  private String  lastUpdatedBy;

}
