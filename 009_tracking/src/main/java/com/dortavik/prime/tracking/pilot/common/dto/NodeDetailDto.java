/*
 * Extends NodeDto with an address and a pin code taken from one of several location records. Each
 * constructor lets NodeDto fill the shared fields first and then copies the address. Only the Hub
 * form sets pinCode, and only the Workshop form replaces displayName with the workshop name. The
 * NodeDto form copies nothing extra, so address and pinCode stay null.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Workshop;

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
public class NodeDetailDto extends NodeDto {

  protected String address;

  protected Long pinCode;

  public NodeDetailDto(Workshop workshop) {
    super(workshop);
    this.address = workshop.getAddress();
    this.displayName = workshop.getName();
  }

  public NodeDetailDto(FuelPump fp) {
    super(fp);
    this.address = fp.getAddress();
  }

  public NodeDetailDto(Hub h) {
    super(h);
    this.address = h.getAddress();
    this.pinCode = h.getPincode();
  }

  public NodeDetailDto(ClientWarehouse cwh) {
    super(cwh);
    this.address = cwh.getAddress();
  }

  public NodeDetailDto(NodeDto startNode) {
    super(startNode);
  }
}
