/*
 * Reads rows of the Vehicle_Planning table as a read-only entity, since Immutable makes Hibernate
 * skip updates to loaded instances. The two time getters replace Lombok's Date getters and return
 * Joda DateTime values corrected for the zone the column was written in.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Immutable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Entity
@Table(name = "Vehicle_Planning")
@Getter
@Setter
@Immutable
public class VehiclePlanning implements Serializable {

  /**
   * Id sits on a field, so JPA uses field access and reads the Date fields directly; the DateTime
   * getters do not affect the mapping.
   */
  @Id
  private Long id;

  @Column(name = "trip_code")
  private String tripCode;

  @Column(name = "vehicle_number")
  private String vehicleNumber;

  @Column(name = "client_code")
  private String clientCode;

  @Column(name = "status")
  private String status;

  @Column(name = "vehicle_type")
  private String vehicleType;

  @Column(name = "total_distance")
  private String totalDistance;

  @Column(name = "act_start_time")
  private Date actStartTime;

  @Column(name = "act_end_time")
  private Date actEndTime;

  @Column(name = "updated_time")
  private Date updatedTime;

  @Column(name = "is_active")
  private int isActive;

  // The column holds IST wall-clock time read in the default zone; shift it to the real instant.
  public DateTime getActEndTime() {
    if (actEndTime == null) {
      return null;
    }
    Long now = actEndTime.getTime();
    long localOffset = DateTimeZone.getDefault().getOffset(now);
    long ISTOffset = DateTimeZone.forOffsetHoursMinutes(5, 30).getOffset(now);
    // With a UTC default zone the local offset is 0 and the IST offset is 19,800,000 ms, so a
    // stored 10:00 read as 10:00 UTC becomes 04:30 UTC, which is 10:00 in IST.
    return new DateTime(actEndTime.getTime() + localOffset - ISTOffset);
  }

  // The column holds IST wall-clock time read in the default zone; shift it to the real instant.
  public DateTime getActStartTime() {
    if (actStartTime == null) {
      return null;
    }
    Long now = actStartTime.getTime();
    long localOffset = DateTimeZone.getDefault().getOffset(now);
    long ISTOffset = DateTimeZone.forOffsetHoursMinutes(5, 30).getOffset(now);
    return new DateTime(actStartTime.getTime() + localOffset - ISTOffset);
  }
}
