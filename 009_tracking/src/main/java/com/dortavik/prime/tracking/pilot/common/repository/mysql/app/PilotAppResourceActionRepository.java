/*
 * Spring Data JPA repository that reads a user's active actions on app resources: for one
 * resource, for one resource and action, or for several resources in one query.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.UserAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResourceAction;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotAppResourceActionRepository extends JpaRepository<PilotAppResourceAction, Long> {

  List<PilotAppResourceAction> findByUserIdAndResourceIdAndIsActiveIsTrue(Long userId, Long resourceId);

  /**
   * Narrows the single-resource lookup to one UserAction value.
   */
  List<PilotAppResourceAction> findByUserIdAndResourceIdAndUserActionAndIsActiveIsTrue(Long userId, Long resourceId, UserAction userAction);

  List<PilotAppResourceAction> findByUserIdAndResourceIdInAndIsActiveIsTrue(Long userId, List<Long> resourceIds);

}
