package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRouteNode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientRouteNodeRepository extends JpaRepository<ClientRouteNode, Long> {

  List<ClientRouteNode> findByClientRouteIdAndIsActiveTrueOrderBySequence(Long clientRouteId);

  List<ClientRouteNode> findByClientRouteIdInAndIsActiveIsTrue(List<Long> clientRouteIds);

  List<ClientRouteNode> findByClientRouteIdOrderBySequenceAsc(Long clientRouteId);
}
