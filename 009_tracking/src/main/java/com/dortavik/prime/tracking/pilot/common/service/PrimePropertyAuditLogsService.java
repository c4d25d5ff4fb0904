/*
 * Declares updating a named property to a Long value for a cashless pilot role, returning the
 * resulting audit log record.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.CashlessPilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PrimePropertyAuditLogs;

public interface PrimePropertyAuditLogsService {

  PrimePropertyAuditLogs updateProperty(String propertyName, CashlessPilotRole role, Long propertyValue);
}
