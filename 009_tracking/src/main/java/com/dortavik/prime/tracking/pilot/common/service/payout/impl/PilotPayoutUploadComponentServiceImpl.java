/*
 * Merges a batch of uploaded payout components into the stored active ones for one payout period
 * and payout type, saving only new components and those whose value changed. The public entry
 * point groups the uploads by pilot and loads the stored components for those pilots through the
 * repository. It then hands each pilot's uploads and stored list to the private merge, which saves
 * its own changes and returns them. The returned list holds only what was saved, so an upload
 * identical to stored data yields nothing.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutUploadComponent;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutUploadComponentRepository;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUploadComponentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotPayoutUploadComponentServiceImpl implements PilotPayoutUploadComponentService {

  private static final Logger log =
      LoggerFactory.getLogger(PilotPayoutUploadComponentServiceImpl.class);

  @Autowired PilotPayoutUploadComponentRepository pilotPayoutUploadComponentRepository;

  @Override
  public List<PilotPayoutUploadComponent> createAndUpdateUploadComponents(
      List<PilotPayoutUploadComponent> uploadComponents,
      Long periodId,
      Long actionUserId,
      PilotPayoutType payoutType) {
    List<PilotPayoutUploadComponent> result = new ArrayList<>();
    // Pilot ids repeat when a pilot has several uploads; they only feed the IN query, where
    // repeats do not change the rows found.
    List<Long> pilotIds =
        uploadComponents.stream().map(x -> x.getPilotId()).collect(Collectors.toList());
    Map<Long, List<PilotPayoutUploadComponent>> modifiedPilotIdToUploadComponentsMap =
        uploadComponents.stream().collect(Collectors.groupingBy(x -> x.getPilotId()));
    Map<Long, List<PilotPayoutUploadComponent>> pilotIdToUploadComponentsMap =
        getpilotIdToUploadComponentsMap(periodId, pilotIds, payoutType);
    modifiedPilotIdToUploadComponentsMap.forEach(
        (pilotId, list) -> {
          // A pilot with no stored active components starts from an empty list, so every one of
          // its uploads counts as new.
          List<PilotPayoutUploadComponent> oldList =
              !pilotIdToUploadComponentsMap.containsKey(pilotId)
                  ? new ArrayList<>()
                  : pilotIdToUploadComponentsMap.get(pilotId);
          List<PilotPayoutUploadComponent> x =
              createAndUpdate(list, oldList, actionUserId);
          // A pilot whose merge saved nothing adds nothing to the result.
          if (!CollectionUtils.isEmpty(x)) {
            result.addAll(x);
          }
        });
    return result;
  }

  /**
   * Matches each upload to a stored component by category, name and reason, where two null reasons
   * also match; the value is not part of the key. Example: a stored row (C, N, no reason, 80) and
   * an upload (C, N, no reason, 100) match, so the stored row takes value 100 and the acting user
   * and is saved, while an upload of 80 would save nothing.
   */
  private List<PilotPayoutUploadComponent> createAndUpdate(
      List<PilotPayoutUploadComponent> modifiedUploadComponents,
      List<PilotPayoutUploadComponent> uploadComponents,
      Long actionUserId) {
    List<PilotPayoutUploadComponent> componentsToSave = new ArrayList<>();
    modifiedUploadComponents.forEach(
        modified -> {
          PilotPayoutUploadComponent fresh;
          Optional<PilotPayoutUploadComponent> old =
              uploadComponents.stream()
                  .filter(
                      x ->
                          x.getComponentCategory().equals(modified.getComponentCategory())
                              && x.getComponentName().equals(modified.getComponentName())
                              && ((x.getReason() == null && modified.getReason() == null)
                                  || (x.getReason() != null
                                      && x.getReason().equals(modified.getReason()))))
                  .findFirst();
          // An unmatched upload is queued as given and appended to the pilot's list, so a later
          // upload in this batch with the same key matches it instead of creating a second
          // component.
          if (!old.isPresent()) {
            fresh = modified;
            componentsToSave.add(fresh);
            uploadComponents.add(fresh);
          } else {
            fresh = old.get();
          }
          // For a new component fresh is the upload itself, so the values are equal; this branch
          // runs for a stored match with another value, or for a component added by an earlier
          // upload of this batch.
          if (!fresh.getComponentValue().equals(modified.getComponentValue())) {
            log.info(
                "Update payoutAmount upload component pilotId :{} :: period id :{}",
                fresh.getPilotId(),
                fresh.getPilotPayoutPeriodId());
            // Removing first keeps a component that is already queued from being listed and saved
            // twice.
            componentsToSave.remove(fresh);
            fresh.setComponentValue(modified.getComponentValue());
            fresh.setLastUpdatedBy(actionUserId);
            fresh.setAppliedOn(modified.getAppliedOn());
            fresh.setMailDate(modified.getMailDate());
            fresh.setReason(modified.getReason());
            fresh.setMonth(modified.getMonth());
            componentsToSave.add(fresh);
          }
        });
    // Returns the list passed to save, not any result from the repository.
    save(componentsToSave);
    return componentsToSave;
  }

  @Override
  public Map<Long, List<PilotPayoutUploadComponent>> getpilotIdToUploadComponentsMap(
      Long periodId, List<Long> pilotIds, PilotPayoutType payoutType) {
    Map<Long, List<PilotPayoutUploadComponent>> result = new HashMap<>();
    List<PilotPayoutUploadComponent> uploadComponents =
        getUploadComponentsByPeriodIdAndPilotIds(periodId, pilotIds, payoutType);
    if (!CollectionUtils.isEmpty(uploadComponents)) {
      result = uploadComponents.stream().collect(Collectors.groupingBy(x -> x.getPilotId()));
    }
    return result;
  }

  @Override
  public List<PilotPayoutUploadComponent> getUploadComponentsByPeriodIdAndPilotIds(
      Long periodId, List<Long> pilotIds, PilotPayoutType payoutType) {
    List<PilotPayoutUploadComponent> result =
        pilotPayoutUploadComponentRepository.
                findByPilotPayoutPeriodIdAndPayoutTypeAndPilotIdInAndIsActiveTrue(
                periodId, payoutType, pilotIds);
    // A null or empty repository result becomes an empty list, so callers never receive null.
    if (CollectionUtils.isEmpty(result)) {
      result = new ArrayList<>();
    }
    return result;
  }

  @Override
  public void save(List<PilotPayoutUploadComponent> uploadComponentList) {
    // Skips the repository call for a null or empty list, so a pilot with no changes causes no
    // write.
    if (CollectionUtils.isEmpty(uploadComponentList)) {
      return;
    }
    pilotPayoutUploadComponentRepository.saveAll(uploadComponentList);
  }
}
