package com.dortavik.prime.billing.service.split.impl;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.BusinessDevelopmentSurcharge;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.DocumentHandlingChargesDetails;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.GVWSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.GreenTaxDetail;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.MultiplePickupDeliveryDetail;
import com.dortavik.prime.billing.entity.mysql.NoEntryDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TrackingChargesDetails;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Builds the sub-components of a split's child trip book from its parent. It also strips inactive
 * list entries from a child trip book.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  // Detaches and removes every sub-component explicitly marked inactive from the child trip book.
  private void filterActiveSubcomponents(TripBook childTripBook) {
    // Null and empty lists are skipped. The same detach-and-remove step repeats for each of the
    // nine list-valued sub-components copied in updateAllSubComponent. The single-valued details
    // such as freight or fuel surcharge are never filtered here.
    if (CollectionUtils.isNotEmpty(childTripBook.getIncidentalChargeDetails())) {
      // Matches are collected first and removed after the loop, because removing from the list
      // inside its own forEach would throw ConcurrentModificationException.
      List<IncidentalChargeDetail> incidentalChargeDetailsToRemove = new ArrayList<>();
      childTripBook
          .getIncidentalChargeDetails()
          .forEach(
              incidentalChargeDetail -> {
                // Only an explicit FALSE removes an element. An element whose isActive is null is
                // kept, the same as an active one.
                if (Boolean.FALSE.equals(incidentalChargeDetail.getIsActive())) {
                  // The back-reference to the child is cleared before removal, so a removed
                  // element no longer points at the trip book it was dropped from.
                  incidentalChargeDetail.setTripBook(null);
                  incidentalChargeDetailsToRemove.add(incidentalChargeDetail);
                }
              });
      childTripBook.getIncidentalChargeDetails().removeAll(incidentalChargeDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getLoadingUnloadingDetails())) {
      List<LoadingUnloadingDetail> loadingUnloadingDetailsToRemove = new ArrayList<>();
      childTripBook
          .getLoadingUnloadingDetails()
          .forEach(
              loadingUnloadingDetail -> {
                if (Boolean.FALSE.equals(loadingUnloadingDetail.getIsActive())) {
                  loadingUnloadingDetail.setTripBook(null);
                  loadingUnloadingDetailsToRemove.add(loadingUnloadingDetail);
                }
              });
      childTripBook.getLoadingUnloadingDetails().removeAll(loadingUnloadingDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getOtherChargeDetails())) {
      List<OtherChargeDetail> otherChargeDetailsToRemove = new ArrayList<>();
      childTripBook
          .getOtherChargeDetails()
          .forEach(
              otherChargeDetail -> {
                if (Boolean.FALSE.equals(otherChargeDetail.getIsActive())) {
                  otherChargeDetail.setTripBook(null);
                  otherChargeDetailsToRemove.add(otherChargeDetail);
                }
              });
      childTripBook.getOtherChargeDetails().removeAll(otherChargeDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getTripDetentionDetails())) {
      List<TripDetentionDetail> tripDetentionDetailsToRemove = new ArrayList<>();
      childTripBook
          .getTripDetentionDetails()
          .forEach(
              tripDetentionDetail -> {
                if (Boolean.FALSE.equals(tripDetentionDetail.getIsActive())) {
                  tripDetentionDetail.setTripBook(null);
                  tripDetentionDetailsToRemove.add(tripDetentionDetail);
                }
              });
      childTripBook.getTripDetentionDetails().removeAll(tripDetentionDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getClientCustomFieldDetails())) {
      List<ClientCustomFieldDetail> clientCustomFieldDetailsToRemove = new ArrayList<>();
      childTripBook
          .getClientCustomFieldDetails()
          .forEach(
              clientCustomFieldDetail -> {
                if (Boolean.FALSE.equals(clientCustomFieldDetail.getIsActive())) {
                  clientCustomFieldDetail.setTripBook(null);
                  clientCustomFieldDetailsToRemove.add(clientCustomFieldDetail);
                }
              });
      childTripBook.getClientCustomFieldDetails().removeAll(clientCustomFieldDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getPodCustomFieldDetails())) {
      List<PodCustomFieldDetail> podCustomFieldDetailsToRemove = new ArrayList<>();
      childTripBook
          .getPodCustomFieldDetails()
          .forEach(
              podCustomFieldDetail -> {
                if (Boolean.FALSE.equals(podCustomFieldDetail.getIsActive())) {
                  podCustomFieldDetail.setTripBook(null);
                  podCustomFieldDetailsToRemove.add(podCustomFieldDetail);
                }
              });
      childTripBook.getPodCustomFieldDetails().removeAll(podCustomFieldDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getScannedDocumentDetails())) {
      List<ScannedDocumentDetail> scannedDocumentDetailsToRemove = new ArrayList<>();
      childTripBook
          .getScannedDocumentDetails()
          .forEach(
              scannedDocumentDetail -> {
                if (Boolean.FALSE.equals(scannedDocumentDetail.getIsActive())) {
                  scannedDocumentDetail.setTripBook(null);
                  scannedDocumentDetailsToRemove.add(scannedDocumentDetail);
                }
              });
      childTripBook.getScannedDocumentDetails().removeAll(scannedDocumentDetailsToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getTripBookFieldProperties())) {
      List<TripBookFieldProperty> tripBookFieldPropertiesToRemove = new ArrayList<>();
      childTripBook
          .getTripBookFieldProperties()
          .forEach(
              tripBookFieldProperty -> {
                if (Boolean.FALSE.equals(tripBookFieldProperty.getIsActive())) {
                  tripBookFieldProperty.setTripBook(null);
                  tripBookFieldPropertiesToRemove.add(tripBookFieldProperty);
                }
              });
      childTripBook.getTripBookFieldProperties().removeAll(tripBookFieldPropertiesToRemove);
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getMiscellaneousDetails())) {
      List<MiscellaneousDetail> miscellaneousDetailsToRemove = new ArrayList<>();
      childTripBook
          .getMiscellaneousDetails()
          .forEach(
              miscellaneousDetail -> {
                if (Boolean.FALSE.equals(miscellaneousDetail.getIsActive())) {
                  miscellaneousDetail.setTripBook(null);
                  miscellaneousDetailsToRemove.add(miscellaneousDetail);
                }
              });
      childTripBook.getMiscellaneousDetails().removeAll(miscellaneousDetailsToRemove);
    }
  }

  // Creates fresh copies of the parent's sub-components and attaches them to the child trip book.
  private void updateAllSubComponent(
      TripBook parentTripBook, TripBook childTripBook, SplitTripDto splitTripDto) {
    // A single-valued detail is created only when the parent has one. If the parent's is null, the
    // child's current value is left as it is rather than cleared.
    if (parentTripBook.getFreightDetail() != null) {
      FreightDetail freightDetail = new FreightDetail();
      // The new detail is linked both ways before the update call. The update receives only the
      // two trip books, so it can reach the fresh detail only through the child.
      childTripBook.setFreightDetail(freightDetail);
      freightDetail.setTripBook(childTripBook);
      updateFreightDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getFuelSurchargeDetail() != null) {
      FuelSurchargeDetail fuelSurchargeDetail = new FuelSurchargeDetail();
      childTripBook.setFuelSurchargeDetail(fuelSurchargeDetail);
      fuelSurchargeDetail.setTripBook(childTripBook);
      updateFuelSurchargeDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getGreenTaxDetail() != null) {
      GreenTaxDetail greenTaxDetail = new GreenTaxDetail();
      childTripBook.setGreenTaxDetail(greenTaxDetail);
      greenTaxDetail.setTripBook(childTripBook);
      updateGreenTaxDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getNoEntryDetail() != null) {
      NoEntryDetail noEntryDetail = new NoEntryDetail();
      childTripBook.setNoEntryDetail(noEntryDetail);
      noEntryDetail.setTripBook(childTripBook);
      updateNoEntryDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getGvwSurchargeDetail() != null) {
      GVWSurchargeDetail gvwSurchargeDetail = new GVWSurchargeDetail();
      childTripBook.setGvwSurchargeDetail(gvwSurchargeDetail);
      gvwSurchargeDetail.setTripBook(childTripBook);
      updateGVWSurchargeDetail(parentTripBook, childTripBook);
    }
    if (parentTripBook.getTrackingChargesDetails() != null) {
      TrackingChargesDetails trackingChargesDetails = new TrackingChargesDetails();
      childTripBook.setTrackingChargesDetails(trackingChargesDetails);
      trackingChargesDetails.setTripBook(childTripBook);
      updateTrackingCharges(parentTripBook, childTripBook);
    }
    if (parentTripBook.getDocumentHandlingChargesDetails() != null) {
      DocumentHandlingChargesDetails documentHandlingChargesDetails =
          new DocumentHandlingChargesDetails();
      childTripBook.setDocumentHandlingChargesDetails(documentHandlingChargesDetails);
      documentHandlingChargesDetails.setTripBook(childTripBook);
      updateDocumentHandlingCharges(parentTripBook, childTripBook);
    }
    if (parentTripBook.getBusinessDevelopmentSurcharge() != null) {
      BusinessDevelopmentSurcharge businessDevelopmentSurcharge = new BusinessDevelopmentSurcharge();
      childTripBook.setBusinessDevelopmentSurcharge(businessDevelopmentSurcharge);
      businessDevelopmentSurcharge.setTripBook(childTripBook);
      updateBusinessDevelopmentSurcharge(parentTripBook, childTripBook);
    }
    if (parentTripBook.getMultiplePickupDeliveryDetail() != null) {
      MultiplePickupDeliveryDetail multiplePickupDeliveryDetail = new MultiplePickupDeliveryDetail();
      childTripBook.setMultiplePickupDeliveryDetail(multiplePickupDeliveryDetail);
      multiplePickupDeliveryDetail.setTripBook(childTripBook);
      updateMultiplePickupDeliveryDetail(parentTripBook, childTripBook);
    }
    // Every parent element is copied in parent order, inactive ones included. The child's list is
    // replaced by a new ArrayList, not merged into. When the parent list is null or empty, the
    // child's list is left unchanged.
    if (CollectionUtils.isNotEmpty(parentTripBook.getClientCustomFieldDetails())) {
      List<ClientCustomFieldDetail> clientCustomFieldDetailsChild = new ArrayList<>();
      parentTripBook
          .getClientCustomFieldDetails()
          .forEach(
              clientCustomFieldDetailParent -> {
                ClientCustomFieldDetail clientCustomFieldDetailChild =
                    new ClientCustomFieldDetail();
                // The child element points at the child trip book before the copy, so each new
                // element already has its owner when it is added to the list.
                clientCustomFieldDetailChild.setTripBook(childTripBook);
                updateClientCustomField(clientCustomFieldDetailParent, clientCustomFieldDetailChild);
                clientCustomFieldDetailsChild.add(clientCustomFieldDetailChild);
              });
      childTripBook.setClientCustomFieldDetails(clientCustomFieldDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      List<IncidentalChargeDetail> incidentalChargeDetailsChild = new ArrayList<>();
      parentTripBook
          .getIncidentalChargeDetails()
          .forEach(
              incidentalChargeDetailParent -> {
                IncidentalChargeDetail incidentalChargeDetailChild = new IncidentalChargeDetail();
                incidentalChargeDetailChild.setTripBook(childTripBook);
                updateIncidentalCharge(incidentalChargeDetailParent, incidentalChargeDetailChild);
                incidentalChargeDetailsChild.add(incidentalChargeDetailChild);
              });
      childTripBook.setIncidentalChargeDetails(incidentalChargeDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getLoadingUnloadingDetails())) {
      List<LoadingUnloadingDetail> loadingUnloadingDetailsChild = new ArrayList<>();
      parentTripBook
          .getLoadingUnloadingDetails()
          .forEach(
              loadingUnloadingDetailParent -> {
                LoadingUnloadingDetail loadingUnloadingDetailChild = new LoadingUnloadingDetail();
                loadingUnloadingDetailChild.setTripBook(childTripBook);
                updateLoadingUnloadingCharge(loadingUnloadingDetailParent, loadingUnloadingDetailChild);
                loadingUnloadingDetailsChild.add(loadingUnloadingDetailChild);
              });
      childTripBook.setLoadingUnloadingDetails(loadingUnloadingDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      List<OtherChargeDetail> otherChargeDetailsChild = new ArrayList<>();
      parentTripBook
          .getOtherChargeDetails()
          .forEach(
              otherChargeDetailParent -> {
                OtherChargeDetail otherChargeDetailChild = new OtherChargeDetail();
                otherChargeDetailChild.setTripBook(childTripBook);
                updateOtherCharge(otherChargeDetailParent, otherChargeDetailChild);
                otherChargeDetailsChild.add(otherChargeDetailChild);
              });
      childTripBook.setOtherChargeDetails(otherChargeDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getPodCustomFieldDetails())) {
      List<PodCustomFieldDetail> podFieldDetailsChild = new ArrayList<>();
      parentTripBook
          .getPodCustomFieldDetails()
          .forEach(
              podFieldDetailParent -> {
                PodCustomFieldDetail podFieldDetailChild = new PodCustomFieldDetail();
                podFieldDetailChild.setTripBook(childTripBook);
                updatePodFields(podFieldDetailParent, podFieldDetailChild);
                podFieldDetailsChild.add(podFieldDetailChild);
              });
      childTripBook.setPodCustomFieldDetails(podFieldDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getScannedDocumentDetails())) {
      List<ScannedDocumentDetail> scannedDocumentDetailsChild = new ArrayList<>();
      parentTripBook
          .getScannedDocumentDetails()
          .forEach(
              scannedDocumentDetailParent -> {
                ScannedDocumentDetail scannedDocumentDetailChild = new ScannedDocumentDetail();
                scannedDocumentDetailChild.setTripBook(childTripBook);
                updateScannedDocuments(scannedDocumentDetailParent, scannedDocumentDetailChild);

                scannedDocumentDetailsChild.add(scannedDocumentDetailChild);
              });
      childTripBook.setScannedDocumentDetails(scannedDocumentDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripDetentionDetails())) {
      List<TripDetentionDetail> tripDetentionDetailsChild = new ArrayList<>();
      parentTripBook
          .getTripDetentionDetails()
          .forEach(
              tripDetentionDetailParent -> {
                TripDetentionDetail tripDetentionDetailChild = new TripDetentionDetail();
                tripDetentionDetailChild.setTripBook(childTripBook);
                updateTripDetentionDetails(tripDetentionDetailParent, tripDetentionDetailChild);
                tripDetentionDetailsChild.add(tripDetentionDetailChild);
              });
      childTripBook.setTripDetentionDetails(tripDetentionDetailsChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripBookFieldProperties())) {
      List<TripBookFieldProperty> tripBookFieldPropertiesChild = new ArrayList<>();
      parentTripBook
          .getTripBookFieldProperties()
          .forEach(
              tripBookFieldPropertyParent -> {
                TripBookFieldProperty tripBookFieldPropertyChild = new TripBookFieldProperty();
                tripBookFieldPropertyChild.setTripBook(childTripBook);
                // This override runs after the copy, so the split request decides the final
                // isApplicable value for LR_DATE and GR_NUMBER even if the copy set its own value.
                // Moving these checks above the copy could let the parent's value win.
                updateTripBookFieldProperty(tripBookFieldPropertyParent, tripBookFieldPropertyChild);
                // LR date and GR number apply to the child only when the split request supplies them
                if ("LR_DATE".equals(tripBookFieldPropertyParent.getFieldName())) {
                  // A missing pair and a pair with a null LR date both give false. Only the LR
                  // date's nullness is checked, not its value.
                  if (splitTripDto.getGrNumberLrDatePair() != null
                      && splitTripDto.getGrNumberLrDatePair().getLrDate() != null) {
                    tripBookFieldPropertyChild.setIsApplicable(true);
                  } else {
                    tripBookFieldPropertyChild.setIsApplicable(false);
                  }
                }
                // Both field-name checks call equals on the constant, so a property with a null
                // field name matches neither and keeps whatever the copy set.
                if ("GR_NUMBER".equals(tripBookFieldPropertyParent.getFieldName())) {
                  // StringUtils.isEmpty treats only null and "" as missing, so a whitespace-only
                  // GR number such as " " still makes the property applicable.
                  if (splitTripDto.getGrNumberLrDatePair() != null
                      && !StringUtils.isEmpty(splitTripDto.getGrNumberLrDatePair().getGrNumber())) {
                    tripBookFieldPropertyChild.setIsApplicable(true);
                  } else {
                    tripBookFieldPropertyChild.setIsApplicable(false);
                  }
                }
                // Every copied property is added, whether or not its field name is LR_DATE or
                // GR_NUMBER. The count and order of the child's properties match the parent's.
                tripBookFieldPropertiesChild.add(tripBookFieldPropertyChild);
              });
      childTripBook.setTripBookFieldProperties(tripBookFieldPropertiesChild);
    }
    if (CollectionUtils.isNotEmpty(parentTripBook.getMiscellaneousDetails())) {
      List<MiscellaneousDetail> miscellaneousDetailsChild = new ArrayList<>();
      parentTripBook
          .getMiscellaneousDetails()
          .forEach(
              miscellaneosDetailParent -> {
                MiscellaneousDetail miscellaneousDetailChild = new MiscellaneousDetail();
                miscellaneousDetailChild.setTripBook(childTripBook);
                updateMiscellaneousDetail(miscellaneosDetailParent, miscellaneousDetailChild);
                miscellaneousDetailsChild.add(miscellaneousDetailChild);
              });
      childTripBook.setMiscellaneousDetails(miscellaneousDetailsChild);
    }
  }
}
