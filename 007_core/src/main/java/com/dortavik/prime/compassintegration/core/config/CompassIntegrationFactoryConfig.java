/*
 * Registers, under the bean name compassIntegrationProcessorFactory, a Spring
 * ServiceLocatorFactoryBean whose product is a proxy implementing
 * CompassIntegrationProcessorFactory. Calls on that proxy look up matching beans in the
 * application context, so the interface needs no hand-written implementation.
 */
package com.dortavik.prime.compassintegration.core.config;

import com.dortavik.prime.compassintegration.core.factory.CompassIntegrationProcessorFactory;

import org.springframework.beans.factory.config.ServiceLocatorFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CompassIntegrationFactoryConfig {

    @Bean(name = "compassIntegrationProcessorFactory")
    public ServiceLocatorFactoryBean serviceLocatorFactoryBean() {
        System.out.println("Configuring compassIntegrationProcessorFactory");
        ServiceLocatorFactoryBean serviceLocatorFactoryBean = new ServiceLocatorFactoryBean();
        serviceLocatorFactoryBean.setServiceLocatorInterface(CompassIntegrationProcessorFactory.class);
        return serviceLocatorFactoryBean;
    }

}
