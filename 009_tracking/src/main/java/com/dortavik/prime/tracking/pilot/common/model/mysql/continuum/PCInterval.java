/*
 * Maps a row of pc_interval: a typed span between two Joda times for a pilot, with a context
 * object stored as JSON through a converter and an optional reference to another interval. The JPA
 * callbacks stamp the last-updated time on insert and on update. On insert they also replace the
 * id with one built from type, owner and start, so an id set through the builder or setter is
 * overwritten before the row is written.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.continuum;

import com.dortavik.prime.tracking.pilot.common.converter.AbstractIntervalJpaConverterJson;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.AbstractInterval;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "pc_interval")
@Builder
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PCInterval implements Serializable {

  private static final long serialVersionUID = 9055580025678984244L;

  @Id
  @Column(name = "id")
  protected String id;

  @Column(name = "interval_type")
  @Enumerated(EnumType.STRING)
  protected PCIntervalType intervalType;

  @Column(name = "start")
  private DateTime startTimestamp;

  @Column(name = "end")
  private DateTime endTimestamp;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Convert(converter = AbstractIntervalJpaConverterJson.class)
  @Column(name = "context")
  private AbstractInterval context;

  @Column(name = "ref_interval")
  private String refInterval;

  @Column(name = "last_updated_timestamp")
  private DateTime lastUpdatedTimestamp;


  @PrePersist
  protected void onCreate() {
    lastUpdatedTimestamp = DateTime.now();
    // Needs intervalType and startTimestamp, and also context for strong-id types, or the insert
    // fails with a NullPointerException; updates never recompute the id.
    id = getComputedId();
  }
  @PreUpdate
  protected void onUpdate() {
    lastUpdatedTimestamp = DateTime.now();
  }

  // Strong-id interval types are keyed by the context id, the others by the pilot id
  public String getComputedId(){
    String id = "";
    if(intervalType.isStrongId()){
      // Every part is followed by the separator, so with separator S, a strong-id type T, context
      // id c7 and a start at epoch millis 1000, the parts run T, S, c7, S, 1000, S with no spaces.
      id += intervalType + AbstractInterval.getSEPARATOR()+ context.getId() + AbstractInterval.getSEPARATOR() + startTimestamp.getMillis() + AbstractInterval.getSEPARATOR();
    }else{
      id += intervalType + AbstractInterval.getSEPARATOR() + pilotId + AbstractInterval.getSEPARATOR()  + startTimestamp.getMillis() + AbstractInterval.getSEPARATOR();
    }
    return id;
  }


}
