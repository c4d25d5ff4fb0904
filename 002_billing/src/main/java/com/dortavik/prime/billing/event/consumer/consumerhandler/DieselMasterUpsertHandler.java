/*
 * Consumes diesel master upsert messages: at startup the handler registers itself with the shared
 * consumer under the diesel master payload name, and each payload it then receives is parsed from
 * JSON into DieselMasterPayloads and handed to the fuel surcharge recalculation service. Any parse
 * or service failure is logged and rethrown as a FinanceException.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.meta.event.dto.DieselMasterPayloads;
import com.dortavik.prime.billing.constants.EventPayload;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.service.diesel.FscRecalculationService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handles diesel master upsert event
 */
@Service
public class DieselMasterUpsertHandler implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(DieselMasterUpsertHandler.class);

  @Autowired
  private BaseConsumer baseConsumer;

  @Autowired
  private FscRecalculationService fscRecalculationService;

  @Autowired
  private ObjectMapper objectMapper;

  @PostConstruct
  private void init() {
    // Runs once after injection, so baseConsumer is already set here; the key is the enum
    // constant's name string.
    baseConsumer.register(this, EventPayload.DIESEL_MASTER_PAYLOAD.name());
  }

  @Override
  public void handle(String payload, Long messageTimestamp) {
    log.info("Handling Diesel Master Upsert event payload.... - {}", payload);

    try {
      DieselMasterPayloads dieselMasterPayloads = objectMapper.readValue(payload, DieselMasterPayloads.class);
      fscRecalculationService.handleDieselMasterInsertUpdate(dieselMasterPayloads);
    } catch (Exception e) {
      log.warn("Error occurred handling diesel master upsert event - {}", e);
      // Only the message text is carried into the new exception, so the stack trace is visible
      // only through the warning logged above.
      throw new FinanceException(
          "Exception in handling diesel master upsert event. Error - " + e.getMessage());
    }
    // Reached only on success, because the catch block always throws.
    log.info("successfully handled diesel master upsert event - {}", payload);
  }
}
