/*
 * Checks that a notice's placeholders are filled from the pilot when no position is supplied. The
 * active notice is fetched by id and passed through a real converter. Its content is expected with
 * the name, employee code and current location substituted. All five collaborators are set by
 * reflection on a service built by hand.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.NoticeConverter;
import com.dortavik.prime.tracking.pilot.common.dto.PilotProfileDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Notice;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NoticeRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.GoogleMapUtils;
import com.dortavik.prime.tracking.pilot.common.service.HubService;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class NoticeServiceImplTest {

  @Test
  public void aNoticeAskedForWithoutAPositionNamesThePilotsCurrentLocation() {
    User pilot = new User();
    pilot.setId(42L);
    pilot.setEmpCode("PLT00042");
    pilot.setFirstName("Ravi");
    pilot.setCurrentLocation("GGN_PS");
    Notice notice = new Notice();
    notice.setId(1L);
    notice.setTitle("Pilot agreement");
    // Each placeholder maps to a pilot field: ${name} to the first name, ${empCode} to the
    // employee code and ${location} to the current location. Together they give the exact sentence
    // asserted below.
    notice.setContent("I, ${name} (${empCode}), agree at ${location}.");
    NoticeRepository noticeRepository = mock(NoticeRepository.class);
    when(noticeRepository.findByIdAndIsActiveTrue(1L)).thenReturn(notice);
    DriverErpService driverErpService = mock(DriverErpService.class);
    PilotProfileDetailsDTO profile = new PilotProfileDetailsDTO();
    // The profile returned for pilot 42 carries only a licence number, which the template never
    // references.
    profile.setLicenceNumber("HR2620190001234");
    when(driverErpService.getPilotProfileEntityById(42L)).thenReturn(profile);
    NoticeServiceImpl service = new NoticeServiceImpl();
    ReflectionTestUtils.setField(service, "noticeRepository", noticeRepository);
    // The converter is real rather than a mock, so the asserted content comes from actual
    // conversion of the stored notice.
    ReflectionTestUtils.setField(service, "noticeConverter", new NoticeConverter());
    ReflectionTestUtils.setField(service, "driverErpService", driverErpService);
    ReflectionTestUtils.setField(service, "googleMapUtils", mock(GoogleMapUtils.class));
    ReflectionTestUtils.setField(service, "hubService", mock(HubService.class));

    assertEquals("I, Ravi (PLT00042), agree at GGN_PS.",
        service.getNoticeDto(1L, null, pilot, null, null).getContent());
  }
}
