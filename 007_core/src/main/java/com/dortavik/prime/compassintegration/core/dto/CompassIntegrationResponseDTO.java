/*
 * Read-only holder for a push reply: a list of per-record acknowledgements plus an application
 * error code and message. Jackson builds it through the annotated constructor, matching JSON keys
 * to parameter names, and skips unknown keys.
 */
package com.dortavik.prime.compassintegration.core.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.compassintegration.core.pojo.CompassAcknowledgementPOJO;

import java.util.List;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
public class CompassIntegrationResponseDTO {
    private List<CompassAcknowledgementPOJO> response;
    private Integer appErrorCode;
    private String errorMessage;

    @java.beans.ConstructorProperties({"response", "appErrorCode", "errorMessage"})
    public CompassIntegrationResponseDTO(List<CompassAcknowledgementPOJO> response,
            Integer appErrorCode, String errorMessage) {
        this.response = response;
        this.appErrorCode = appErrorCode;
        this.errorMessage = errorMessage;
    }
}
