/*
 * Reads and saves the custom field definitions configured for each client for trip splits, looking
 * only at active definitions. getFieldNamesForClient projects the same query down to field names.
 */
package com.dortavik.prime.billing.service.split.impl;

import com.google.common.collect.Lists;
import com.dortavik.prime.billing.entity.mysql.TripSplitCustomField;
import com.dortavik.prime.billing.repository.mysql.TripSplitCustomFieldsRepository;
import com.dortavik.prime.billing.service.split.TripSplitCustomFieldService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TripSplitCustomFieldServiceImpl implements TripSplitCustomFieldService {

    @Autowired
    private TripSplitCustomFieldsRepository tripSplitCustomFieldsRepository;

    @Override
    public List<TripSplitCustomField> getFieldsForClient(String clientCode) {
        return tripSplitCustomFieldsRepository.findByClientCodeAndIsActiveIsTrue(clientCode);
    }

    /**
     * Returns names in repository order, or an immutable empty list when the client has no active
     * definitions.
     */
    @Override
    public List<String> getFieldNamesForClient(String clientCode) {
        List<TripSplitCustomField> customFields = tripSplitCustomFieldsRepository
                .findByClientCodeAndIsActiveIsTrue(clientCode);
        if (!CollectionUtils.isEmpty(customFields)) {
            return customFields.stream().map(TripSplitCustomField::getFieldName).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Guava's Lists.newArrayList copies the saved entities returned by saveAll into a new
     * ArrayList.
     */
    @Override
    public List<TripSplitCustomField> createAll(List<TripSplitCustomField> tripSplitCustomFieldList) {
        return Lists.newArrayList(tripSplitCustomFieldsRepository.saveAll(tripSplitCustomFieldList));

    }

}
