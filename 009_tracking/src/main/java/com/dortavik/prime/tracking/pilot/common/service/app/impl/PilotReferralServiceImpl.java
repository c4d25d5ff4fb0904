/*
 * Handles pilot referrals. add looks up the hub's current lead-referral base incentive rate,
 * validates the referral against it, stamps the rate id on the DTO and sends it to the driver ERP
 * service, turning an error reply into a PrimeException with a translated message.
 * getInfoRequiredForAddition gathers all option and page texts, translates them in one call and
 * builds the addition-page DTO. It then fills the placeholders in the earn and success texts with
 * the hub's rate and minimum duty count, or with fixed defaults when the hub has no rate.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.constants.PilotReferralText;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.DrivingExperienceTimeRangeDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.LeadReferralFamiliarityPeriodDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.PilotReferralAdditionInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.PilotReferralDTO;
import com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral.DrivingExperienceTimeRange;
import com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral.LeadReferralFamiliarityPeriod;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.IncentiveNodeRate;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotReferralService;
import com.dortavik.prime.tracking.pilot.common.service.incentive.IncentiveRateService;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotReferralServiceImpl implements PilotReferralService {

    private static final Logger log = LoggerFactory.getLogger(PilotReferralServiceImpl.class);
    @Autowired
    private TranslationService translationService;

    @Autowired
    private DriverErpService driverErpService;

    @Autowired
    private IncentiveRateService incentiveRateService;

    /**
     * Fallbacks used only when the hub has no referral rate: 10 fills the duty count and 500 the
     * bonus in the page texts.
     */
    private static final Integer DEFAULT_MIN_DUTIES = 10;
    private static final Integer DEFAULT_REFERRAL_BONUS = 500;

    @Override
    public Boolean add(PilotReferralDTO pilotReferralDTO, String language) {

        // Fetched before validation because the first validator check needs to know whether a rate
        // exists for this hub at the current time.
        IncentiveNodeRate rate =
                incentiveRateService.getIncentiveNodeRate(IncentiveType.REFERRAL_FOR_LEAD, IncentiveSubType.BASE_RATE,
                        new NodeDto(pilotReferralDTO.getHubId(), NodeType.PITSTOP), null, DateTime.now(), null);

        // Must precede the next line: the bonus check is the only guard here against a null rate
        // before rate.getId() dereferences it.
        validate(pilotReferralDTO, rate);

        pilotReferralDTO.setReferralBonusRateId(rate.getId());

        PrimeResponse response = driverErpService.addReferral(pilotReferralDTO);

        // Only the ERROR_TEXT key is requested, but the reply's error message is the lookup key,
        // so a translation is found only when that message matches a returned key; otherwise the
        // raw message is shown.
        Map<String, String> fromToToText = translationService.getTranslationMap(
                Collections.singletonList(PilotReferralText.ERROR_TEXT.getValue()), language);
        // Success needs both a response and no app error message; a missing response gets a fixed,
        // untranslated message instead.
        if (response != null && response.getAppErrorMessage() == null) {

            return true;

        } else {
            throw new PrimeException(response == null ? "No response from Driver-erp" :
                    fromToToText.getOrDefault(response.getAppErrorMessage(), response.getAppErrorMessage()));
        }
    }

    /**
     * Checks run in order: rate present, driving experience, familiarity period, then referrer id.
     * Only the first check looks at the rate; the rest inspect the DTO.
     */
    private void validate(PilotReferralDTO pilotReferralDTO, IncentiveNodeRate bonus) {

        Validator.of(pilotReferralDTO, true)
                .validate(Function.identity(), pr -> bonus != null, "No referral bonus present for hub")
                .validate(Function.identity(), pr -> pr.getDrivingExperience() != null,
                        "Driving experience cannot be null")
                .validate(Function.identity(), pr -> pr.getKnownSince() != null,
                        "Pilot lead referral familiarity period cannot be null")
                .validate(Function.identity(), pr -> pr.getReferredById() != null, "Pilot lead id cannot be null")
                .get();
    }

    /**
     * Reads the whole expression as one integer after trimming, so " 12 " gives 12. Text such as
     * "x>=12", or a null expression (trim throws), is caught, logged and yields null, and that
     * null is passed on into the success text format.
     */
    private Integer getMinimumDutyRequirement(String expression) {

        Integer dutyCount = null;
        try {
            dutyCount = Integer.parseInt(expression.trim());
        } catch (Exception ex) {
            log.warn("Exception in getting min. duty count from incentive expression: {}", expression);
        }
        return dutyCount;
    }

    @Override
    public PilotReferralAdditionInfoDTO getInfoRequiredForAddition(Long hubId, String language) {
        // Collect every text shown on the referral addition page so it can be translated in one call
        List<String> fromTextList = new ArrayList<>();

        // Option display strings from both enums plus every page text are combined so a single
        // translation call covers them all.
        fromTextList.addAll(
                Arrays.stream(DrivingExperienceTimeRange.values()).map(DrivingExperienceTimeRange::getString)
                        .collect(Collectors.toList()));

        fromTextList.addAll(Arrays.stream(LeadReferralFamiliarityPeriod.values())
                .map(LeadReferralFamiliarityPeriod::getString).collect(Collectors.toList()));

        fromTextList.addAll(Arrays.stream(PilotReferralText.values()).map(PilotReferralText::getValue)
                .collect(Collectors.toList()));

        // Keys missing from the map fall back to their untranslated text in the lookups below.
        Map<String, String> fromToToText = translationService.getTranslationMap(fromTextList, language);

        // The full map is passed in; the earn and success texts read back below are used as format
        // patterns.
        PilotReferralAdditionInfoDTO result = new PilotReferralAdditionInfoDTO(
                Arrays.stream(DrivingExperienceTimeRange.values())
                        .map(x -> new DrivingExperienceTimeRangeDTO(x, fromToToText
                                .getOrDefault(x.getString(), x.getString()))).collect(Collectors.toList()),
                Arrays.stream(LeadReferralFamiliarityPeriod.values()).map(
                        x -> new LeadReferralFamiliarityPeriodDTO(x, fromToToText
                                .getOrDefault(x.getString(), x.getString()))).collect(Collectors.toList()),
                fromToToText);

        IncentiveNodeRate rate =
                incentiveRateService.getIncentiveNodeRate(IncentiveType.REFERRAL_FOR_LEAD, IncentiveSubType.BASE_RATE,
                        new NodeDto(hubId, NodeType.PITSTOP), null, DateTime.now(), null);

        // With no rate, the earn text gets 500, and the success text gets 10 duties then 500
        // bonus, in that argument order.
        if (rate == null) {
            log.warn("Referral bonus rate does not exist. Not even default");
            result.setEarnOnSuccessfulReferringText(String
                    .format(result.getEarnOnSuccessfulReferringText(), DEFAULT_REFERRAL_BONUS));
            result
                    .setSuccessText(String
                            .format(result.getSuccessText(), DEFAULT_MIN_DUTIES, DEFAULT_REFERRAL_BONUS));
        } else {
            log.info("Pilot Addition info:{}", result);
            // intValue drops any fractional part of the rate, so the text shows a whole bonus
            // amount.
            result.setEarnOnSuccessfulReferringText(String
                    .format(result.getEarnOnSuccessfulReferringText(), rate.getRate().intValue()));
            // Arguments go duty count first, then bonus, matching the order used in the default
            // branch above.
            result.setSuccessText(String
                    .format(result.getSuccessText(), getMinimumDutyRequirement(rate.getExpression()),
                            rate.getRate().intValue()));
        }
        // Logs the result after its texts have been formatted.
        log.info("Pilot Addition info:{}", result);
        return result;
    }
}
