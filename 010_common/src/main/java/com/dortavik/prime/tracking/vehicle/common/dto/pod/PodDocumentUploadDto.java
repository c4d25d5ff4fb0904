/*
 * Holds the identifiers, uploaded multipart files, a flag and a reason for a document upload in
 * one mutable object, with Lombok generating its builder, accessors and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.enums.NodeType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.web.multipart.MultipartFile;

/**
 * Jackson skips unknown JSON properties during deserialization instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Builder
@ToString
public class PodDocumentUploadDto {

    private Long journeyId;

    private Long vehicleNodeTrackingId;

    private Long podTrackingId;

    private Long collectionNodeId;

    private NodeType collectionNodeType;

    private List<Long> cwhIds;

    private List<MultipartFile> files;

    /**
     * This is a boxed type, so it stays null when unset, which is distinct from false.
     */
    private Boolean isRequired;

    private Long actionUserId;

    private String reason;
}
