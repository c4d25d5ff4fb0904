/*
 * Per-document row for a pod: its tracking id, document name, supporting file paths, scanned image
 * URLs keyed by Long, and whether it was received.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PfnPodDocumentDetailsChildDTO {
  private Long              podDocumentTrackingId;
  private String            documentName;
  private List<String>      supportingFilePaths;
  private Map<Long, String> scannedImageUrlMap;
  private Boolean           isReceived;
}
