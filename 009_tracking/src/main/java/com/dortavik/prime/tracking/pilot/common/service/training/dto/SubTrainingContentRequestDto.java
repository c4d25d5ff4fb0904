/*
 * Describes one content item by title, description, mandatory flag, ContentType and graphic, each
 * mapped to a snake_case JSON key such as is_mandatory; the no-args constructor lets Jackson
 * create it before setting fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dortavik.prime.tracking.pilot.common.service.training.enums.ContentType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SubTrainingContentRequestDto {

    @JsonProperty(value = "title")
    private String title;

    @JsonProperty(value = "description")
    private String description;

    @JsonProperty(value = "is_mandatory")
    private Boolean isMandatory;

    @JsonProperty(value = "type")
    private ContentType type;

    /**
     * Nested object whose only field is the graphic's url.
     */
    @JsonProperty(value = "graphic")
    private GraphicContentRequestDto graphic;

}
