/*
 * Declares operations to create, fetch, save and delete the custom fields of child split trip
 * books, either by a single id or by a list of ids.
 */
package com.dortavik.prime.billing.service.split;

import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCustomField;
import com.dortavik.prime.billing.entity.mysql.TripBook;

import java.util.List;

import org.springframework.util.MultiValueMap;

public interface ChildSplitCustomFieldService {

  void create(TripBook parentTripBook, SplitTripDto childTripBooks);

  /**
   * The result groups the fields under Long keys, so one key can map to several custom fields.
   */
  MultiValueMap<Long, ChildSplitCustomField> getSplitCustomFields(List<Long> tripBookIds);

  void deleteCustomFields(List<Long> tripBookIds);

  List<ChildSplitCustomField> getByTripBookId(Long tripBookId);

  List<ChildSplitCustomField> getByTripBookIds(List<Long> tripBookIds);

  List<ChildSplitCustomField> save(List<ChildSplitCustomField> customFields);
}
