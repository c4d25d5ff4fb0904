/*
 * Declares the read operations behind pilot payout views: a payout for one pilot over a time range
 * and transaction type, and per-duty lookups. It also covers a transaction fetched by duty id and
 * pilot code, and a per-pilot-code check returning a Boolean.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppTransactionDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotPayoutDto;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface PayoutAppPresentationService {

  PilotPayoutDto getPayoutForPilot(Long pilotId, DateTime startTime, DateTime endTime,
      String transactionType);



  Map<PilotDuty, Pair<Double, Double>> getDutyInfoDetailMap(List<PilotDuty> pilotDutyList);

  /**
   * A Map keeps at most one transaction per duty id.
   */
  Map<Long,PilotPayoutTransaction> getDutyIdPilotPayoutTransactionMap(List<PilotDuty> pilotDutyList);
  PilotAppTransactionDto getTransactionByDutyId(Long dutyId,String pilotCode);
  Boolean isNewPaymentEnabled(String pilotCode);

}
