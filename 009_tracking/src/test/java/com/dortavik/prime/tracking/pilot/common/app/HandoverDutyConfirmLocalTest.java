/*
 * Each test saves its own rows through the repositories, registers host data (the asset record at
 * the asset ERP port and a vehicle route), and then calls one method of
 * VehicleAssetHandoverService or DutyService from the shared context. The handover tests link
 * their rows through BASE plus a small offset n, which serves as the handover's tracking id and is
 * part of its vehicle number, so the route, the update and the handover all point at the same
 * tracking. The results are read back from the table columns through column and jdbc, not from
 * what the services return.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.column;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.hub;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.pilot;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.route;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.tracking;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.events.handover.subscribe.TicketCreationEvent;
import com.dortavik.prime.tracking.pilot.common.dto.handover.UpdateHandoverDto;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotDutyRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.handover.VehicleAssetHandoverRepo;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import standins.tracking.TrackingHosts;

/**
 * A disputed handover item (the asset ERP's CONFLICT answer and a later ticket event) and a hub's
 * duties by confirmation, on the context AppConfig builds, with this test's own rows and host data.
 */
public class HandoverDutyConfirmLocalTest extends LocalContextBase {

  /**
   * Example: a clock of 1_700_000_123_456 ms gives 123_456 after the modulo, 123_456_000 after the
   * multiplication, and 124_156_000 after the offset; the offsets n (1 to 21) stay far below the
   * 1000-step between runs a millisecond apart.
   */
  private static final long BASE = System.currentTimeMillis() % 1_000_000_000L * 1000 + 700_000;

  /** A pilot-to-pilot handover of a vehicle at its tracking, in the given status and metadata. */
  private static VehicleAssetHandover handover(long n, VehicleAssetHandoverStatus status, String metaData) {
    // The from and to users each come from a separate pilot call, and vehicle "HD" + (BASE + n)
    // and tracking BASE + n share the same n.
    return context.getBean(VehicleAssetHandoverRepo.class).save(VehicleAssetHandover.builder()
        .vehicleNumber("HD" + (BASE + n)).fromUserId(pilot(BASE, false)).toUserId(pilot(BASE, false))
        .vehicleNodeTrackingId(BASE + n).status(status).handoverType(VehicleAssetHandoverType.PILOT_PILOT)
        .metaData(metaData).build());
  }

  @Test
  public void anAbsentItemPutsTheHandoverInConflict() throws Exception {
    VehicleAssetHandover handover = handover(1, VehicleAssetHandoverStatus.INITIATED, null);
    String vehicle = handover.getVehicleNumber();
    // The asset ERP reports each of the three items PRESENT, and the update below marks every key
    // of the same map ABSENT, so each item disagrees.
    Map<String, Object> assets = row("JACK", "PRESENT", "SPARE_TYRE", "PRESENT", "TOOL_KIT", "PRESENT");
    put(TrackingHosts.ASSET_ERP_PORT, "/api/v1/vehicles/" + vehicle, singletonMap("assets", assets));
    long now = System.currentTimeMillis();
    // Gives the vehicle service one tracking whose id, BASE + 1, is the vntId the update carries.
    route(vehicle, singletonList(tracking(BASE + 1, BASE + 2, "TRIP", "PITSTOP", BASE + 3, 1, now, now)));
    UpdateHandoverDto update = new UpdateHandoverDto();
    update.setHandOverId(handover.getId());
    update.setVntId(BASE + 1);
    update.setVehicleNumber(vehicle);
    // Three disputed items: their tickets' JSON outgrows a varchar(255).
    update.setItems(assets.keySet().stream().collect(Collectors.toMap(item -> item, item -> "ABSENT")));

    context.getBean(VehicleAssetHandoverService.class).updateHandOverFromPilotApp(update);

    // The handover moves to CONFLICT and keeps one item row per disputed item, three here.
    assertEquals("CONFLICT", column("vehicle_asset_handover_v2", handover.getId(), "status"));
    assertEquals(3L, (long) jdbc().queryForObject(
        "select count(*) from vehicle_asset_handover_item_v2 where handover_id = ?", Long.class, handover.getId()));
  }

  @Test
  public void aTicketEventAddsTheTicketToTheHandoversTickets() {
    // The stored metadata already lists ticket BASE + 12, and the event brings BASE + 13; only the
    // new id is asserted.
    VehicleAssetHandover handover = handover(11, VehicleAssetHandoverStatus.CONFLICT,
        "{\"ticketInfoList\":[{\"ticketId\":" + (BASE + 12) + ",\"ticketType\":\"JACK\",\"ticketStatus\":\"OPEN\"}]}");
    TicketCreationEvent event = new TicketCreationEvent();
    event.setHandOverId(handover.getId());
    event.setTicketId(BASE + 13);
    event.setTicketType("JACK");
    event.setTicketStatus("OPEN");

    context.getBean(VehicleAssetHandoverService.class).processEvent(event);

    assertTrue(column("vehicle_asset_handover_v2", handover.getId(), "meta_data").contains("\"ticketId\":" + (BASE + 13)));
  }

  @Test
  public void aTicketEventOnAHandoverWithoutMetadataStartsItsTickets() {
    // Without metadata the event's ticket has no list to join, so meta_data must be written from
    // nothing.
    VehicleAssetHandover handover = handover(14, VehicleAssetHandoverStatus.CONFLICT, null);
    TicketCreationEvent event = new TicketCreationEvent();
    event.setHandOverId(handover.getId());
    event.setTicketId(BASE + 15);
    event.setTicketType("SPARE_TYRE");
    event.setTicketStatus("OPEN");

    context.getBean(VehicleAssetHandoverService.class).processEvent(event);

    assertTrue(column("vehicle_asset_handover_v2", handover.getId(), "meta_data").contains("\"ticketId\":" + (BASE + 15)));
  }

  @Test
  public void aDutyAcceptedAtTheHubComesBackAsConfirmed() {
    // The hub id is this test's own, so the duty below is the only one reporting there.
    long hubId = BASE + 21;
    hub(hubId, 28.6, 77.2);
    PilotDuty duty = context.getBean(PilotDutyRepository.class).save(PilotDuty.builder()
        .dutyState(PilotDutyState.PLANNED).expectedReportTimestamp(DateTime.now().plusHours(4))
        .pilotId(pilot(hubId, false)).reportingNodeId(hubId).reportingNodeType(NodeType.PITSTOP).build());
    DutyService duties = context.getBean(DutyService.class);

    // The acceptance should mark the PLANNED duty as confirmed, which the two queries split on.
    duties.processDutyAccept(duty, DateTime.now(), Boolean.FALSE);

    List<String> planned = singletonList("PLANNED");
    // Asking for confirmed duties returns exactly this duty, and asking for unconfirmed ones
    // returns none, at the same hub.
    assertEquals(singletonList(duty.getId()), duties.getByDutyStateInAndIsConfirmedAndReportingNodeAndIsActive(
        planned, true, hubId, true).stream().map(PilotDuty::getId).collect(Collectors.toList()));
    assertTrue(duties.getByDutyStateInAndIsConfirmedAndReportingNodeAndIsActive(planned, false, hubId, true).isEmpty());
  }
}
