package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.dto.ExcessReportDto;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** The excess dry-run CSV built from the report query's rows, one line per activity. */
public class ExcessDryRunReportTest {

  /**
   * Builds one report row from the given ids and fixed values for everything else. Its created
   * time of 1000 makes it the earliest allocation unless a test changes that.
   */
  private static ExcessReportDto row(long activityId, long pilotId, long parentHubId,
      long endNodeId) {
    ExcessReportDto dto = new ExcessReportDto();
    dto.setActivityId(BigInteger.valueOf(activityId));
    dto.setPilotId(BigInteger.valueOf(pilotId));
    dto.setParentHubId(BigInteger.valueOf(parentHubId));
    dto.setEndNodeId(BigInteger.valueOf(endNodeId));
    dto.setCreatedBy(BigInteger.ONE);
    dto.setCreatedTimeStamp(BigInteger.valueOf(1000L));
    dto.setActionType("CREATION");
    dto.setVehicleNumber("KA01AB1234");
    dto.setPilotRole("DRY_RUN");
    dto.setStartNode("BLR1");
    return dto;
  }

  private static String report(List<ExcessReportDto> rows) {
    NativeQuery vehicles = mock(NativeQuery.class);
    // A vehicle row holds a number and a type; the type is what appears in the vehicle type
    // column.
    when(vehicles.list()).thenReturn(Arrays.<Object[]>asList(
        new Object[] {"KA01AB1234", "TRUCK"}));
    NativeQuery users = mock(NativeQuery.class);
    // User rows carry an id, a name, a code and a location code; ids 7 and 8 match the pilot ids
    // used by the report rows.
    when(users.list()).thenReturn(Arrays.asList(
        new Object[] {BigInteger.valueOf(7L), "Asha Rao", "P007", "BLR1"},
        new Object[] {BigInteger.valueOf(8L), "Ravi Kumar", "P008", "DEL1"}));
    NativeQuery report = mock(NativeQuery.class);
    when(report.list()).thenReturn(rows);
    Session session = mock(Session.class);
    // Stubbed returns come in sequence: the first createSQLQuery call gets the vehicles query, the
    // second the users query and the third the report query. The builder therefore has to keep
    // running its queries in that order.
    when(session.createSQLQuery(anyString())).thenReturn(vehicles, users, report);
    EntityManager entityManager = mock(EntityManager.class);
    // The repository reaches Hibernate through getDelegate, so the mocked session sits behind the
    // entity manager.
    when(entityManager.getDelegate()).thenReturn(session);
    ExcessDryRunReportCustomRepository repository = new ExcessDryRunReportCustomRepository();
    // No Spring context is started, so the private field is set by reflection.
    ReflectionTestUtils.setField(repository, "entityManager", entityManager);
    // The bounds 0 and 1 are passed through, but the mocked queries ignore them.
    return repository.findExcessDryRunData(0L, 1L);
  }

  @Test
  public void aSingleRowResultStillGetsItsActivityLine() {
    String[] lines = report(Arrays.asList(row(51L, 7L, 10L, 10L))).split("\n");

    // One header line plus one activity line.
    assertEquals(2, lines.length);
    // The line opens with the pilot code, the activity id, then pilot 7's name and location code.
    assertTrue(lines[1].startsWith("P007,51,Asha Rao,BLR1,"));
  }

  @Test
  public void eachActivityLineCarriesItsOwnPilot() {
    String[] lines = report(Arrays.asList(row(51L, 7L, 10L, 10L), row(52L, 8L, 20L, 20L)))
        .split("\n");

    // With two pilots, the line for activity 51 must show pilot 7's details and not those of pilot
    // 8 from the other row.
    assertTrue(lines[1].startsWith("P007,51,Asha Rao,BLR1,"));
  }

  @Test
  public void initialVehicleIsTheEarliestAllocationAndFinalTheLatest() {
    ExcessReportDto latest = row(51L, 7L, 10L, 10L);
    latest.setCreatedTimeStamp(BigInteger.valueOf(3000L));
    ExcessReportDto earliest = row(51L, 7L, 10L, 10L);
    earliest.setVehicleNumber("KA02CD5678");
    ExcessReportDto between = row(51L, 7L, 10L, 10L);
    between.setCreatedTimeStamp(BigInteger.valueOf(2000L));
    between.setVehicleNumber("KA03EF9012");

    // Three rows for the same activity have created times 3000, 1000 and 2000 and are given out of
    // order.
    String[] columns = report(Arrays.asList(latest, earliest, between)).split("\n")[1].split(",");

    // Column 9 holds the vehicle from time 1000 and column 10 the one from time 3000. Column 11
    // holds the type looked up for that final vehicle.
    assertEquals("KA02CD5678,KA01AB1234,TRUCK", columns[9] + "," + columns[10] + "," + columns[11]);
  }

  @Test
  public void outAndFirstAllocationColumnsCarryTheActivitysTimes() {
    ExcessReportDto dto = row(51L, 7L, 10L, 10L);
    dto.setActualStartTime(BigInteger.valueOf(1683195300000L));
    dto.setFromUnixTimeStamp(Timestamp.valueOf("2023-05-04 10:15:00"));

    String[] columns = report(Arrays.asList(dto)).split("\n")[1].split(",");

    // The actual start time goes out as raw millis in column 6, and the first-allocation timestamp
    // goes out in Timestamp's toString form in column 8.
    assertEquals("1683195300000", columns[6]);
    assertEquals("2023-05-04 10:15:00.0", columns[8]);
  }
}
