/*
 * Runs fuel surcharge recalculation for internal events. After injection the handler registers
 * under the FSC_RECALCULATION internal payload name, and each payload it receives is read as a
 * FscRecalculationPayload and passed to the recalculation service. Parse and service errors are
 * logged together with the raw payload and rethrown as a PrimeBillingException.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.billing.dto.FscRecalculationPayload;
import com.dortavik.prime.billing.enums.InternalEventPayload;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.diesel.FscRecalculationService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FscRecalculationEventHandler implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(FscRecalculationEventHandler.class);

  @Autowired
  private BaseConsumer baseConsumer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private FscRecalculationService fscRecalculationService;

  @PostConstruct
  private void init() {
    // The key comes from InternalEventPayload, not from the EventPayload enum the diesel master
    // handler uses, so it is the internal constant's name.
    baseConsumer.register(this, InternalEventPayload.FSC_RECALCULATION.name());
  }

  @Override
  public void handle(String payload, Long messageTimestamp) {
    log.info("Handling Fsc Recalculation Internal Event payload... - {}", payload);

    try {
      FscRecalculationPayload recalculationPayload = objectMapper.readValue(payload, FscRecalculationPayload.class);
      fscRecalculationService.recalculate(recalculationPayload);
      // Runs only when recalculate returns normally; the trip book id is read from the parsed
      // payload.
      log.info("Fsc Recalculated for trip book {}", recalculationPayload.getTripBookId());
    } catch (Exception e) {
      log.error("Exception occurred in handling fsc Recalculation payload {} - {}", payload, e);
      // Only the message is passed on, so the payload and exception logged just above hold the
      // details needed to trace the failure.
      throw new PrimeBillingException("Exception in handling Fsc Recalculation Internal event. Error - " + e
          .getMessage());
    }
  }
}
