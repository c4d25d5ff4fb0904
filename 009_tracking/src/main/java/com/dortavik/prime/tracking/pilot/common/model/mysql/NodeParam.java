/*
 * JPA entity for table node_params that holds one named parameter value for one node, so a node
 * can carry many rows, one per NodeParamName. The hash column stores the key
 * nodeType_nodeId_param, which the value constructors compute through updateStartEndNodeHash. The
 * no-args constructor leaves the hash null until it is set or loaded. The value is kept as a
 * string, changed only through setValue, and read as a flag through getBoolean.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.NodeParamName;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.NoArgsConstructor;

@NoArgsConstructor
@Entity
@Table(name = "node_params")
public class NodeParam extends AbstractEntity implements Serializable, IPrimeNode {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "node_type")
  @Enumerated(EnumType.STRING)
  private NodeType nodeType;

  @Column(name = "node_id")
  private Long nodeId;

  @Column(name = "param")
  @Enumerated(EnumType.STRING)
  private NodeParamName param;

  @Column(name = "value")
  private String value;

  @Column(name = "hash")
  private String hash;

  public NodeParam(NodeType nodeType, Long nodeId, NodeParamName param, String value) {
    this.nodeType = nodeType;
    this.nodeId = nodeId;
    this.param = param;
    this.value = value;
    updateStartEndNodeHash();
  }

  public NodeParam(IPrimeNode n, NodeParamName param, String value) {
    this(n.getNodeType(), n.getNodeId(), param, value);
  }

  /**
   * The value is not part of the key, so setValue does not need to refresh the hash.
   */
  public void updateStartEndNodeHash() {
    this.hash = getStartEndNodeHash(this.nodeType, this.nodeId, this.param);
  }
  /**
   * For example, type X with id 7 and param P give "X_7_P".
   */
  public static String getStartEndNodeHash(NodeType nodeType, Long nodeId, NodeParamName param) {
    return nodeType + "_" + nodeId + "_" + param;
  }

  /**
   * Returns true only when the stored value actually changes, so callers can tell a real update
   * from a no-op. Two nulls, or two equal strings, count as no change.
   */
  public boolean setValue(String value) {
    // if both null, then not updated
    if (value == null && this.value == value) {
      return false;
    }
    // if new value equals old value, then not updated
    if (value != null && value.equals(this.value)) {
      return false;
    }
    this.value = value;
    return true;
  }

  /**
   * Accepts "1" or "true" in any case as true, and "0" or "false" in any case as false. Null or
   * any other text, such as "yes" or " true", returns defaultVal.
   */
  @JsonIgnore
  public boolean getBoolean(boolean defaultVal) {
    if (value == null) {
      return defaultVal;
    }
    if (value.equals("1") || value.equalsIgnoreCase("true")) {
      return true;
    }
    if (value.equals("0") || value.equalsIgnoreCase("false")) {
      return false;
    }
    return defaultVal;
  }

  public Long getId() {
    return this.id;
  }

  @Override
  public NodeType getNodeType() {
    return this.nodeType;
  }

  @Override
  public Long getNodeId() {
    return this.nodeId;
  }

  public NodeParamName getParam() {
    return this.param;
  }

  public String getValue() {
    return this.value;
  }

  public String getHash() {
    return this.hash;
  }
}
