/*
 * Maps a row of pc_interval_raw, holding the same span, pilot and JSON context fields as the
 * pc_interval entity plus a non-dirty timestamp that nothing here sets. On insert the callback
 * stamps the last-updated time and derives the id; on update only the time is refreshed, so
 * changing type, context or start after insert leaves the stored id as it was.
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
@Table(name = "pc_interval_raw")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PCIntervalRaw implements Serializable {

  private static final long serialVersionUID = 9055580025678984244L;

  @Id
  @Column(name = "id")
  private String id;

  @Column(name = "interval_type")
  @Enumerated(EnumType.STRING)
  private PCIntervalType intervalType;

  @Column(name = "start")
  private DateTime startTimestamp;

  @Column(name = "end")
  private DateTime endTimestamp;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Convert(converter = AbstractIntervalJpaConverterJson.class)
  @Column(name = "context")
  private AbstractInterval context;

  @Column(name = "last_updated_timestamp")
  private DateTime lastUpdatedTimestamp;
  @Column(name = "non_dirty_timestamp")
  private DateTime nonDirtyTimestamp;

  @PrePersist
  protected void onCreate() {
    lastUpdatedTimestamp = DateTime.now();
    // Overwrites any id given to the builder; intervalType must be set, and so must context or
    // startTimestamp depending on the branch, or the insert fails with a NullPointerException.
    id = getComputedId();
  }

  // Strong-id interval types are keyed by the context id alone, the others by pilot id and start
  public String getComputedId(){
    String id = "";
    if(intervalType.isStrongId()){
      // Start is left out here, unlike in the interval entity, so two strong-id raw intervals of
      // one type sharing a context id get the same key, such as T, S, c7, S with separator S,
      // whatever their start times.
      id += intervalType + AbstractInterval.getSEPARATOR()+ context.getId() + AbstractInterval.getSEPARATOR();
    }else{
      id += intervalType + AbstractInterval.getSEPARATOR() + pilotId + AbstractInterval.getSEPARATOR()  + startTimestamp.getMillis() + AbstractInterval.getSEPARATOR();
    }
    return id;
  }


  @PreUpdate
  protected void onUpdate() {
    lastUpdatedTimestamp = DateTime.now();
  }

}
