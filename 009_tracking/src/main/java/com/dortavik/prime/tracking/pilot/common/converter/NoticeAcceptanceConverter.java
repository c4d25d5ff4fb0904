/*
 * Copies the rows of the notice-acceptance view into transfer objects, one at a time or as a whole
 * list. The list form calls the single form for each element, so both give the same field mapping.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.pilot.common.dto.NoticeAcceptanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.NoticeAcceptanceView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class NoticeAcceptanceConverter {

  public NoticeAcceptanceDto convert(NoticeAcceptanceView noticeAcceptanceView) {
    // The view's creation timestamp becomes the DTO's agreement date. The other fields are copied
    // under the same names, and a null view throws NullPointerException.
    return NoticeAcceptanceDto.builder()
        .pilotId(noticeAcceptanceView.getPilotId())
        .agreementDate(noticeAcceptanceView.getCreatedTimeStamp())
        .pilotFirstName(noticeAcceptanceView.getPilotFirstName())
        .pilotLastName(noticeAcceptanceView.getPilotLastName())
        .noticeContent(noticeAcceptanceView.getNoticeContent())
        .noticeDocument(noticeAcceptanceView.getNoticeDocument())
        .pilotNumber(noticeAcceptanceView.getPilotNumber())
        .pilotId(noticeAcceptanceView.getPilotId())
        .deviceType(noticeAcceptanceView.getDeviceType())
        .email(noticeAcceptanceView.getEmail())
        .pilotHomePs(noticeAcceptanceView.getPilotHomePs())
        .build();

  }

  /**
   * Keeps the input order and returns an empty list for an empty input. A null list, or a null
   * element in it, throws NullPointerException.
   */
  public List<NoticeAcceptanceDto> convert(
      List<NoticeAcceptanceView> noticeAcceptanceViewList) {

    return noticeAcceptanceViewList.stream()
        .map(x -> convert(x))
        .collect(Collectors.toList());

  }

}
