/*
 * Holds a DUTY_NOT_GIVEN interval with post-duty and post-penalty flags. Its uid extends the base
 * key with postDuty, so two otherwise equal intervals keep separate uids when only that flag
 * differs.
 */
package com.dortavik.prime.tracking.pilot.common.dto.continuum;

import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import lombok.Data;

@Data
public class DutyNotGivenInterval extends AbstractInterval {

  private static final long serialVersionUID = 1L;
  private boolean postDuty;
  private Boolean postPenalty;

  @Override
  public PCIntervalType getIntervalType() {
    return PCIntervalType.DUTY_NOT_GIVEN;
  }

  @Override
  public String getUid() {
    // The base uid already ends with the separator. For example, "<type>/12/5/null/true/" becomes
    // "<type>/12/5/null/true/true/". postPenalty is left out of the uid.
    return super.getUid() + this.postDuty + this.getSEPARATOR();
  }

  public boolean isPostDuty() {
    return postDuty;
  }

  public Boolean getPostPenalty() {
    return postPenalty;
  }

  public void setPostDuty(boolean postDuty) {
    this.postDuty = postDuty;
  }

  public void setPostPenalty(Boolean postPenalty) {
    this.postPenalty = postPenalty;
  }
}
