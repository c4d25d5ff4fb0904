/*
 * Declares storage and lookup for payout references: queries by transaction id or reference id
 * combined with reference types, and creation or update driven by a PayoutEventDto for a
 * transaction. It also covers saving single references or lists, deletion, and parsing reference
 * data strings into key-value maps.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.util.List;
import java.util.Map;

public interface PayoutReferenceService {
  List<PayoutReference> getByTransactionIdAndReferenceTypeIn(Long transactionId , List<ReferenceType> referenceTypes);
  /**
   * Takes a reference together with the event, reference id and transaction type, and returns the
   * created or updated reference, unlike createUpdate, which returns nothing.
   */
  PayoutReference createUpdateFromPayoutEvent(PayoutReference reference, PayoutEventDto event, Long referenceId, PilotPayoutTransactionType transactionType);
  Map<String, Object> getKeyValueMapFromReferenceData(String referenceData);
  List<PayoutReference> getByTransactionIdIn(List<Long> transactionIds);
  List<PayoutReference> getByTransactionIdInAndReferenceTypeIn(List<Long> transactionIds, List<ReferenceType> referenceTypes);
  List<PayoutReference> save(List<PayoutReference> references);
  PayoutReference save(PayoutReference reference);
  void createUpdate(PilotPayoutTransaction transaction, PayoutEventDto event);
  void createUpdateUploadReference(PilotPayoutTransaction transaction, PayoutEventDto event,
                                   Map<Long, String> remarks);
  void delete(List<PayoutReference> references);
  /**
   * The second argument filters by reference type, as the first filters by reference id.
   */
  List<PayoutReference> findByReferenceIdInAndReferenceTypeIn(List<Long> filterReferenceList,
                                                              List<ReferenceType> upload);
  PayoutReference getByReferenceIdAndReferenceType(Long referenceId, ReferenceType referenceType);
}
