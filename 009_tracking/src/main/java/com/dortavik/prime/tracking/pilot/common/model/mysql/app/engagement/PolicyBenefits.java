/*
 * JPA entity mapped to the policy_benefits table, linking a benefit to a policy through the two id
 * columns and carrying its sequence, title, language and keyword; Lombok generates the accessors
 * and a toString over every field.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.enums.engagement.ContentKeyword;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity
@Table(name = "policy_benefits")
public class PolicyBenefits extends AbstractEntity {

  private static final long serialVersionUID = 1654060144715L;

  /**
   * Left null on new objects; the database identity column fills it when the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "benefit_id")
  private Long benefitId;

  @Column(name = "policy_id")
  private Long policyId;

  @Column(name = "sequence")
  private Integer sequence;

  @Column(name = "title")
  private String title;

  /**
   * Stored as the constant's name, so renaming a ContentKeyword constant stops existing rows from
   * loading.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "keyword")
  private ContentKeyword keyword;

  @Column(name = "language")
  private String language;
}
