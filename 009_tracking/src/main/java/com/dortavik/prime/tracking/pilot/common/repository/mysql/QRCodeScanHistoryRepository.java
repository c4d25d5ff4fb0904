/*
 * Spring Data JPA repository for QR scan history rows, with only the inherited save, find and
 * delete operations.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCodeScanHistory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface QRCodeScanHistoryRepository extends JpaRepository<QRCodeScanHistory, Long> {

}
