/*
 * Declares lookups of a median tat between two nodes, as a Long or a MedianTat row, plus a bulk
 * update from a list and an upload from a multipart file.
 */
package com.dortavik.prime.tracking.pilot.common.service.incentive;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.MedianTat;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.UploadComponentResultDto;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * The median tat service, implemented by MedianTatServiceImpl.
 */
public interface MedianTatService {
  Long getMedianTatInMillis(NodeDto startNode, NodeDto endNode);
  MedianTat getMedianTatDataInMillis(NodeDto startNode, NodeDto endNode);
  Long getUnsInMillis(NodeDto startNode, NodeDto endNode);
  /**
   * Overload that works from a tat value instead of a node pair.
   */
  Long getUnsInMillis(Long tat);
  void updateMedianTat(List<MedianTat> tatList);
  /**
   * Throws any Exception, so callers must handle it.
   */
  UploadComponentResultDto uploadMedianTat(MultipartFile inputFile) throws Exception;
}
