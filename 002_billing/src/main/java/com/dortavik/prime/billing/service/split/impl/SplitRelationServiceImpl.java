/*
 * Records parent-to-child links between trip books created by a split and answers lookups across
 * them, counting only active links. The two lookups throw PrimeBillingException when no active
 * link exists, and getSiblingIds chains them by going from child to parent and then to all of that
 * parent's children. removeSplitRelation deactivates a parent's links instead of deleting them.
 */
package com.dortavik.prime.billing.service.split.impl;

import com.dortavik.prime.billing.entity.mysql.SplitRelation;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mysql.SplitRelationRepository;
import com.dortavik.prime.billing.service.split.SplitRelationService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SplitRelationServiceImpl implements SplitRelationService {

    private static final Logger log = LoggerFactory.getLogger(SplitRelationServiceImpl.class);

    @Autowired
    private SplitRelationRepository splitRelationRepository;

    /**
     * Saves one link from parent to child; it does not check whether the same pair is already
     * linked.
     */
    @Override
    public void create(Long parentId, Long childId) {
        SplitRelation splitRelation = SplitRelation.builder()
                                                   .parentTripBookId(parentId)
                                                   .childTripBookId(childId)
                                                   .build();
        splitRelationRepository.save(splitRelation);
    }

    /**
     * Returns the child IDs of every active link under the parent, and throws instead of returning
     * an empty list when there are none.
     */
    @Override
    public List<Long> getChildrenIds(Long parentId) {
        List<SplitRelation> splitRelations = splitRelationRepository
                .findByParentTripBookIdAndIsActiveIsTrue(parentId);
        if (CollectionUtils.isEmpty(splitRelations)) {
            throw new PrimeBillingException(
                    "Split Relation not found for parent trip book ID[" + parentId.toString() + "]");
        }
        return splitRelations.stream()
                             .map(SplitRelation::getChildTripBookId)
                             .collect(Collectors.toList());
    }

    /**
     * Expects at most one active link per child, because the repository returns a single entity;
     * throws when there is none.
     */
    @Override
    public Long getParentId(Long childId) {
        SplitRelation splitRelation = splitRelationRepository
                .findByChildTripBookIdAndIsActiveIsTrue(childId);
        if (splitRelation == null) {
            throw new PrimeBillingException(
                    "Split Relation not found for child trip book ID[" + childId.toString() + "]");
        }
        return splitRelation.getParentTripBookId();
    }

    /**
     * The result includes the given child itself, since it is one of the parent's children: parent
     * 5 with children 7 and 8 gives [7, 8] for child 7. Either lookup can throw.
     */
    @Override
    public List<Long> getSiblingIds(Long childId) {
        return getChildrenIds(getParentId(childId));
    }

    /**
     * Deactivates all active links of the parent in one saveAll; when there are none it saves
     * nothing and, unlike getChildrenIds, does not throw.
     */
    @Override
    public void removeSplitRelation(Long parentId) {
        List<SplitRelation> parentChildRelation = splitRelationRepository
                .findByParentTripBookIdAndIsActiveIsTrue(parentId);
        parentChildRelation.forEach(pcr -> pcr.setIsActive(false));
        splitRelationRepository.saveAll(parentChildRelation);
    }

}
