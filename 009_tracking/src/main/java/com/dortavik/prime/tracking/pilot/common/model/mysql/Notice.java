/*
 * JPA entity for one row of the notice table: a notice of some NoticeType, with a title, content
 * and source. Its id is assigned by the database.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.NoticeType;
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
@Table(name = "notice")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Notice extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  /**
   * With IDENTITY, the id stays null until the insert runs, so a Notice that has been built but
   * not saved has no id.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Stored by constant name, so renaming a NoticeType constant breaks the reading of existing
   * rows.
   */
  @Column(name = "notice_type")
  @Enumerated(EnumType.STRING)
  private NoticeType noticeType;

  @Column(name = "title")
  private String title;

  @Column(name = "content")
  private String content;

  @Column(name = "source")
  private String source;

}
