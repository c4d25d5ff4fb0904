/*
 * Holds a DUTY interval with its reporting node and an auto flag. The hand-written accessors take
 * precedence over the ones Lombok would generate, so the Boolean isAuto field is read through
 * getIsAuto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import lombok.Data;

@Data
public class DutyInterval extends AbstractInterval {

  private static final long serialVersionUID = 1L;
  private Long reportingNodeId;
  private Boolean isAuto;

  @Override
  public PCIntervalType getIntervalType() {
    return PCIntervalType.DUTY;
  }

  public Long getReportingNodeId() {
    return reportingNodeId;
  }

  public Boolean getIsAuto() {
    return isAuto;
  }

  public void setReportingNodeId(Long reportingNodeId) {
    this.reportingNodeId = reportingNodeId;
  }

  public void setIsAuto(Boolean isAuto) {
    this.isAuto = isAuto;
  }
}
