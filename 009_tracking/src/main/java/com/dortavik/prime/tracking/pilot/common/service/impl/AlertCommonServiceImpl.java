/*
 * Looks up which user-management team (group) should receive or be copied on an alert, by building
 * a team query string for the alert type and hub and sending it to the user-management service
 * with a bearer token. The token is held in static fields: it is filled once after construction
 * and refreshed inside the shared lookup helper when a request fails and the last fetch is old
 * enough. Both public methods and every private group helper go through that one lookup helper. A
 * lookup that fails for any reason comes back as null, and callers simply leave that group out.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.dto.AlertGroupDto;
import com.dortavik.prime.tracking.pilot.common.dto.AlertUserTypeIdDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertUserType;
import com.dortavik.prime.tracking.pilot.common.service.AlertCommonService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AlertCommonServiceImpl implements AlertCommonService {

  private static final Logger LOG = LoggerFactory.getLogger(AlertCommonServiceImpl.class);
  private static final String MARKER = "ALERT SERVICE";
  /**
   * Static, so one fetch time and token are shared by every instance of the class; it is written
   * at start-up and by the refresh branch of the lookup helper.
   */
  private static DateTime LAST_ACCESS_TOKEN_FETCH_TIME;
  private static String ACCESS_TOKEN;

  @Autowired private PrimePropertyService primePropertyService;
  @Autowired private RestTemplate restTemplate;
  @Autowired private SsoService ssoService;
  @Value("${login.username}")
  private String userName;
  @Value("${login.password}")
  private String password;
  @Value("${user.management.base.url}")
  private String userManagementBaseUrl;

  /**
   * Runs once after injection, so the first lookup already has a token. The fetch time is stamped
   * before the call, so even a failed fetch starts the refresh window.
   */
  @PostConstruct
  void fillAccessToken() {
    LAST_ACCESS_TOKEN_FETCH_TIME = DateTime.now();
    try {
      com.dortavik.oauth2.resource.controller.Response<String> token =
          ssoService.getUserAccessToken(userName, password);
      if (null != token) {
        ACCESS_TOKEN = token.getResponse();
      }
    } catch (Exception e) {
      LOG.error(" error fetching access token {}", e.getMessage());
    }
  }

  /**
   * Only PUNCTURE, BREAKDOWN and CHATBOT resolve a group; any other type, or a failed lookup,
   * returns null.
   */
  @Override
  public AlertUserTypeIdDto getInitialAssigneeTypeId(
      AlertType alertType, String pilotId, String hubCode) {

    AlertGroupDto alertGroupDto = null;
    String url = null;
    switch (alertType) {
      case PUNCTURE:
        url = primePropertyService.getString(PrimePropertyName.PRIME_TYRE_HQ_TEAM);
        alertGroupDto = getAlertGroupDtoByBUAndDeptAndSubdeptSpecdeptAndLocation(url);
        break;
      // Without a hub code the maintenance HQ team query from properties is used. With hub code H1
      // the query becomes subDepartment=maintenance_H1&specificDepartment=maintenance_H1.
      case BREAKDOWN:
        if (null == hubCode) {
          url = primePropertyService.getString(PrimePropertyName.PRIME_MAINTENANCE_HQ_TEAM);
        } else {
          String params =
              "businessUnit=prime&department=maintenance&subDepartment=maintenance_%s&specificDepartment=maintenance_%s";
          url = String.format(params, hubCode, hubCode);
        }
        alertGroupDto = getAlertGroupDtoByBUAndDeptAndSubdeptSpecdeptAndLocation(url);
        break;
      case CHATBOT:
        url = primePropertyService.getString(PrimePropertyName.PRIME_PILOT_ENGAGEMENT_TEAM);
        alertGroupDto = getAlertGroupDtoByBUAndDeptAndSubdeptSpecdeptAndLocation(url);
        break;
      default:
        break;
    }

    if (null != alertGroupDto) {
      return AlertUserTypeIdDto.builder()
          .userType(AlertUserType.GROUP)
          .userId(alertGroupDto.getPath())
          .name(alertGroupDto.getName())
          .build();
    }

    return null;
  }

  /**
   * paramsUrl is appended after "team?" as is, so it must already be a query string. Returns the
   * team from the response body only when its status is SUCCESS, and null otherwise.
   */
  private AlertGroupDto getAlertGroupDtoByBUAndDeptAndSubdeptSpecdeptAndLocation(String paramsUrl) {
    // Reads the shared token once so the header and the log line use the same value, even if a
    // refresh replaces it meanwhile.
    String token = ACCESS_TOKEN;
    LOG.info("{} token present: {}", MARKER, null != token);
    token = "Bearer " + token;
    String url = userManagementBaseUrl + "team?" + paramsUrl;
    LOG.info("{} url for get group dto form user mgmt is {}", MARKER, url);
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.set("Authorization", token);
    try {
      HttpEntity<String> entity = new HttpEntity<>(headers);
      ParameterizedTypeReference<
              com.dortavik.prime.tracking.pilot.common.dto.Response<AlertGroupDto>>
          responseType =
              new ParameterizedTypeReference<
                  com.dortavik.prime.tracking.pilot.common.dto.Response<AlertGroupDto>>() {};
      ResponseEntity<com.dortavik.prime.tracking.pilot.common.dto.Response<AlertGroupDto>> response =
          restTemplate.exchange(url, HttpMethod.GET, entity, responseType);
      LOG.info("{} response from user mgmt is {}", MARKER, response.toString());
      LOG.info("{} status from user mgmt is {}", MARKER, response.getStatusCode());
      com.dortavik.prime.tracking.pilot.common.dto.Response<AlertGroupDto> responseBody =
          response.getBody();
      LOG.info("{} response body from user mgmt is {}", MARKER, response.getBody());
      if (!com.dortavik.prime.tracking.pilot.common.dto.Response.RequestStatus.SUCCESS.equals(
          responseBody.getStatus())) {
        return null;
      }
      return responseBody.getResponse();

    } catch (Exception e) {
      // refresh the token at most once every two minutes and retry
      if (Minutes.minutesBetween(LAST_ACCESS_TOKEN_FETCH_TIME, DateTime.now())
          .isGreaterThan(Minutes.minutes(2))) {
        LAST_ACCESS_TOKEN_FETCH_TIME = DateTime.now();
        ACCESS_TOKEN = getAccessToken();

        return getAlertGroupDtoByBUAndDeptAndSubdeptSpecdeptAndLocation(paramsUrl);
      }
      LOG.error("{} error while getting group details ", MARKER, e);
    }
    return null;
  }

  /**
   * Same SSO call as start-up, but it returns the value instead of storing it. It gives an empty
   * string when SSO returns null or throws, and the caller stores whatever comes back.
   */
  private String getAccessToken() {
    String accessToken = "";
    try {
      com.dortavik.oauth2.resource.controller.Response<String> accessTokenResponse =
          ssoService.getUserAccessToken(userName, password);
      if (null != accessTokenResponse) {
        accessToken = accessTokenResponse.getResponse();
      }
    } catch (Exception e) {
      LOG.error("error fetching the access token {}", e.getMessage());
    }

    return accessToken;
  }

  /**
   * Always returns a list, possibly empty, never null. Order is pilot engagement team, then
   * maintenance desk, then the hub maintenance group. Each entry costs a separate call to the
   * lookup helper.
   */
  @Override
  public List<AlertUserTypeIdDto> getInitialFyiRecipients(
      AlertType alertType, String clientCode, String hubCode) {

    List<AlertUserTypeIdDto> fyiRecipients = new ArrayList<>();
    AlertUserTypeIdDto alertUserTypeIdDto;
    AlertUserTypeIdDto maintenanceDeskGroupDto;
    switch (alertType) {
      case PUNCTURE:
      case BREAKDOWN:
      case CHATBOT:
        alertUserTypeIdDto = getPETeamGroupTypeIdDto();
        if (null != alertUserTypeIdDto) {
          fyiRecipients.add(alertUserTypeIdDto);
        }
        maintenanceDeskGroupDto = getMaintenanceDeskGroupTypeIdDto();
        if (null != maintenanceDeskGroupDto) {
          fyiRecipients.add(maintenanceDeskGroupDto);
        }
        // Only punctures with a known hub also copy the hub's maintenance group; breakdowns use
        // that group as the assignee instead.
        if (null != hubCode && AlertType.PUNCTURE.equals(alertType)) {
          AlertUserTypeIdDto maintenanceUser = getMaintenanceGroupByHubCode(hubCode);
          if (null != maintenanceUser) {
            fyiRecipients.add(maintenanceUser);
          }
        }
        break;
      default:
        break;
    }

    return fyiRecipients;
  }

  private AlertUserTypeIdDto getPETeamGroupTypeIdDto() {

    String url = primePropertyService.getString(PrimePropertyName.PRIME_PILOT_ENGAGEMENT_TEAM);
    AlertGroupDto alertGroupDto = getAlertGroupDtoByBUAndDeptAndSubdeptSpecdeptAndLocation(url);
    if (null != alertGroupDto) {
      return AlertUserTypeIdDto.builder()
          .userType(AlertUserType.GROUP)
          .userId(alertGroupDto.getPath())
          .name(alertGroupDto.getName())
          .build();
    }
    return null;
  }

  private AlertUserTypeIdDto getMaintenanceDeskGroupTypeIdDto() {
    String url = primePropertyService.getString(PrimePropertyName.PRIME_MAINTENANCE_HQ_TEAM);
    AlertGroupDto alertGroupDto = getAlertGroupDtoByBUAndDeptAndSubdeptSpecdeptAndLocation(url);
    if (null != alertGroupDto) {
      return AlertUserTypeIdDto.builder()
          .userType(AlertUserType.GROUP)
          .userId(alertGroupDto.getPath())
          .name(alertGroupDto.getName())
          .build();
    }
    return null;
  }

  /**
   * Builds the same hub query as the BREAKDOWN branch of getInitialAssigneeTypeId, so any change
   * to the query format must be made in both places.
   */
  private AlertUserTypeIdDto getMaintenanceGroupByHubCode(String hubCode) {
    String params =
        "businessUnit=prime&department=maintenance&subDepartment=maintenance_%s&specificDepartment=maintenance_%s";
    String url = String.format(params, hubCode, hubCode);
    AlertGroupDto alertGroupDto = getAlertGroupDtoByBUAndDeptAndSubdeptSpecdeptAndLocation(url);
    if (null != alertGroupDto) {
      return AlertUserTypeIdDto.builder()
          .userType(AlertUserType.GROUP)
          .userId(alertGroupDto.getPath())
          .name(alertGroupDto.getName())
          .build();
    }
    return null;
  }
}
