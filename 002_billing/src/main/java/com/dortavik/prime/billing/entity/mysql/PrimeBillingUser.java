package com.dortavik.prime.billing.entity.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user of the billing service, stored on first sign-in from the session's user details; its id
 * is what created-by / updated-by columns hold.
 */
@Table(name = "prime_billing_user")
@Entity
@Getter
@Setter
@NoArgsConstructor
public class PrimeBillingUser {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "email", unique = true)
  private String email;

  @Column(name = "first_name")
  private String firstName;

  @Column(name = "last_name")
  private String lastName;

  @Column(name = "contact_number")
  private String contactNumber;
}
