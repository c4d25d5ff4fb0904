/*
 * Spring Data JPA repository that lists the active ratings one pilot gave another for a single
 * activity.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotRating;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotRatingRepository extends JpaRepository<PilotRating, Long> {

  List<PilotRating> findAllByActivityIdAndFromPilotIdAndToPilotIdAndIsActiveTrue(Long activityId, Long fromPilotId, Long toPilotId);

}
