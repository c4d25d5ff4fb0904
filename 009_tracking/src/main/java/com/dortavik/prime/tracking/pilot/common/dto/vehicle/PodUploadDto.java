/*
 * Pairs an uploaded Spring MultipartFile with two tracking identifiers; Lombok supplies private
 * fields, accessors, a builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PodUploadDto {

    Long podTrackingId;
    Long podDocumentTrackingId;
    MultipartFile file;
}
