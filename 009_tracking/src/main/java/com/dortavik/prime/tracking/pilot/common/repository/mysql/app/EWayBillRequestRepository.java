/*
 * Spring Data JPA repository for EWayBillRequest rows; its derived finders return only active
 * rows, looked up by e-way bill number or by transactional reference.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.EWayBillRequest;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EWayBillRequestRepository extends JpaRepository<EWayBillRequest, Long> {

  List<EWayBillRequest> findByIsActiveIsTrue();

  EWayBillRequest findByEwbNumberAndIsActiveTrue(String ewbNumber);

  EWayBillRequest findByTransactionalReferenceAndIsActiveIsTrue(String transactionalReference);

}
