/*
 * Turns on annotation-driven transactions and builds Spring Data JPA repositories from the
 * interfaces in the common MySQL repository package.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {"com.dortavik.prime.tracking.pilot.common.repository.mysql"})
public class CommonMySQLConfig {

}
