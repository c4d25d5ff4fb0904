/*
 * Spring Data JPA repository giving the standard CRUD, paging and sorting operations for
 * SectionWisePilotPreference rows keyed by a Long id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.autoAllocation;

import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.SectionWisePilotPreference;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SectionWisePilotPreferenceRepository
    extends JpaRepository<SectionWisePilotPreference, Long> {
}
