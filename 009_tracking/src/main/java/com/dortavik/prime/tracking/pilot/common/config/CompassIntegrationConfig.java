/*
 * Exposes compassIntegrationProcessorFactory as a Spring service locator. Calls to the methods of
 * the CompassIntegrationProcessorFactory interface are answered by looking up matching beans in
 * the bean factory, and a line is printed when the bean is configured.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.dortavik.prime.tracking.pilot.common.factory.CompassIntegrationProcessorFactory;

import org.springframework.beans.factory.config.ServiceLocatorFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CompassIntegrationConfig {

  @Bean(name = "compassIntegrationProcessorFactory")
  public ServiceLocatorFactoryBean serviceLocatorFactoryBean() {
    System.out.println("Configuring compassIntegrationProcessorFactory");
    ServiceLocatorFactoryBean serviceLocatorFactoryBean = new ServiceLocatorFactoryBean();
    serviceLocatorFactoryBean.setServiceLocatorInterface(CompassIntegrationProcessorFactory.class);
    return serviceLocatorFactoryBean;
  }

}
