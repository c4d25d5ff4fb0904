/*
 * Upload request that adds the uploaded multipart files, a re-upload flag and the uploader's user
 * id to the inherited document info fields. Because of @JsonIgnoreProperties(ignoreUnknown =
 * true), Jackson skips JSON properties with no matching field instead of failing the whole
 * mapping.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.UploadedDocumentInfoDto;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CWHDocumentUploadDto extends UploadedDocumentInfoDto {

  private List<MultipartFile> documentMultipartList;
  /**
   * A primitive boolean, so it reads false whenever the flag is never set.
   */
  private boolean reUpload;
  private Long uploadedByUserId;

  public void setDocumentMultipartList(final List<MultipartFile> documentMultipartList) {
    this.documentMultipartList = documentMultipartList;
  }

  public void setReUpload(final boolean reUpload) {
    this.reUpload = reUpload;
  }

  public void setUploadedByUserId(final Long uploadedByUserId) {
    this.uploadedByUserId = uploadedByUserId;
  }

  public List<MultipartFile> getDocumentMultipartList() {
    return this.documentMultipartList;
  }

  public boolean isReUpload() {
    return this.reUpload;
  }

  public Long getUploadedByUserId() {
    return this.uploadedByUserId;
  }

  /**
   * Prints only the three fields declared here; none of the inherited document info appears. The
   * file list is shown in its List string form.
   */
  public String toString() {
    return "CWHDocumentUploadDto(documentMultipartList=" + this.getDocumentMultipartList() + ", reUpload=" + this.isReUpload() + ", uploadedByUserId=" + this.getUploadedByUserId() + ")";
  }
}
