/*
 * Contract that maps a penalty type to its stored description record.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PenaltyDesc;

public interface PenaltyDescriptionService {

  PenaltyDesc getPenaltyDescriptionFromType(PenaltyType type);

}
