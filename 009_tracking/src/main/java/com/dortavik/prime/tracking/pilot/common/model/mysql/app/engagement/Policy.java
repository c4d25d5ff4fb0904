/*
 * Maps the policy table. A row gives a policy's name, subtitle, icon URL and ContentKeyword in one
 * language, with policyId kept separate from the generated id.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "policy")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Policy extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Being a plain column and not the key, policyId can repeat across rows, such as one per
   * language, unless the table forbids it.
   */
  @Column(name = "policy_id")
  private Long policyId;

  @Column(name = "language")
  private String language;

  @Column(name = "name")
  private String name;

  @Column(name = "subtitle")
  private String subtitle;

  /**
   * Stored by constant name, and ContentKeyword is shared with PolicyContent.
   */
  @Column(name = "keyword")
  @Enumerated(EnumType.STRING)
  private ContentKeyword keyword;

  @Column(name = "icon_url")
  private String iconUrl;

}
