/*
 * Marks a child trip book's sub-entities inactive against its parent and saves the child. Names of
 * the parent's scanned documents, client custom fields, POD custom fields, incidental charges and
 * other charges are gathered first. Child entries of those kinds are deactivated only when their
 * name appears in the matching parent list. Loading/unloading and detention details are
 * deactivated with no comparison, and detention slab lists are emptied. Field properties and
 * miscellaneous details are deactivated except those named LR_DATE or GR_NUMBER, and the changed
 * child is passed to TripBookService.save.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.IncidentalChargeDetail;
import com.dortavik.prime.billing.entity.mysql.OtherChargeDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.TripBookSplitHelperService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TripBookSplitHelperServiceImpl implements TripBookSplitHelperService {

  /**
   * Used only for the final save of the child trip book.
   */
  @Autowired
  TripBookService tripBookService;

  /**
   * Changes the child's sub-entity objects in place and only reads the parent, so the caller's
   * child instance already carries the inactive flags before save runs. The return value is
   * whatever save returns. Both arguments are dereferenced directly, so neither may be null.
   */
  @Override
  public TripBook deactivateAllChildSubEntities(TripBook parentTripBook, TripBook childTripBook) {
    // Each parent name list starts empty, so when the parent has no entries of a kind, no child
    // entry of that kind is matched and all of them stay as they are.
    List<String> documentNamesInParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getScannedDocumentDetails())) {
      documentNamesInParent =
          parentTripBook
              .getScannedDocumentDetails()
              .stream()
              .map(ScannedDocumentDetail::getDocumentName)
              .collect(Collectors.toList());
    }

    List<String> customFieldNamesInParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getClientCustomFieldDetails())) {
      customFieldNamesInParent =
          parentTripBook
              .getClientCustomFieldDetails()
              .stream()
              .map(ClientCustomFieldDetail::getFieldName)
              .collect(Collectors.toList());
    }

    List<String> podFieldNamesInParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getPodCustomFieldDetails())) {
      podFieldNamesInParent =
          parentTripBook
              .getPodCustomFieldDetails()
              .stream()
              .map(PodCustomFieldDetail::getFieldName)
              .collect(Collectors.toList());
    }
    List<String> incidentalChargeNamesInParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getIncidentalChargeDetails())) {
      incidentalChargeNamesInParent =
          parentTripBook
              .getIncidentalChargeDetails()
              .stream()
              .map(IncidentalChargeDetail::getName)
              .collect(Collectors.toList());
    }

    List<String> otherChargeNamesInParent = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(parentTripBook.getOtherChargeDetails())) {
      otherChargeNamesInParent =
          parentTripBook
              .getOtherChargeDetails()
              .stream()
              .map(OtherChargeDetail::getName)
              .collect(Collectors.toList());
    }

    // Matching uses exact, case-sensitive name equality. With parent incidental charges Toll and
    // Loading and child charges Toll and Parking, only the child's Toll is deactivated and Parking
    // stays active.
    if (CollectionUtils.isNotEmpty(childTripBook.getIncidentalChargeDetails())) {
      for (IncidentalChargeDetail incidentalChargeDetail :
          childTripBook.getIncidentalChargeDetails()) {
        if (incidentalChargeNamesInParent.contains(incidentalChargeDetail.getName())) {
          incidentalChargeDetail.setIsActive(false);
        }
      }
    }
    // Every loading/unloading entry of the child is deactivated, whatever the parent holds.
    if (CollectionUtils.isNotEmpty(childTripBook.getLoadingUnloadingDetails())) {
      childTripBook
          .getLoadingUnloadingDetails()
          .forEach(
              loadingUnloadingDetail -> {
                loadingUnloadingDetail.setIsActive(false);
              });
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getOtherChargeDetails())) {
      for (OtherChargeDetail otherChargeDetail : childTripBook.getOtherChargeDetails()) {
        if (otherChargeNamesInParent.contains(otherChargeDetail.getName())) {
          otherChargeDetail.setIsActive(false);
        }
      }
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getTripDetentionDetails())) {
      childTripBook
          .getTripDetentionDetails()
          .forEach(
              tripDetentionDetail -> {
                tripDetentionDetail.setIsActive(false);
                // Removing the slab list from itself empties that same list in place rather than
                // replacing it with a new one.
                if (CollectionUtils.isNotEmpty(tripDetentionDetail.getSlabDetails())) {
                  tripDetentionDetail
                      .getSlabDetails()
                      .removeAll(tripDetentionDetail.getSlabDetails());
                }
              });
    }
    // Client custom fields are matched on getFieldName, the same accessor used to build the parent
    // list.
    if (CollectionUtils.isNotEmpty(childTripBook.getClientCustomFieldDetails())) {
      for (ClientCustomFieldDetail clientCustomFieldDetail :
          childTripBook.getClientCustomFieldDetails()) {
        if (customFieldNamesInParent.contains(clientCustomFieldDetail.getFieldName())) {
          clientCustomFieldDetail.setIsActive(false);
        }
      }
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getPodCustomFieldDetails())) {
      for (PodCustomFieldDetail podCustomFieldDetail : childTripBook.getPodCustomFieldDetails()) {
        if (podFieldNamesInParent.contains(podCustomFieldDetail.getFieldName())) {
          podCustomFieldDetail.setIsActive(false);
        }
      }
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getScannedDocumentDetails())) {
      for (ScannedDocumentDetail scannedDocumentDetail : childTripBook.getScannedDocumentDetails()) {
        if (documentNamesInParent.contains(scannedDocumentDetail.getDocumentName())) {
          scannedDocumentDetail.setIsActive(false);
        }
      }
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getTripDetentionDetails())) {
      childTripBook
          .getTripDetentionDetails()
          .forEach(tripDetentionDetail -> tripDetentionDetail.setIsActive(false));
    }
    // The equals calls are made on the constant strings, so a null field name raises no exception.
    // It counts as neither excluded name, so that entry is deactivated.
    if (CollectionUtils.isNotEmpty(childTripBook.getTripBookFieldProperties())) {
      childTripBook
          .getTripBookFieldProperties()
          .forEach(
              tripBookFieldProperty -> {
                if (!"LR_DATE".equals(tripBookFieldProperty.getFieldName())
                    && !"GR_NUMBER".equals(tripBookFieldProperty.getFieldName())) {
                  tripBookFieldProperty.setIsActive(false);
                }
              });
    }
    if (CollectionUtils.isNotEmpty(childTripBook.getMiscellaneousDetails())) {
      childTripBook
          .getMiscellaneousDetails()
          .forEach(
              miscellaneousDetail -> {
                if (!"LR_DATE".equals(miscellaneousDetail.getFieldName())
                    && !"GR_NUMBER".equals(miscellaneousDetail.getFieldName())) {
                  miscellaneousDetail.setIsActive(false);
                }
              });
    }

    return tripBookService.save(childTripBook);
  }
}
