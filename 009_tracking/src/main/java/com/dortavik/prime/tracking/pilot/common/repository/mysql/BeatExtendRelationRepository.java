/*
 * Spring Data repository for BeatExtendRelation with Long ids, exposing only the inherited
 * JpaRepository CRUD and paging methods.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.BeatExtendRelation;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BeatExtendRelationRepository extends JpaRepository<BeatExtendRelation, Long> {

}
