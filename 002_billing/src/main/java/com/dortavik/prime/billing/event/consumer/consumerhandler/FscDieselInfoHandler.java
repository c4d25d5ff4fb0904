/*
 * Stores fuel surcharge diesel metadata that arrives with contract and route activations. One
 * handler instance is registered under two payload names, and both kinds of message are parsed
 * into the same PrimeFscDieselInfoDTO before being passed to the metadata service. A failure in
 * parsing or storing is logged with its full stack trace and rethrown as a PrimeBillingException.
 */
package com.dortavik.prime.billing.event.consumer.consumerhandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.billing.dto.PrimeFscDieselInfoDTO;
import com.dortavik.prime.billing.event.consumer.BaseConsumer;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.diesel.FscDieselMetadataService;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Fuel surcharge diesel information handler: stores the diesel metadata received with
 * contract and route activation events.
 */
@Service
public class FscDieselInfoHandler implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(FscDieselInfoHandler.class);

  @Autowired
  private BaseConsumer baseConsumer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private FscDieselMetadataService fscDieselMetadataService;

  @PostConstruct
  private void init() {
    // Both keys lead to this same handler, so the payload for either event must fit the
    // PrimeFscDieselInfoDTO shape.
    baseConsumer.register(this, "PRIME_CONTRACT_ACTIVATION_DIESEL");
    baseConsumer.register(this, "PRIME_ROUTE_ACTIVATION_DIESEL");
  }

  @Override
  public void handle(String payload, Long messageTimestamp) {
    log.info("Handling Contract/Route Activation Diesel Event payload... - {}", payload);
    try {
      PrimeFscDieselInfoDTO dieselInfoDTO =
          objectMapper.readValue(payload, PrimeFscDieselInfoDTO.class);
      fscDieselMetadataService.createMetadata(dieselInfoDTO);
      // Logged only after createMetadata returns without throwing; the contract and route codes
      // come from the parsed DTO.
      log.info("Diesel Metadata stored for contract {} route {}",
          dieselInfoDTO.getContractCode(), dieselInfoDTO.getRouteCode());
    } catch (Exception e) {
      log.error("Exception occurred - {}", ExceptionUtils.getFullStackTrace(e));
      // The new exception keeps only the message text, so the full trace logged just above is
      // where the cause can be found.
      throw new PrimeBillingException("Exception in handling Fsc Diesel Info event. Error - "
          + e.getMessage());
    }
  }
}
