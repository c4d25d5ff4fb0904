/*
 * Maps notices between the stored Notice model and NoticeDto in both directions. Reads go through
 * convert, which copies identity, text and timestamps. Writes go through convertToNotice for new
 * records or updateNotice for existing ones, and both record the acting user for auditing.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.dto.NoticeDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Notice;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class NoticeConverter {

    /**
     * Copies only id, title, content and the two timestamps, so notice type and source are not
     * carried into the DTO.
     */
    public NoticeDto convert(Notice notice) {
        return NoticeDto.builder()
                .id(notice.getId())
                .title(notice.getTitle())
                .content(notice.getContent())
                .createdTimestamp(notice.getCreatedTimestamp())
                .lastUpdatedTimestamp(notice.getLastUpdatedTimestamp()).build();
    }

    public Notice convertToNotice(final NoticeDto noticeDto, final Long actionUserId) {
        Notice notice = Notice.builder()
                .id(noticeDto.getId())
                .title(noticeDto.getTitle())
                .content(noticeDto.getContent())
                .noticeType(noticeDto.getNoticeType())
                .source(noticeDto.getSource()).build();
        // Both audit fields start as the same user, because a new notice is created and last
        // updated by one action.
        notice.setCreatedBy(actionUserId);
        notice.setLastUpdatedBy(actionUserId);
        return notice;
    }

    /**
     * Changes the given notice in place and returns it, keeping its id and createdBy; a null
     * notice returns null.
     */
    public Notice updateNotice(final Notice notice, final NoticeDto noticeDto, final Long actionUserId) {
        if(null != notice) {
            notice.setTitle(noticeDto.getTitle());
            notice.setContent(noticeDto.getContent());
            notice.setNoticeType(noticeDto.getNoticeType());
            notice.setSource(noticeDto.getSource());
            notice.setLastUpdatedBy(actionUserId);
            return notice;
        }
        return null;
    }

    public List<NoticeDto> convert(List<Notice> noticeList) {
        return noticeList.stream().map(x->convert(x)).collect(Collectors.toList());
    }

}
