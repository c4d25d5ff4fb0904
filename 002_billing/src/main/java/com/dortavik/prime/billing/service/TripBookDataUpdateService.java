package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.DataUploadTriggerDto;
import com.dortavik.prime.billing.dto.DocumentUploadTriggerDto;
import com.dortavik.prime.billing.dto.UpdateTripBook;
import com.dortavik.prime.billing.dto.UserEditableFieldsDto;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;

import java.util.List;
import java.util.Set;

/**
 * Contract for updating trip books from three triggers: trip updates, document uploads and the
 * data upload tool. It also covers user-edited fields, client warehouse fields, and config changes
 * after CSV imports. Document triggers additionally update the trip book's field properties.
 */
public interface TripBookDataUpdateService {

  void updateOnTripTrigger(UpdateTripBook updateTripBook);

  void updateOnDocumentTrigger(DocumentUploadTriggerDto documentTriggerDto);

  void updateOnDataUploadToolTrigger(DataUploadTriggerDto dataUploadTrigger);

  Boolean updateUserEditableFields(Long tripBookId,
      UserEditableFieldsDto userEditableFieldsDto);

  /**
   * The caller passes in the loaded TripBook and the editability flag, and gets back the resulting
   * field properties.
   */
  List<TripBookFieldProperty>  updateTripBookFieldPropertyOnDocumentTrigger(DocumentUploadTriggerDto documentTriggerDto,
      TripBook tripBook, boolean isEditable);

  void updateClientWarehouseSpecificFields(Long tripBookId,
      UserEditableFieldsDto userEditableFieldsDto, TripBook tripBook);

  /**
   * There are two overloads. One starts from a trip book id with template names and evidence
   * types; the other starts from a loaded TripBook with the updated POD and client field names.
   */
  TripBook updateTripBookConfigOnCsvImport(
      Long tripBookId, Set<String> templateNames, Set<String> evidenceTypes);

  TripBook updateTripBookConfigOnCsvImport(
      TripBook tripBook, Set<String> updatedPodFields, Set<String> updatedClientFields);
}
