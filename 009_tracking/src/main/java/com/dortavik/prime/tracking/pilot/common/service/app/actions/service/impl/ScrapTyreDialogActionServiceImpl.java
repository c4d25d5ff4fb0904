/*
 * Supplies the scrap-tyre submit dialog. The dialog is enabled only for app builds numbered above
 * a fixed threshold constant. Its data is a localized display string for the submit info keyword,
 * plus a flag that makes the dialog visible. The next-action and eligibility methods return null.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service.impl;

import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDisplayTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.ScrapTyreDialogInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.ScrapTyreDialogOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.ScrapTyreDialogActionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScrapTyreDialogActionServiceImpl implements ScrapTyreDialogActionService {

    @Autowired
    private PilotAppDisplayTemplateService pilotAppDisplayTemplateService;


    @Override
    public Boolean isActionEnabled(final PilotAppFeatureDto pilotAppFeatureDto) {
        // The comparison is strict, so a build number equal to the threshold leaves the dialog
        // disabled. For example, with a threshold of 100, build 100 gives false and build 101
        // gives true.
        return pilotAppFeatureDto.getBuildNumber() >
                PilotAppConstants.APP_BUILD_NUMBER_BEFORE_SCRAP_TYRE_COLLECTION;
    }

    @Override
    public PilotAppActionDTO getNextAction(final PilotActivityPlan currentAction,
                                           final PilotActivity currentActivity,
                                           final SupportedLanguage language) {
        return null;
    }

    @Override
    public ScrapTyreDialogOutputData getActionData(final ScrapTyreDialogInputData paramDto) {
        // A fresh output object is built on each call. No state is kept between calls.
        ScrapTyreDialogOutputData scrapTyreDialogOutputData = new ScrapTyreDialogOutputData();
        // The text is taken from the template service for SCRAP_TYRE_SUBMIT_INFO in the input's
        // language. The third argument is passed as null.
        scrapTyreDialogOutputData.setScrapTyreSubmitDialogText(pilotAppDisplayTemplateService
                .getDisplayString(PilotAppDisplayKeyword.SCRAP_TYRE_SUBMIT_INFO, paramDto.getLanguage(), null));
        // The dialog is marked visible on every call. Whether it appears at all is decided by
        // isActionEnabled, not here.
        scrapTyreDialogOutputData.setIsScrapTyreSubmitDialogVisible(true);
        return scrapTyreDialogOutputData;
    }

    @Override
    public Boolean checkCurrentActionEligibility(final Boolean drivingPilot,
                                                 final Long vehicleNodeTrackingId) {
        return null;
    }
}
