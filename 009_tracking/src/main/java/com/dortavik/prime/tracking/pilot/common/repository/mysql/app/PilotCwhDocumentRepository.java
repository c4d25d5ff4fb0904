/*
 * Spring Data JPA repository for the active documents of a journey at one CWH, optionally limited
 * to the given document names.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotCwhDocument;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotCwhDocumentRepository extends JpaRepository<PilotCwhDocument, Long> {

  /**
   * Document names are matched exactly against the list.
   */
  List<PilotCwhDocument> findByJourneyIdAndCwhIdAndDocumentNameInAndIsActiveIsTrue(Long journeyId, Long cwhId, List<String> documentNames);

  List<PilotCwhDocument> findByJourneyIdAndCwhIdAndIsActiveIsTrue(Long journeyId, Long cwhId);

}
