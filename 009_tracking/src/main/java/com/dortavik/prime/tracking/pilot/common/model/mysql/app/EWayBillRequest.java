/*
 * JPA entity mapped to the eway_bill_request table, one row per request, holding the bill number,
 * transactional reference, vehicle number, API type and status. Lombok generates getters, setters,
 * a no-argument constructor and an all-argument constructor.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.EWayBillAPIType;
import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Table(name = "eway_bill_request")
@Entity
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class EWayBillRequest extends AbstractEntity {
  /**
   * The database fills the id through an identity column on insert, so it stays null until the row
   * is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "ewb_number")
  private String ewbNumber;

  @Column(name = "transactional_ref")
  private String transactionalReference;

  /**
   * Both enum columns store the constant name, so renaming a constant breaks the reading of rows
   * that already hold the old name.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "api_type")
  private EWayBillAPIType apiType;

  @Enumerated(EnumType.STRING)
  @Column(name = "ewb_status")
  private EwayBillRequestStatusType ewbStatus;

  @Column(name = "vehicle_number")
  private String vehicleNumber;
}
