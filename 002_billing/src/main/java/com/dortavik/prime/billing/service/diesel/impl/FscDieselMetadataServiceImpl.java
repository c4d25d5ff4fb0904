/*
 * Stores fuel-surcharge diesel settings per contract and route in a Mongo repository, and matches
 * incoming diesel price payloads to the settings they affect. createMetadata saves a new record
 * built from the DTO, or, if a record already exists for the route (or for the contract when the
 * route is blank), hands both to checkValidity, which ignores an equal repeat and throws on a
 * conflicting one. getEligibleFscDieselMetadata first narrows candidates with one repository query
 * built from the payloads' cities, days and dates, then re-checks every candidate against every
 * payload in memory through isAffectedMetadata. exists reports whether a contract has a record for
 * the given route or a route-less one.
 */
package com.dortavik.prime.billing.service.diesel.impl;

import com.google.common.collect.Sets;
import com.dortavik.cms.constants.DieselRateSource;
import com.dortavik.meta.event.dto.DieselMasterPayloads.DieselMasterPayload;
import com.dortavik.prime.billing.dto.PrimeFscDieselInfoDTO;
import com.dortavik.prime.billing.entity.mongo.FscDieselMetadata;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mongo.FscDieselMetadataRepository;
import com.dortavik.prime.billing.service.diesel.FscDieselMetadataService;
import com.dortavik.prime.billing.utils.Constants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class FscDieselMetadataServiceImpl implements FscDieselMetadataService {
  
  private static final Logger log = LoggerFactory.getLogger(FscDieselMetadataServiceImpl.class);
  
  /**
   * Records with these derivations match any payload for one of their cities, whatever its date;
   * the set is also passed to the repository query along with the day and date sets.
   */
  private static final Set<DieselBillingRateDerivation> derivationsAffectingAllTrips = Sets
      .newHashSet(DieselBillingRateDerivation.TRIP_START_DATE, DieselBillingRateDerivation.AVERAGE_OF_DAYS);
  @Autowired
  private FscDieselMetadataRepository fscDieselMetadataRepository;
  
  @Override
  public void createMetadata(PrimeFscDieselInfoDTO infoDTO) {
    // An existing record is never overwritten: a repeat goes to checkValidity instead of being
    // saved again.
    FscDieselMetadata fscDieselMetadata = getExistingMetadata(infoDTO.getRouteCode(), infoDTO.getContractCode());
    if (fscDieselMetadata != null) {
      checkValidity(fscDieselMetadata, infoDTO);
    } else {
      fscDieselMetadata = new FscDieselMetadata();
      fscDieselMetadata.setContractCode(infoDTO.getContractCode());
      fscDieselMetadata.setRouteCode(infoDTO.getRouteCode());
      fscDieselMetadata.setFscApplicability(infoDTO.getFscApplicability());
      fscDieselMetadata.setBaseDieselRateDate(infoDTO.getBaseDieselRateDate());
      fscDieselMetadata.setDerivation(infoDTO.getDieselBillingRateDerivation());
      fscDieselMetadata.setPeriodType(infoDTO.getBillingPeriodType());
      fscDieselMetadata.setSpecificDays(infoDTO.getSpecificDays());
      fscDieselMetadata.setCities(infoDTO.getCities());
      fscDieselMetadata.setSource(infoDTO.getDieselRateSource());
      fscDieselMetadataRepository.save(fscDieselMetadata);
    }
  }
  
  @Override
  public MultiValueMap<FscDieselMetadata, DieselMasterPayload> getEligibleFscDieselMetadata(String source,
      List<DieselMasterPayload> dieselMasterPayloads) {
    Set<String> cities = new HashSet<>(0);
    Set<Integer> specificDays = new HashSet<>(0);
    Set<Long> baseDieselRateDates = new HashSet<>(0);
    for (DieselMasterPayload dieselMasterPayload : dieselMasterPayloads) {
      cities.add(dieselMasterPayload.getCity());
      // Dates are taken in IST so the day of month and start of day agree with the comparisons in
      // isAffectedMetadata.
      DateTime date = new DateTime(dieselMasterPayload.getValidSinceMillis()).withZone(Constants.IST_ZONE);
      specificDays.add(date.getDayOfMonth());
      // Late days are also added shifted back by a fortnight so fortnightly records keyed on a
      // first-half day are fetched; with a fortnight length of 15, a rate valid on the 20th adds
      // both 20 and 5.
      if (date.getDayOfMonth() > Constants.DAYS_IN_FORTNIGHT) {
        specificDays.add(date.getDayOfMonth() - Constants.DAYS_IN_FORTNIGHT);
      }
      // IST start-of-day millis, the same form compared against the stored base diesel rate date.
      baseDieselRateDates.add(date.withTimeAtStartOfDay().getMillis());
    }
    List<FscDieselMetadata> metadata = fscDieselMetadataRepository
        .findAffectedMetadata(DieselRateSource.valueOf(source),
            cities, derivationsAffectingAllTrips, specificDays, baseDieselRateDates);
    
    MultiValueMap<FscDieselMetadata, DieselMasterPayload> payloadMultimap = new LinkedMultiValueMap<>();
    // The query result can hold more than is affected, so each record keeps only the payloads
    // isAffectedMetadata confirms; a record with no confirmed payload gets no key, and
    // LinkedMultiValueMap keeps query order.
    metadata.forEach(meta -> dieselMasterPayloads.stream()
        .filter(payload -> isAffectedMetadata(meta, payload))
        .forEach(payload -> payloadMultimap.add(meta, payload)));
    return payloadMultimap;
  }
  
  /**
   * Check if the diesel master payload is eligible for recalculation
   */
  private boolean isAffectedMetadata(FscDieselMetadata metadata, DieselMasterPayload payload) {
    if (!metadata.getCities().contains(payload.getCity())) {
      return false;
    }
    // For these derivations the city match alone is enough, so date checks below are skipped.
    if (derivationsAffectingAllTrips.contains(metadata.getDerivation())) {
      return true;
    }
    DateTime updatedDieselRateDate = new DateTime(payload.getValidSinceMillis())
        .withZone(Constants.IST_ZONE).withTimeAtStartOfDay();
    // An exact match on the base date counts; a null base date skips this check rather than
    // failing.
    if (metadata.getBaseDieselRateDate() != null
        && updatedDieselRateDate.getMillis() == metadata.getBaseDieselRateDate()) {
      return true;
    }
    if (metadata.getCities().stream()
        .anyMatch(city -> city.equals(payload.getCity()))) {
      // A day matches a specific day directly, or, for FORTNIGHTLY records only, that day plus the
      // fortnight length; with specific day 5 and a length of 15, rates valid on the 5th and 20th
      // both match.
      return metadata.getSpecificDays().stream().anyMatch(day ->
          updatedDieselRateDate.getDayOfMonth() == day
              || (DieselBillingPeriodType.FORTNIGHTLY.equals(metadata.getPeriodType())
              && updatedDieselRateDate.getDayOfMonth() == day + Constants.DAYS_IN_FORTNIGHT));
    }
    return false;
  }

  @Override
  public boolean exists(String contractCode, String routeCode) {
    // True for an exact route match, else for any of the contract's records with an empty route
    // code, which covers the whole contract; no records gives false.
    List<FscDieselMetadata> metadatas = fscDieselMetadataRepository.findByContractCode(contractCode);
    if (!CollectionUtils.isEmpty(metadatas)) {
      if (metadatas.stream().anyMatch(meta -> routeCode.equals(meta.getRouteCode())))
        return true;
      return metadatas.stream().anyMatch(meta -> StringUtils.isEmpty(meta.getRouteCode()));
    }
    return false;
  }

  private void checkValidity(FscDieselMetadata fscDieselMetadata, PrimeFscDieselInfoDTO infoDTO) {
    // Equality as defined by FscDieselMetadata.equals decides between a logged, ignored repeat and
    // a conflict that raises PrimeBillingException.
    if(fscDieselMetadata.equals(infoDTO)) {
      log.info("Duplicate event for contract {} route {}",
          infoDTO.getContractCode(), infoDTO.getRouteCode());
      return;
    }
    log.warn("Duplicate event for contract {} route {} with different data. Please check.",
        infoDTO.getContractCode(), infoDTO.getRouteCode());
    throw new PrimeBillingException(String.format("Duplicate Event with Changed Data For Fsc"
        + " Metadata %s. This should not have happened", fscDieselMetadata.getId()));
  }

  private FscDieselMetadata getExistingMetadata(String routeCode, String contractCode) {
    // With a route code only the route lookup is used; otherwise the first of the contract's
    // records is returned, or null when it has none.
    if(!StringUtils.isEmpty(routeCode))
      return fscDieselMetadataRepository.findByRouteCode(routeCode);
    List<FscDieselMetadata> metadata = fscDieselMetadataRepository.findByContractCode(contractCode);
    return CollectionUtils.isEmpty(metadata) ? null : metadata.get(0);
  }
}
