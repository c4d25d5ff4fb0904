/*
 * Maps a rating parameter name to the injected computer bean that handles it, so callers can run
 * or query any rating through the common BaseRatingsComputerService type. Each computer is
 * field-injected by Spring, and getRatingsComputerService picks one with a string switch. Each
 * computer that stores ratings sets the same key in its parameterName field, for example
 * "trip-accepted" and "idling".
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.pilot_perf;

import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.AssetLossRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.DutyNotAcceptedRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.ExcessNonTollExpenseRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.IdlingRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.LateReportingNotReportedRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.LoadingUnloadingChargesRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.MileageRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.OverspeedingRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.PilotAppUsageRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.PilotUtilizationRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.ReplyToSurveyQuestionsRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.TatAdherenceRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.UnauthorizedAvailabilityRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.UnscheduledStoppagesRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.VolatilityRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Built and wired by Spring; the switch reads the injected fields, so it only works on the
 * container-managed instance, not on one created with new.
 */
@Component
public class RatingsComputerServiceFactory {

    /**
     * One injected field per switch key below; adding a parameter needs both a field here and a
     * matching case in getRatingsComputerService.
     */
    @Autowired
    AssetLossRatingsComputerService assetLossRatingsComputerService;

    @Autowired
    DutyNotAcceptedRatingsComputerService dutyNotAcceptedRatingsComputerService;

    @Autowired
    ExcessNonTollExpenseRatingsComputerService excessNonTollExpenseRatingsComputerService;

    @Autowired
    LateReportingNotReportedRatingsComputerService lateReportingNotReportedRatingsComputerService;

    @Autowired
    LoadingUnloadingChargesRatingsComputerService loadingUnloadingChargesRatingsComputerService;

    @Autowired
    MileageRatingsComputerService mileageRatingsComputerService;

    @Autowired
    OverspeedingRatingsComputerService overspeedingRatingsComputerService;

    @Autowired
    PilotAppUsageRatingsComputerService pilotAppUsageRatingsComputerService;

    @Autowired
    PilotUtilizationRatingsComputerService pilotUtilizationRatingsComputerService;

    @Autowired
    ReplyToSurveyQuestionsRatingsComputerService replyToSurveyQuestionsRatingsComputerService;

    @Autowired
    TatAdherenceRatingsComputerService tatAdherenceRatingsComputerService;

    @Autowired
    UnauthorizedAvailabilityRatingsComputerService unauthorizedAvailabilityRatingsComputerService;

    @Autowired
    VolatilityRatingsComputerService volatilityRatingsComputerService;

    @Autowired
    IdlingRatingsComputerService idlingRatingsComputerService;

    @Autowired
    UnscheduledStoppagesRatingsComputerService unscheduledStoppagesRatingsComputerService;

    /**
     * Returns the injected instance held in the field, so repeated calls with the same name return
     * the same object. Matching is exact and case-sensitive: "Idling" or "idling " falls to the
     * default branch. A null name throws NullPointerException, since a Java string switch
     * dereferences its argument.
     */
    public BaseRatingsComputerService getRatingsComputerService(String parameterName) {
        switch (parameterName) {
            case "overspeeding":
                return overspeedingRatingsComputerService;
            // The key "trip-accepted" selects the duty-not-accepted computer, which writes its
            // rating under this same key.
            case "trip-accepted":
                return dutyNotAcceptedRatingsComputerService;
            case "on-time-reporting":
                return lateReportingNotReportedRatingsComputerService;
            case "pilot-app-usage":
                return pilotAppUsageRatingsComputerService;
            case "tat-adherence":
                return tatAdherenceRatingsComputerService;
            case "volatility":
                return volatilityRatingsComputerService;
            case "idling":
                return idlingRatingsComputerService;
            case "mileage-adherence":
                return mileageRatingsComputerService;
            case "pilot-utilization":
                return pilotUtilizationRatingsComputerService;
            // The key is matched with this exact spelling, so callers must pass it letter for
            // letter.
            case "unautorized-availability":
                return unauthorizedAvailabilityRatingsComputerService;
            case "reply-to-survey-questions":
                return replyToSurveyQuestionsRatingsComputerService;
            case "excess-non-toll-expense":
                return excessNonTollExpenseRatingsComputerService;
            case "loading-unloading-charges":
                return loadingUnloadingChargesRatingsComputerService;
            case "unscheduled-stoppages":
                return unscheduledStoppagesRatingsComputerService;
            case "asset-loss":
                return assetLossRatingsComputerService;
            // An unknown name returns null rather than throwing, so callers must check the result
            // before calling computeAndStoreRating or computePilotRatingDetails.
            default:
                return null;
        }
    }
}
