/*
 * Holds the url of a graphic; Lombok generates both constructors, accessors and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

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
public class GraphicContentRequestDto {

    private String url;
}
