/*
 * Output of the CwhLeft action, carrying document upload timing and limits, a status count summary
 * and the uploaded document list alongside the inherited pilot fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.dortavik.prime.tracking.pilot.common.dto.app.pod.ImageInfo;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.UploadedDocumentInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class CwhLeftActionOutputData extends ActionBaseDto {

  @Getter
  @Setter
  private boolean planUpdated;

  @Getter
  @Setter
  private DateTime firstUploadedTimestamp;

  @Getter
  @Setter
  private Long tatForDocumentApprovalInMillis;

  @Getter
  @Setter
  private Long maxBlockageDurationInMillis;

  @Getter
  @Setter
  private String podDeskPhoneNumber;

  @Getter
  @Setter
  private DocInfoDto docInfoDto;

  @Getter
  @Setter
  private List<UploadedDocumentInfoDto> documentInfoList;

  @Getter
  @Setter
  private Long journeyId;

  /**
   * As a non-static inner class, each instance needs an enclosing CwhLeftActionOutputData, as in
   * output.new DocInfoDto(status, count).
   */
  @AllArgsConstructor
  @NoArgsConstructor
  @ToString
  public class DocInfoDto {

    @Getter
    @Setter
    private ImageInfo.ImageStatus status;

    @Getter
    @Setter
    private Integer count;
  }

}
