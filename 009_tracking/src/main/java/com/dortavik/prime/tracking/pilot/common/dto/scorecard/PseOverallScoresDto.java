/*
 * Holds one user's scores on seven measures plus an overall score, all as Strings, with Lombok
 * accessors and both constructors; it defines no header list.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PseOverallScoresDto {

  Long userId;
  String pseName;
  String employeeCode;

  String pswtCompliance;

  String averagePswt;

  String placementAssurance ;

  String autoAllocationCompliance ;

  String ticketActionTime ;

  String cashbookDeviation ;

  String manualAdditions ;

  String overallScore ;

}
