/*
 * Spring Data JPA repository for TollBorderNodes entities with Long ids, offering only the
 * inherited CRUD, paging and sorting methods.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.TollBorderNodes;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TollBorderNodesMySqlRepository
    extends JpaRepository<TollBorderNodes, Long> {
}
