/*
 * Spring Data repository for IvrInputCount. countBySid returns how many rows hold the given sid.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ivr.IvrInputCount;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IvrInputCountRepository extends JpaRepository<IvrInputCount, Long> {

  int countBySid(Long sid);

}
