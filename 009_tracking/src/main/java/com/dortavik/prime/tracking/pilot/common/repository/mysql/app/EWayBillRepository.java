/*
 * Spring Data JPA repository for e-way bill rows, found by bill numbers, by journey and status, by
 * vnt id or by an expiry window. Every method is limited to active rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBill;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EWayBillRepository extends JpaRepository<EWayBill, Long> {

  List<EWayBill> findByEwayBillNumberInAndIsActiveTrue(List<String> ewayBillNumbers);

  /**
   * Between is inclusive at both ends, applied to expiry values held as long numbers.
   */
  List<EWayBill> findByEwbExpiryTimeStampBetweenAndIsActiveIsTrue(long ewbExpiryTimeStampStart, long ewbExpiryTimeStampEnd);

  List<EWayBill> findByJourneyIdAndEwayBillStatusInAndIsActiveTrue(Long journeyId, List<EwayBillRequestStatusType> ewayBillStatusList);

  List<EWayBill> findByVntIdAndIsActiveTrue(Long vntId);

}
