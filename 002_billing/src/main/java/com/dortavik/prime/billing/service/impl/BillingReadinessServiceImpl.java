/*
 * Reads and writes the active billing-readiness record for a trip book through the repository. get
 * returns whatever active row the repository finds for the trip book id. upsert loads that same
 * active row, creates one keyed by the trip book id when none exists, then overwrites status and
 * remarks and saves, all within one transaction.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.prime.billing.dto.BillingReadinessDto;
import com.dortavik.prime.billing.entity.mysql.BillingReadiness;
import com.dortavik.prime.billing.repository.mysql.BillingReadinessRepository;
import com.dortavik.prime.billing.service.BillingReadinessService;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class BillingReadinessServiceImpl implements BillingReadinessService {

  @Autowired
  private BillingReadinessRepository billingReadinessRepository;

  @Override
  public BillingReadiness get(final Long tripBookId) {
    return billingReadinessRepository.findByTripBookIdAndIsActiveIsTrue(tripBookId);
  }

  @Override
  @Transactional
  public void upsert(final BillingReadinessDto billingReadinessDto) {
    // Uses the same active-only query as get, so an inactive row for this trip book is never
    // reused and a new row is built instead.
    BillingReadiness billingReadiness = billingReadinessRepository
        .findByTripBookIdAndIsActiveIsTrue(billingReadinessDto.getTripBookId());

    if (billingReadiness == null) {
      // A new row gets only its trip book id here; status and remarks are set below on both paths.
      billingReadiness = new BillingReadiness();
      billingReadiness.setTripBookId(billingReadinessDto.getTripBookId());
    }

    billingReadiness.setStatus(billingReadinessDto.getReadinessStatus());
    billingReadiness.setRemarks(billingReadinessDto.getRemarks());

    billingReadinessRepository.save(billingReadiness);
  }
}
