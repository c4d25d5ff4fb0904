/*
 * Declares reading a billing readiness entity by trip book id and upserting one from a DTO.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.BillingReadinessDto;
import com.dortavik.prime.billing.entity.mysql.BillingReadiness;

public interface BillingReadinessService {
  BillingReadiness get(Long tripBookId);

  void upsert(BillingReadinessDto billingReadinessDto);
}
