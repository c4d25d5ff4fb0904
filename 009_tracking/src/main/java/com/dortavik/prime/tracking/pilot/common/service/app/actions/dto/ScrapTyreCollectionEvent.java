/*
 * Event for a scrap tyre collection, adding vehicle, pit stop, tyre and ticket details to
 * BasePubSubDto. Jackson ignores unknown JSON fields when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.dto.BasePubSubDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ScrapTyreCollectionEvent extends BasePubSubDto {

  private String vehicleNumber;

  private String pitStopId;

  /**
   * Stored apart from tyreDetailDto, and nothing in this class keeps it equal to that list's size.
   */
  private Integer noOfTyres;

  private List<TyreDetailDto> tyreDetailDto;

  private TicketDataDto ticketDataDto;

  private String tripCode;

  private Long activityId;


}
