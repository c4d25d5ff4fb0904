/*
 * Declares the split workflow for trip books: splitting a parent into children and updating or
 * combining them, and propagating edited POD and client fields to the children. It also covers
 * reading parent, child and sibling details, charges, document names and GR number and LR date
 * pairs, and managing the split custom field names configured for each client code.
 */
package com.dortavik.prime.billing.service.split;

import com.dortavik.prime.billing.dto.CustomField;
import com.dortavik.prime.billing.dto.DocumentNameDto;
import com.dortavik.prime.billing.dto.GrNumberLrDateDto;
import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.dto.tripbook.TripBookChargeDto;
import com.dortavik.prime.billing.dto.tripbook.split.TripSplitCustomFieldsDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;

import java.util.List;

public interface TripBookSplitService {

  void splitTrips(Long tripBookId, List<SplitTripDto> splitTrips);

  void updateSplitTrips(Long tripBookId, List<SplitTripDto> splitTrips);

  List<SplitTripDto> getSplitTripDetails(Long tripBookId);

  void updateChildren(Long tripBookId);

  /**
   * The edited POD field names are passed alongside the full POD and client field lists, so an
   * implementation can tell which fields changed.
   */
  void updateChildren(TripBook tripBook, List<String> editedPodFields,
      List<CustomField> podFields, List<CustomField> clientFields);

  TripBook getParentForChildId(Long childId);

  List<TripBook> getChildsForParentId(Long tripBookId);

  List<TripSplitCustomFieldsDto> createSplitCustomFields(String clientCode,
      List<TripSplitCustomFieldsDto> tripSplitCustomFields);

  List<TripSplitCustomFieldsDto> getSplitCustomFields(String clientCode);

  void deleteChildren(Long parentId);

  void combineChildTripBooks(List<Long> tripBookIds);

  List<GrNumberLrDateDto> getGrNumberLrDatePair(Long parentId);

  Boolean checkSplitEnabled(String contractCode);

  List<TripBookChargeDto> getTripBookCharges(Long parentId);

  /**
   * Takes the parent and one child together with the same edit lists as updateChildren, and
   * returns a TripBook.
   */
  TripBook updateChildAsCopy(TripBook tripBook, TripBook childTripBook,
      List<String> editedPodFields, List<CustomField> podFields, List<CustomField> clientFields);

  DocumentNameDto getDocumentNames(Long tripBookId);
}
