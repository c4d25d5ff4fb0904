/*
 * Stores one operating window per warehouse code and day of week, with start and end times kept as
 * Long values. The static create methods build new rows from DTOs or overwrite the times on an
 * existing row, and convert turns rows back into DTOs. Before each insert or update, the entity
 * callback copies cwhCode into the inherited owner asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.dto.CwhOperatingHoursDto;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.DayOfTheWeek;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Table(name = "cwh_operating_hours")
@Entity
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CwhOperatingHours extends OwnerWiseAuditableEntity {

  @Column(name = "cwh_code")
  private String cwhCode;

  /**
   * Saved as the enum constant name, so renaming a DayOfTheWeek constant leaves existing rows
   * unreadable.
   */
  @Column(name = "day_of_week")
  @Enumerated(EnumType.STRING)
  private DayOfTheWeek day;

  @Column(name = "start_time")
  private Long startTime;

  @Column(name = "end_time")
  private Long endTime;

  /**
   * Builds one unsaved row per DTO in input order; an empty list gives an empty result, and
   * repeated days are not merged.
   */
  public static List<CwhOperatingHours> create(String cwhCode, List<CwhOperatingHoursDto> dtos) {
    List<CwhOperatingHours> operatingHours = new ArrayList<>();
    dtos.forEach(dto -> operatingHours.add(CwhOperatingHours.builder()
        .cwhCode(cwhCode)
        .day(dto.getDay())
        .startTime(dto.getStartTime())
        .endTime(dto.getEndTime())
        .build()));
    return operatingHours;
  }

  public static CwhOperatingHours create(String cwhCode, CwhOperatingHoursDto dto) {
    return CwhOperatingHours.builder()
        .cwhCode(cwhCode)
        .day(dto.getDay())
        .startTime(dto.getStartTime())
        .endTime(dto.getEndTime())
        .build();
  }

  /**
   * Mutates and returns the given instance; only the times change, so its cwhCode and day stay as
   * they were and the DTO's day is ignored.
   */
  public static CwhOperatingHours create(CwhOperatingHours existing, CwhOperatingHoursDto dto) {
    existing.setStartTime(dto.getStartTime());
    existing.setEndTime(dto.getEndTime());
    return existing;
  }

  /**
   * The returned DTOs carry no cwhCode, so the caller must already know which warehouse they
   * belong to.
   */
  public static List<CwhOperatingHoursDto> convert(List<CwhOperatingHours> operatingHours) {
    List<CwhOperatingHoursDto> dtos = new ArrayList<>();
    operatingHours.forEach(oH -> dtos.add(CwhOperatingHoursDto.builder()
        .day(oH.getDay())
        .startTime(oH.getStartTime())
        .endTime(oH.getEndTime())
        .build()));
    return dtos;
  }

  /**
   * Running before persist and update keeps the owner asset id equal to the cwhCode being written;
   * a null code gives a null owner id.
   */
  @PrePersist
  @PreUpdate
  void setOwnerAssetId() {
    setOwnerAssetId(getCwhCode());
  }
}
