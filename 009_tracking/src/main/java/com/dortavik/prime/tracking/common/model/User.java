/*
 * Maps one row of table User with Lombok accessors. @Builder needs the all-args constructor and
 * JPA needs the no-args one, so both are declared; getNameDetailsFromUser is the only logic.
 */
package com.dortavik.prime.tracking.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A platform user (pilot, PSE, coordinator); pilots have designation "Driver" and role UserRole.PILOT.
 */
@Entity
@Table(name = "User")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class User implements java.io.Serializable {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "first_name")
  private String firstName;

  @Column(name = "last_name")
  private String lastName;

  @Column(name = "emp_code")
  private String empCode;

  @Column(name = "email")
  private String email;

  @Column(name = "contact_no")
  private String contactNo;

  @Column(name = "current_location")
  private String currentLocation;

  @Column(name = "designation")
  private String designation;

  /**
   * A numeric role code; UserService.findByRole takes the same int.
   */
  @Column(name = "role")
  private Integer role;

  @Column(name = "is_active")
  private Boolean isActive;

  @Column(name = "is_primary_pilot")
  private Boolean isPrimaryPilot;

  @Column(name = "vendor_code")
  private String vendorCode;

  @Column(name = "user_name")
  private String userName;

  /**
   * Full name: first name, then the last name when there is one.
   */
  public String getNameDetailsFromUser() {
    // A blank or null last name gives firstName alone. Otherwise both are joined with one space
    // and lastName is kept untrimmed, e.g. "F" and " L" give "F  L". A null firstName prints as
    // null.
    return null == lastName || lastName.trim().isEmpty() ? firstName : firstName + " " + lastName;
  }
}
