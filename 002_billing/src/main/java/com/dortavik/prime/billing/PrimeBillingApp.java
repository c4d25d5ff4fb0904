/*
 * Starts the billing service either from main or, when deployed as a war in a servlet container,
 * through configure. Both paths register the same two sources, this class and the OAuth2
 * resource-server configuration, so the two lists must be kept alike. Component scanning covers
 * the billing, finance and notification-client packages, Feign client interfaces become beans, and
 * JPA is not set up by Boot's Hibernate auto-configuration.
 */
package com.dortavik.prime.billing;

import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@ComponentScan({"com.dortavik.prime.billing",
    "com.dortavik.finance", "com.dortavik.notification.client.service"})
@Configuration
@EnableAutoConfiguration(exclude = {HibernateJpaAutoConfiguration.class})
@SpringBootApplication
@EnableAspectJAutoProxy
@EnableFeignClients
public class PrimeBillingApp extends SpringBootServletInitializer {

  public PrimeBillingApp() {
    // With this filter off, errors in a container deployment are left to the container's own error
    // handling rather than to Boot's error-page forwarding.
    setRegisterErrorPageFilter(false);
  }

  @Override
  protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
    // The shutdown hook closes the context when the JVM stops, so the beans' destroy methods run.
    return application
        .sources(PrimeBillingApp.class, OAuth2ResourceConfig.class)
        .registerShutdownHook(true);
  }

  public static void main(String[] args) {
    // Same two sources as configure, for the standalone start.
    Class[] sources = new Class[] {PrimeBillingApp.class, OAuth2ResourceConfig.class};
    SpringApplication.run(sources, args);
  }
}
