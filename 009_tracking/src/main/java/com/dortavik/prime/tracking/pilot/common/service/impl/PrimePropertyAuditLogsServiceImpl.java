/*
 * Records an audit entry for a change to a prime property. updateProperty builds a
 * PrimePropertyAuditLogs from the change text, a CashlessPilotRole event type and the property id,
 * stores it through the MySQL repository, and returns it.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.enums.CashlessPilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PrimePropertyAuditLogs;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PrimePropertyAuditLogsMySqlRepository;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyAuditLogsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PrimePropertyAuditLogsServiceImpl implements PrimePropertyAuditLogsService {

    private static final Logger log = LoggerFactory.getLogger(PrimePropertyAuditLogsServiceImpl.class);

    @Autowired
    PrimePropertyAuditLogsMySqlRepository primePropertyAuditLogsMySqlRepository;

    @Override
    public PrimePropertyAuditLogs updateProperty(String dataChanges, CashlessPilotRole eventType, Long primePropertyId) {
        // Arguments go to the builder unchecked, so null values reach the repository as they are.
        PrimePropertyAuditLogs primePropertyAuditLogs = PrimePropertyAuditLogs.builder()
                .dataChanges(dataChanges)
                .eventType(eventType)
                .primePropertyId(primePropertyId)
                .build();
        save(primePropertyAuditLogs);
        // Returns the object built here, not the value returned by the repository's save.
        return primePropertyAuditLogs;
    }

    private void save(PrimePropertyAuditLogs primePropertyAuditLogs) {
        primePropertyAuditLogsMySqlRepository.save(primePropertyAuditLogs);
    }
}
