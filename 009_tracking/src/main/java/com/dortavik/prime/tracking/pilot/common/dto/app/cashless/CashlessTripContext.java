/*
 * Pairs a list of CashContextDetailDto entries with a list of NodeDescriptorPairDTO values for a
 * cashless trip.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.NodeDescriptorPairDTO;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Setter
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonIgnoreProperties(ignoreUnknown = false)
public class CashlessTripContext {

  private List<CashContextDetailDto> cashContextDetailDtos;
  private List<NodeDescriptorPairDTO> nodeDescriptorPairDTOS;
}
