/*
 * Holds a campaign's id, title and content. The class and its constructor have package access, so
 * only code in this package can name or build it, while the public setters allow changes after
 * construction.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

class CampaignData {

  private Long campaignId;
  private String campaignTitle;
  private String campaignContent;

  CampaignData(Long campaignId, String campaignTitle, String campaignContent) {
    this.campaignId = campaignId;
    this.campaignTitle = campaignTitle;
    this.campaignContent = campaignContent;
  }

  public Long getCampaignId() {
    return campaignId;
  }

  public String getCampaignTitle() {
    return campaignTitle;
  }

  public String getCampaignContent() {
    return campaignContent;
  }

  public void setCampaignId(final Long campaignId) {
    this.campaignId = campaignId;
  }

  public void setCampaignTitle(final String campaignTitle) {
    this.campaignTitle = campaignTitle;
  }

  public void setCampaignContent(final String campaignContent) {
    this.campaignContent = campaignContent;
  }
}
