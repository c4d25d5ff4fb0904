package com.dortavik.prime.billing.service.split.impl;
import com.dortavik.prime.billing.converter.impl.FuelLinkageSlabConverter;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.BusinessDevelopmentSurcharge;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCharges;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCustomField;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.DocumentHandlingChargesDetails;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.TrackingChargesDetails;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.split.ChildSplitChargesService;
import com.dortavik.prime.billing.service.split.ChildSplitCustomFieldService;
import com.dortavik.prime.billing.service.split.SplitRelationService;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Splits trip books into child trips, copying split ratios, custom fields and charge details
 * from a parent trip book onto its child trip books.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  @Autowired private SplitRelationService splitRelationService;
  @Autowired private ChildSplitCustomFieldService childSplitCustomFieldService;

  @Autowired private ChildSplitChargesService childSplitChargesService;
  @Autowired private FuelLinkageSlabConverter fuelLinkageSlabConverter;

  /**
   * Overwrites every stored ratio with the DTO's value. Each DTO "...ChargeRatio" getter feeds a
   * differently named field, such as freight to basic freight and incidental to incidental. A
   * ratio added to one side needs a matching line here.
   */
  private void updateChildSplitCharges(ChildSplitCharges childSplitCharges, SplitTripDto splitTripDto) {
    childSplitCharges.setBasicFreightRatio(splitTripDto.getFreightChargeRatio());
    childSplitCharges.setFscRatio(splitTripDto.getFscChargeRatio());
    childSplitCharges.setGreenTaxRatio(splitTripDto.getGreenTaxChargeRatio());
    childSplitCharges.setNoEntryRatio(splitTripDto.getNoEntryChargeRatio());
    childSplitCharges.setGvwSurchargeRatio(splitTripDto.getGvwSurchargeRatio());
    childSplitCharges.setTrackingChargesRatio(splitTripDto.getTrackingChargeRatio());
    childSplitCharges.setDocumentHandlingChargesRatio(splitTripDto.getDocumentHandlingChargeRatio());
    childSplitCharges.setBusinessDevelopmentSurchargeRatio(splitTripDto.getBusinessDevelopmentSurchargeRatio());
    childSplitCharges.setIncidentalRatio(splitTripDto.getIncidentalChargeRatio());
    childSplitCharges.setLoadingUnloadingRatio(splitTripDto.getLoadingUnloadingChargeRatio());
    childSplitCharges.setMultiplePickupDeliveryRatio(splitTripDto.getMultiplePickupDeliveryChargeRatio());
    childSplitCharges.setOtherRatio(splitTripDto.getOtherChargeRatio());
    childSplitCharges.setDetentionRatio(splitTripDto.getDetentionChargeRatio());
  }

  private List<ChildSplitCustomField> updateChildSplitCustomField(List<ChildSplitCustomField> childSplitCustomFields,
      SplitTripDto splitTripDto) {
    // Collectors.toMap throws IllegalStateException if two stored custom fields share a field
    // name, so each child's field names must be unique before any value is updated.
    Map<String, ChildSplitCustomField> childSplitCustomFieldMap = childSplitCustomFields.stream().collect(
        Collectors.toMap(ChildSplitCustomField::getFieldName, Function.identity()));

    List<ChildSplitCustomField> childSplitCustomFieldsToUpdate = new ArrayList<>();
    // Every field in the DTO must already exist on the child with the same split-basis flag, or
    // the whole update is rejected. Stored fields that the DTO does not name are left out of the
    // returned list and keep their old values.
    splitTripDto.getSplitCustomFieldDtoList().forEach(splitCustomFieldDto -> {
      ChildSplitCustomField childSplitCustomField = childSplitCustomFieldMap
          .get(splitCustomFieldDto.getFieldName());
      if (childSplitCustomField == null) {
        throw new PrimeBillingException(
            "Custom split fields have been changed, Please combine child trips and split again.");
      } else {
        // The stored field's isSplitBasis flag is the one dereferenced, so it has to be set.
        // Changing a split basis needs a fresh split rather than an in-place edit.
        if (!childSplitCustomField.getIsSplitBasis().equals(splitCustomFieldDto.getIsSplitBasis())) {
          throw new PrimeBillingException(
              "Custom split basis has been changed, Please combine child trips and split again.");
        }
        // The value is written only after both checks pass for this field. If a later field fails,
        // the entities already visited in this loop have still been changed in memory.
        childSplitCustomField.setFieldValue(splitCustomFieldDto.getFieldValue());
        childSplitCustomFieldsToUpdate.add(childSplitCustomField);
      }
    });
    // Only the matched fields are returned, in the order of the DTO list, which is the set the
    // caller should persist.
    return childSplitCustomFieldsToUpdate;
  }

  /**
   * Custom fields and split charges are created before the parent-child relation. Both trip books'
   * ids are read here, so they must already be assigned.
   */
  private void createSplitChild(TripBook parentTripBook, TripBook childTripBook, SplitTripDto splitTripDto) {
    childSplitCustomFieldService.create(childTripBook, splitTripDto);
    childSplitChargesService.create(childTripBook, splitTripDto);
    splitRelationService.create(parentTripBook.getId(), childTripBook.getId());
  }

  /**
   * Copies the parent's freight terms and amounts unchanged onto the child; no split ratio is
   * applied here. If either trip book has no freight detail, nothing is copied and no detail is
   * created.
   */
  private void updateFreightDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getFreightDetail() == null || parentTripBook.getFreightDetail() == null) {
      return;
    }
    childTripBook.getFreightDetail().setChargeBasis(parentTripBook.getFreightDetail().getChargeBasis());
    childTripBook.getFreightDetail().setCustomChargeBasis(parentTripBook.getFreightDetail().getCustomChargeBasis());
    childTripBook.getFreightDetail().setRatePerChargeBasis(parentTripBook.getFreightDetail().getRatePerChargeBasis());
    childTripBook.getFreightDetail().setChargeBasisQuantity(parentTripBook.getFreightDetail().getChargeBasisQuantity());
    childTripBook.getFreightDetail().setStandardUomQuantity(parentTripBook.getFreightDetail().getStandardUomQuantity());
    childTripBook.getFreightDetail().setStandardFreightCharge(parentTripBook.getFreightDetail().getStandardFreightCharge());
    childTripBook.getFreightDetail().setActualWeight(parentTripBook.getFreightDetail().getActualWeight());
    childTripBook.getFreightDetail().setFreightCharge(parentTripBook.getFreightDetail().getFreightCharge());
  }

  /**
   * Mirrors the parent's fuel surcharge setup, rates, tolerance, linkage and total onto the child.
   * If either side has no fuel surcharge detail, this does nothing.
   */
  private void updateFuelSurchargeDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getFuelSurchargeDetail() == null || parentTripBook.getFuelSurchargeDetail() == null) {
      return;
    }
    childTripBook.getFuelSurchargeDetail().setFuelSurchargeApplicability(parentTripBook.getFuelSurchargeDetail().getFuelSurchargeApplicability());
    childTripBook.getFuelSurchargeDetail().setCustomClause(parentTripBook.getFuelSurchargeDetail().getCustomClause());
    childTripBook.getFuelSurchargeDetail().setClauseType(parentTripBook.getFuelSurchargeDetail().getClauseType());
    childTripBook.getFuelSurchargeDetail().setFuelSurchargeBenefit(parentTripBook.getFuelSurchargeDetail().getFuelSurchargeBenefit());
    childTripBook.getFuelSurchargeDetail().setFuelComponent(parentTripBook.getFuelSurchargeDetail().getFuelComponent());
    childTripBook.getFuelSurchargeDetail().setMileage(parentTripBook.getFuelSurchargeDetail().getMileage());
    childTripBook.getFuelSurchargeDetail().setDieselBaseRateType(parentTripBook.getFuelSurchargeDetail().getDieselBaseRateType());
    childTripBook.getFuelSurchargeDetail().setDieselBaseRateDerivation(parentTripBook.getFuelSurchargeDetail().getDieselBaseRateDerivation());
    childTripBook.getFuelSurchargeDetail().setDieselBaseRateDate(parentTripBook.getFuelSurchargeDetail().getDieselBaseRateDate());
    childTripBook.getFuelSurchargeDetail().setBaseDieselRate(parentTripBook.getFuelSurchargeDetail().getBaseDieselRate());
    childTripBook.getFuelSurchargeDetail().setDieselRateApplicableCities(parentTripBook.getFuelSurchargeDetail().getDieselRateApplicableCities());
    childTripBook.getFuelSurchargeDetail().setDieselBaseRateDerivation(parentTripBook.getFuelSurchargeDetail().getDieselBaseRateDerivation());
    childTripBook.getFuelSurchargeDetail().setDieselBillingPeriodType(parentTripBook.getFuelSurchargeDetail().getDieselBillingPeriodType());
    childTripBook.getFuelSurchargeDetail().setSpecificPeriodDays(parentTripBook.getFuelSurchargeDetail().getSpecificPeriodDays());
    childTripBook.getFuelSurchargeDetail().setDieselBillingRateDate(parentTripBook.getFuelSurchargeDetail().getDieselBillingRateDate());
    childTripBook.getFuelSurchargeDetail().setBillingDieselRate(parentTripBook.getFuelSurchargeDetail().getBillingDieselRate());
    childTripBook.getFuelSurchargeDetail().setDieselRateSource(parentTripBook.getFuelSurchargeDetail().getDieselRateSource());
    childTripBook.getFuelSurchargeDetail().setRouteKm(parentTripBook.getFuelSurchargeDetail().getRouteKm());
    childTripBook.getFuelSurchargeDetail().setToleranceApplicability(parentTripBook.getFuelSurchargeDetail().getToleranceApplicability());
    childTripBook.getFuelSurchargeDetail().setToleranceType(parentTripBook.getFuelSurchargeDetail().getToleranceType());
    childTripBook.getFuelSurchargeDetail().setToleranceAmount(parentTripBook.getFuelSurchargeDetail().getToleranceAmount());
    childTripBook.getFuelSurchargeDetail().setDeductTolerance(parentTripBook.getFuelSurchargeDetail().getDeductTolerance());
    childTripBook.getFuelSurchargeDetail().setDieselRateDifference(parentTripBook.getFuelSurchargeDetail().getDieselRateDifference());
    childTripBook.getFuelSurchargeDetail().setToleranceHit(parentTripBook.getFuelSurchargeDetail().getToleranceHit());
    childTripBook.getFuelSurchargeDetail().setFuelSurcharge(parentTripBook.getFuelSurchargeDetail().getFuelSurcharge());
    childTripBook.getFuelSurchargeDetail().setFuelLinkageApplicable(parentTripBook.getFuelSurchargeDetail().getFuelLinkageApplicable());
    childTripBook.getFuelSurchargeDetail().setFuelLinkageCriteria(parentTripBook.getFuelSurchargeDetail().getFuelLinkageCriteria());
    childTripBook.getFuelSurchargeDetail().setRoundedDieselPercentChange(parentTripBook.getFuelSurchargeDetail().getRoundedDieselPercentChange());
    childTripBook.getFuelSurchargeDetail().setContractDieselPercentChange(parentTripBook.getFuelSurchargeDetail().getContractDieselPercentChange());
    childTripBook.getFuelSurchargeDetail().setContractSurchargePercentChange(parentTripBook.getFuelSurchargeDetail().getContractSurchargePercentChange());
    childTripBook.getFuelSurchargeDetail().setFuelLinkage(parentTripBook.getFuelSurchargeDetail().getFuelLinkage());
    childTripBook.getFuelSurchargeDetail().setActualDieselPercentChange(parentTripBook.getFuelSurchargeDetail().getActualDieselPercentChange());
    childTripBook.getFuelSurchargeDetail().setEffectiveBaseCharge(parentTripBook.getFuelSurchargeDetail().getEffectiveBaseCharge());
    childTripBook.getFuelSurchargeDetail().setBasicFreightChangeCriteria(parentTripBook.getFuelSurchargeDetail().getBasicFreightChangeCriteria());
    // Slabs are rebuilt through the converter instead of sharing the parent's slab list. The child
    // gets slab values from the parent's slabs, not its own.
    childTripBook.getFuelSurchargeDetail().setSlabValues(fuelLinkageSlabConverter.convertList(parentTripBook.getFuelSurchargeDetail().getSlabs()));
    childTripBook.getFuelSurchargeDetail().setTotal(parentTripBook.getFuelSurchargeDetail().getTotal());
  }

  /**
   * Copies green tax applicability and the parent's charge amount as-is. It is a no-op when either
   * trip book lacks the detail.
   */
  private void updateGreenTaxDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getGreenTaxDetail() == null || parentTripBook.getGreenTaxDetail() == null) {
      return;
    }
    childTripBook.getGreenTaxDetail().setContractApplicability(parentTripBook.getGreenTaxDetail().getContractApplicability());
    childTripBook.getGreenTaxDetail().setContractRouteApplicability(parentTripBook.getGreenTaxDetail().getContractRouteApplicability());
    childTripBook.getGreenTaxDetail().setEntryType(parentTripBook.getGreenTaxDetail().getEntryType());
    childTripBook.getGreenTaxDetail().setCharges(parentTripBook.getGreenTaxDetail().getCharges());

  }

  /**
   * Carries over the no-entry basis, instance count, rate and charges. It is skipped when either
   * detail is absent.
   */
  private void updateNoEntryDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getNoEntryDetail() == null || parentTripBook.getNoEntryDetail() == null) {
      return;
    }
    childTripBook.getNoEntryDetail().setNoEntryChargeBasis(parentTripBook.getNoEntryDetail().getNoEntryChargeBasis());
    childTripBook.getNoEntryDetail().setNoEntryInstances(parentTripBook.getNoEntryDetail().getNoEntryInstances());
    childTripBook.getNoEntryDetail().setRatePerChargeBasis(parentTripBook.getNoEntryDetail().getRatePerChargeBasis());
    childTripBook.getNoEntryDetail().setCharges(parentTripBook.getNoEntryDetail().getCharges());
  }

  /**
   * Copies the GVW basis, rate and charges only when both trip books already have a GVW surcharge
   * detail.
   */
  private void updateGVWSurchargeDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getGvwSurchargeDetail() == null || parentTripBook.getGvwSurchargeDetail() == null) {
      return;
    }
    childTripBook.getGvwSurchargeDetail().setGvwChargeBasis(parentTripBook.getGvwSurchargeDetail().getGvwChargeBasis());
    childTripBook.getGvwSurchargeDetail().setRatePerChargeBasis(parentTripBook.getGvwSurchargeDetail().getRatePerChargeBasis());
    childTripBook.getGvwSurchargeDetail().setCharges(parentTripBook.getGvwSurchargeDetail().getCharges());
  }

  /**
   * Tracking applicability, rate and charges are copied only when both sides carry tracking
   * details; an absent child detail is never created.
   */
  private void updateTrackingCharges(TripBook parentTripBook, TripBook childTripBook) {
    TrackingChargesDetails childTrackingCharges = childTripBook.getTrackingChargesDetails();
    TrackingChargesDetails parentTrackingCharges = parentTripBook.getTrackingChargesDetails();
    if(childTrackingCharges == null || parentTrackingCharges == null) {
      return;
    }
    childTrackingCharges.setApplicability(parentTrackingCharges.getApplicability());
    childTrackingCharges.setRate(parentTrackingCharges.getRate());
    childTrackingCharges.setCharges(parentTrackingCharges.getCharges());
  }

  /**
   * Same pattern as tracking charges, applied to the document handling details.
   */
  private void updateDocumentHandlingCharges(TripBook parentTripBook, TripBook childTripBook) {
    DocumentHandlingChargesDetails childTrackingCharges = childTripBook.getDocumentHandlingChargesDetails();
    DocumentHandlingChargesDetails parentTrackingCharges = parentTripBook.getDocumentHandlingChargesDetails();
    if(childTrackingCharges == null || parentTrackingCharges == null) {
      return;
    }
    childTrackingCharges.setApplicability(parentTrackingCharges.getApplicability());
    childTrackingCharges.setRate(parentTrackingCharges.getRate());
    childTrackingCharges.setCharges(parentTrackingCharges.getCharges());
  }

  /**
   * Copies the BD surcharge basis, rate, applicability flag and total. Nothing changes if either
   * trip book has no surcharge.
   */
  private void updateBusinessDevelopmentSurcharge(TripBook parentTripBook, TripBook childTripBook) {
    BusinessDevelopmentSurcharge childBusinessDevelopmentSurcharge = childTripBook.getBusinessDevelopmentSurcharge();
    BusinessDevelopmentSurcharge parentBusinessDevelopmentSurcharge = parentTripBook.getBusinessDevelopmentSurcharge();
    if(childBusinessDevelopmentSurcharge == null || parentBusinessDevelopmentSurcharge == null) {
      return;
    }
    childBusinessDevelopmentSurcharge.setChargeBasis(parentBusinessDevelopmentSurcharge.getChargeBasis());
    childBusinessDevelopmentSurcharge.setRatePerChargeBasis(parentBusinessDevelopmentSurcharge.getRatePerChargeBasis());
    childBusinessDevelopmentSurcharge.setBdSurchargeApplicable(parentBusinessDevelopmentSurcharge.getBdSurchargeApplicable());
    childBusinessDevelopmentSurcharge.setTotal(parentBusinessDevelopmentSurcharge.getTotal());
  }

  /**
   * Copies the rate, additional codes and pickup-delivery charge only when both trip books have
   * this detail.
   */
  private void updateMultiplePickupDeliveryDetail(TripBook parentTripBook, TripBook childTripBook) {
    if(childTripBook.getMultiplePickupDeliveryDetail() == null || parentTripBook.getMultiplePickupDeliveryDetail() == null) {
      return;
    }
    childTripBook.getMultiplePickupDeliveryDetail().setApplicability(parentTripBook.getMultiplePickupDeliveryDetail().getApplicability());
    childTripBook.getMultiplePickupDeliveryDetail().setRate(parentTripBook.getMultiplePickupDeliveryDetail().getRate());
    childTripBook.getMultiplePickupDeliveryDetail().setAdditionalCwhCodes(parentTripBook.getMultiplePickupDeliveryDetail().getAdditionalCwhCodes());
    childTripBook.getMultiplePickupDeliveryDetail().setPickupDeliveryCharge(parentTripBook.getMultiplePickupDeliveryDetail().getPickupDeliveryCharge());
  }

  /**
   * Parameters are parent first, then child. A null on either side leaves the child untouched. The
   * name is overwritten too, so the child field takes the parent's identity.
   */
  private void updateClientCustomField(ClientCustomFieldDetail parentCustomField, ClientCustomFieldDetail childCustomField) {
    if (parentCustomField == null || childCustomField == null) {
      return;
    }
    childCustomField.setFieldName(parentCustomField.getFieldName());
    childCustomField.setFieldValue(parentCustomField.getFieldValue());
  }

  /**
   * Parameters are parent first, then child. A null on either side is a no-op. The name, charges
   * and description are copied as-is with no ratio applied.
   */
  private void updateIncidentalCharge(IncidentalChargeDetail incidentalChargeDetailParent,
      IncidentalChargeDetail incidentalChargeDetailChild) {
    if (incidentalChargeDetailParent == null || incidentalChargeDetailChild == null) {
      return;
    }
    incidentalChargeDetailChild.setName(incidentalChargeDetailParent.getName());
    incidentalChargeDetailChild.setCharges(incidentalChargeDetailParent.getCharges());
    incidentalChargeDetailChild.setDescription(incidentalChargeDetailParent.getDescription());
  }
}
