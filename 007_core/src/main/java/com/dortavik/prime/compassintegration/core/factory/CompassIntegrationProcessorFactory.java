package com.dortavik.prime.compassintegration.core.factory;

import com.dortavik.prime.compassintegration.core.enums.CompassEntityType;
import com.dortavik.prime.compassintegration.core.service.CompassIntegrationProcessorService;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Callers should expect the unchecked NoSuchBeanDefinitionException when no processor bean is
 * registered for the entity type.
 */
public interface CompassIntegrationProcessorFactory {

  /**
   * Returns an instance of {@link CompassIntegrationProcessorService}
   *
   * @param entityType: {@link CompassEntityType}
   * @return {@link CompassIntegrationProcessorService}
   */
  CompassIntegrationProcessorService getProcessor(CompassEntityType entityType) throws
      NoSuchBeanDefinitionException;

}
