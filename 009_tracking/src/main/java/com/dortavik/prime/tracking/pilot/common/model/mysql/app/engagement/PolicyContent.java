/*
 * Maps policy_content, content entries for a policy and language. Each entry has a keyword, title,
 * body, icon, ViewType and sequence number. It also holds a contentId and a parentContentId, which
 * are plain Long columns with no mapped relationship.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.enums.engagement.ContentKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ViewType;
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
@Table(name = "policy_content")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PolicyContent extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * None of these id columns is a JPA association, so related rows are never loaded with this one,
   * and nothing here checks that they exist.
   */
  @Column(name = "content_id")
  private Long contentId;

  @Column(name = "parent_content_id")
  private Long parentContentId;

  @Column(name = "policy_id")
  private Long policyId;

  @Column(name = "benefit_id")
  private Long benefitId;

  @Column(name = "language")
  private String language;

  @Column(name = "keyword")
  @Enumerated(EnumType.STRING)
  private ContentKeyword keyword;

  @Column(name = "title")
  private String title;

  @Column(name = "content")
  private String content;

  @Column(name = "icon_url")
  private String iconUrl;

  @Column(name = "view_type")
  @Enumerated(EnumType.STRING)
  private ViewType viewType;

  /**
   * sequence is a nullable Integer, and this mapping sets no default and no ordering for it.
   */
  @Column(name = "sequence")
  private Integer sequence;

}
