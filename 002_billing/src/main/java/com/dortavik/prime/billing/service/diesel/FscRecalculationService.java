/*
 * Service contract for FSC recalculation of TripBook records against diesel master data keyed by
 * string. Diesel master insert or update payloads are turned into a set of recalculation payloads,
 * which match the argument type of the payload overload of recalculate. The date methods derive
 * billing diesel dates from a delivery date, a period type, a rate derivation and a state code.
 */
package com.dortavik.prime.billing.service.diesel;

import com.dortavik.meta.dtos.DieselMasterDTO;
import com.dortavik.meta.event.dto.DieselMasterPayloads;
import com.dortavik.prime.billing.dto.FscRecalculationLog;
import com.dortavik.prime.billing.dto.FscRecalculationPayload;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface FscRecalculationService {

  /**
   * Recalculates one trip book against the supplied diesel master map and returns a log of the
   * result.
   */
  FscRecalculationLog recalculate(TripBook tripBook,
      Map<String, DieselMasterDTO> dieselMasterDTOs);

  List<DateTime> updateBillingDieselRateDates(TripBook tripBook);

  List<DateTime> getBillingDieselDates(DateTime deliveryDate, DieselBillingPeriodType billingPeriodType,
      DieselBillingRateDerivation dieselBillingRateDerivation, String stateCode);

  /**
   * The result is a Set, so payloads that are equal under equals appear only once.
   */
  Set<FscRecalculationPayload> handleDieselMasterInsertUpdate(DieselMasterPayloads dieselMasterPayloads);

  void recalculate(FscRecalculationPayload fscRecalculationPayload);

  void updateStatusWithFscDataMissing();
}
