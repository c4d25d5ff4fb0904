/*
 * Gathers metadata for the pilot app: the latest app version, the policies still to be accepted
 * and the campaign entries. The helper methods build the nested objects from plain values, and
 * both lists stay null until their first entry is added.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class PilotAppMetaDataDTO {
  private LatestVersion latestVersion;
  private List<PolicyAcceptance> policyAcceptance;
  private List<CampaignData> campaignData;

  public void setAppVersionMetaData(Integer buildNumber, DateTime releaseTimestamp,
      Integer upgradeHours) {
    this.latestVersion = new LatestVersion(buildNumber, releaseTimestamp, upgradeHours);
  }

  public void addPolicyToBeAccepted(Long policyId, String policyTitle, Boolean isBlocker) {
    if (null == this.policyAcceptance) {
      this.policyAcceptance = new ArrayList<>();
    }
    this.policyAcceptance.add(new PolicyAcceptance(policyId, policyTitle, isBlocker));
  }

  /**
   * Despite the setter name, each call appends one entry instead of replacing the list; Lombok's
   * list setter is a separate overload.
   */
  public void setCampaignData(Long id, String title, String content) {
    if (null == this.campaignData) {
      this.campaignData = new ArrayList<>();
    }
    this.campaignData.add(new CampaignData(id, title, content));
  }
}
