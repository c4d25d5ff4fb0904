/*
 * Spring Data JPA repository for route sequence rules. Its only finder loads every active rule.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.RouteSeqRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RouteSeqRuleRepository extends JpaRepository<RouteSeqRule, Long> {

  List<RouteSeqRule> findAllByIsActiveTrue();

}
