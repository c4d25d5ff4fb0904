/*
 * Records pilot actions and QR code scans and answers queries over pilot actions by passing each
 * request to the repositories. The PilotAction queries all restrict to active rows and select by
 * activity ids, duty ids, action types and, in one case, trigger sources.
 * updateExpenseCompletedAction builds its action and stores it through save, so both paths persist
 * the same way.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCodeScanHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.QRCodeScanHistoryRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotActionRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.QRCodeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotActionServiceImpl implements PilotActionService {

  @Autowired
  private QRCodeService qrCodeService;

  @Autowired
  PilotActionRepository pilotActionRepository;

  @Autowired
  private QRCodeScanHistoryRepository qrCodeScanHistoryRepository;

  @Override
  public QRCodeScanHistory qrCodeScanAction(User pilot, String scanString, DateTime scanTime) {
    // An unknown scan string returns null and writes nothing. Otherwise one scan history row is
    // saved with the code id, the scanning user and the given time, and the saved row is returned.
    QRCode qrCode = qrCodeService.getQRCode(scanString);
    if(qrCode == null)
      return null;
    QRCodeScanHistory scanHistory = new QRCodeScanHistory();
    scanHistory.setQrCodeId(qrCode.getId());
    scanHistory.setScannedByUserId(pilot.getId());
    scanHistory.setScanTimestamp(scanTime);
    return qrCodeScanHistoryRepository.save(scanHistory);
  }

  @Override
  public void updateExpenseCompletedAction(PilotDuty duty, DateTime actionTimestamp,
      PilotActionRequestDTO actionDto) {
    // The action is credited to the duty's session user rather than to a caller-supplied user, and
    // takes its coordinates from the request DTO.
    save(PilotAction.builder().actionType(PilotDutyActionType.DUTY_EXPENSE_SUMMARY)
        .pilotDutyId(duty.getId())
        .timestamp(actionTimestamp)
        .latitude(actionDto.getLatitude())
        .longitude(actionDto.getLongitude())
        .userId(duty.getSessionUserId())
        .build());
  }

  @Override
  public List<PilotAction> findByActivityIdInAndActionTypeIn(Set<Long> allActivityIds,
      List<PilotDutyActionType> actionTypesForScoring, List<HistoryTriggerSource> sources) {
    // A null or empty id set returns a new empty list without calling the repository.
    if (CollectionUtils.isEmpty(allActivityIds)) {
      return new ArrayList<>();
    }
    return pilotActionRepository
        .findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrueAndSourceIn(allActivityIds,
            actionTypesForScoring, sources);
  }

  @Override
  public PilotAction save(PilotAction pilotAction) {
    return pilotActionRepository.save(pilotAction);
  }

  @Override
  public Map<Long, List<PilotAction>> findPilotAppUsageMapByPilotIdForActivityIdIn(
      List<Long> pilotActivityIdList) {
    // Only ACTIVITY_START and ACTIVITY_END actions are fetched and then grouped by user id. For
    // example, actions by users 5, 5 and 7 give {5: two actions, 7: one action}, and users with no
    // such action are absent from the map.
    List<PilotAction> pilotAppUsageDtoList = pilotActionRepository
        .findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(pilotActivityIdList, Arrays.asList(PilotDutyActionType.ACTIVITY_END, PilotDutyActionType.ACTIVITY_START));
    return pilotAppUsageDtoList.stream()
        .collect(Collectors.groupingBy(PilotAction::getUserId));
  }

  @Override
  public List<PilotAction> findPilotAppUsagesForActivityIdIn(List<Long> pilotActivityIdList) {
    // Same query as the map version above, returned as a flat list without grouping.
    return pilotActionRepository.findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(
        pilotActivityIdList, Arrays.asList(PilotDutyActionType.ACTIVITY_END, PilotDutyActionType.ACTIVITY_START));
  }

  @Override
  public List<PilotAction> findPilotAppUsagesForActivityIdInAndActionTypesIn(
      List<Long> activityIds, List<PilotDutyActionType> types) {
    // Like the method above, but the caller chooses the action types instead of activity start and
    // end.
    return pilotActionRepository.findByPilotActivityIdInAndActionTypeInAndIsActiveIsTrue(
        activityIds, types);
  }

  @Override
  public List<PilotAction> findByPilotActivityIdAndIsActiveOrderByCreatedTimestampDesc(Long id) {
    // Active actions of one activity, newest first by created timestamp.
    return pilotActionRepository.findByPilotActivityIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(id);
  }

  @Override
  public List<PilotAction> findByPilotDutyId(Long dutyId) {
    // Active actions of one duty, newest first by created timestamp.
    return pilotActionRepository.findByPilotDutyIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(dutyId);
  }

  @Override
  public Boolean hasPilotCompletedAction(PilotDutyActionType actionType, Long dutyId) {
    // True exactly when the repository finds an active action of that type for the duty; otherwise
    // false.
    PilotAction pilotAction = pilotActionRepository
      .findByPilotDutyIdAndActionTypeAndIsActiveIsTrue(dutyId, actionType);
    if(pilotAction== null)
      return Boolean.FALSE;
    return Boolean.TRUE;
  }

  @Override
  public List<PilotAction> findByPilotDutyIdInAndActionTypeAndIsActive(List<Long> dutyIds,
      PilotDutyActionType actionType) {
    // Active actions of a single type across several duties.
    return pilotActionRepository.findByPilotDutyIdInAndActionTypeAndIsActiveTrue(dutyIds,actionType);
  }

}
