/*
 * Returns the active campaigns for a given language code by passing the code straight to a
 * repository query that also filters on the active flag.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.Campaign;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.CampaignRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotCampaignService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotCampaignServiceImpl implements PilotCampaignService {

    private static final Logger log = LoggerFactory.getLogger(PilotCampaignServiceImpl.class);


    @Autowired CampaignRepository campaignRepository;

    @Override
    public List<Campaign> getCampaignDetailByLanguage(String language) {
        // The language string is matched as given, with no default-language fallback when nothing
        // matches.
        return campaignRepository.findByLanguageCodeAndIsActiveTrue(language);
    }

}
