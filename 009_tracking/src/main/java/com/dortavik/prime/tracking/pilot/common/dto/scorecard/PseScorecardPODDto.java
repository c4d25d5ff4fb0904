/*
 * Holds a POD document's ids and status, with the uploader and the approver each recorded by user
 * id, employee code, name and time. It has no builder, only setters and the two constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PseScorecardPODDto {

  private Long podDocumentId;
  private Long podTrackingId;
  private String podStatus;
  private Long podApprovedBy;
  private String podApprovedByEmpCode;
  private String podApprovedByName;
  private Long podApprovedTime;
  private Long uploadedBy;
  private String uploadedByEmpCode;
  private String uploadedByName;
  private Long uploadedTime;

}
