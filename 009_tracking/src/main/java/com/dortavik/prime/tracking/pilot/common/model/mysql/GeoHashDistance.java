/*
 * JPA entity caching the travel distance and duration between two geohashes. Both custom
 * constructors stamp lastUpdatedTimestamp and build sourceDestinationHash from the two hashes, and
 * the @PreUpdate hook refreshes the timestamp on each update. Instances built with the no-args
 * constructor get neither value automatically, because the hook does not fire on insert.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.dto.GoogleDistanceInfoDto;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Table(name = "geo_hash_distance")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class GeoHashDistance implements Serializable {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "source_hash")
  private String sourceHash;

  @Column(name = "destination_hash")
  private String destinationHash;

  @Column(name = "source_destination_hash")
  private String sourceDestinationHash;

  @Column(name = "delta_millis")
  private Long deltaMillis;

  @Column(name = "distance_in_meters")
  private Long distanceInMeters;

  @Column(name = "last_updated_timestamp")
  private DateTime lastUpdatedTimestamp;

  /**
   * Runs before JPA issues an UPDATE, so changed rows get a fresh timestamp without callers
   * setting it.
   */
  @PreUpdate
  protected void onUpdate() {
    lastUpdatedTimestamp = DateTime.now();
  }

  /**
   * Joins with an underscore, for example "abc" and "xyz" give "abc_xyz"; a null hash becomes the
   * text "null".
   */
  public static String getSourceDestinationHash(String sHash, String dHash) {
    return String.format("%s_%s", sHash, dHash);
  }

  /**
   * The argument order differs from the field order, with the times first. The combined hash is
   * computed once here, so a later setSourceHash does not update it.
   */
  public GeoHashDistance(Long deltaMillis, Long distanceInMeters,
                         String sourceHash, String destinationHash) {
    this.sourceHash = sourceHash;
    this.destinationHash = destinationHash;
    this.deltaMillis = deltaMillis;
    this.distanceInMeters = distanceInMeters;
    this.lastUpdatedTimestamp = DateTime.now();
    this.sourceDestinationHash = getSourceDestinationHash(sourceHash, destinationHash);
  }

  /**
   * Copies distance and duration from the distance DTO, so a null distanceInfoDto throws a
   * NullPointerException before any field is set.
   */
  public GeoHashDistance(GoogleDistanceInfoDto distanceInfoDto,
                         String sourceHash, String destinationHash) {
    this.distanceInMeters = distanceInfoDto.getDistanceInMeters();
    this.deltaMillis = distanceInfoDto.getDurationInMillis();
    this.sourceHash = sourceHash;
    this.destinationHash = destinationHash;
    this.lastUpdatedTimestamp = DateTime.now();
    this.sourceDestinationHash = getSourceDestinationHash(sourceHash, destinationHash);
  }
}
