/*
 * Spring Data repository returning EmailDL rows for a dl value and an active flag; passing false
 * reads only inactive rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.EmailDL;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EmailDLRepository extends JpaRepository<EmailDL, Long> {

  List<EmailDL> findByDlAndIsActive(String dl, boolean isActive);

}
