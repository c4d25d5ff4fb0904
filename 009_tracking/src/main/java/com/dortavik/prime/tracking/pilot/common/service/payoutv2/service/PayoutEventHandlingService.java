package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;

import java.util.Map;

/**
 * Applies payout events to transactions.
 */
public interface PayoutEventHandlingService {
  /**
   * @param event : Payout Event Dto
   * Add components to pending payout transaction is payout reference is created,
   * deleted or modified
   */
  void OnEventReceive(PayoutEventDto event);
  /**
   * Applies the event to one transaction.
   */
  void OnEventReceiveForTransaction(Long transactionId , PayoutEventDto event);
  /**
   * Remarks are keyed by Long ids.
   */
  void OnEventReceiveForUploadTransaction(Long transactionId , PayoutEventDto event, Map<Long,String> remarks);
}
