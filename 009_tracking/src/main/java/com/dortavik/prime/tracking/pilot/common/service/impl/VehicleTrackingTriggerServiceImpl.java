/*
 * Acts as an HTTP client for a separate vehicle tracking service whose root address is injected
 * from configuration. Each method builds a URL from that root plus query or path parameters, calls
 * the service through the shared qualified RestTemplate, a RestTemplate made on the spot, or
 * PrimeRestClient, and returns the response body as DTOs. Most methods catch every exception and
 * return null, false, or an empty collection, but several have no try block and let the error
 * reach the caller. The only shared state is the injected beans; no call depends on another having
 * run first, and only the vehicle-number tracking lookup reads the vehicle pool cache.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.CwhPersonInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.NodeDescriptorPairDTO;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnsDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.CashHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.CloseTicketRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.NextVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PrevVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDetentionAllowanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.CwhDetentionTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.DestinationCwhPodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripBasicInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.NextTripRelationDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.TripAndNonTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleContextInfo;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoTinyDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.DetailedTripInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.StoppageAlertDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.TripTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertTicketChangeType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@Service
public class VehicleTrackingTriggerServiceImpl implements
    VehicleTrackingTriggerService {

  private static final Logger log = LoggerFactory
      .getLogger(VehicleTrackingTriggerServiceImpl.class);

  /**
   * Root address for every request. Paths are joined by plain string concatenation, some with a
   * leading slash and some without, so changing whether this value ends in a slash changes the URL
   * of every method.
   */
  @Value("${vehicle.internalurl}")
  public String VEHICLE_BASE_URL;

  /**
   * Converts the LinkedHashMap elements that untyped List responses come back as into the matching
   * DTO classes.
   */
  @Autowired
  ObjectMapper mapper;

  /**
   * Shared client used by most methods; the two methods that create their own RestTemplate do not
   * get this bean's configuration.
   */
  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  private RestTemplate restTemplate;

  /**
   * Read only by getTrackingsForVehicleNumber, which can skip the remote call when the cache
   * already holds ordered trackings.
   */
  @Autowired
  private VehiclePoolCacheService vehiclePoolCacheService;

  /**
   * Client for endpoints that wrap their payload in PrimeResponse; the two boolean flags each call
   * passes are interpreted inside PrimeRestClient, not here.
   */
  @Autowired
  private PrimeRestClient primeRestClient;

  /**
   * Looks up a trip by journey type and id. For journeyId 42 the query is "?journeyType=<enum
   * name>&journeyId=42". A null journeyType throws at name(), and that error is caught like an
   * HTTP failure, logged, and turned into null.
   */
  @Override
  public LinehaulTripDto lookupTripDtoForTripId(JourneyType journeyType, Long journeyId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/trackings";
      String parameters = "?" + "journeyType=" + journeyType.name() + "&journeyId=" + journeyId;
      String finalUrl = url + parameters;
      log.info("lookupTripDtoForTripId : {}", finalUrl);
      return restTemplate.getForEntity(finalUrl, LinehaulTripDto.class).getBody();
    } catch (Exception e) {
      log.error("Exception e {}", e);
      return null;
    }
  }

  /**
   * Overload that finds the same trip DTO from one vehicle node tracking id rather than a journey;
   * any failure is logged with the id and gives null.
   */
  @Override
  public LinehaulTripDto lookupTripDtoForTripId(Long vehicleNodeTrackingId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/trackings";
      String parameters = "?" + "vehicleNodeTrackingId=" + vehicleNodeTrackingId;
      String finalUrl = url + parameters;
      return restTemplate.getForEntity(finalUrl, LinehaulTripDto.class).getBody();
    } catch (Exception e) {
      log.error("lookupTripDtoForTripId {} Exception ", vehicleNodeTrackingId, e);
      return null;
    }
  }

  /**
   * The vehicle number only has to be non-null and is not sent; the lookup uses trackingId alone.
   * The small DTO returned by the service is wrapped into the fuller VehicleInfoDTO through its
   * constructor.
   */
  @Override
  public VehicleInfoDTO getVehicleInfo(String vehicleNumber, Long trackingId) {
    try {
      if (vehicleNumber == null || trackingId == null) {
        return null;
      }
      String url = VEHICLE_BASE_URL + "/internal/vehicle_info?trackingId=" + trackingId;
      VehicleInfoTinyDto vehicleInfo = restTemplate.getForEntity(url, VehicleInfoTinyDto.class)
          .getBody();
      return new VehicleInfoDTO(vehicleInfo);
    } catch (Exception e) {
      log.error("Exception e {}", e);
      return null;
    }
  }

  /**
   * A null or empty id list returns an empty list with no request. Otherwise the ids go in a POST
   * body; a null body or any exception also gives an empty list, so callers cannot tell "none
   * found" apart from a failure.
   */
  @Override
  public List<VehicleNodeTrackingDto> getVehicleTrackingInfo(List<Long> trackingIds) {
    try {
      if (CollectionUtils.isEmpty(trackingIds)) {
        return new ArrayList<>();
      }
      VehicleTrackingDto trackingDto = new VehicleTrackingDto();
      trackingDto.setTrackingId(trackingIds);
      String finalUrl = VEHICLE_BASE_URL + "internal/vehicleTrackings";
      ParameterizedTypeReference<List<VehicleNodeTrackingDto>> typeRef =
          new ParameterizedTypeReference<List<VehicleNodeTrackingDto>>() {
          };
      ResponseEntity<List<VehicleNodeTrackingDto>> response = restTemplate
          .exchange(finalUrl, HttpMethod.POST, new HttpEntity(trackingDto, null), typeRef);
      return response.getBody() == null ? new ArrayList<>() : response.getBody();
    } catch (Exception e) {
      // trackingIds is known to be non-empty here, so only its size is logged, not the ids.
      log.error("Exception, probable trackingIds {}", trackingIds.size(), e);
      return new ArrayList<>();
    }
  }

  /**
   * Asks the service for the trackings that follow the given one, in order; null on any failure.
   */
  @Override
  public NextVehicleNodeTrackingsResponse getNextVehicleTrackingsInOrder(Long vehicleNodeTrackingId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/nextVehicleTrackings?";
      String parameters = "vehicleNodeTrackingId=" + vehicleNodeTrackingId;
      String finalUrl = url + parameters;
      return restTemplate.getForEntity(finalUrl, NextVehicleNodeTrackingsResponse.class).getBody();
    } catch (Exception e) {
      log.error("Exception in fetching next trackings for " + vehicleNodeTrackingId, e);
      return null;
    }
  }

  /**
   * Same shape as getNextVehicleTrackingsInOrder but stops at the next pitstop; the whole response
   * is logged at info level before it is returned.
   */
  @Override
  public NextVehicleNodeTrackingsResponse getNextVehicleTrackingsTillNextPitstopInOrder(Long vehicleNodeTrackingId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/nextVehicleTrackingsTillNextPitstop?";
      String parameters = "vehicleNodeTrackingId=" + vehicleNodeTrackingId;
      String finalUrl = url + parameters;
      NextVehicleNodeTrackingsResponse response =  restTemplate.getForEntity(finalUrl, NextVehicleNodeTrackingsResponse.class).getBody();
      log.info("Next vnt response {}",response);
      return response;
    } catch (Exception e) {
      log.error("Exception in fetching next trackings for " + vehicleNodeTrackingId, e);
      return null;
    }
  }

  /**
   * Sends DELETE to /nontrip/{journeyId}. A bad URI or an HTTP error is only logged, so the caller
   * gets no sign that the delete failed.
   */
  @Override
  public void allPilotsRemoved(Long journeyId) {
    try {
      URI uri = new URI(VEHICLE_BASE_URL + "/nontrip/" + journeyId);
      log.debug(uri.getPath());
      restTemplate.delete(uri);
    } catch (Exception e) {
      log.error("Exception in deleting non_trip ", e);
    }
  }

  /**
   * Fetches the full vehicle list with no error handling, so any request failure propagates to the
   * caller.
   */
  private List<Vehicle> getAllVehicles() {
    String url = VEHICLE_BASE_URL + "/internal/vehicles";
    ParameterizedTypeReference<List<Vehicle>> typeRef =
        new ParameterizedTypeReference<List<Vehicle>>() {
        };
    return restTemplate.exchange(url, HttpMethod.GET, null, typeRef).getBody();
  }

  /**
   * The endpoint reports whether an advance was given, and this method returns the negation. For
   * example, a body of true gives false, meaning not pending. There is no try block, so HTTP
   * errors propagate, and FALSE is returned only when the response entity itself is null.
   */
  @Override
  public Boolean isAdvancePendingForTrackingId(Long trackingId) {
    String url = VEHICLE_BASE_URL + "internal/is_advance_given?trackingId=" + trackingId;
    ResponseEntity<Boolean> isAdvanceGivenForTrackingIdResponse = restTemplate
        .getForEntity(url, Boolean.class);
    if (null != isAdvanceGivenForTrackingIdResponse) {
      return !isAdvanceGivenForTrackingIdResponse.getBody();
    }
    return Boolean.FALSE;
  }

  /**
   * A null id returns null without a request; otherwise the pitstop or CWH trackings on either
   * side of the given one, possibly across trips, come back as one DTO.
   */
  @Override
  public CustomVehicleNodeTrackingDto previousAndNextPitstopOrCwhTrackingAcrossTrips(
      Long trackingId) {
    if (trackingId == null) {
      return null;
    }
    try {
      String url = VEHICLE_BASE_URL + "internal/previousAndNextPitstopOrCwhTrackingAcrossTrips?trackingId=" + trackingId
          .toString();
      return restTemplate.getForEntity(url, CustomVehicleNodeTrackingDto.class).getBody();
    } catch (Exception e) {
      log.error("Error occurred while fetching near trackings VNT {}, Exception {}", trackingId, e);
      return null;
    }
  }

  /**
   * A null id gives null before any request. The call itself is not wrapped in try, so HTTP errors
   * reach the caller. A null response entity is logged and also gives null.
   */
  @Override
  public PilotAppPodType getPodRequirement(Long vehicleNodeTrackingId) {

    if (null == vehicleNodeTrackingId) {
      return null;
    }

    String url = VEHICLE_BASE_URL + "internal/checkPodRequirement?vehicleNodeTrackingId=" + vehicleNodeTrackingId
        .toString();
    ResponseEntity<PilotAppPodType> response = restTemplate.getForEntity(url, PilotAppPodType.class);

    log.info(" pod requirement response : {}", response);

    if (response != null) {
      return response.getBody();
    } else {
      log.error(" pod requirement response null received!!");
      return null;
    }

  }

  /**
   * Uploads a proof-of-delivery file for a tracking on behalf of actionUserId as a multipart form
   * with a single part named "file". A null id or file returns null at once. A null actionUserId
   * throws inside the try and also ends as null.
   */
  @Override
  public String uploadPodThroughPilotApp(Long actionUserId, Long vehicleNodeTrackingId,
      MultipartFile file) {

    if (null == vehicleNodeTrackingId || null == file) {
      return null;
    }
    try {
      log.info("uploading pod for vnt & file size - {}, {}", vehicleNodeTrackingId, file.getSize());
      String url = VEHICLE_BASE_URL + "internal/pod/" + vehicleNodeTrackingId.toString() + "/pilot/"
          + actionUserId.toString() + "/upload";

      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.MULTIPART_FORM_DATA);

      MultiValueMap<String, Object> parameters = new LinkedMultiValueMap<String, Object>();

      // The file is read fully into memory. getFilename is overridden because the multipart writer
      // gives a part a filename, and so treats it as a file, only when the resource returns one; a
      // plain ByteArrayResource returns null.
      ByteArrayResource contentsAsResource = new ByteArrayResource(file.getBytes()) {
        @Override
        public String getFilename() {
          return file.getOriginalFilename();
        }
      };

      parameters.add("file", contentsAsResource);

      HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity(parameters, headers);

      // Returns the service's response body as a raw string; any failure while reading the file or
      // posting is logged and gives null.
      return this.restTemplate.postForObject(url, request, String.class);

    } catch (Exception e) {
      log.error("Oops! Some error occurred {}", e);
      return null;
    }
  }

  /**
   * Returns the name of the destination CWH as a plain string body. A null id, or any failure,
   * gives null.
   */
  @Override
  public String getDestinationCwhFirstVnt(Long vehicleNodeTrackingId) {
    if (null == vehicleNodeTrackingId) {
      return null;
    }
    try {
      String url = VEHICLE_BASE_URL + "internal/destinationCWH?vehicleNodeTrackingId=" + vehicleNodeTrackingId
          .toString();
      return restTemplate.getForEntity(url, String.class).getBody();
    } catch (Exception e) {
      log.error("Error occurred while fetching destination cwh name. VehicleNodeTrackingId: {}, Error {} ",
          vehicleNodeTrackingId, e);
      return null;
    }
  }

  /**
   * An empty or null id list returns null, not an empty map. The ids are joined with commas into
   * one parameter, so [5, 7] becomes "vehicleNodeTrackingId=5,7". The type reference lets the JSON
   * object keys be read as Long tracking ids.
   */
  @Override
  public Map<Long, CashHandoverDto> getAdvanceClosureData(List<Long> vntIds) {
    if (CollectionUtils.isEmpty(vntIds)) {
      return null;
    }
    try {
      String url = VEHICLE_BASE_URL + "internal/advance_closure_amount?vehicleNodeTrackingId=" + StringUtils.collectionToDelimitedString(
          vntIds, ",");
      ParameterizedTypeReference<Map<Long, CashHandoverDto>> typeRef = new ParameterizedTypeReference<Map<Long, CashHandoverDto>>() {
      };
      ResponseEntity<Map<Long, CashHandoverDto>> response = restTemplate
          .exchange(url, HttpMethod.GET, new HttpEntity(null), typeRef);

      return response.getBody();
    } catch (Exception e) {
      log.error("Error occurred while fetching trip advance closure for VNTs: {}, Error {} ", vntIds, e);
      return null;
    }
  }

  /**
   * All three arguments must be non-null or the method returns null without a request. The base
   * URL is part of the format string, and each value is put into its %s slot as text. For vehicle
   * "V1", start 1000 and end 2000, the query is
   * "?vehicleNumber=V1&startTimestamp=1000&endTimestamp=2000".
   */
  @Override
  public PilotUnsDetailsDto getUNSByPilot(String vehicleNumber, Long startTimestamp,
      Long endTimestamp) {
    if (null != vehicleNumber && null != startTimestamp && null != endTimestamp) {
      try {
        String url = String.format(VEHICLE_BASE_URL
            + "internal/uns_by_pilot?vehicleNumber=%s&startTimestamp=%s&endTimestamp=%s",
            vehicleNumber, startTimestamp, endTimestamp);
        log.info("GetUNSByPilot URL {}",url);
        return restTemplate.getForEntity(url, PilotUnsDetailsDto.class).getBody();
      } catch (Exception e) {
        log.error(
            "Exception while fetching UNS made by Pilots "
                + "vehicleNumber {}, startTimestamp {}, "
                + "endTimestamp {}, Exception {}", vehicleNumber, startTimestamp, endTimestamp, e);
        return null;
      }
    }
    return null;
  }

  /**
   * Sends both bounds as epoch milliseconds in the query of a POST with no body. There is no try
   * block, so HTTP errors propagate. The result of Arrays.asList is fixed-size, so callers cannot
   * add to or remove from it, and a null body gives a new empty list instead.
   */
  @Override
  public List<DetailedTripInfoDTO> getTripsClosedBetween(DateTime startTime, DateTime endTime) {
    String url = VEHICLE_BASE_URL + "internal/trip-detail/closed-between"
        + "?startTime=" + startTime.getMillis()
        + "&endTime=" + endTime.getMillis();
    ResponseEntity<DetailedTripInfoDTO[]> responseEntity = restTemplate
        .postForEntity(url, null, DetailedTripInfoDTO[].class);
    DetailedTripInfoDTO[] trips = responseEntity.getBody();
    if (trips == null) {
      return new ArrayList<>();
    }
    return Arrays.asList(trips);
  }

  /**
   * The tracking ids go as the JSON body and the alert type by name in the query. Errors
   * propagate, and a null body gives an empty list.
   */
  @Override
  public List<StoppageAlertDTO> getStoppagesByPreviousVntAndAlertType(List<Long> vntId,
      AlertType alertType) {
    String url = VEHICLE_BASE_URL + "internal/uns_by_vnt?alertType=" + alertType.name();
    ResponseEntity<StoppageAlertDTO[]> responseEntity = restTemplate
        .postForEntity(url, vntId, StoppageAlertDTO[].class);
    StoppageAlertDTO[] alerts = responseEntity.getBody();
    if (alerts == null) {
      return new ArrayList<>();
    }
    return Arrays.asList(alerts);
  }


  /**
   * Creates a new RestTemplate for each call, so the qualified bean's settings do not apply here.
   * The id is placed into the URL with String.format. A null body or any exception ends in the
   * final return of null.
   */
  @Override
  public VehicleNodeTrackingDto getVehicleTrackingInfoByVntId(Long vntId) {

    try {
      log.info("Fetching licence info for vehicle ids ", vntId);
      String url = VEHICLE_BASE_URL+"internal/vehicleTracking?trackingId=%s";
      url = String.format(url, vntId);
      log.info("fetching data from vehicle_tracking : {}", url);
      RestTemplate restTemplate =
          new RestTemplate();
      VehicleNodeTrackingDto resultEntity =
          restTemplate.getForEntity(url, VehicleNodeTrackingDto.class).getBody();

      if (null != resultEntity) {
        return resultEntity;
      }

      log.info("Getting null {}", resultEntity);
    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return null;
  }

  /**
   * Posts the ticket as JSON to internal/vnt/{vntId}/ticket/{change type name}. The method returns
   * true only when the body is Boolean.TRUE. A false or null body is logged with the request
   * details, and any exception is logged; both give false.
   */
  @Override
  public boolean createOrUpdateTicket(TicketDto ticketDto, AlertTicketChangeType ticketChangeType,
      Long vntId) {
    try {
      String finalUrl = VEHICLE_BASE_URL + "internal/vnt/" + vntId + "/ticket/" + ticketChangeType
          .name();
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);

      HttpEntity<TicketDto> request = new HttpEntity(ticketDto, headers);
      Boolean ticketUpdated = restTemplate.exchange(finalUrl, HttpMethod.POST, request, Boolean.class)
          .getBody();

      if (ticketUpdated == Boolean.TRUE) {
        return true;
      } else {
        log.error(
            "Ticket change failed. TicketChangeType: {}, VntId: {}, TicketDto: {}, "
                + "Response: {}",
            ticketChangeType, vntId, ticketDto, ticketUpdated);
        return false;
      }
    } catch (Exception e) {
      log.error(
          "Oops! Some error occurred. TicketChangeType: {}, VntId: {}, TicketDto: {}, "
              + "Exception: {}", ticketChangeType, vntId, ticketDto, ticketChangeType, e);
    }
    return false;
  }

  /**
   * Wraps the generator ids in a CloseTicketRequestDto and posts it as JSON. Success is decided
   * the same way as in createOrUpdateTicket: true only when the body is Boolean.TRUE, and false
   * for any other body or an exception.
   */
  @Override
  public boolean closeTickets(List<String> generatorIds) {
    try {
      String finalUrl = VEHICLE_BASE_URL + "internal/closeTicket";
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);

      HttpEntity<CloseTicketRequestDto> request = new HttpEntity(new CloseTicketRequestDto(generatorIds), headers);
      Boolean ticketClosed = restTemplate.exchange(finalUrl, HttpMethod.POST, request, Boolean.class)
          .getBody();

      if (ticketClosed == Boolean.TRUE) {
        return true;
      } else {
        log.error("Ticket close failed. GeneratorId {}, Response: {}", generatorIds, ticketClosed);
        return false;
      }
    } catch (Exception e) {
      log.error("Oops! Some error occurred while closing ticket. GeneratorIds {}, Exception {}", generatorIds, e);
    }
    return false;
  }

  /**
   * Posts the trip ids and reads the body as a raw List. Without generic type information, Jackson
   * gives each element as a LinkedHashMap, which mapper then turns into CwhDetentionTimeDto one by
   * one. A null body or any failure, including a conversion error, gives an empty list.
   */
  @Override
  public List<CwhDetentionTimeDto> getDestinationCwhWaitingTimeInfo(List<Long> tripIds) {
    try {
      log.info("Fetching vc detention data for trip ids",  tripIds);
      String url = VEHICLE_BASE_URL + "/internal/destinationcwhwaitingtimeinfo";
      log.info("fetching data from vehicle : {}", url);
      List<LinkedHashMap> response = restTemplate.postForEntity(url, tripIds, List.class).getBody();
      if (response == null)
        return new ArrayList<>();
      List<CwhDetentionTimeDto> vcData = new ArrayList<>();
      for (LinkedHashMap x : response) {
        CwhDetentionTimeDto dto = mapper.convertValue(x, CwhDetentionTimeDto.class);
        vcData.add(dto);
      }
      log.info("Return list size {}", response.size());
      return vcData;

    } catch (Exception e) {
      log.error("Exception {}", e);
      return new ArrayList<>();
    }
  }

  /**
   * Uses the same raw-list-then-convert pattern for tracking-to-journey mappings. A null vntIds
   * throws at size() in the first log line, and that error is caught, so it also ends as an empty
   * list.
   */
  @Override
  public List<VehicleNodeTrackingIdJourneyIdDto> getVehicleNodeTrackingJourneyIdMappings(
      List<Long> vntIds) {
    try {
      log.info("Fetching {} vehicle node trackings", vntIds.size());
      String url = VEHICLE_BASE_URL + "/internal/vehiclenodetrackingjourneyidmappings";
      log.info("fetching data from vehicle : {}", url);
      List<LinkedHashMap> response = restTemplate.postForEntity(url, vntIds, List.class).getBody();
      if (response == null)
        return new ArrayList<>();
      List<VehicleNodeTrackingIdJourneyIdDto> vnts = new ArrayList<>();
      for (LinkedHashMap x : response) {
        VehicleNodeTrackingIdJourneyIdDto dto = mapper.convertValue(x, VehicleNodeTrackingIdJourneyIdDto.class);
        vnts.add(dto);
      }
      log.info("Return list size {}", response.size());
      return vnts;

    } catch (Exception e) {
      log.error("Exception {}", e);
      return new ArrayList<>();
    }
  }

  /**
   * Same pattern for basic line haul trip info keyed by journey ids; an empty list is returned on
   * a null body or any error.
   */
  @Override
  public List<LineHaulTripBasicInfoDto> getLineHaulTripsInfo(List<Long> journeyIds) {
    try {
      log.info("Fetching line haul trips of ids{}", journeyIds);
      String url = VEHICLE_BASE_URL + "/internal/linehaultripsbasicinfo";
      log.info("fetching data from vehicle : {}", url);
      List<LinkedHashMap> response = restTemplate.postForEntity(url, journeyIds, List.class).getBody();
      if (response == null)
        return new ArrayList<>();
      List<LineHaulTripBasicInfoDto> lhts = new ArrayList<>();
      for (LinkedHashMap x : response) {
        LineHaulTripBasicInfoDto dto = mapper.convertValue(x, LineHaulTripBasicInfoDto.class);
        lhts.add(dto);
      }
      log.info("Return list size {}", response.size());
      return lhts;

    } catch (Exception e) {
      log.error("Exception {}", e);
      return new ArrayList<>();
    }
  }

  /**
   * Same pattern for destination CWH POD upload data per trip id; failures give an empty list.
   */
  @Override
  public List<DestinationCwhPodUploadInfoDto> getDestinationCwhUploadPodInfo(List<Long> tripIds) {
    try {
      log.info("Fetching pod upload data for trip ids",  tripIds);
      String url = VEHICLE_BASE_URL + "/internal/podtrackinginfo";
      log.info("fetching data from vehicle : {}", url);
      List<LinkedHashMap> response = restTemplate.postForEntity(url, tripIds, List.class).getBody();
      if (response == null)
        return new ArrayList<>();
      List<DestinationCwhPodUploadInfoDto> podUploadData = new ArrayList<>();
      for (LinkedHashMap x : response) {
        DestinationCwhPodUploadInfoDto dto = mapper.convertValue(x, DestinationCwhPodUploadInfoDto.class);
        podUploadData.add(dto);
      }
      log.info("Return list size {}", response.size());
      return podUploadData;

    } catch (Exception e) {
      log.error("Exception {}", e);
      return new ArrayList<>();
    }
  }

  /**
   * Starts from an immutable empty list, so a failure returns that list. The Optional chain covers
   * both a null body and a Response whose inner list is null, giving the same empty list in either
   * case.
   */
  @Override
  public List<PodUploadInfoDto> getOriginAndDestinationCwhPodUploadInfo(List<Long> tripIds) {
    List<PodUploadInfoDto> returnList = Collections.emptyList();
    try {
      log.info("Fetching origin and destination pod upload data for trip ids {}", tripIds);
      String url = VEHICLE_BASE_URL + "/internal/podUploadInfo";
      ParameterizedTypeReference<Response<List<PodUploadInfoDto>>> typeRef = new ParameterizedTypeReference<Response<List<PodUploadInfoDto>>>() {};


      Response<List<PodUploadInfoDto>> response = restTemplate.exchange(url, HttpMethod.POST,
          new HttpEntity(tripIds, null), typeRef).getBody();
      returnList = Optional.ofNullable(response).map(Response::getResponse).orElse(Collections.emptyList());

      log.info("Return list size {}", returnList.size());
    } catch (Exception e) {
      log.error("Exception ",e);
    }

    return returnList;
  }

  /**
   * Has no error handling, so HTTP failures propagate, and a null body is returned as is. The map
   * is keyed by tracking id, with the override records for that tracking as the value.
   */
  @Override
  public Map<Long, List<VehicleNodeTrackingOverrides>> getOverrideTypesForVntId(
      List<Long> trackingIds) {

    String internalControllerUrl = VEHICLE_BASE_URL + "/internal/vehicle/override-type-for-vnt-id";
    return restTemplate.exchange(internalControllerUrl, HttpMethod.POST,
        new HttpEntity(trackingIds),
        new ParameterizedTypeReference<Map<Long, List<VehicleNodeTrackingOverrides>>>() {
        }).getBody();

  }


  /**
   * Like getVehicleTrackingInfoByVntId, this builds a fresh RestTemplate, not the shared bean. The
   * vehicle number is appended without encoding. Any failure is logged and gives null.
   */
  @Override
  public TripTrackingDto getTripTrackingByVehicleNumber(String vehicleNumber) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/vehicle/tripTrackingData?vehicleNumber=" + vehicleNumber;
      log.info("GetTripTrackingDtoByPilot URL {}", url);
      RestTemplate restTemplate = new RestTemplate();
      return restTemplate.exchange(url,HttpMethod.GET,null,
          new ParameterizedTypeReference<TripTrackingDto>() {
          }).getBody();
    } catch (Exception e) {
      log.error("Exception while fetching UNS made by Pilots "
          + "vehicleNumber {}, Exception {}", vehicleNumber, e);
      return null;
    }
  }

  /**
   * Both id lists are sent together in one TripAndNonTripDto body. A null list throws at size() in
   * the first log line, and that is caught, so it gives an empty list, as do a null body and HTTP
   * errors.
   */
  @Override
  public List<VehicleNodeTrackingDetentionAllowanceDto> getVehicleTrackingInfoByJourneyIds(
      List<Long> tripIds, List<Long> nonTripIds) {
    try {
      log.info("Fetching vnts for trips ids and non trip ids {}, {}",  tripIds.size(), nonTripIds.size());
      String url = VEHICLE_BASE_URL + "/internal/vehicletrackinginfobyjourneyids";
      log.info("fetching data from vehicle : {}", url);
      TripAndNonTripDto tripAndNonTripDto =  TripAndNonTripDto.builder().tripIds(tripIds).nonTripIds(nonTripIds).build();
      ParameterizedTypeReference<List<VehicleNodeTrackingDetentionAllowanceDto>> typeRef =
          new ParameterizedTypeReference<List<VehicleNodeTrackingDetentionAllowanceDto>>() {};
      ResponseEntity<List<VehicleNodeTrackingDetentionAllowanceDto>> response =  restTemplate.exchange(url, HttpMethod.POST, new HttpEntity(tripAndNonTripDto, null), typeRef);
      if (response.getBody() == null) return new ArrayList<>();
      log.info("Return list size {}", response.getBody().size());
      return response.getBody();
    } catch (Exception e) {
      log.error("PAYOUT Exception {}", e);
      return new ArrayList<>();
    }
  }


  /**
   * The vehicle filter is added only when the number is non-empty. For example, start 1000, end
   * 2000 and "" give "?startTime=1000&endTime=2000". A null vehicle number or a null time throws
   * inside the try and gives an empty list.
   */
  @Override
  public List<NextTripRelationDto> getNextTripRelationsBetweenForVehicle(Long startTime,
      Long endTime, String vehicleNumber) {
    try {
      log.info("Fetching vnts between{}-{}", startTime, endTime);
      String url = VEHICLE_BASE_URL + "/internal/nexttriprelationsbetween?startTime="+startTime.toString() +"&endTime="+
          endTime.toString();
      if(!vehicleNumber.isEmpty()){
        url += "&vehicleNumber="+vehicleNumber;
      }
      log.info("fetching data from vehicle : {}", url);
      List<NextTripRelationDto> response =
          Arrays.asList(restTemplate.getForEntity(url, NextTripRelationDto[].class).getBody());
      if (response == null)
        return new ArrayList<>();
      log.info("Return list size {}", response.size());
      return response;
    } catch (Exception e) {
      log.error("Exception {}", e);
      return new ArrayList<>();
    }
  }


  /**
   * Returns the cached ordered trackings when the cache holds an entry for the vehicle,
   * hardRefresh is false, and that list is non-empty. Otherwise it asks trackingBetweenV2 for
   * trackings from 30 minutes before now, including the previous tracking. The fetched list is not
   * written back into the cache, and the remote call has no try block, so its errors propagate.
   */
  @Override
  public List<? extends TrackingDto> getTrackingsForVehicleNumber(String vehicleNumber,
      boolean hardRefresh) {
    VehicleCacheObject cacheObject = vehiclePoolCacheService.getCachedObject(vehicleNumber);
    if(null != cacheObject && !hardRefresh && !CollectionUtils.isEmpty(cacheObject.getOrderedTrackingsV2())){
      return cacheObject.getOrderedTrackingsV2();
    }
    ParameterizedTypeReference<List<TrackingDto>> typeRef =
        new ParameterizedTypeReference<List<TrackingDto>>() {
        };
    String url =
        VEHICLE_BASE_URL + "/internal/trackingBetweenV2?startTimestamp="
            + DateTime.now().minusMinutes(30).getMillis() + "&vehicleNumber="
            + vehicleNumber + "&getPreviousVnt=" + true;
    TrackingDto[] trackingDtos =
        restTemplate.getForEntity(url, TrackingDto[].class).getBody();
    if (trackingDtos == null)
      return new ArrayList<>();
    log.info("Return list size {}", trackingDtos.length);
    return Arrays.asList(trackingDtos);
  }

  /**
   * Returns the service's verdict on whether the from-tracking comes before the to-tracking. The
   * Boolean can be null, both when the body is empty and when an exception is caught.
   */
  @Override
  public Boolean isOrderOfFromVntIdLessThanToVntId(Long fromVntId, Long toVntId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/from-before-to-vnt-id";
      String parameters = "?" + "fromVntId=" + fromVntId +
          "&toVntId=" + toVntId;
      String finalUrl = url + parameters;
      log.info("isOrderOfFromVntIdLessThanToVntId : {}", finalUrl);
      return restTemplate.getForEntity(finalUrl, Boolean.class).getBody();
    } catch (Exception e) {
      log.error("Exception e {}", e);
      return null;
    }
  }

  /**
   * An exception here makes the method return true, so on failure a caller treats the vehicle as
   * already past the queried tracking.
   */
  @Override
  public boolean hasVehicleReachedAtFurtherNodeAcrossTrips(Long currVnt) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/has-vehicle-reached-ahead";
      String params = "?queryVnt=" + currVnt ;
      String finalUrl = url + params ;
      return primeRestClient.get(finalUrl, null, boolean.class, false, false);
    } catch (Exception e) {
      log.error("Exception {}", e);
      return true;
    }
  }

  /**
   * Unwraps the PrimeResponse to the vehicle number. Any failure, including a null wrapper,
   * becomes a PrimeException with a fixed message, and the original exception is not attached to
   * it.
   */
  @Override
  public String getCurrentVehicleOnVnt(Long vntId) throws PrimeException {
    try {
      String url = VEHICLE_BASE_URL + "/internal/current-vehicle-on-vnt";
      String params = "?queryVnt=" + vntId ;
      String finalUrl = url + params ;
      ParameterizedTypeReference<PrimeResponse<String>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<String>>() {
          };
      return primeRestClient.get(finalUrl, null, typeReference, false, false)
          .getResponse();
    } catch (Exception e) {
      log.error("exception ocurred while fetching vehicle from vnt ", vntId);
      throw new PrimeException("could not fetch vehicleNumber from Vnt");
    }
  }

  /**
   * Returns contact details for the client warehouse. Failures are logged at info level only and
   * give an empty list.
   */
  @Override
  public List<CwhPersonInfoDto> getCwhDetailById(Long clientWarehouseId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/client-warehouse-contact-detail";
      String params = "?queryClientId=" + clientWarehouseId ;
      String finalUrl = url + params ;
      ParameterizedTypeReference<PrimeResponse<List<CwhPersonInfoDto>>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<List<CwhPersonInfoDto>>>() {
          };
      return primeRestClient.get(finalUrl, null, typeReference, false, false)
          .getResponse();
    } catch (Exception e) {
      log.info("exception occurred while fetching warehouse contact details by clientId {} ", clientWarehouseId);
      return new ArrayList<>();
    }
  }

  /**
   * Mirror of getNextVehicleTrackingsTillNextPitstopInOrder going backwards; the id is sent as
   * vntId, and null is returned on failure.
   */
  @Override
  public PrevVehicleNodeTrackingsResponse getPreviousPitstopTrackingForVehicleInOrder(Long vehicleNodeTrackingId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/ordered-vnts-till-prev-pitstop?";
      String parameters = "vntId=" + vehicleNodeTrackingId;
      String finalUrl = url + parameters;
      PrevVehicleNodeTrackingsResponse response = restTemplate.getForEntity(finalUrl, PrevVehicleNodeTrackingsResponse.class).getBody();
      log.info("Prev vnt response {}", response);
      return response;
    } catch (Exception e) {
      log.error("Exception in fetching prev trackings for " + vehicleNodeTrackingId, e);
      return null;
    }
  }


  /**
   * The journey id is placed in the path as /internal/{journeyId}/indent-id. A null wrapper or an
   * HTTP error is caught and gives null.
   */
  @Override
  public Long getIndentIdFromLhtId(Long journeyId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/" + journeyId + "/indent-id";
      ParameterizedTypeReference<PrimeResponse<Long>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<Long>>() {
          };
      return primeRestClient.get(url, null, typeReference, false, false)
          .getResponse();
    } catch (Exception e) {
      log.error("error fetching indent info from vehicle {}", journeyId);
      return null;
    }
  }

  /**
   * Returns the loading and unloading trackings of a journey; only the exception message is
   * logged, and an empty list is returned on failure.
   */
  @Override
  public List<VehicleNodeTrackingDto> getLoadingAndUnloadingTrackings(Long journeyId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/loading-unloading-vnts/" + journeyId;
      ParameterizedTypeReference<PrimeResponse<List<VehicleNodeTrackingDto>>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<List<VehicleNodeTrackingDto>>>() {
          };
      return primeRestClient.get(url, null, typeReference, false, false)
          .getResponse();
    }  catch(Exception e) {
      log.error("error while fetching loading and unloading trackings {}", e.getMessage());
      return new ArrayList<>();
    }

  }

  /**
   * Given a non-trip tracking id, asks for the unloading tracking of the vehicle's last trip; null
   * on any failure.
   */
  @Override
  public VehicleNodeTrackingDto getLastTripVntForGiventNonTripVnt(Long nonTripVntId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/unloading-vnt/" + nonTripVntId;
      ParameterizedTypeReference<PrimeResponse<VehicleNodeTrackingDto>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<VehicleNodeTrackingDto>>() {
          };
      return primeRestClient.get(url, null, typeReference, false, false)
          .getResponse();
    }  catch(Exception e) {
      log.error("error while fetching unloading vnt of last trip vntId: {}", nonTripVntId);
      return null;
    }
  }

  /**
   * A null id returns an empty list with no request. Unlike the methods above, this passes true as
   * PrimeRestClient's first flag, which changes how that client handles the call.
   */
  @Override
  public List<NodeDescriptorPairDTO> getNodeDescriptors(Long vntId) {

    if(null == vntId) return new ArrayList<>();

    try {
      String url = VEHICLE_BASE_URL + "/internal/node-descriptor/" + vntId;
      ParameterizedTypeReference<PrimeResponse<List<NodeDescriptorPairDTO>>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<List<NodeDescriptorPairDTO>>>() {
          };
      return primeRestClient.get(url, null, typeReference, true, false)
          .getResponse();
    }  catch(Exception e) {
      log.error("error while fetching getNodeDescriptors vntId: {}", vntId);
      return new ArrayList<>();
    }

  }

  /**
   * Posts the tracking ids as the body and returns the context map keyed by tracking id. Any
   * failure gives an empty HashMap, not null.
   */
  @Override
  public Map<Long, VehicleContextInfo> getVehicleInformationByVntIds(List<Long> vntIds) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/vehicle-info";
      ParameterizedTypeReference<PrimeResponse<Map<Long, VehicleContextInfo>>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<Map<Long, VehicleContextInfo>>>() {
          };
      return primeRestClient.post(url, null, vntIds, typeReference, true, false)
          .getResponse();
    }  catch(Exception e) {
      log.error("error while fetching getNodeDescriptors vntId: {}", vntIds);
      return new HashMap<>();
    }
  }

  /**
   * The service answers with a Pair whose key tells whether a next trip exists. For example,
   * (true, 77) gives 77 and (false, 77) gives null. A null Pair or null key throws and is caught,
   * so it also gives null.
   */
  @Override
  public Long getNextTripForPrePlacementVnt(Long vehicleNodeTrackingId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/" + vehicleNodeTrackingId + "/next-lht-placement";
      ParameterizedTypeReference<PrimeResponse<Pair<Boolean, Long>>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<Pair<Boolean, Long>>>() {
          };
     Pair<Boolean, Long> response = primeRestClient.get(url, null, typeReference, true, false)
          .getResponse();
     return response.getKey() ? response.getValue() : null;
    }  catch(Exception e) {
      log.error("error while fetching next lht placement for vntId {}", vehicleNodeTrackingId);
      return null;
    }
  }

  /**
   * Returns the pre-placement tracking for a line haul trip id given in the path; null on failure.
   */
  @Override
  public VehicleNodeTrackingDto getPrePlacementVntForLht(Long lineHaulTripId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/" + lineHaulTripId + "/pre-placement-vnt";
      ParameterizedTypeReference<PrimeResponse<VehicleNodeTrackingDto>> typeReference =
          new ParameterizedTypeReference<PrimeResponse<VehicleNodeTrackingDto>>() {
          };
      return primeRestClient.get(url, null, typeReference, true, false)
          .getResponse();
    }  catch(Exception e) {
      log.error("error while fetching pre placement vnt for lhtId {}", lineHaulTripId);
      return null;
    }
  }

  /**
   * This is the only call here that passes true for both PrimeRestClient flags. It returns null on
   * failure and can also return a null Boolean from the wrapper, so callers get three possible
   * outcomes.
   */
  @Override
  public Boolean getIsTripValidated(Long lineHaulTripId) {
    String url = String
        .format("%s%s%s", VEHICLE_BASE_URL, "/internal/linehaultrip/is-validated/", lineHaulTripId);
    ParameterizedTypeReference<PrimeResponse<Boolean>> typeRef =
        new ParameterizedTypeReference<PrimeResponse<Boolean>>() {
        };
    try {
      PrimeResponse<Boolean> response =
          primeRestClient.get(url, null, typeRef, true, true);
      return response.getResponse();
    } catch (Exception e) {
      log.error("getIsTripValidated: exception ", e);
      return null;
    }
  }

  @Override
  public List<CustomVehicleNodeTrackingDto> getAllPitStopTrackingsWithEtdBetween(DateTime etdFrom,
      DateTime etdTo, List<Long> nodeIds) {
    try {
      // Times are sent as epoch milliseconds; without node ids every pitstop is asked for.
      String url = VEHICLE_BASE_URL + "/internal/pitstop-trackings?etdFrom=" + etdFrom.getMillis()
          + "&etdTo=" + etdTo.getMillis();
      // With node ids [3, 4], the URL gains "&nodeIds=3,4"; a null or empty list adds nothing.
      if (!CollectionUtils.isEmpty(nodeIds)) {
        url += "&nodeIds=" + StringUtils.collectionToCommaDelimitedString(nodeIds);
      }
      CustomVehicleNodeTrackingDto[] trackings = restTemplate
          .getForEntity(url, CustomVehicleNodeTrackingDto[].class).getBody();
      // The array is copied into a new ArrayList, so unlike the Arrays.asList results elsewhere
      // the returned list can be changed by callers.
      return trackings == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(trackings));
    } catch (Exception e) {
      log.error("getAllPitStopTrackingsWithEtdBetween {} - {} Exception ", etdFrom, etdTo, e);
      return new ArrayList<>();
    }
  }

  /**
   * Sends the window as epoch milliseconds, together with one node id and the node type's string
   * form. A null body or any failure gives an empty list.
   */
  @Override
  public List<CustomVehicleNodeTrackingDto> getTrackingsForNodeWithEtdBetween(DateTime etdFrom,
      DateTime etdTo, Long nodeId, NodeType nodeType) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/node-trackings?etdFrom=" + etdFrom.getMillis()
          + "&etdTo=" + etdTo.getMillis() + "&nodeId=" + nodeId + "&nodeType=" + nodeType;
      CustomVehicleNodeTrackingDto[] trackings = restTemplate
          .getForEntity(url, CustomVehicleNodeTrackingDto[].class).getBody();
      return trackings == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(trackings));
    } catch (Exception e) {
      log.error("getTrackingsForNodeWithEtdBetween node {} Exception ", nodeId, e);
      return new ArrayList<>();
    }
  }

  /**
   * Fetches a single custom tracking DTO by id; any failure is logged with the id and gives null.
   */
  @Override
  public CustomVehicleNodeTrackingDto getCustomVntForId(Long vehicleNodeTrackingId) {
    try {
      String url = VEHICLE_BASE_URL + "/internal/custom-vnt?vehicleNodeTrackingId="
          + vehicleNodeTrackingId;
      return restTemplate.getForEntity(url, CustomVehicleNodeTrackingDto.class).getBody();
    } catch (Exception e) {
      log.error("getCustomVntForId {} Exception ", vehicleNodeTrackingId, e);
      return null;
    }
  }
}
