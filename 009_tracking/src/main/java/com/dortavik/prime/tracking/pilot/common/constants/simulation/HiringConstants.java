/*
 * Holds two static, immutable lookup tables built once when the class loads, with no methods of
 * their own. One maps an unordered pair of PITSTOP nodes to the node chosen between them. The
 * other maps a bare numeric pitstop id to a short code string. The tables share no state and are
 * built independently, so either can be read without touching the other. Both are Guava
 * ImmutableMaps, so any later put or remove on them throws UnsupportedOperationException.
 */
package com.dortavik.prime.tracking.pilot.common.constants.simulation;

import com.google.common.collect.ImmutableMap;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * PREFERRED_PITSTOP_MAP holds 39 entries. Each key is a two-element HashSet of PITSTOP NodeDtos,
 * and each value is always one of that pair's two members. Because the key is a set, pair order
 * does not matter: a probe set built from 796 and 211 finds the same entry as one built from 211
 * and 796, and returns node 211. Matching uses Set.equals, which compares elements through
 * NodeDto's equals and hashCode. A pair that is not listed, such as {620, 211}, gets null from
 * get. The builder would throw at class load if two entries had equal key sets.
 */
public class HiringConstants {

  /*
    <'pitstop-x', 'pitstop-y'> -> preferred pitstop of the pair
   */
  public static final Map<Set<NodeDto>, NodeDto> PREFERRED_PITSTOP_MAP = ImmutableMap.
      <Set<NodeDto>, NodeDto>builder().put(new HashSet<>(Arrays.asList(
      new NodeDto(620L,
          NodeType.PITSTOP), new NodeDto(619L,
          NodeType.PITSTOP))),
      new NodeDto(620L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(211L, NodeType.PITSTOP),
          new NodeDto(619L,
              NodeType.PITSTOP))), new NodeDto(211L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(211L,
          NodeType.PITSTOP), new NodeDto(204L,
          NodeType.PITSTOP))),
          new NodeDto(204L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(213L,
          NodeType.PITSTOP), new NodeDto(619L,
          NodeType.PITSTOP))),
          new NodeDto(213L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(211L,
          NodeType.PITSTOP), new NodeDto(796L,
          NodeType.PITSTOP))),
          new NodeDto(211L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(213L,
          NodeType.PITSTOP), new NodeDto(796L,
          NodeType.PITSTOP))),
          new NodeDto(213L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(221L,
          NodeType.PITSTOP), new NodeDto(796L,
          NodeType.PITSTOP))),
          new NodeDto(221L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(226L,
          NodeType.PITSTOP), new NodeDto(796L,
          NodeType.PITSTOP))),
          new NodeDto(226L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(485L,
          NodeType.PITSTOP), new NodeDto(564L,
          NodeType.PITSTOP))),
          new NodeDto(485L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(206L,
          NodeType.PITSTOP), new NodeDto(564L,
          NodeType.PITSTOP))),
          new NodeDto(206L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(206L,
          NodeType.PITSTOP), new NodeDto(218L,
          NodeType.PITSTOP))),
          new NodeDto(206L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(621L,
          NodeType.PITSTOP), new NodeDto(564L,
          NodeType.PITSTOP))),
          new NodeDto(621L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(203L,
          NodeType.PITSTOP), new NodeDto(214L,
          NodeType.PITSTOP))),
          new NodeDto(203L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(497L,
          NodeType.PITSTOP), new NodeDto(214L,
          NodeType.PITSTOP))),
          new NodeDto(497L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(203L,
          NodeType.PITSTOP), new NodeDto(561L,
          NodeType.PITSTOP))),
          new NodeDto(203L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(281L,
          NodeType.PITSTOP), new NodeDto(210L,
          NodeType.PITSTOP))),
          new NodeDto(281L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(281L,
          NodeType.PITSTOP), new NodeDto(696L,
          NodeType.PITSTOP))),
          new NodeDto(281L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(525L,
          NodeType.PITSTOP), new NodeDto(210L,
          NodeType.PITSTOP))),
          new NodeDto(525L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(525L,
          NodeType.PITSTOP), new NodeDto(696L,
          NodeType.PITSTOP))),
          new NodeDto(525L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(228L,
          NodeType.PITSTOP), new NodeDto(524L,
          NodeType.PITSTOP))),
          new NodeDto(228L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(509L,
          NodeType.PITSTOP), new NodeDto(250L,
          NodeType.PITSTOP))),
          new NodeDto(509L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(252L,
          NodeType.PITSTOP), new NodeDto(210L,
          NodeType.PITSTOP))),
          new NodeDto(252L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(225L,
          NodeType.PITSTOP), new NodeDto(210L,
          NodeType.PITSTOP))),
          new NodeDto(225L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(216L,
          NodeType.PITSTOP), new NodeDto(210L,
          NodeType.PITSTOP))),
          new NodeDto(216L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(252L,
          NodeType.PITSTOP), new NodeDto(696L,
          NodeType.PITSTOP))),
          new NodeDto(252L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(225L,
          NodeType.PITSTOP), new NodeDto(696L,
          NodeType.PITSTOP))),
          new NodeDto(225L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(216L,
          NodeType.PITSTOP), new NodeDto(696L,
          NodeType.PITSTOP))),
          new NodeDto(216L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(214L,
          NodeType.PITSTOP), new NodeDto(207L,
          NodeType.PITSTOP))),
          new NodeDto(214L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(564L,
          NodeType.PITSTOP), new NodeDto(207L,
          NodeType.PITSTOP))),
          new NodeDto(564L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(207L,
          NodeType.PITSTOP), new NodeDto(218L,
          NodeType.PITSTOP))),
          new NodeDto(218L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(497L,
          NodeType.PITSTOP), new NodeDto(207L,
          NodeType.PITSTOP))),
          new NodeDto(497L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(207L,
          NodeType.PITSTOP), new NodeDto(208L,
          NodeType.PITSTOP))),
          new NodeDto(208L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(229L,
          NodeType.PITSTOP), new NodeDto(230L,
          NodeType.PITSTOP))),
          new NodeDto(229L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(250L,
          NodeType.PITSTOP), new NodeDto(230L,
          NodeType.PITSTOP))),
          new NodeDto(250L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(230L,
          NodeType.PITSTOP), new NodeDto(509L,
          NodeType.PITSTOP))),
          new NodeDto(509L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(230L,
          NodeType.PITSTOP), new NodeDto(524L,
          NodeType.PITSTOP))),
          new NodeDto(524L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(214L,
          NodeType.PITSTOP), new NodeDto(216L,
          NodeType.PITSTOP))),
          new NodeDto(216L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(706L,
          NodeType.PITSTOP), new NodeDto(232L,
          NodeType.PITSTOP))),
          new NodeDto(232L, NodeType.PITSTOP))
      .put(new HashSet<>(Arrays.asList(new NodeDto(228L,
          NodeType.PITSTOP), new NodeDto(229L,
          NodeType.PITSTOP))),
          new NodeDto(229L, NodeType.PITSTOP))
      .build();

  /**
   * Keyed by raw Long ids rather than NodeDto, so callers must pass a Long such as 485L. An
   * Integer key is never equal to a Long and would return null. It holds nine entries, and get
   * returns null for any id outside them. Ids 205 and 717 here do not occur in
   * PREFERRED_PITSTOP_MAP, so the two tables are not kept in step with each other.
   */
  public static final Map<Long, String> MOTHER_PITSTOP_LIST = ImmutableMap.<Long, String>builder()
      .put(485L, "AMDP1").put(205L, "BLRP1").put(717L, "BLRP2").put(207L, "BOMP1").put(230L,
          "CCUP1").put(213L, "DELP1").put(210L, "HYDP1").put(232L, "MAAP1").put(214L,
          "PNQP1").build();
}
