/*
 * Mutable holder that groups a tracking id, a list of uploaded multipart files and document
 * descriptors; Lombok generates the getters, setters, both constructors and a builder.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodChangeoverDto {

    private Long podTrackingId;
    private List<MultipartFile> files;
    private List<PodDocumentDTO> documentDTOS;
}
