/*
 * Reads and updates fuel pump rows and announces changes as node events on an SNS topic. A site's
 * primary pump is the one with no OU code; its secondary pumps are the ones that have an OU code.
 * Expiry and coordinate updates first save the pump, then convert it to a FuelPumpDto. That DTO is
 * published under the NODE_UPDATE_EVENT type to the topic set by aws.sns.nodeupdate.
 */
package com.dortavik.prime.dataportal.common.service.impl;

import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.prime.dataportal.common.dto.vendorportal.FuelPumpDto;
import com.dortavik.prime.dataportal.common.enums.NodeEvent;
import com.dortavik.prime.dataportal.common.models.FuelPump;
import com.dortavik.prime.dataportal.common.models.User;
import com.dortavik.prime.dataportal.common.publisher.SNSPublisherService;
import com.dortavik.prime.dataportal.common.repository.mysql.FuelPumpSqlRepository;
import com.dortavik.prime.dataportal.common.service.FuelPumpService;
import com.dortavik.prime.dataportal.common.service.UserService;
import com.dortavik.prime.dataportal.common.util.SessionUserUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class FuelPumpServiceImpl implements FuelPumpService {

  @Autowired
  FuelPumpSqlRepository fuelPumpSqlRepository;

  @Autowired
  private SNSPublisherService snsPublisherService;

  @Autowired
  private UserService userService;

  @Value("${aws.sns.nodeupdate}")
  private String nodeEventsPublishTopicArn;

  @Override
  public FuelPump getPrimaryFuelPump(String siteCode) {
    // This returns a single pump, and it is null when the site has none.
    return fuelPumpSqlRepository.findBySiteCodeAndOuCodeIsNull(siteCode);
  }

  @Override
  public List<FuelPump> getSecondaryFuelPumps(String siteCode) {
    return fuelPumpSqlRepository.findBySiteCodeAndOuCodeIsNotNull(siteCode);
  }

  @Override
  public FuelPump save(FuelPump fuelPump) {
    log.info("Saving/Updating fuel pump {}", fuelPump);
    return fuelPumpSqlRepository.save(fuelPump);
  }

  @Override
  public List<FuelPump> save(List<FuelPump> fuelPump) {
    List<FuelPump> fuelPumps = fuelPumpSqlRepository.saveAll(fuelPump);
    return fuelPumps;
  }

  @Override
  public List<FuelPump> getBySiteCode(String siteCode) {
    return fuelPumpSqlRepository.findBySiteCode(siteCode);
  }

  @Override
  public List<FuelPump> getAllFuelPumps() {
    return fuelPumpSqlRepository.findAll();
  }

  @Override
  public void markFuelPumpExpired() {
    // Every pump is loaded and filtered in memory. A pump expires only if it is active and its
    // expiry time exists and has already passed; a null expiry never expires.
    List<FuelPump> fuelPumps = getAllFuelPumps();
    List<FuelPump> fuelPumpsUpdated = new ArrayList<>();
    List<FuelPumpDto> fuelPumpDtoList = new ArrayList<>();
    for (FuelPump fuelPump : fuelPumps) {
      if (fuelPump.getIsActive() && fuelPump.getExpireTimestamp() != null && fuelPump.getExpireTimestamp().isBefore(DateTime.now())) {
        fuelPump.setIsActive(false);
        fuelPump.setContractStatus("EXPIRED");
        fuelPumpsUpdated.add(fuelPump);
        final NodeEvent nodeEvent = NodeEvent.DELETION;
        FuelPumpDto fuelPumpDto = FuelPumpDto.convert(fuelPump, nodeEvent);
        fuelPumpDtoList.add(fuelPumpDto);
      }
    }
    // The whole batch is saved before anything is published, so no DELETION event goes out for a
    // change that failed to save. A failed publish is logged and returns null, so the later events
    // are still sent.
    save(fuelPumpsUpdated);
    for(FuelPumpDto fuelPumpDto : fuelPumpDtoList) {
      publishNodeEventForFuelPumpToSns(fuelPumpDto);
    }

  }

  @Override
  public FuelPump upsertFuelPumpLatLong(
          Long fuelPumpId,
          Double latitude,
          Double longitude) {
    // An unknown id throws EntityNotFoundException before anything is saved or published.
    FuelPump fuelPump =
            fuelPumpSqlRepository.findById(fuelPumpId).orElseThrow(
                    () -> new EntityNotFoundException("No fuel pump found with given id."));

    // The event is chosen from the stored coordinates before they are overwritten. Both present
    // gives LAT_LNG_UPDATE; otherwise it is ADDITION, so a pump with a latitude but no longitude
    // gets ADDITION.
    NodeEvent nodeEvent;
    if (fuelPump.getLatitude() != null && fuelPump.getLongitude() != null) {
      nodeEvent = NodeEvent.LAT_LNG_UPDATE;
    } else {
      nodeEvent = NodeEvent.ADDITION;
    }
    fuelPump.setLatitude(latitude);
    fuelPump.setLongitude(longitude);

    // With no session email, lastUpdatedBy keeps its old value. If no user matches the email,
    // lastUpdatedBy is set to null.
    String email = SessionUserUtil.getSessionUserEmail();
    if (email != null) {
      fuelPump.setLastUpdatedBy(userService.findByEmailId(email).map(User::getId).orElse(null));
    }

    fuelPumpSqlRepository.save(fuelPump);
    FuelPumpDto fuelPumpDto = FuelPumpDto.convert(fuelPump, nodeEvent);

    publishNodeEventForFuelPumpToSns(fuelPumpDto);
    return fuelPump;
  }

  private void publishNodeEventForFuelPumpToSns(FuelPumpDto fuelPumpDto) {
    BasePubSubDto basePubSubDto =
            snsPublisherService.getBasePubSubtDtoBasedOnPublisher(
                    fuelPumpDto, "NODE_UPDATE_EVENT");

    // A null envelope means the DTO could not be serialized, and the event is dropped.
    if(basePubSubDto != null) {
      snsPublisherService
              .publish(nodeEventsPublishTopicArn, basePubSubDto);
    }
  }
}
