/*
 * Two overloads that start FSC recalculation: one scoped by contract codes, currencies and a
 * journey id range, the other by trip book ids.
 */
package com.dortavik.prime.billing.service.diesel;

import java.util.List;
import java.util.Set;

public interface FscRecalculationHelperService {

  void recalculateFsc(Set<String> contractCodes, Set<String> contractCurrencies,
      Long fromJourneyId, Long toJourneyId);

  void recalculateFsc(List<Long> tripBookIds);
}
