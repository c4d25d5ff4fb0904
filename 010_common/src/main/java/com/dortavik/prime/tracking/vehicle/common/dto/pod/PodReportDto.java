/*
 * Flattens one proof-of-delivery record into a single report row. The row holds the trip and
 * vehicle identity and the uploaded image and document. It also holds the review status, who acted
 * and why, and the responsible party's reach time.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PodReportDto {
  private Long podTrackingId;
  private Long journeyId;
  private String tripCode;
  /**
   * Every time field here is a plain String, so its format is whatever the code filling this DTO
   * writes; nothing in this class parses or checks it.
   */
  private String closureTime;
  private String vehicleNumber;
  private String businessType;
  private String clientCode;
  private String tripStatus;
  private String imageUrl;
  private String imageSide;
  private String uploadedTimestamp;
  private String uploadedBy;
  private String docName;
  private Long cwhId;
  private String status;
  private String actionReason;
  private String actedBy;
  private String actionTakenAt;
  private String additionalComments;
  private String responsiblePS;
  private String responsiblePSReachTime;
}
