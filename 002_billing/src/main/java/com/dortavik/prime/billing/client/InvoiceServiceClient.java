/*
 * Declarative Feign client for the invoice service at invoice.feign.url. It covers GST
 * applicability lookups, marking invoice settings processed, mailing-address checks, trip report
 * data and custom template creation. AuthorizationFeignClientConfig is applied to every request
 * this client sends. Each call returns its payload inside the finance Response wrapper.
 */
package com.dortavik.prime.billing.client;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.distributed.config.AuthorizationFeignClientConfig;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.GstApplicabilityDTO;
import com.dortavik.prime.billing.dto.GstRuleApplicabilityDto;
import com.dortavik.prime.billing.dto.RuleApplicabilityWrapper;
import com.dortavik.prime.billing.dto.RuleInputDto;
import com.dortavik.prime.billing.dto.TripReportInvoiceDto;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(
    name = "invoice-service",
    url = "${invoice.feign.url}",
    configuration = AuthorizationFeignClientConfig.class)
public interface InvoiceServiceClient {

  /**
   * The query parameter is named servicetype in lowercase, and the annotation name, not the Java
   * argument name, is what reaches the server.
   */
  @RequestMapping(value = "/master/invoice/gst/{clientCode}", method = RequestMethod.GET)
  Response<GstApplicabilityDTO> getGstApplicability(
      @PathVariable(name = "clientCode") String clientCode,
      @RequestParam(name = "servicetype") String serviceType);

  /**
   * A PUT with no request body, so only the client code in the path and the servicetype query
   * value are transmitted.
   */
  @RequestMapping(value = "/master/invoice/setting/{clientCode}/processed", method = RequestMethod.PUT)
  Response<Boolean> markInvoiceSettingAsProcessed(@PathVariable(name = "clientCode") String clientCode,
      @RequestParam(name = "servicetype") String serviceType);

  /**
   * The ServiceType value travels in a Business header rather than the query string, while the
   * rule inputs go as a list in the request body.
   */
  @RequestMapping(value = "/master/invoice/gst/rule/{clientcode}", method = RequestMethod.POST)
  Response<List<GstRuleApplicabilityDto>> getGstApplicabilityByRules(
      @RequestHeader("Business") ServiceType business,
      @PathVariable("clientcode") String clientCode, @RequestBody List<RuleInputDto> ruleInputDtos);

  /**
   * Takes the same header, path and body as the rule lookup above under a /v2 suffix, but returns
   * a RuleApplicabilityWrapper per result instead of a GstRuleApplicabilityDto.
   */
  @RequestMapping(value = "/master/invoice/gst/rule/{clientcode}/v2", method = RequestMethod.POST)
  Response<List<RuleApplicabilityWrapper>> getGstApplicabilityByRulesV2(
      @RequestHeader("Business") ServiceType business,
      @PathVariable("clientcode") String clientCode, @RequestBody List<RuleInputDto> ruleInputDtos);

  @RequestMapping(value = "/master/invoice/mailing/enabled/{clientcode}", method = RequestMethod.GET)
  Response<Boolean> isMailingAddressEnabled(@PathVariable(name = "clientcode") String clientCode,
      @RequestParam(name = "servicetype") String serviceType);

  /**
   * Takes a list of contract codes in the body, so one call can fetch report rows for several
   * contracts.
   */
  @RequestMapping(value = "/master/invoice/trip/report", method = RequestMethod.POST)
  Response<List<TripReportInvoiceDto>> getTripReportData(@RequestBody List<String> contractCode);

  /**
   * Despite the POST method, all four inputs are sent as query parameters and there is no request
   * body.
   */
  @RequestMapping(value = "/master/invoice/template/unit-invoice", method = RequestMethod.POST)
  Response<Boolean> createCustomTemplate(@RequestParam("clientcode") String clientCode,
      @RequestParam("servicetype") String serviceType,
      @RequestParam("templatename") String templateName, @RequestParam("code") String code);
}
