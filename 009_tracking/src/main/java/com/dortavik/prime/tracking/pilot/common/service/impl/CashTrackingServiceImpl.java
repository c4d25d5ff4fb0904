/*
 * Reads and approves the amount for a pilot's dry-run activity through the cashbook transaction
 * endpoints, using the shared REST client. Both methods put a null reply into an empty Optional,
 * so callers never see null.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.CashTrackingService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CashTrackingServiceImpl implements CashTrackingService {

	private static final Logger LOG = LoggerFactory.getLogger(CashTrackingServiceImpl.class);

	@Autowired
	private IPrimeRestClient primeRestClient;

	@Value("${cashbook.txn.details}")
	public String CASHBOOK_TXN_DETAILS_URL;


	@Override
	public Optional<Double> getDryRunActivityAmount(Long activityId) {
	  // activityId is passed after the two flags and matches the {activityId} placeholder in the
	  // path.
	  Double amount = primeRestClient.get(CASHBOOK_TXN_DETAILS_URL + "/pilot_dry_run_amount/{activityId}",
        null, Double.class,false, true, activityId);
	  if(null != amount)    return Optional.of(amount);
    return Optional.empty();
	}

  @Override
  public Optional<Boolean> approveDryRunActivityAmount(Long activityId) {
    // Both the request body and the third argument are null, so the approval is sent with only the
    // activity id in its path.
    Boolean approved = primeRestClient
        .post(CASHBOOK_TXN_DETAILS_URL + "/pilot_dry_run_amount/approve/{activityId}",
            null, null, Boolean.class, false, true, activityId);
    if(null != approved)    return Optional.of(approved);
    return Optional.empty();
  }

}
