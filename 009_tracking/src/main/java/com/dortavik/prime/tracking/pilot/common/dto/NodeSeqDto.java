/*
 * Extends NodeDto with a sequence position and coordinates. The position and coordinates come from
 * a fuel pump, hub or warehouse record, or are passed explicitly alongside an existing NodeDto.
 * The natural ordering is by seq, so sorting a list of these puts the nodes in ascending seq
 * order.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class NodeSeqDto extends NodeDto implements Comparable<NodeSeqDto> {

  protected int seq;

  protected double latitude;

  protected double longitude;

  public NodeSeqDto(FuelPump fp, int seq) {
    super(fp);
    this.seq = seq;
    this.latitude = fp.getLatitude();
    this.longitude = fp.getLongitude();
  }

  public NodeSeqDto(Hub h, int seq) {
    super(h);
    this.seq = seq;
    this.latitude = h.getLatitude();
    this.longitude = h.getLongitude();
  }

  public NodeSeqDto(ClientWarehouse cwh, int seq) {
    super(cwh);
    this.seq = seq;
    this.latitude = cwh.getLatitude();
    this.longitude = cwh.getLongitude();
  }

  public NodeSeqDto(NodeDto startNode, int seq, double latitude, double longitude) {
    super(startNode);
    this.seq = seq;
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override public int compareTo(NodeSeqDto nodeSeqDto) {
    // The sign of the difference decides the order: comparing seq 3 with seq 5 gives -2, so 3
    // sorts first, and equal seq values compare as 0.
    return seq-nodeSeqDto.seq;
  }
}
