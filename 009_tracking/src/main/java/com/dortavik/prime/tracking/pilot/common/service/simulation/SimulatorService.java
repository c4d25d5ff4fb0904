/*
 * Defines the simulator entry points. One method runs a simulation and returns pilot states
 * grouped by node. The other two store either an uploaded file or a generated streaming Excel
 * workbook in S3.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.joda.time.DateTime;
import org.springframework.web.multipart.MultipartFile;

public interface SimulatorService {

  /**
   * This method is declared to throw Exception, so callers must handle failure. cityId,
   * useHistory, pilotCount and maxTat are boxed and may be passed as null.
   */
  Map<NodeDto, List<PilotStateDTO>> run(SimulationType simulationType, String hubCode, int days,
      DateTime scheduledTime, int pilotCountToAllocate, boolean allocationOnSchedule,
      Integer cityId, Boolean useHistory, List<String> vehicleNumberList, String description,
      Integer pilotCount, Integer maxTat) throws Exception;

  void uploadFileToS3(MultipartFile file, Integer cityId, Integer tripCount, Long createdBy,
      String filePath);

  /**
   * SXSSFWorkbook is the Apache POI streaming workbook, which is passed in with the creator, city
   * ids, type and target path.
   */
  void saveWorkBookToS3(SXSSFWorkbook workbook, Long createdBy,
      Integer cityId, Integer payInCity, String type, String path);
}
