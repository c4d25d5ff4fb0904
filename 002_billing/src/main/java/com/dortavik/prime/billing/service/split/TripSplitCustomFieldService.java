/*
 * Declares reading and bulk creation of the split custom fields configured for a client code,
 * including a name-only lookup.
 */
package com.dortavik.prime.billing.service.split;

import com.dortavik.prime.billing.entity.mysql.TripSplitCustomField;

import java.util.List;

public interface TripSplitCustomFieldService {

  List<TripSplitCustomField> getFieldsForClient(String clientCode);

  List<String> getFieldNamesForClient(String clientCode);

  List<TripSplitCustomField> createAll(List<TripSplitCustomField> fields);
}
