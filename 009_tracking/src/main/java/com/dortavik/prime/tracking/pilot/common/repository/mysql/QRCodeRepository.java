/*
 * Spring Data JPA repository for QR code rows, found either by the table and id they reference or
 * by their encoded text.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.QRCode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface QRCodeRepository extends JpaRepository<QRCode, Long> {

  List<QRCode> findByRefTableNameAndRefTableIdAndIsActiveIsTrue(String refTableName, String refTableId);

  QRCode findByTextEncoded(String textEncoded);

}
