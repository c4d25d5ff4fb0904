/*
 * Request carrying scanned e-way bill strings for a vehicle trip id and whether loading is
 * finished.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@NoArgsConstructor
@AllArgsConstructor
public class EWayBillRequestDto {

  /**
   * One entry for each scanned string; the setter keeps the given list itself.
   */
  private List<String> scanString;
  private Long vntId;
  /**
   * A Boolean wrapper, so it has three states: true, false, or null when the request never set it.
   */
  private Boolean loadingDone;

  public void setScanString(final List<String> scanString) {
    this.scanString = scanString;
  }

  public void setVntId(final Long vntId) {
    this.vntId = vntId;
  }

  public void setLoadingDone(final Boolean loadingDone) {
    this.loadingDone = loadingDone;
  }

  public List<String> getScanString() {
    return this.scanString;
  }

  public Long getVntId() {
    return this.vntId;
  }

  public Boolean getLoadingDone() {
    return this.loadingDone;
  }
}
