/*
 * Declares one lookup that returns Campaign records for a language passed as a String.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.Campaign;

import java.util.List;

public interface PilotCampaignService {

  List<Campaign> getCampaignDetailByLanguage(String language);
}
