/*
 * Stores a median turnaround time in milliseconds for a start-to-end node hop in the
 * sectional_median_tat table, with an active flag. The node fields come from NodeHop and are set
 * through its setters. The factory method converts an upload DTO given in minutes, and a
 * pre-persist hook fills in the active flag before the first insert.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.incentive;

import com.dortavik.prime.tracking.pilot.common.dto.MedianTatUploadDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeHop;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity class to store sectional Median TAT
 */
@Table(name = "sectional_median_tat")
@Entity
@Getter
@Setter
@ToString(includeFieldNames = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MedianTat extends NodeHop implements Serializable {

  private static final long serialVersionUID = 1654060144729L;

  /**
   * One minute is 60 * 1000 = 60000 milliseconds.
   */
  private static final Long MINUTES_TO_MILLIS = 60 * 1000L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "delta_millis")
  private Long deltaMillis;

  /**
   * The column rejects null, which the pre-persist default below prevents on insert.
   */
  @Column(nullable = false, name = "is_active")
  protected Boolean isActive;

  @PrePersist
  public void onCreate() {
    // Only a null flag becomes true; an explicit false is kept.
    isActive = null == isActive ? true : isActive;
  }

  public static MedianTat from(MedianTatUploadDto dto){
    // The id and active flag are left null here, to be filled by the database and by onCreate on
    // persist.
    MedianTat medianTat = new MedianTat();
    medianTat.setStartNodeId(dto.getStartNodeId());
    medianTat.setStartNodeType(dto.getStartNodeType());
    medianTat.setEndNodeId(dto.getEndNodeId());
    medianTat.setEndNodeType(dto.getEndNodeType());
    // For example, a TAT of 15 minutes becomes 15 * 60000 = 900000 millis.
    medianTat.setDeltaMillis(dto.getTatInMinutes() * MINUTES_TO_MILLIS);
    return medianTat;
  }
}
