/*
 * Serves stoppage-alert feedback for the pilot app by calling the vehicle service's internal
 * endpoints. getPendingAlertForPilot fetches the pilot's pending stoppage alert, works out how
 * long it has lasted, and attaches the active feedback options translated into the pilot's
 * language. submitUnsFeedback posts the chosen reason back against an alert id. Both build their
 * URLs by appending a path that starts with a slash to the configured vehicle base URL.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackDto;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackOptionDto;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackPilotPendingAlert;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.StoppageAlertDTO;
import com.dortavik.prime.tracking.pilot.common.enums.app.ModuleKey;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.UnsFeedbackOption;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UnsFeedbackOptionRepository;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.UnsFeedbackService;
import com.dortavik.prime.tracking.pilot.common.service.external.FeedbackExternalService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UnsFeedbackServiceImpl implements UnsFeedbackService {

  private static Long UNS_FEEDBACK_ID = 6L;

  @Autowired private UnsFeedbackOptionRepository unsFeedbackOptionRepository;

  @Autowired private FeedbackExternalService feedbackExternalService;

  @Autowired private TranslationService translationService;

  @Autowired private PilotAppUserPropertyService pilotAppUserPropertyService;

  @Autowired
  IPrimeRestClient primeRestClient;

  /**
   * Base URL of the vehicle service; the paths appended to it begin with a slash.
   */
  @Value("${vehicle.internalurl}")
  public String VEHICLE_BASE_URL;

  /**
   * Loads active options for the UNS alert module. The stored display text serves as the
   * translation key and is kept whenever no translation exists for the language.
   */
  private List<UnsFeedbackOptionDto> getUnsFeedbackOptions(SupportedLanguage supportedLanguage) {
    List<UnsFeedbackOption> unsFeedbackOptionList =
        unsFeedbackOptionRepository.findByModuleKeyAndIsActiveIsTrue(ModuleKey.UNS_ALERT);
    log.info("unsFeedback option list size: {}", unsFeedbackOptionList.size());

    return unsFeedbackOptionList
        .stream()
        .map(
            opt -> {
              Translation translation =
                  translationService.getTranslation(
                      opt.getDisplayText(), supportedLanguage.getLangCode());
              return UnsFeedbackOptionDto.builder()
                  .actionKey(opt.getActionKey().getValue())
                  .iconUrl(opt.getIconUrl())
                  .isPrimary(opt.getIsPrimary())
                  .displayText(
                      translation != null ? translation.getTranslation() : opt.getDisplayText())
                  .build();
            })
        .collect(Collectors.toList());
  }

  @Override
  public UnsFeedbackPilotPendingAlert getPendingAlertForPilot(Long pilotId) {

    // The language is resolved before the remote call, even though it is only used when an alert
    // exists.
    SupportedLanguage supportedLanguage = pilotAppUserPropertyService.getLanguageByPilotId(pilotId);

    String url = VEHICLE_BASE_URL + "/internal/unsfeedback/pending/" + pilotId;

    // getResponse is called straight on the returned wrapper; a null payload means the pilot has
    // no pending alert.
    StoppageAlertDTO alert = primeRestClient.get(url,null,
        new ParameterizedTypeReference<Response<StoppageAlertDTO>>() {},false,false).getResponse();

    if(alert == null){
      return null;
    }

    // A stoppage with no end time is measured up to now. Minutes truncates, so a start of 10:00:00
    // and an end of 10:45:50 gives 45.
    return UnsFeedbackPilotPendingAlert.builder()
        .stoppageAlertId(alert.getStoppageId())
        .stoppageStartTimestamp(alert.getStartTime())
        .stoppageDurationMinutes(
            Minutes.minutesBetween(alert.getStartTime(),
                alert.getEndTime()!=null?alert.getEndTime():DateTime.now())
                .getMinutes())
        .feedbackOptions(getUnsFeedbackOptions(supportedLanguage))
        .build();
  }

  @Override
  public void submitUnsFeedback(UnsFeedbackResponseDto unsFeedbackResponseDto, Long pilotId) {
    // The alert id goes in the path and only the reason name goes in the body; pilotId is not part
    // of the request.
    String url = VEHICLE_BASE_URL+ "/internal/unsfeedback/submit/"+unsFeedbackResponseDto.getAlertId();
    UnsFeedbackDto unsFeedbackDto = UnsFeedbackDto.builder()
        .feedbackReason(unsFeedbackResponseDto.getReasonName())
        .build();
    // The response is not examined, so a failed submit only surfaces if the client itself throws.
    Response r=(Response)primeRestClient.post(url,null,unsFeedbackDto,false,false);
  }
}
