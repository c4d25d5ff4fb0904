/*
 * Registers with the docs service client once at startup, as the demand request source, using the
 * password and URL from the docs service configuration.
 */
package com.dortavik.prime.tracking.pilot.common.init;

import com.dortavik.prime.tracking.pilot.common.config.VyomDocsServiceConfig;
import com.vyom.athena.base.enums.RequestSourceEnum;
import com.vyom.docs.client.service.interfaces.DocsServiceClient;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Qualifier("startupService")
public class StartupService {
  private static final Logger log = LoggerFactory.getLogger(StartupService.class);
  @Autowired private DocsServiceClient docsServiceClient;
  @Autowired private VyomDocsServiceConfig vyomDocsServiceConfig;

  /**
   * Runs once both fields are injected, so the client and config exist before register is called;
   * an exception here fails creation of this bean.
   */
  @PostConstruct
  public void startupService() {
    docsServiceClient.register(
        RequestSourceEnum.DEMAND,
        vyomDocsServiceConfig.getPassword(),
        vyomDocsServiceConfig.getUrl());
  }
}
