/*
 * Carries one record's entity code, row code and field values, copied from a stored CompassRequest
 * by from(); Lombok supplies the builder, constructors and accessors.
 */
package com.dortavik.prime.compassintegration.core.dto;

import com.dortavik.prime.compassintegration.core.model.mongo.CompassRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class CompassIntegrationRequestDTO {
    private String entityCode;
    private String entityRowCode;
    Object fieldValues;

    /**
     * Copies references only, so fieldValues is the same object; a null request throws a
     * NullPointerException.
     */
    public static CompassIntegrationRequestDTO from(CompassRequest request) {
        return CompassIntegrationRequestDTO.builder()
                .entityCode(request.getEntityCode())
                .entityRowCode(request.getEntityRowCode())
                .fieldValues(request.getFieldValues())
                .build();
    }
}
