/*
 * Stores and reads the payout references tied to transactions, and every repository lookup here
 * asks for active rows only. Writes go through the private createUpdate. It finds the matching
 * active reference, fills it from the event through createUpdateFromPayoutEvent, attaches the
 * transaction id and saves it. Upload events also refresh the transaction's components and amount
 * through the component and transaction services. Deleting only clears isActive, so later lookups
 * skip those rows.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PayoutReferenceRepository;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutUploadComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ReferenceData;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutReferenceService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutTransactionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * One active reference per transaction, reference type and reference id (for uploads also per
 * component category); a repeated event updates that reference's data instead of adding one.
 */
@Service
public class PayoutReferenceServiceImpl implements PayoutReferenceService {

  private static final Logger log = LoggerFactory.getLogger(PayoutReferenceServiceImpl.class);

  /**
   * Reads the JSON that JsonReferenceDataJpaConverterJson writes into reference_data.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  @Autowired
  private PayoutReferenceRepository referenceRepository;

  @Autowired
  @Lazy
  private PayoutComponentService componentService;

  @Autowired
  @Lazy
  private PayoutTransactionService transactionService;

  // An empty IN list would be invalid SQL, and nothing can match it anyway.
  @Override
  public List<PayoutReference> getByTransactionIdAndReferenceTypeIn(Long transactionId,
      List<ReferenceType> referenceTypes) {
    return CollectionUtils.isEmpty(referenceTypes) ? new ArrayList<>() : referenceRepository
        .findByTransactionIdAndReferenceTypeInAndIsActiveIsTrue(transactionId, referenceTypes);
  }

  /**
   * The reference type is written into the data too, because the stored JSON is read back by it.
   * Data without an onboarding type gets the one the transaction type is paid to.
   */
  @Override
  public PayoutReference createUpdateFromPayoutEvent(PayoutReference reference,
      PayoutEventDto event, Long referenceId, PilotPayoutTransactionType transactionType) {
    // The event's own ReferenceData object is filled in and stored, so the event and the reference
    // hold the same object after this call.
    ReferenceData data = event.getRawData();
    // Data that already names a reference type keeps it, even when it differs from the event's
    // type.
    if (null == data.getReferenceType()) {
      data.setReferenceType(event.getReferenceType());
    }
    if (null == data.getOnBoardingType()) {
      // For any transaction type other than HOURLY, RELAY or INCENTIVE, the onboarding type stays
      // null.
      data.setOnBoardingType(getOnBoardingType(transactionType));
    }
    // Builds a new reference with the event's type and the given id when none exists. An existing
    // reference keeps its own type and id.
    if (null == reference) {
      reference = PayoutReference.builder()
          .referenceType(event.getReferenceType())
          .referenceId(referenceId)
          .build();
    }
    // Setting isActive to true also revives a reference that was passed in inactive. Nothing is
    // saved here; createUpdate saves the result.
    reference.setReferenceData(data);
    reference.setIsActive(true);
    return reference;
  }

  /**
   * Inverse of PilotPayoutTransactionType.getTransactionTypes.
   */
  private OnBoardingType getOnBoardingType(PilotPayoutTransactionType transactionType) {
    if (PilotPayoutTransactionType.HOURLY.equals(transactionType)) {
      return OnBoardingType.TEMP;
    } else if (PilotPayoutTransactionType.RELAY.equals(transactionType)) {
      return OnBoardingType.RELAY;
    } else if (PilotPayoutTransactionType.INCENTIVE.equals(transactionType)) {
      return OnBoardingType.REGULAR;
    }
    // Any other transaction type, and null, gives null.
    return null;
  }

  /**
   * Unreadable data is logged and gives an empty map.
   */
  @Override
  public Map<String, Object> getKeyValueMapFromReferenceData(String referenceData) {
    try {
      // Parses a JSON object into a map, with values in Jackson's default types: whole numbers
      // become Integer or Long, and nested objects become maps.
      return objectMapper.readValue(referenceData, new TypeReference<Map<String, Object>>() {});
    } catch (IOException ex) {
      log.error("Unreadable reference data {}", referenceData, ex);
      return new HashMap<>();
    }
  }

  @Override
  public List<PayoutReference> getByTransactionIdIn(List<Long> transactionIds) {
    // A null or empty id list returns a new mutable list without calling the repository.
    return CollectionUtils.isEmpty(transactionIds) ? new ArrayList<>()
        : referenceRepository.findByTransactionIdInAndIsActiveTrue(transactionIds);
  }

  @Override
  public List<PayoutReference> getByTransactionIdInAndReferenceTypeIn(List<Long> transactionIds,
      List<ReferenceType> referenceTypes) {
    // Both lists must be non-empty for the query to run; otherwise the result is an empty list.
    return CollectionUtils.isEmpty(transactionIds) || CollectionUtils.isEmpty(referenceTypes)
        ? new ArrayList<>() : referenceRepository
        .findByTransactionIdInAndReferenceTypeInAndIsActiveTrue(transactionIds, referenceTypes);
  }

  @Override
  public List<PayoutReference> save(List<PayoutReference> references) {
    return referenceRepository.saveAll(references);
  }

  @Override
  public PayoutReference save(PayoutReference reference) {
    return referenceRepository.save(reference);
  }

  @Override
  public void createUpdate(PilotPayoutTransaction transaction, PayoutEventDto event) {
    // With no extra test, the first active reference that has the same type and reference id is
    // reused.
    createUpdate(transaction, event, r -> true);
  }

  /**
   * The upload reference is kept per component category, so the components can be recomputed
   * from it later. The component and the transaction amount are updated at once.
   */
  @Override
  public void createUpdateUploadReference(PilotPayoutTransaction transaction,
      PayoutEventDto event, Map<Long, String> remarks) {
    // The event's raw data must be a PayoutUploadComponentDto. Otherwise this cast throws
    // ClassCastException before anything is saved.
    PayoutUploadComponentDto uploadDto = (PayoutUploadComponentDto) event.getRawData();
    // Uploads with the same reference id but different categories get separate references. The
    // categories are compared with Objects.equals, so two null categories count as the same.
    createUpdate(transaction, event, r -> r.getReferenceData() instanceof PayoutUploadComponentDto
        && Objects.equals(uploadDto.getCategoryDto(),
        ((PayoutUploadComponentDto) r.getReferenceData()).getCategoryDto()));
    // The steps run in order: the reference is saved first, then the components are updated, then
    // the amount update gets the components as they are re-read after that.
    componentService.updateComponents(transaction, uploadDto, event, remarks);
    transactionService.updateUploadTransactionAmount(transaction,
        componentService.getComponentsByTransactionIds(Collections.singletonList(transaction.getId())));
  }

  private void createUpdate(PilotPayoutTransaction transaction, PayoutEventDto event,
      Predicate<PayoutReference> sameReference) {
    // Takes the first active reference of the event's type whose reference id equals the event's
    // (two null ids also match) and that passes sameReference. When none passes,
    // createUpdateFromPayoutEvent builds a new reference.
    PayoutReference existing = getByTransactionIdAndReferenceTypeIn(transaction.getId(),
        Collections.singletonList(event.getReferenceType())).stream()
        .filter(r -> Objects.equals(r.getReferenceId(), event.getReferenceId()))
        .filter(sameReference)
        .findFirst().orElse(null);
    // The transaction's type decides the onboarding type written into data that has none.
    PayoutReference reference = createUpdateFromPayoutEvent(existing, event,
        event.getReferenceId(), transaction.getPilotPayoutTransactionType());
    // Sets the transaction id on every save, so a reused reference is always tied to this
    // transaction.
    reference.setTransactionId(transaction.getId());
    log.info("Saving {} reference {} for txn {}", event.getReferenceType(), event.getReferenceId(),
        transaction.getId());
    save(reference);
  }

  /**
   * Soft delete, as for transactions and components: the rows stay, inactive.
   */
  @Override
  public void delete(List<PayoutReference> references) {
    // Deactivates every reference in memory and then saves the whole list in one saveAll call.
    references.forEach(r -> r.setIsActive(false));
    save(references);
  }

  @Override
  public List<PayoutReference> findByReferenceIdInAndReferenceTypeIn(
      List<Long> filterReferenceList, List<ReferenceType> upload) {
    // If either list is null or empty, the method returns an empty list without querying.
    return CollectionUtils.isEmpty(filterReferenceList) || CollectionUtils.isEmpty(upload)
        ? new ArrayList<>() : referenceRepository
        .findByReferenceIdInAndReferenceTypeInAndIsActiveTrue(filterReferenceList, upload);
  }

  @Override
  public PayoutReference getByReferenceIdAndReferenceType(Long referenceId,
      ReferenceType referenceType) {
    return referenceRepository.findByReferenceIdAndReferenceTypeAndIsActiveTrue(referenceId,
        referenceType);
  }
}
