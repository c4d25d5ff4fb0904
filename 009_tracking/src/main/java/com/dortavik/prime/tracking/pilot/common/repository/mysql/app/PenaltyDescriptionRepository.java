package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PenaltyDesc;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PenaltyDescriptionRepository extends JpaRepository<PenaltyDesc, Long> {

  PenaltyDesc findTop1ByPenaltyType(String penaltyType);

  /**
   * The description row of the penalty type (stored by constant name); null when there is none.
   */
  default PenaltyDesc findTop1ByType(PenaltyType type) {
    return findTop1ByPenaltyType(type.name());
  }

}
