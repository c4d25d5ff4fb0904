/*
 * Stores, for each child trip book produced by a split, the charge ratios carried on the
 * SplitTripDto as one ChildSplitCharges record, and manages those records through an isActive
 * flag. create writes a record, getChargesForTrips reads only active records for a set of trip
 * book IDs, and deleteCharges reuses that read to deactivate them, so rows stay in the table but
 * stop being returned. save lets callers write back records they have changed.
 */
package com.dortavik.prime.billing.service.split.impl;

import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCharges;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.repository.mysql.ChildSplitChargesRepository;
import com.dortavik.prime.billing.service.split.ChildSplitChargesService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChildSplitChargesServiceImpl implements ChildSplitChargesService {

    private static final Logger log = LoggerFactory.getLogger(ChildSplitChargesServiceImpl.class);

    /**
     * Spring-injected repository used by every method; all reads go through its active-only
     * derived queries.
     */
    @Autowired
    private ChildSplitChargesRepository childSplitChargesRepository;

    /**
     * Builds one charges record keyed by the child trip book's ID, copying each ratio from the DTO
     * unchanged.
     */
    @Override
    public void create(TripBook childTripBook, SplitTripDto splitTripDto) {
        // The builder names do not always match the DTO getters (basicFreightRatio comes from
        // getFreightChargeRatio, fscRatio from getFscChargeRatio), so a new charge head needs a
        // line on both sides.
        ChildSplitCharges childSplitCharges = ChildSplitCharges.builder()
                                                               .tripBookId(childTripBook.getId())
                                                               .basicFreightRatio(splitTripDto.getFreightChargeRatio())
                                                               .fscRatio(splitTripDto.getFscChargeRatio())
                                                               .greenTaxRatio(splitTripDto.getGreenTaxChargeRatio())
                                                               .noEntryRatio(
                                                                       splitTripDto.getNoEntryChargeRatio())
                                                               .gvwSurchargeRatio(
                                                                       splitTripDto.getGvwSurchargeRatio())
                                                               .trackingChargesRatio(
                                                                       splitTripDto.getTrackingChargeRatio())
                                                               .documentHandlingChargesRatio(
                                                                       splitTripDto.getDocumentHandlingChargeRatio())
                                                               .businessDevelopmentSurchargeRatio(
                                                                       splitTripDto
                                                                               .getBusinessDevelopmentSurchargeRatio())
                                                               .incidentalRatio(
                                                                       splitTripDto.getIncidentalChargeRatio())
                                                               .loadingUnloadingRatio(
                                                                       splitTripDto.getLoadingUnloadingChargeRatio())
                                                               .multiplePickupDeliveryRatio(
                                                                       splitTripDto
                                                                               .getMultiplePickupDeliveryChargeRatio())
                                                               .otherRatio(
                                                                       splitTripDto.getOtherChargeRatio())
                                                               .detentionRatio(
                                                                       splitTripDto.getDetentionChargeRatio())
                                                               .build();
        // Nothing here looks for an existing active record for the same child trip, so uniqueness
        // per trip depends on the callers.
        childSplitChargesRepository.save(childSplitCharges);
    }

    /**
     * Soft delete: only currently active records are loaded, each flag is set to false, and all
     * are written back in one saveAll; an empty ID list or no matches saves nothing.
     */
    @Override
    public void deleteCharges(List<Long> childTripBookIds) {
        List<ChildSplitCharges> charges = getChargesForTrips(childTripBookIds);
        // After this, getChargesForTrips no longer returns these rows, because its query filters
        // on isActive being true.
        charges.forEach(charge -> charge.setIsActive(false));
        childSplitChargesRepository.saveAll(charges);
    }

    @Override
    public List<ChildSplitCharges> getChargesForTrips(List<Long> tripBookIds) {
        return childSplitChargesRepository.findByTripBookIdInAndIsActiveIsTrue(tripBookIds);
    }

    /**
     * Persists the given records as they are, for callers that changed ratios on records obtained
     * from getChargesForTrips.
     */
    @Override
    public List<ChildSplitCharges> save(List<ChildSplitCharges> childSplitCharges) {
        return childSplitChargesRepository.saveAll(childSplitCharges);
    }


}
