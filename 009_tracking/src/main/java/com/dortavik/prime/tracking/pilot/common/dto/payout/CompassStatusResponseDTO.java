/*
 * Read-only response shape for a Compass status query: a list of status entries plus an
 * application error code and message.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.CompassStatusPOJO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Ignoring unknown properties lets the reply carry fields not declared here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class CompassStatusResponseDTO {

  private List<CompassStatusPOJO> response;

  private Integer appErrorCode;

  private String errorMessage;

}
