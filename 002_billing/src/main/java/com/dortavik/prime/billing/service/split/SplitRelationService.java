/*
 * Declares how parent and child trip book split links are created, queried and removed.
 */
package com.dortavik.prime.billing.service.split;

import java.util.List;

public interface SplitRelationService {

  void create(Long parentTripBookId, Long childTripBookId);

  List<Long> getChildrenIds(Long parentId);

  Long getParentId(Long childId);

  List<Long> getSiblingIds(Long parentId);

  void removeSplitRelation(Long childId);
}
