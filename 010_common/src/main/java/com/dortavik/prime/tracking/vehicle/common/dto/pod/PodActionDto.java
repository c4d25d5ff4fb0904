/*
 * Carries a POD action request, meaning the affected documents, the tracking id, a reason and
 * comments, and can be created by builder, by either constructor, or by JSON binding.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"podDocumentDTOs","podTrackingId","reason","additionalComments"})))
@NoArgsConstructor
@Setter
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
public class PodActionDto {

    private List<PodDocumentDTO> podDocumentDTOs;
    private Long podTrackingId;
    private String reason;
    private String additionalComments;

}
