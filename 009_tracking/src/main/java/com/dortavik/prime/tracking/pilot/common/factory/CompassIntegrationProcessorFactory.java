/*
 * Lookup contract that returns the processor service for a Compass entity type, declaring Spring's
 * NoSuchBeanDefinitionException when no matching processor bean exists.
 */
package com.dortavik.prime.tracking.pilot.common.factory;

import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationProcessorService;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public interface CompassIntegrationProcessorFactory {

  CompassIntegrationProcessorService getProcessor(CompassEntityType compassEntityType)
      throws NoSuchBeanDefinitionException;
}
