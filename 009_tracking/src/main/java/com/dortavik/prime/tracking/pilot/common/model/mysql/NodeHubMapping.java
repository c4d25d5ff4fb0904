/*
 * JPA entity for table node_hub_mapping, where each row pairs a hub code with a node code. The id
 * comes from the provider's AUTO strategy, and nothing here checks either code for uniqueness.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "node_hub_mapping")
public class NodeHubMapping {

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  private Integer id;

  @Column(name = "hub_code")
  private  String hubCode;

  @Column(name = "node_code")
  private String nodeCode;
}
