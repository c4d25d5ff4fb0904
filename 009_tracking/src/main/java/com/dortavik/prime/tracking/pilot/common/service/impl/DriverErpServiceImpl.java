/*
 * Calls the driver ERP service over HTTP, building every endpoint URL from one configured base
 * URL. The older lookups use the injected timeout-bound RestTemplate or a freshly built one. They
 * catch every exception and return an empty collection, FALSE or null instead. Calls made through
 * PrimeRestClient pass their failure flags to that client, and most have no try block of their
 * own. On-boarding type questions are answered from PilotPoolCacheService, refreshing entries
 * whose type is still unknown. Time-specific questions go to the ERP's on-boarding history
 * endpoint.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotProfileDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.ProfilePhotoUploadDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VendorDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.PilotReferralDTO;
import com.dortavik.prime.tracking.pilot.common.dto.external.DriverAuditDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.PilotProfileDetails;
import com.dortavik.prime.tracking.pilot.common.dto.report.FnfPilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotDojDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotIdDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotInactiveDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotPayslipDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.external.DriverProperty;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.external.dto.PilotDutyNotificationDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class DriverErpServiceImpl implements DriverErpService {

  private static final Logger log = LoggerFactory.getLogger(DriverErpServiceImpl.class);

  /**
   * Base address that every endpoint path in this class is appended to; it is resolved from the
   * driver-erp.internalurl property at startup.
   */
  @Value("${driver-erp.internalurl}")
  public String driverErpUrl;

  /**
   * Shared client selected by the "restTemplate_with_10s_timeout" qualifier; only the methods that
   * do not build their own RestTemplate use it.
   */
  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  private RestTemplate restTemplate;

  /**
   * Wrapper used by the newer endpoints; its boolean arguments are passed through unchanged from
   * each caller.
   */
  @Autowired
  private PrimeRestClient primeRestClient;

  /**
   * Needed only to list the pilot users of a hub before the cache lookup in updatePilotPoolCache.
   */
  @Autowired
  private UserService userService;

  /**
   * Holds per-pilot on-boarding types; get may return entries without a type, which update then
   * refreshes.
   */
  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;

  /**
   * Both bounds are sent as epoch milliseconds. The result is a fixed-size list backed by the
   * response array, so callers cannot add to it. A null body or any exception yields a new empty
   * ArrayList.
   */
  @Override
  @Deprecated
  public List<PilotInactiveDto> getPilotsInactivatedBetween(DateTime start, DateTime end) {
    try {
      log.info("Fetching pilots inactivated between {} and {}", start, end);
      String url = driverErpUrl + "/driver/internal/inactivePilotData/v2?startTimestamp=%s" +
          "&endTimestamp=%s";
      url = String.format(url, start.getMillis(), end.getMillis());
      log.info("fetching data from driver-epr : {}", url);
      ResponseEntity<PilotInactiveDto[]> responseEntity = restTemplate.getForEntity(url,
          PilotInactiveDto[].class);
      final PilotInactiveDto[] pilotInactiveDtos = responseEntity.getBody();
      if (pilotInactiveDtos == null) {
        return new ArrayList<>();
      }
      log.info("Return list size {}", pilotInactiveDtos.length);
      final List<PilotInactiveDto> pilotInactiveDtoList = Arrays.asList(pilotInactiveDtos);
      return pilotInactiveDtoList;
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return new ArrayList<>();
  }

  /**
   * Posts the ids wrapped in a PilotIdDto and keys the returned rows by user id. If the ERP
   * returns two rows for one user, toMap throws and is caught, so the map stays empty. A null id
   * list fails the same way, at the size() call.
   */
  @Override
  public Map<Long, PilotDojDto> getDateOfJoining(List<Long> pilotIds) {
    Map<Long, PilotDojDto> pilotDojDtoHashMap = new HashMap<>();
    try {
      log.info("Fetching doj info for Pilot ids {}", pilotIds.size());
      String url = driverErpUrl + "/driver/internal/dojData";
      log.info("fetching data from driver-erp : {}", url);
      PilotIdDto pilotIdDto = new PilotIdDto(pilotIds);
      List<PilotDojDto> resultSet = Arrays.asList(restTemplate.postForEntity(url, pilotIdDto,
          PilotDojDto[].class).getBody());
      log.info("Return list size {}", resultSet.size());
      pilotDojDtoHashMap = resultSet.stream()
          .collect(Collectors.toMap(x -> x.getUserId(),
              x -> x));
    } catch (Exception e) {
      log.error("Exception", e);
    }
    return pilotDojDtoHashMap;
  }

  /**
   * Same keyed-by-user-id result as getDateOfJoining, but the POST also carries the start and end
   * millis as query parameters, which select the rejoined pilots the endpoint adds.
   */
  @Override
  public Map<Long, PilotDojDto> getDateOfJoiningForPilotIdsAndRejoinPilotsBetween(
      List<Long> pilotIds, DateTime start, DateTime end) {
    Map<Long, PilotDojDto> pilotDojDtoHashMap = new HashMap<>();
    try {
      log.info("Fetching doj info for Pilot ids {}", pilotIds.size());
      String url = driverErpUrl + "/driver/internal/dojDataWithRejoinPilots?startTimestamp=%s&"
          + "endTimestamp=%s";
      url = String.format(url, start.getMillis(), end.getMillis());
      log.info("fetching data from driver-erp : {}", url);
      PilotIdDto pilotIdDto = new PilotIdDto(pilotIds);
      List<PilotDojDto> resultSet = Arrays.asList(restTemplate.postForEntity(url, pilotIdDto,
          PilotDojDto[].class).getBody());
      // Arrays.asList never returns null, so a missing body surfaces as an exception caught below
      // rather than through this branch.
      if (resultSet == null) {
        return pilotDojDtoHashMap;
      }
      log.info("Return list size {}", resultSet.size());
      pilotDojDtoHashMap = resultSet.stream()
          .collect(Collectors.toMap(PilotDojDto::getUserId, x -> x));
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return pilotDojDtoHashMap;
  }

  /**
   * The body is a one-entry JSON map from employee code to the date-of-joining value. For example,
   * "E1" and 1600000000000 are sent as {"E1":1600000000000}. A null reply or any exception returns
   * FALSE.
   */
  @Override
  public Boolean setDateOfJoining(String empCode, Long doj) {
    Map<String, Long> pilotDojDtoHashMap = new HashMap<>();
    pilotDojDtoHashMap.put(empCode, doj);
    try {
      String url = driverErpUrl + "/driver/internal/setDoj";
      log.info("sending doj data to driver-erp : {}, data {}", url, pilotDojDtoHashMap);
      Boolean resultSet = restTemplate.postForEntity(url, pilotDojDtoHashMap,
          Boolean.class).getBody();
      if (resultSet != null) {
        return resultSet;
      }
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return Boolean.FALSE;
  }

  /**
   * Uses a new RestTemplate with default settings, not the injected 10s-timeout one. It returns
   * the ERP's profile or null on an empty body or error.
   */
  @Override
  public PilotProfileDetails getPilotProfileDetailsForDashboard(String employeeCode) {
    try {
      log.info("Fetching pilot info for displaying in dashboard ", employeeCode);
      String url = driverErpUrl + "/driver/internal/pilot-profile?employeecode=%s";

      url = String.format(url, employeeCode);
      log.info("fetching data from driver-erp : {}", url);
      // This local variable shadows the injected field for the rest of the method.
      RestTemplate restTemplate = new RestTemplate();
      PilotProfileDetails resultEntity = restTemplate
          .getForEntity(url, PilotProfileDetails.class).getBody();

      if (null != resultEntity) {
        return resultEntity;
      }
      log.info("Return list size {}", resultEntity);
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return null;
  }

  /**
   * Same pattern as the dashboard lookup: a default RestTemplate, a GET by pilot id, and null when
   * the body is empty or the call fails.
   */
  @Override
  public PilotProfileDetailsDTO getPilotProfileEntityById(Long pilotId) {
    try {
      log.info("Fetching licence info for Pilot ids ", pilotId);
      String url = driverErpUrl + "/driver/internal/driverProfileEntity?pilotId=%s";

      url = String.format(url, pilotId);
      log.info("fetching data from driver-erp : {}", url);
      RestTemplate restTemplate = new RestTemplate();
      PilotProfileDetailsDTO resultEntity = restTemplate
          .getForEntity(url, PilotProfileDetailsDTO.class).getBody();

      if (null != resultEntity) {
        return resultEntity;
      }
      log.info("Return list size {}", resultEntity);
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return null;
  }

  /**
   * Forwards the caller's headers together with the DTO as one HttpEntity and returns the ERP's
   * string reply. A null DTO skips the request entirely and returns null.
   */
  @Override
  public String uploadPilotProfilePhoto(ProfilePhotoUploadDTO profilePhotoUploadDTO,
      MultiValueMap<String, String> headers) {
    try {
      if (null != profilePhotoUploadDTO) {
        log.info("Fetching licence info for Pilot ids ",
            profilePhotoUploadDTO.getPilotId());
        String url = driverErpUrl + "/driver/internal/uploadDriverPhoto";

        log.info("fetching data from driver-erp : {}", url);
        RestTemplate restTemplate = new RestTemplate();
        HttpEntity<ProfilePhotoUploadDTO> request = new HttpEntity<>(profilePhotoUploadDTO,
            headers);

        String entity = restTemplate
            .postForEntity(url, request, String.class).getBody();
        log.info("fetching data from driver-erp : {}", entity);

        if (null != entity) {
          return entity;
        }
      }
      log.info("fetching data from null : {}");
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return null;
  }

  /**
   * Posts the id list and indexes the returned bank rows by user id. Duplicate user ids in the
   * reply, or any other failure, leave the map empty.
   */
  @Override
  public Map<Long, PilotBankDetailsDto> getPilotBankDetails(List<Long> pilotIds) {
    Map<Long, PilotBankDetailsDto> pilotBankDetailsDtoMap = new HashMap<>();
    try {
      String url = driverErpUrl + "/driver/internal/bankDetails";
      log.info("fetching data from driver-erp : {}", url);
      PilotIdDto pilotIdDto = new PilotIdDto(pilotIds);
      List<PilotBankDetailsDto> resultSet = Arrays.asList(
          restTemplate.postForEntity(url, pilotIdDto, PilotBankDetailsDto[].class).getBody());

      if (resultSet == null) {
        return pilotBankDetailsDtoMap;
      }
      log.info("Return list size {}", resultSet.size());
      pilotBankDetailsDtoMap = resultSet.stream()
          .collect(Collectors
              .toMap(x -> x.getUserId(), x -> x));
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return pilotBankDetailsDtoMap;
  }

  /**
   * Same POST-and-index flow as getPilotBankDetails, against the payslip details endpoint. The
   * result holds one entry per user id, or nothing if the reply repeats an id.
   */
  @Override
  public Map<Long, PilotPayslipDetailsDto> getDriverDetailsForPayslip(List<Long> pilotIds) {
    Map<Long, PilotPayslipDetailsDto> pilotPayslipDetailsDtoMap = new HashMap<>();
    try {
      String url = driverErpUrl + "/driver/internal/paylipDetails";
      log.info("fetching data from driver-erp : {}", url);
      PilotIdDto pilotIdDto = new PilotIdDto(pilotIds);
      List<PilotPayslipDetailsDto> resultSet = Arrays.
          asList(restTemplate.postForEntity(url, pilotIdDto,
              PilotPayslipDetailsDto[].class).getBody());

      if (resultSet == null) {
        return pilotPayslipDetailsDtoMap;
      }
      log.info("Return list size {}", resultSet.size());
      pilotPayslipDetailsDtoMap = resultSet.stream()
          .collect(Collectors
              .toMap(x -> x.getUserId(), x -> x));
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return pilotPayslipDetailsDtoMap;
  }

  /**
   * The bounds are already epoch millis and go straight into the query string. The result is a
   * fixed-size view of the response array, or an empty ArrayList on a null body or error.
   */
  @Override
  public List<FnfPilotDto> getFnfPilotsBetween(Long startTime, Long endTime) {
    try {
      log.info("Fetching pilots with fnf status 'DOCUMENT_PENDING'");
      String url = driverErpUrl + "/driver/internal/fnfPilotData?startTimestamp=%s" +
          "&endTimestamp=%s";
      url = String.format(url, startTime, endTime);
      log.info("fetching data from driver-erp : {}", url);
      ResponseEntity<FnfPilotDto[]> responseEntity = restTemplate.getForEntity(url,
          FnfPilotDto[].class);
      final FnfPilotDto[] fnfPilotDtos = responseEntity.getBody();
      if (fnfPilotDtos == null) {
        return new ArrayList<>();
      }
      log.info("Return list size {}", fnfPilotDtos.length);
      final List<FnfPilotDto> fnfPilotDtoList = Arrays.asList(fnfPilotDtos);
      return fnfPilotDtoList;
    } catch (Exception e) {
      log.error("Exception:", e);
    }
    return new ArrayList<>();
  }

  /**
   * Reduces each returned profile to its photo URL, keyed by pilot id. Any exception, including
   * one raised part way through the forEach, is logged by message only. Whatever entries were
   * already put are still returned.
   */
  @Override
  public Map<Long, String> getPilotProfileEntityByIdIn(List<Long> pilotIds) {
    Map<Long, String> retVal = new HashMap<>();
    try {
      String url = driverErpUrl + "/driver/internal/driver-profile-entities";
      ParameterizedTypeReference<Map<Long, PilotProfileDetailsDTO>> typeReference
          = new ParameterizedTypeReference<Map<Long, PilotProfileDetailsDTO>>() {
      };

      final Map<Long, PilotProfileDetailsDTO> pilotIdToProfileDetailMap = primeRestClient
          .post(url, null, pilotIds, typeReference, false, false);

      pilotIdToProfileDetailMap
          .forEach((pilotId, profileDetail) -> retVal.put(pilotId, profileDetail.getPhotoUrl()));

    } catch (Exception e) {
      log.error("error fetching pilot profile.. error:  {}", e.getMessage());
    }

    return retVal;
  }


  /**
   * The pilot-info endpoint wraps its map in a PrimeResponse, so the inner response is unwrapped
   * here. A null wrapper gives an empty map. Exceptions from the client are not caught.
   */
  private Map<Long, PilotInfoDto> getPilotInfo(List<Long> pilotIds) {
    String url = driverErpUrl + "/driver/internal/pilot-info";

    ParameterizedTypeReference<PrimeResponse<Map<Long, PilotInfoDto>>> typeReference =
        new ParameterizedTypeReference<PrimeResponse<Map<Long, PilotInfoDto>>>() {
        };

    PrimeResponse<Map<Long, PilotInfoDto>> response = primeRestClient
        .post(url, null, pilotIds, typeReference, false, false);
    if (null != response) {
      return response.getResponse();
    }
    return new HashMap<>();
  }

  /**
   * Asks for a one-element id list and checks containsKey, so a pilot the ERP does not know gives
   * Optional.empty() rather than an error.
   */
  @Override
  public Optional<PilotInfoDto> getPilotInfo(Long pilotId) {

    Map<Long, PilotInfoDto> pilotInfoDtoMap = getPilotInfo(Collections
        .singletonList(pilotId));

    if (!CollectionUtils.isEmpty(pilotInfoDtoMap) && pilotInfoDtoMap.containsKey(pilotId)) {
      return Optional.of(pilotInfoDtoMap.get(pilotId));
    } else {
      return Optional.empty();
    }

  }

  /**
   * Returns the ids of the hub's pilots whose cached type equals the requested one exactly. Pilots
   * whose type is still null after the refresh never match.
   */
  @Override
  public List<Long> getPilots(@NonNull OnBoardingType onBoardingType, String hubCode) {
    Map<Long, PilotCacheObject> pilotCacheObjectMap = updatePilotPoolCache(hubCode);
    return pilotCacheObjectMap.entrySet().stream()
        .filter(e -> (null != e.getValue() && onBoardingType
            .equals(e.getValue().getOnBoardingType())))
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());
  }

  /**
   * Looks up the hub's pilot users, fetches their cache entries and re-fetches only those whose
   * on-boarding type is null. Each refreshed object overwrites its entry, so the map returned
   * mixes cached and freshly updated objects.
   */
  private Map<Long, PilotCacheObject> updatePilotPoolCache(String hubCode) {

    List<User> users = userService.findByRoleAndHomePs(UserRole.PILOT.getValue(),
        hubCode);
    List<Long> pilotIds = users.stream()
        .map(User::getId).collect(Collectors.toList());

    Map<Long, PilotCacheObject> pilotCacheObjectMap = pilotPoolCacheService
        .get(pilotIds, true);

    // refresh cached pilots whose on-boarding type is not known yet
    pilotPoolCacheService.update(pilotCacheObjectMap.values().stream()
        .filter(e -> null == e.getOnBoardingType())
        .map(PilotCacheObject::getPilotId)
        .collect(Collectors.toList()))
        .forEach(p -> pilotCacheObjectMap.put(p.getPilotId(), p));
    return pilotCacheObjectMap;
  }

  /**
   * List variant of getPilots: an entry is kept when its type is contained in the given list. An
   * empty list therefore returns no pilots.
   */
  @Override
  public List<Long> getPilots(@NonNull List<OnBoardingType> onBoardingType, String hubCode) {
    Map<Long, PilotCacheObject> pilotCacheObjectMap = updatePilotPoolCache(hubCode);
    return pilotCacheObjectMap.entrySet().stream()
        .filter(e -> (null != e.getValue() && onBoardingType
            .contains(e.getValue().getOnBoardingType())))
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());
  }

  /**
   * Reads the cache first and calls update only when the cached type is missing. The answer is
   * false whenever no type can be found.
   */
  @Override
  public boolean isTemp(Long pilotId) {
    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(pilotId, true);
    if (null == pilotCacheObject.getOnBoardingType()) {
      pilotCacheObject = pilotPoolCacheService.update(pilotId);
    }
    return (null != pilotCacheObject && null != pilotCacheObject.getOnBoardingType()
        && pilotCacheObject.getOnBoardingType().isTemp());
  }

  /**
   * Decides from the on-boarding history at that instant rather than from the cache. A null type,
   * including one caused by a failed lookup, counts as not temporary.
   */
  @Override
  public boolean isTemp(Long pilotId, DateTime timestamp) {
    OnBoardingType onBoardingType = getOnBoardingType(pilotId, timestamp);
    return (null != onBoardingType && onBoardingType.isTemp());
  }

  /**
   * Unlike the single-id overload, this never refreshes entries. Null cache objects are dropped
   * from the result, and entries with no type map to false.
   */
  @Override
  public Map<Long, Boolean> isTemp(List<Long> pilotIds) {
    Map<Long, PilotCacheObject> pilotCacheObjectMap = pilotPoolCacheService.get(pilotIds, true);
    return pilotCacheObjectMap.entrySet().stream().filter(v -> null != v.getValue())
        .collect(Collectors.toMap(Map.Entry::getKey, v -> (null != v.getValue().getOnBoardingType()
            && v.getValue().getOnBoardingType().isTemp())));
  }

  /**
   * Groups the history rows by pilot id, so pilots with no rows in the window are absent from the
   * map. failFast is passed to the client unchanged. A null reply gives an empty map.
   */
  @Override
  public Map<Long, List<PilotOnBoardingInfoDto>> getPilotOnBoardingTypeHistory(
      List<Long> pilotIds, DateTime startTime, DateTime endTime, boolean failFast) {
    PilotIdDto pilotDto = new PilotIdDto(pilotIds);
    String url = driverErpUrl + "/driver/internal/on-boarding-history?startTime="
        + startTime.getMillis() + "&endTime=" + endTime.getMillis();

    ParameterizedTypeReference<List<PilotOnBoardingInfoDto>> typeReference =
        new ParameterizedTypeReference<List<PilotOnBoardingInfoDto>>() {
        };

    List<PilotOnBoardingInfoDto> response = primeRestClient
        .post(url, null, pilotDto, typeReference, failFast, true);
    if (null != response) {
      return response.stream().collect(Collectors
          .groupingBy(PilotOnBoardingInfoDto::getPilotId));
    }
    return new HashMap<>();
  }

  /**
   * Queries a 10 ms window starting at the timestamp and takes the first row for the pilot. For
   * example, a timestamp of 1000 sends startTime=1000&endTime=1010. A missing row, or any
   * exception (logged only at debug), returns null.
   */
  @Override
  public OnBoardingType getOnBoardingType(Long pilotId, DateTime timestamp) {
    try {
      Map<Long, List<PilotOnBoardingInfoDto>> history = getPilotOnBoardingTypeHistory(
          Arrays.asList(pilotId),
          timestamp, timestamp.plusMillis(10), false);
      PilotOnBoardingInfoDto onBoardingInfoDto = history
          .getOrDefault(pilotId, new ArrayList<>()).stream()
          .findFirst().orElse(null);
      if (null == onBoardingInfoDto) {
        return null;
      }
      return onBoardingInfoDto.getOnBoardingType();
    } catch (Exception ex) {
      log.debug("Failed to get PilotOnBoardingTypeHistory for params {} {}", pilotId,
          timestamp.getMillis());
    }
    return null;
  }

  /**
   * The URL is built first, but any time before the fixed cutoff instant, taken in
   * ChronosConstants.IST, returns null without a request.
   */
  @Override
  public Float getPayRateByPilotIdAndTimestamp(Long pilotId, DateTime time) {
    String url = driverErpUrl + "/driver/internal/pay-rate?pilotId=" + pilotId + "&timestamp="
        + time.getMillis();
    if (time.isBefore(new DateTime(1570991400000L).withZone(ChronosConstants.IST))) {
      return null;
    }
    return primeRestClient.get(url, null, Float.class, false, true);
  }

  /**
   * The URL keeps its three placeholders. The enum name, start millis and end millis follow the
   * flags in the same order as the placeholders. The inner map is returned without a null check on
   * the wrapper.
   */
  @Override
  public Map<Long, List<DriverAuditDto>> getAudit(List<Long> userIds,
      DriverProperty driverProperty, DateTime startTimestamp,
      DateTime endTimestamp) {
    ParameterizedTypeReference<PrimeResponse<Map<Long, List<DriverAuditDto>>>> typeReference =
        new ParameterizedTypeReference<PrimeResponse<Map<Long, List<DriverAuditDto>>>>() {
        };
    String url = driverErpUrl + "/driver/property-audit/{driverProperty}/{startTimestamp}"
        + "/{endTimestamp}";
    PrimeResponse<Map<Long, List<DriverAuditDto>>> response = primeRestClient
        .post(url, null, userIds, typeReference,
            false, true, driverProperty.name(), startTimestamp.getMillis(),
            endTimestamp.getMillis());
    return response.getResponse();
  }


  /**
   * Sends the pilot id, event name and event time in millis as one DTO. It returns nothing and has
   * no catch of its own.
   */
  @Override
  public void notifyPilotDutyEvent(Long pilotId, String event, DateTime time) {
    String url = driverErpUrl + "/driver/internal/pilot-duty-event";
    PilotDutyNotificationDto dto = new PilotDutyNotificationDto();
    dto.setEventTimestamp(time.getMillis());
    dto.setPilotId(pilotId);
    dto.setEvent(event);
    primeRestClient.post(url, null, dto, false, true);
  }


  /**
   * Derives inactive periods from the ACTIVE property audit instead of the ERP's inactive-pilot
   * endpoint. Each audit row whose value is the string "false" becomes an INACTIVE record carrying
   * that row's start and end times. An empty or null audit map gives an empty list.
   */
  @Override
  public List<PilotInactiveDto> getPilotsInactivatedBetween(DateTime start, DateTime end,
      List<Long> pilotIds) {
    Map<Long, List<DriverAuditDto>> pilotToDriverAuditDtosMap = getAudit(pilotIds,
        DriverProperty.ACTIVE, start, end);
    List<PilotInactiveDto> result = new ArrayList<>();
    if (!CollectionUtils.isEmpty(pilotToDriverAuditDtosMap)) {
      result = pilotToDriverAuditDtosMap.values().stream()
          .flatMap(Collection::stream)
          .filter(x -> x.getValue().equals("false"))
          .map(x -> PilotInactiveDto.builder().userId(x.getUserId())
              .status("INACTIVE").startTimestamp(x.getStartTime())
              .endTimestamp(x.getEndTime()).build()).collect(Collectors.toList());
    }
    return result;
  }


  /**
   * Posts the referral and hands back the whole PrimeResponse, so callers see the ERP's own
   * success flag.
   */
  @Override
  public PrimeResponse<Boolean> addReferral(PilotReferralDTO pilotReferralDTO) {
    ParameterizedTypeReference<PrimeResponse<Boolean>> typeReference =
        new ParameterizedTypeReference<PrimeResponse<Boolean>>() {
        };
    String url = driverErpUrl + "/driver/internal/referral/add";
    return primeRestClient
        .post(url, null, pilotReferralDTO, typeReference,
            false, true);
  }

  /**
   * Fetches the vendor list with a GET and a list type reference. The client's reply is returned
   * as is.
   */
  @Override
  public List<VendorDetailsDto> getVendorList(){
   String url = driverErpUrl + "/driver/internal/vendor";
   ParameterizedTypeReference<List<VendorDetailsDto>> typeReference = new ParameterizedTypeReference<List<VendorDetailsDto>>(){};
   return primeRestClient.get(url,null, typeReference,false,true);
  }

}
