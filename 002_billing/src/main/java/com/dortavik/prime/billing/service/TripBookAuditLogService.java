/*
 * Declares fetching the audit trail for one trip book, shaped by a client type.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.audit.AuditTrail;

public interface TripBookAuditLogService {

  AuditTrail getAuditLog(Long tripBookId, Integer clientType);
}
