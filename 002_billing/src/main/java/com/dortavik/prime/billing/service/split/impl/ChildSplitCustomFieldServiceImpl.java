/*
 * Keeps the custom field values attached to child trip books after a split, one
 * ChildSplitCustomField row per field DTO on the SplitTripDto. create writes them, the getters
 * read only active rows, and deleteCustomFields deactivates them through the isActive flag instead
 * of removing rows. getSplitCustomFields groups active rows that have a value by trip book ID, for
 * callers that need every child's fields at once.
 */
package com.dortavik.prime.billing.service.split.impl;

import com.dortavik.prime.billing.dto.SplitTripDto;
import com.dortavik.prime.billing.entity.mysql.ChildSplitCustomField;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.repository.mysql.ChildSplitCustomFieldRepository;
import com.dortavik.prime.billing.service.split.ChildSplitCustomFieldService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Service
public class ChildSplitCustomFieldServiceImpl implements ChildSplitCustomFieldService {

    private static final Logger log = LoggerFactory.getLogger(ChildSplitCustomFieldServiceImpl.class);

    /**
     * Injected repository; every read goes through its active-only queries.
     */
    @Autowired
    private ChildSplitCustomFieldRepository childSplitCustomFieldRepository;

    /**
     * The DTO's custom field list must be non-null because forEach is called on it directly; an
     * empty list leads to saveAll with no rows.
     */
    @Override
    public void create(TripBook childTripBook, SplitTripDto splitTripDto) {
        // Rows are built first and written together, so one saveAll covers every field of the
        // child trip.
        List<ChildSplitCustomField> childSplitCustomFields = new ArrayList<>();
        splitTripDto.getSplitCustomFieldDtoList().forEach(splitCustomFieldDto -> {
            // Each row copies name, type, value and the split-basis flag from its DTO and takes
            // its trip book ID from the child.
            ChildSplitCustomField childSplitCustomField = ChildSplitCustomField.builder()
                                                                               .tripBookId(childTripBook.getId())
                                                                               .fieldName(
                                                                                       splitCustomFieldDto
                                                                                               .getFieldName())
                                                                               .fieldType(
                                                                                       splitCustomFieldDto
                                                                                               .getFieldType())
                                                                               .fieldValue(
                                                                                       splitCustomFieldDto
                                                                                               .getFieldValue())
                                                                               .isSplitBasis(
                                                                                       splitCustomFieldDto
                                                                                               .getIsSplitBasis())
                                                                               .build();
            childSplitCustomFields.add(childSplitCustomField);
        });
        childSplitCustomFieldRepository.saveAll(childSplitCustomFields);
    }

    /**
     * Groups by trip book ID, keeping repository order within each key; for IDs [10, 11] and rows
     * (10,"A"), (10,""), (11,"B") the result is {10:[A], 11:[B]}, and an ID with no valued field
     * gets no key at all.
     */
    @Override
    public MultiValueMap<Long, ChildSplitCustomField> getSplitCustomFields(List<Long> tripBookIds) {
        // An empty or null ID list returns an empty map without running the IN query.
        if (CollectionUtils.isEmpty(tripBookIds)) {
            return new LinkedMultiValueMap<>();
        }
        MultiValueMap<Long, ChildSplitCustomField> splitCustomFieldMap = new LinkedMultiValueMap<>();
        List<ChildSplitCustomField> customFields = childSplitCustomFieldRepository
                .findByTripBookIdInAndIsActiveIsTrue(tripBookIds);
        if (!CollectionUtils.isEmpty(customFields)) {
            // Spring's StringUtils.isEmpty treats both null and "" as empty, so those rows are
            // dropped, while a value of only spaces is kept.
            customFields.stream()
                        .filter(field -> !StringUtils.isEmpty(field.getFieldValue()))
                        .forEach(
                                customField -> splitCustomFieldMap
                                        .add(customField.getTripBookId(),
                                                customField));
        }
        return splitCustomFieldMap;
    }

    /**
     * Soft delete of every active field row of the given children; unlike getSplitCustomFields
     * there is no empty-list guard, so the query runs with whatever list is passed.
     */
    @Override
    public void deleteCustomFields(List<Long> childTripBookIds) {
        List<ChildSplitCustomField> childSplitCustomFields = childSplitCustomFieldRepository
                .findByTripBookIdInAndIsActiveIsTrue(childTripBookIds);
        childSplitCustomFields.forEach(customField -> customField.setIsActive(false));
        childSplitCustomFieldRepository.saveAll(childSplitCustomFields);
    }

    /**
     * Returns all active rows for one trip, including those whose value is empty, unlike
     * getSplitCustomFields.
     */
    @Override
    public List<ChildSplitCustomField> getByTripBookId(Long tripBookId) {
        return childSplitCustomFieldRepository.findByTripBookIdAndIsActiveIsTrue(tripBookId);
    }

    @Override
    public List<ChildSplitCustomField> getByTripBookIds(List<Long> childTripBookIds) {
        return childSplitCustomFieldRepository.findByTripBookIdInAndIsActiveIsTrue(childTripBookIds);
    }

    /**
     * Writes back rows the caller has already changed, such as new values or a cleared isActive
     * flag.
     */
    @Override
    public List<ChildSplitCustomField> save(List<ChildSplitCustomField> childSplitCustomFields) {
        return childSplitCustomFieldRepository.saveAll(childSplitCustomFields);
    }

}
