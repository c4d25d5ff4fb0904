/*
 * Maps one row of the email_dl table, pairing an email address with a dl value and a Spring
 * profile name.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * email of a DL for a spring profile
 *
 */
@Entity
@Table(name = "email_dl")
@Setter
@Getter
public class EmailDL extends AbstractEntity{
  private static final long serialVersionUID = 1654060144664L;

  /**
   * The database assigns this id on insert; with no declared constructors, the class keeps the
   * implicit no-argument one JPA needs.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "dl")
  private String dl;

  @Column(name = "spring_profile")
  private String springProfile;

  @Column(name = "email")
  private String email;
}
