/*
 * Declarative HTTP client for an audit service at the base URL in the audit.feign.url property,
 * and Spring Cloud OpenFeign builds its implementation at runtime.
 */
package com.dortavik.prime.billing.client;

import com.dortavik.prime.billing.dto.audit.AuditTrail;
import com.dortavik.prime.billing.dto.audit.Response;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(
    name = "audit-service",
    url = "${audit.feign.url}")
@Component
public interface AuditServiceClient {

  /**
   * Only appId is required. Page and the three asset filters are optional, and Feign leaves a null
   * optional parameter out of the query string.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/audit")
  Response<AuditTrail> retrieveAuditLogs(@RequestParam(name = "appId") String appId,
      @RequestParam(name = "page", required = false) Integer page,
      @RequestParam(name = "assetClass", required = false) String assetClass,
      @RequestParam(name = "assetId", required = false) String assetId,
      @RequestParam(name = "ownerAssetId", required = false) String ownerAssetId);

}
