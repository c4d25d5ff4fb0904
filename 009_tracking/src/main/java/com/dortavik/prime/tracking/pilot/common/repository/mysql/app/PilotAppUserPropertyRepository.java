/*
 * Spring Data JPA repository for per-user app property rows, fetched for many users at once or as
 * the first row of a single user.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotAppUserPropertyRepository extends JpaRepository<PilotAppUserProperty, Long> {

  List<PilotAppUserProperty> findAllByUserIdIn(List<Long> userIds);

  PilotAppUserProperty findTop1ByUserId(Long userId);

}
