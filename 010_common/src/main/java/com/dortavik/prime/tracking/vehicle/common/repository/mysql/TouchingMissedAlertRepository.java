/*
 * Spring Data JPA repository for TouchingMissedAlert rows, with a lookup of active alerts for a
 * batch of journey ids.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.TouchingMissedAlert;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TouchingMissedAlertRepository extends JpaRepository<TouchingMissedAlert, Long> {

  List<TouchingMissedAlert> findByJourneyIdInAndIsActiveIsTrue(List<Long> journeyIds);
}
