/*
 * Fetches e-way bill details by POSTing a request DTO to a configured endpoint. Before the call,
 * the DTO is stamped with account details taken from properties and a fixed validity value. Client
 * id and key headers are sent with each request. Every failure path, including a null request or
 * any exception, ends in a null result.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.vyom.AccountDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.VyomEwayBillService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class VyomEwayBillServiceImpl implements VyomEwayBillService {

  private static final Logger log = LoggerFactory.getLogger(VyomEwayBillServiceImpl.class);

  /**
   * The path "detail" is appended with no separator, so a base ending in a slash yields base +
   * "detail".
   */
  @Value("${vyom.eway_bill_internal_url}")
  public String VYOM_EWAY_BASE_URL;

  @Value("${vyom.eway.gstin_key}")
  public String GSTIN_KEY;

  @Value("${vyom.eway.client_id}")
  public String CLIENT_ID;

  @Value("${vyom.eway.client_key}")
  public String CLIENT_KEY;

  @Value("${vyom.eway.account_username}")
  public String ACCOUNT_USERNAME;

  @Value("${vyom.eway.account_password}")
  public String ACCOUNT_PASSWORD;

  @Override
  public EWBDetailResponseDto ewayBillDetails(EWBDetailRequestDto detailRequestDto) {

    String url = VYOM_EWAY_BASE_URL + "detail";
    return eWayDetailNetworkCallToVyom(detailRequestDto, url);
  }

  private EWBDetailResponseDto eWayDetailNetworkCallToVyom(EWBDetailRequestDto detailRequestDto,
      String url) {
    try {
      EWBDetailResponseDto resultEntity;

      // A null request returns null without any network call.
      if (detailRequestDto == null) {
        log.info("Fetching licence info for vehicle ids ");
        return null;
      } else {
        log.info("fetching data from vehicle_tracking : {}", url);
        // A new RestTemplate with default settings is built on every call.
        RestTemplate restTemplate = new RestTemplate();
        // setUsernameAndPassword mutates the caller's DTO in place before it is wrapped with the
        // headers.
        HttpEntity<EWBDetailRequestDto> request = new HttpEntity<>(
            setUsernameAndPassword(detailRequestDto), this.getHeaders());
        // RestTemplate's default error handling throws on non-2xx responses; that exception is
        // caught below and becomes null.
        resultEntity =
            restTemplate
                .postForEntity(url, request, EWBDetailResponseDto.class).getBody();
        log.info("Getting resultEntity {}", resultEntity);

        if (null != resultEntity) {
          return resultEntity;
        }
      }

      log.info("Getting null {}", resultEntity);

      return null;

    } catch (Exception e) {
      // Callers cannot tell a transport or HTTP failure apart from an empty response, since both
      // return null.
      log.error("Exception {}", e);
      return null;
    }
  }

  /**
   * Overwrites any account and validity already on the request; the validity is always the same
   * constant.
   */
  private EWBDetailRequestDto setUsernameAndPassword(EWBDetailRequestDto detailRequestDto) {
    detailRequestDto.setAccount(createAccount());
    detailRequestDto.setValidity(Long.valueOf(1800000));
    return detailRequestDto;
  }

  private AccountDto createAccount(){
    AccountDto accountDto = new AccountDto();
    accountDto.setUserName(ACCOUNT_USERNAME);
    accountDto.setPassword(ACCOUNT_PASSWORD);
    accountDto.setUserGstin(GSTIN_KEY);

    return accountDto;
  }

  /**
   * Headers carry a version of 1, the client id and key from properties, and a JSON accept type.
   */
  private MultiValueMap<String, String> getHeaders() {
    MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
    headers.add("v", "1");
    headers.add("clientid", CLIENT_ID);
    headers.add("clientkey", CLIENT_KEY);
    headers.add("accept", "application/json");
    return headers;
  }
}
