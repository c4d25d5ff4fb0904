package com.dortavik.prime.billing.client;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.enums.AddressType;
import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.cms.dtos.ClientPropertiesDTO;
import com.dortavik.cms.dtos.ContractCustomFieldDTO;
import com.dortavik.cms.dtos.PrimeContractRouteFullDetailDTO;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Feign client for the CMS service, with its base URL taken from cms.feign.url. Every call sends
 * the caller's business in the Business request header.
 */
@Component
@FeignClient(name = "cms-service", url = "${cms.feign.url}",
    configuration = CmsServiceClient.ValidationErrors.class)
public interface CmsServiceClient {

  @RequestMapping(method = RequestMethod.GET, value = "/meta/servicetypes",
      consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
  Response<List<ServiceType>> getServiceTypes(@RequestHeader("Business") String business);

  @RequestMapping(method = RequestMethod.GET, value = "/master/primecontractroutes/{code}",
      consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
  Response<PrimeContractRouteFullDetailDTO> getPrimeContractRoute(
      @RequestHeader("Business") String business,
      @PathVariable("code") String code);

  /**
   * clientCode and serviceType are sent as the query parameters clientcode and servicetype.
   * serviceType is sent in its string form.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/master/clientcontracts/customfields",
      consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
  Response<ContractCustomFieldDTO> getCustomFieldsForClient(@RequestHeader("Business") String business,
                                                            @RequestParam("clientcode") String clientCode,
                                                            @RequestParam("servicetype") ServiceType serviceType);

  /**
   * Unlike the other calls here, this one declares no consumes media type.
   */
  @RequestMapping(value = "/master/clients/{code}", method = RequestMethod.GET)
  Response<ClientDTO> getClientByCode(@RequestHeader("Business") String business,
                                                   @PathVariable(value = "code") String code);

  /**
   * The client's addresses of the given type in the state, keyed by address hash.
   */
  @RequestMapping(value = "/master/clients/{code}/addresses/hash", method = RequestMethod.GET)
  Response<Map<String, ClientDTO.ClientAddressDTO>> getAddressHash(
      @PathVariable(value = "code") String clientCode, @RequestParam("state") String state,
      @RequestParam("addresstype") AddressType addressType);

  @RequestMapping(value = "/master/clients/{code}/properties", method = RequestMethod.GET)
  Response<ClientPropertiesDTO> getClientProperties(@PathVariable(value = "code") String clientCode);

  /**
   * Fails (non-2xx answer) when one of the codes is not a known client: that answer is thrown as a
   * PrimeBillingException with the CMS's code and message (ValidationErrors).
   */
  @RequestMapping(value = "/master/clients/validate", method = RequestMethod.POST,
      consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
  Response<Boolean> validateClientCodes(@RequestBody List<String> clientCodes);

  /**
   * Codes of the client's prime contract routes a trip can be attached to: same service, trip,
   * freight and vehicle type, the trip's cities (comma separated, in visiting order) and valid at
   * the placement time.
   */
  @RequestMapping(value = "/master/primecontractroutes/attachable", method = RequestMethod.GET)
  Response<List<String>> searchAttachableRoutes(@RequestHeader("Business") String business,
      @RequestParam("clientcode") String clientCode, @RequestParam("triptype") String tripType,
      @RequestParam("freighttype") String freightType,
      @RequestParam("vehicletype") String vehicleType,
      @RequestParam("citycodes") String cityCodes,
      @RequestParam("placementtime") Long placementTime);

  /**
   * Feign configuration of this client only: a non-2xx answer to validateClientCodes becomes a
   * PrimeBillingException from the answer's body; every other call keeps Feign's default error.
   */
  class ValidationErrors {

    @Bean
    public ErrorDecoder cmsErrorDecoder(ObjectMapper mapper) {
      return (methodKey, response) -> {
        if (!methodKey.startsWith("CmsServiceClient#validateClientCodes(") || response.body() == null) {
          return new ErrorDecoder.Default().decode(methodKey, response);
        }
        try (InputStream body = response.body().asInputStream()) {
          Response<?> answer = mapper.readValue(body, Response.class);
          return new PrimeBillingException(answer.getAppErrorCode(), answer.getErrorMessage());
        } catch (IOException e) {
          return e;
        }
      };
    }
  }
}
