/*
 * Maps read-only working-hour rows for a client warehouse, one row per day name. @Immutable makes
 * Hibernate ignore updates to loaded instances.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table(name="cwh_working_hours")
@Getter
@Setter
public class CwhWorkingHours
{
  @Id
  private Long id;

  @Column(name="cwh_id")
  private Long cwhId;

  @Column(name="day_of_week")
  private String dayOfWeek;

  @Column(name="start_time_of_day")
  private Long startTimeOfDay;

  @Column(name="end_time_of_day")
  private Long endTimeOfDay;

  @Column(name="is_active")
  private Boolean isActive;

  @JsonIgnore
  public int getDayofWeekNumber(){
    if(("SUNDAY").equalsIgnoreCase(dayOfWeek)){
      return 0;
    }else if(("Monday").equalsIgnoreCase(dayOfWeek)){
      return 1;
    }else if(("Tuesday").equalsIgnoreCase(dayOfWeek)){
      return 2;
    }else if(("Wednesday").equalsIgnoreCase(dayOfWeek)){
      return 3;
    }else if(("Thursday").equalsIgnoreCase(dayOfWeek)){
      return 4;
    }else if(("Friday").equalsIgnoreCase(dayOfWeek)){
      return 5;
    }else if(("Saturday").equalsIgnoreCase(dayOfWeek)){
      return 6;
    }else{
      return -1;
    }

  }
}
