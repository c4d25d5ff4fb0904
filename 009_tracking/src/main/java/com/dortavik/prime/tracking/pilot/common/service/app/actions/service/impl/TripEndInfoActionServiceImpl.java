/*
 * At trip end, decides whether to show a scrap-tyre notification. The output starts with the
 * notification hidden. The service fills it in only when the input carries an activity id and the
 * chat bot service reports a scrap-tyre event for that activity. In that case, the chat bot
 * service also picks the template, and the display template service renders it in the requested
 * language. Enablement uses the same build-number threshold as the scrap-tyre dialog, but it also
 * treats a missing build number as disabled.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.service.impl;

import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDisplayTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotChatBotService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.TripEndInputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.TripEndOutputData;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.service.TripEndInfoActionService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TripEndInfoActionServiceImpl implements TripEndInfoActionService {

    @Autowired
    private PilotAppDisplayTemplateService pilotAppDisplayTemplateService;

    @Autowired
    private PilotChatBotService pilotChatBotService;

    @Override
    public Boolean isActionEnabled(final PilotAppFeatureDto pilotAppFeatureDto) {
        // The null test comes first, and && stops the evaluation there, so the comparison never
        // unboxes a null. For example, a null build gives false, and a build equal to the
        // threshold gives false.
        return null != pilotAppFeatureDto.getBuildNumber() && pilotAppFeatureDto.getBuildNumber() >
                PilotAppConstants.APP_BUILD_NUMBER_BEFORE_SCRAP_TYRE_COLLECTION;
    }

    @Override
    public PilotAppActionDTO getNextAction(final PilotActivityPlan currentAction,
                                           final PilotActivity currentActivity,
                                           final SupportedLanguage language) {
        return null;
    }

    @Override
    public TripEndOutputData getActionData(final TripEndInputData paramDto) {
        TripEndOutputData tripEndOutputData = new TripEndOutputData();
        // Setting hidden up front means every path without an event returns a hidden notification
        // rather than a null output.
        tripEndOutputData.setIsScrapTyreNotificationTextVisible(false);
        if (paramDto.getActivityId() != null) {

            // The activity id goes to the chat bot service twice: once to test for the event and
            // once to choose the template key that is rendered.
            if (pilotChatBotService.checkForScrapTyreEventForActivity(paramDto.getActivityId())) {
                String message = pilotAppDisplayTemplateService.getDisplayString(
                        pilotChatBotService.getTemplateForScrapTyreInfo(paramDto.getActivityId()),
                        paramDto.getLanguage(), null);
                tripEndOutputData.setScrapTyreNotificationDisplayText(message);
                tripEndOutputData.setIsScrapTyreNotificationTextVisible(true);
            }
        } else {
            // A missing activity id is logged as an error. The hidden-notification output is still
            // returned, and no exception is thrown.
            log.error("activityId found null while populating action data on trip end");
        }
        return tripEndOutputData;
    }

    /**
     * Both parameters are unused, and the result is always null.
     */
    @Override
    public Boolean checkCurrentActionEligibility( final Boolean drivingPilot,
                                                  final Long vehicleNodeTrackingId) {
        return null;
    }
}
