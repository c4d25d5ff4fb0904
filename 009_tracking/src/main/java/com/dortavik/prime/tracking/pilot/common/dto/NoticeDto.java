/*
 * A notice with its id, NoticeType, title, content and source, plus Joda creation and last-update
 * timestamps; Lombok generates accessors, builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.NoticeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NoticeDto {

  private Long id;
  private NoticeType noticeType;
  private String title;
  private String content;
  private String source;
  private DateTime createdTimestamp;
  private DateTime lastUpdatedTimestamp;

}
