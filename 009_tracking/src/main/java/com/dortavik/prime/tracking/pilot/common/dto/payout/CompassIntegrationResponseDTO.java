/*
 * Read-only response shape for a Compass integration call: a list of acknowledgements plus an
 * application error code and message.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.CompassAcknowledgementPOJO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in a
 * reply don't break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class CompassIntegrationResponseDTO {

  private List<CompassAcknowledgementPOJO> response;

  private Integer appErrorCode;

  private String errorMessage;

}
