/*
 * Holds one row of a pod report for each journey: trip and client codes, tracking and document
 * ids, status, who uploaded it and when, and who approved it and when. Lombok supplies accessors
 * and both constructors, and getHeaderDto lists column keys and labels in the order the fields are
 * declared.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PodReport {
  Long journeyId;
  String tripCode;
  String clientCode;
  /**
   * These ids are boxed Longs, so an absent tracking or document id can stay null.
   */
  Long trackingId;
  Long documentId;
  String podStatus;
  String uploadedByName;
  String uploadedByEmpCode;
  String uploadedByHomeHub;
  String uploadedTime;
  String podApprovedByName;
  String podApprovedByEmpCode;
  String podApprovedTime;
  
  /**
   * Builds a new list on each call. Every key repeats a field name, and trackingId and documentId
   * are labelled Pod Tracking Id and Pod Document Id.
   */
  public static List<ReportHeaderDto> getHeaderDto() {
    List<ReportHeaderDto> headerDtos = new ArrayList<>();
    headerDtos.add(new ReportHeaderDto("journeyId", "Journey Id"));
    headerDtos.add(new ReportHeaderDto("tripCode", "Trip Code"));
    headerDtos.add(new ReportHeaderDto("clientCode", "Client Code"));
    headerDtos.add(new ReportHeaderDto("trackingId", "Pod Tracking Id"));
    headerDtos.add(new ReportHeaderDto("documentId", "Pod Document Id"));
    headerDtos.add(new ReportHeaderDto("podStatus", "Pod Status"));
    headerDtos.add(new ReportHeaderDto("uploadedByName", "Pod Uploaded By (Name)"));
    headerDtos.add(new ReportHeaderDto("uploadedByEmpCode", "Pod Uploaded By (Emp Code)"));
    headerDtos.add(new ReportHeaderDto("uploadedByHomeHub", "Pod Uploaded By (Home Hub)"));
    headerDtos.add(new ReportHeaderDto("uploadedTime", "Pod UploadedTime"));
    headerDtos.add(new ReportHeaderDto("podApprovedByName", "Pod Approved By (Name)"));
    headerDtos.add(new ReportHeaderDto("podApprovedByEmpCode", "Pod Approved By (Emp Code)"));
    headerDtos.add(new ReportHeaderDto("podApprovedTime", "Pod Approved Time"));
    return headerDtos;
  }
}
