/*
 * Fetches one page of audit trail entries for a trip book from the audit service client. It
 * queries under PRIME_BILLING with the trip book id as a string and two null arguments, then
 * returns the response payload.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.prime.billing.client.AuditServiceClient;
import com.dortavik.prime.billing.dto.audit.AuditTrail;
import com.dortavik.prime.billing.dto.audit.Response;
import com.dortavik.prime.billing.service.TripBookAuditLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TripBookAuditLogServiceImpl implements TripBookAuditLogService {

  @Autowired
  private AuditServiceClient auditServiceClient;

  @Override
  public AuditTrail getAuditLog(Long tripBookId, Integer pageNumber) {
    Response<AuditTrail> response = auditServiceClient.retrieveAuditLogs(
        "PRIME_BILLING", pageNumber, null, null, tripBookId.toString());
    return response.getResponse();
  }

}
