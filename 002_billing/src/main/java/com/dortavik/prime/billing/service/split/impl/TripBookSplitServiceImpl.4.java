package com.dortavik.prime.billing.service.split.impl;

import com.google.common.collect.Lists;
import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.dto.DocumentNameDto;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.LoadingUnloadingDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.TripBookSplitHelperService;
import com.dortavik.prime.billing.service.split.TripBookSplitService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Copies a parent trip book into a child trip book, and looks up document names for a trip book.
 */
@Service
public class TripBookSplitServiceImpl implements TripBookSplitService {

  @Autowired
  private TripBookService tripBookService;
  @Autowired
  private TripBookSplitHelperService tripBookSplitHelperService;

  /**
   * Rebuilds the child from the parent: charge lists are copied whole, while custom fields,
   * documents and their field properties are copied only where the child already has them or they
   * are named as new. Returns the child instance produced by the deactivation step.
   */
  @Override
  public TripBook updateChildAsCopy(TripBook parentTripBook, TripBook childTripBook,
      List<String> newdocumentNames, List<CustomField> newPodFields,
      List<CustomField> newClientFields) {

    // Deactivate existing child entries
    childTripBook = tripBookSplitHelperService
        .deactivateAllChildSubEntities(parentTripBook, childTripBook);

    // These steps run after deactivation, so they work on the instance it returned, not on the one
    // passed in.
    updateFreightDetail(parentTripBook, childTripBook);
    updateFuelSurchargeDetail(parentTripBook, childTripBook);
    updateGreenTaxDetail(parentTripBook, childTripBook);
    updateMultiplePickupDeliveryDetail(parentTripBook, childTripBook);
    updateTripBookDetail(parentTripBook, childTripBook);
    updateNoEntryDetail(parentTripBook, childTripBook);
    updateGVWSurchargeDetail(parentTripBook, childTripBook);
    updateTrackingCharges(parentTripBook, childTripBook);
    updateDocumentHandlingCharges(parentTripBook, childTripBook);
    updateBusinessDevelopmentSurcharge(parentTripBook, childTripBook);

    // IncidentalChargeDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      List<IncidentalChargeDetail> incidentalChargeDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getIncidentalChargeDetails().size(); i++) {
        // The clone is a deep serialization copy, so every detail type must be Serializable. Edits
        // to the copy never reach the parent's entry.
        IncidentalChargeDetail incidentalChargeDetailChild = (IncidentalChargeDetail) SerializationUtils
            .clone(parentTripBook.getIncidentalChargeDetails().get(i));

        incidentalChargeDetailChild.setTripBook(childTripBook);
        // Clearing the id makes the copy a new row instead of a second handle on the parent's row.
        incidentalChargeDetailChild.setId(null);
        incidentalChargeDetails.add(incidentalChargeDetailChild);
      }
      childTripBook.getIncidentalChargeDetails().addAll(incidentalChargeDetails);
    }

    // LoadingUnloadingDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getLoadingUnloadingDetails())) {
      List<LoadingUnloadingDetail> loadingUnloadingDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getLoadingUnloadingDetails().size(); i++) {
        LoadingUnloadingDetail loadingUnloadingDetailChild = (LoadingUnloadingDetail) SerializationUtils
            .clone(parentTripBook.getLoadingUnloadingDetails().get(i));

        loadingUnloadingDetailChild.setTripBook(childTripBook);
        loadingUnloadingDetailChild.setId(null);
        loadingUnloadingDetails.add(loadingUnloadingDetailChild);
      }
      childTripBook.getLoadingUnloadingDetails().addAll(loadingUnloadingDetails);
    }

    // OtherChargeDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      List<OtherChargeDetail> otherChargeDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getOtherChargeDetails().size(); i++) {
        OtherChargeDetail otherChargeDetailChild = (OtherChargeDetail) SerializationUtils
            .clone(parentTripBook.getOtherChargeDetails().get(i));

        otherChargeDetailChild.setTripBook(childTripBook);
        otherChargeDetailChild.setId(null);
        otherChargeDetails.add(otherChargeDetailChild);
      }
      childTripBook.getOtherChargeDetails().addAll(otherChargeDetails);
    }

    // TripDetentionDetail
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripDetentionDetails())) {
      List<TripDetentionDetail> tripDetentionDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getTripDetentionDetails().size(); i++) {
        TripDetentionDetail tripDetentionDetailChild = (TripDetentionDetail) SerializationUtils
            .clone(parentTripBook.getTripDetentionDetails().get(i));

        tripDetentionDetailChild.setTripBook(childTripBook);
        tripDetentionDetailChild.setId(null);
        if (CollectionUtils.isNotEmpty(tripDetentionDetailChild.getSlabDetails())) {
          // The deep clone also copied the nested slab details with the parent's ids, so those are
          // cleared too.
          tripDetentionDetailChild.getSlabDetails().forEach(x -> x.setId(null));
        }
        tripDetentionDetails.add(tripDetentionDetailChild);
      }
      childTripBook.getTripDetentionDetails().addAll(tripDetentionDetails);
    }

    // ClientDynamicField, Document, PodField, Misc

    List<String> existingClientFields = childTripBook.getClientCustomFieldDetails().stream()
        .map(x -> x.getFieldName()).collect(Collectors.toList());
    // ClientCustomField

    if (CollectionUtils.isNotEmpty(parentTripBook.getClientCustomFieldDetails())) {
      List<ClientCustomFieldDetail> clientCustomFieldDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getClientCustomFieldDetails().size(); i++) {
        ClientCustomFieldDetail clientCustomFieldDetail = parentTripBook
            .getClientCustomFieldDetails().get(i);
        boolean needed = false;
        // A parent client field is copied only if the child already has a field of that name. When
        // the child has none, nothing is copied. Duplicates in the parent are all copied.
        if (CollectionUtils.isNotEmpty(existingClientFields) && existingClientFields
            .contains(clientCustomFieldDetail.getFieldName())) {
          needed = true;
        }
        if (needed) {
          ClientCustomFieldDetail clientCustomFieldDetailChild = (ClientCustomFieldDetail) SerializationUtils
              .clone(parentTripBook.getClientCustomFieldDetails().get(i));

          clientCustomFieldDetailChild.setTripBook(childTripBook);
          clientCustomFieldDetailChild.setId(null);
          clientCustomFieldDetails.add(clientCustomFieldDetailChild);
        }
      }
      childTripBook.getClientCustomFieldDetails().addAll(clientCustomFieldDetails);
    }

    // This is read before the new pod fields are applied, so it holds only the child's own pod
    // field names.
    List<String> existingPodFields = childTripBook.getPodCustomFieldDetails().stream()
        .map(x -> x.getFieldName()).collect(Collectors.toList());
    // PodCustomField
    if (CollectionUtils.isNotEmpty(parentTripBook.getPodCustomFieldDetails())) {
      List<PodCustomFieldDetail> podCustomFieldDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getPodCustomFieldDetails().size(); i++) {
        PodCustomFieldDetail podCustomFieldDetail = parentTripBook.getPodCustomFieldDetails()
            .get(i);
        boolean needed = false;
        if (CollectionUtils.isNotEmpty(existingPodFields) && existingPodFields
            .contains(podCustomFieldDetail.getFieldName())) {
          needed = true;
        }
        if (needed) {
          PodCustomFieldDetail podCustomFieldDetailChild = (PodCustomFieldDetail) SerializationUtils
              .clone(parentTripBook.getPodCustomFieldDetails().get(i));

          podCustomFieldDetailChild.setTripBook(childTripBook);
          podCustomFieldDetailChild.setId(null);
          podCustomFieldDetails.add(podCustomFieldDetailChild);
        }
      }
      childTripBook.getPodCustomFieldDetails().addAll(podCustomFieldDetails);
    }

    if (newClientFields != null || newPodFields != null) {
      // Keys are "section|fieldName", for example "POD|weight". Collectors.toMap throws
      // IllegalStateException if two of the child's properties share a key. The map holds only the
      // child's properties, since the parent's are copied later.
      Map<String, TripBookFieldProperty> propertyMap = childTripBook.getTripBookFieldProperties()
          .stream()
          .collect(Collectors.toMap(x -> x.getSection().concat("|").concat(x.getFieldName()),
              Function.identity()));
      // Null lists become empty lists only when the other list was given. If both are null this
      // block is skipped, and the later checks accept null.
      newPodFields = newPodFields != null ? newPodFields : Lists.newArrayList();
      newClientFields = newClientFields != null ? newClientFields : Lists.newArrayList();

      tripBookService.alterCustomFields(childTripBook, newPodFields, newClientFields, propertyMap);
    }

    // Document
    List<String> existingDocumentNames = childTripBook.getScannedDocumentDetails().stream()
        .map(x -> x.getDocumentName()).collect(Collectors.toList());
    if (CollectionUtils.isNotEmpty(parentTripBook.getScannedDocumentDetails())) {
      List<ScannedDocumentDetail> scannedDocumentDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getScannedDocumentDetails().size(); i++) {
        ScannedDocumentDetail scannedDocumentDetail = parentTripBook.getScannedDocumentDetails()
            .get(i);
        boolean needed = false;
        // A document is kept if the child already had it or if it is listed in newdocumentNames.
        if ((CollectionUtils.isNotEmpty(existingDocumentNames) && existingDocumentNames
            .contains(scannedDocumentDetail.getDocumentName())) || (
            CollectionUtils.isNotEmpty(newdocumentNames) && newdocumentNames
                .contains(scannedDocumentDetail.getDocumentName()))) {
          needed = true;
        }

        if (needed) {
          ScannedDocumentDetail scannedDocumentDetailChild = (ScannedDocumentDetail) SerializationUtils
              .clone(parentTripBook.getScannedDocumentDetails().get(i));

          scannedDocumentDetailChild.setTripBook(childTripBook);
          scannedDocumentDetailChild.setId(null);

          scannedDocumentDetails.add(scannedDocumentDetailChild);
        }
      }

      childTripBook.getScannedDocumentDetails().addAll(scannedDocumentDetails);
    }

    // Field properties, except LR_DATE and GR_NUMBER
    if (CollectionUtils.isNotEmpty(parentTripBook.getTripBookFieldProperties())) {
      List<TripBookFieldProperty> tripBookFieldProperties = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getTripBookFieldProperties().size(); i++) {

        TripBookFieldProperty tripBookFieldProperty = parentTripBook.getTripBookFieldProperties()
            .get(i);
        // These two fields are never carried to the child, both here and in the miscellaneous
        // details below.
        if ("LR_DATE".equals(tripBookFieldProperty.getFieldName()) || "GR_NUMBER"
            .equals(tripBookFieldProperty.getFieldName())) {
          continue;
        }

        boolean needed = true;
        if (FieldPropertySection.DOCUMENT_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection())) {
          needed = false;
          // In the document section the property's field name is the document name. This applies
          // the same keep rule as the scanned documents above, so a property and its document come
          // across together.
          if ((CollectionUtils.isNotEmpty(existingDocumentNames) && existingDocumentNames
              .contains(tripBookFieldProperty.getFieldName())) || (
              CollectionUtils.isNotEmpty(newdocumentNames) && newdocumentNames
                  .contains(tripBookFieldProperty.getFieldName()))) {
            needed = true;
          }
        }
        // Order matters here. A pod property whose name is among the new pod fields is dropped,
        // but the next check restores it if the child already had that name. For example, with new
        // fields [A] and existing [A], A is copied. With new [A] and existing [], A is skipped. A
        // name in neither list stays copied.
        if (FieldPropertySection.POD_FIELD_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection()) && CollectionUtils
            .isNotEmpty(newPodFields)) {
          // The new name list is rebuilt for every property. The result only depends on
          // newPodFields.
          List<String> newPodFieldNames = newPodFields.stream().map(x -> x.getFieldName())
              .collect(Collectors.toList());

          if (newPodFieldNames.contains(tripBookFieldProperty.getFieldName())) {
            needed = false;
          }
          if (existingPodFields.contains(tripBookFieldProperty.getFieldName())) {
            needed = true;
          }
        }
        // The same drop-then-restore order as the pod section, applied to client fields.
        if (FieldPropertySection.CLIENT_FIELD_SECTION.getSectionName()
            .equals(tripBookFieldProperty.getSection()) && CollectionUtils
            .isNotEmpty(newClientFields)) {
          List<String> newClientFieldNames = newClientFields.stream().map(x -> x.getFieldName())
              .collect(Collectors.toList());
          if (newClientFieldNames.contains(tripBookFieldProperty.getFieldName())) {
            needed = false;
          }
          if (existingClientFields.contains(tripBookFieldProperty.getFieldName())) {
            needed = true;
          }
        }

        if (needed) {
          TripBookFieldProperty tripBookFieldPropertyChild = (TripBookFieldProperty) SerializationUtils
              .clone(parentTripBook.getTripBookFieldProperties().get(i));
          tripBookFieldPropertyChild.setTripBook(childTripBook);
          tripBookFieldPropertyChild.setId(null);
          tripBookFieldProperties.add(tripBookFieldPropertyChild);
        }
      }
      childTripBook.getTripBookFieldProperties().addAll(tripBookFieldProperties);
    }

    // MiscellaneousDetails
    if (CollectionUtils.isNotEmpty(parentTripBook.getMiscellaneousDetails())) {
      List<MiscellaneousDetail> miscellaneousDetails = new ArrayList<>();
      for (int i = 0; i < parentTripBook.getMiscellaneousDetails().size(); i++) {
        // Miscellaneous entries named LR_DATE or GR_NUMBER are left out, matching the field
        // property rule above.
        if ("LR_DATE".equals(parentTripBook.getMiscellaneousDetails().get(i).getFieldName()) ||
            "GR_NUMBER".equals(parentTripBook.getMiscellaneousDetails().get(i).getFieldName())) {
          continue;
        }

        MiscellaneousDetail miscellaneousDetailChild = (MiscellaneousDetail) SerializationUtils
            .clone(parentTripBook.getMiscellaneousDetails().get(i));

        miscellaneousDetailChild.setTripBook(childTripBook);
        miscellaneousDetailChild.setId(null);
        miscellaneousDetails.add(miscellaneousDetailChild);
      }
      childTripBook.getMiscellaneousDetails().addAll(miscellaneousDetails);
    }

    return childTripBook;
  }

  @Override
  @Transactional(readOnly = true)
  public DocumentNameDto getDocumentNames(Long tripBookId) {
    // This runs in a read-only transaction, so the lazy scanned document list can still be read
    // here.
    TripBook tripBook = tripBookService.getTripBookEntryById(tripBookId);

    if (tripBook == null) {
      // An unknown id is an error, not an empty result.
      throw new PrimeBillingException(
          "TripBook with ID[" + tripBookId.toString() + "] not found.");
    }

    List<String> documentNames = new ArrayList<>();
    DocumentNameDto documentNameDto = new DocumentNameDto();
    // The list is attached to the DTO before it is filled, so the DTO always holds a list. That
    // list is empty when the trip book has no documents, and duplicates and order are kept as
    // stored.
    documentNameDto.setDocumentNames(documentNames);
    if (CollectionUtils.isEmpty(tripBook.getScannedDocumentDetails())) {
      return documentNameDto;
    }

    tripBook.getScannedDocumentDetails()
        .forEach((x) -> documentNames.add(x.getDocumentName()));

    return documentNameDto;
  }

}
