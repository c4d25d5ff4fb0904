/*
 * Read-only holder with the same shape as the push reply, but it holds per-record status entries.
 * Jackson creates it through the ConstructorProperties names and skips unknown keys, and with no
 * setters, any missing key stays null.
 */
package com.dortavik.prime.compassintegration.core.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.compassintegration.core.pojo.CompassStatusPOJO;

import java.util.List;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
public class CompassStatusResponseDTO {
    private List<CompassStatusPOJO> response;
    private Integer appErrorCode;
    private String errorMessage;

    @java.beans.ConstructorProperties({"response", "appErrorCode", "errorMessage"})
    public CompassStatusResponseDTO(List<CompassStatusPOJO> response, Integer appErrorCode, String errorMessage) {
        this.response = response;
        this.appErrorCode = appErrorCode;
        this.errorMessage = errorMessage;
    }
}
