/*
 * Spring Data repository finding active ExpenseAccountablePilot rows by one vntId or a list of
 * them.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ExpenseAccountablePilot;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ExpenseAccountablePilotRepository extends JpaRepository<ExpenseAccountablePilot, Long> {

  /**
   * Returns null when no active row exists, and throws if more than one is active.
   */
  ExpenseAccountablePilot findByVntIdAndIsActiveIsTrue(Long vntId);

  List<ExpenseAccountablePilot> findByVntIdInAndIsActiveIsTrue(List<Long> vntIds);

}
