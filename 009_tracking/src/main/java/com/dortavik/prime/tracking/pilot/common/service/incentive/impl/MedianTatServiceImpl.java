/*
 * Works out the expected turnaround time (TAT) in milliseconds between two nodes, and loads new
 * TAT values from an uploaded file. A lookup first tries the active MedianTat row for the exact
 * start/end node pair. If there is none, it falls back to the route polyline distance, and then to
 * the haversine distance, scaling either by 120. getUnsInMillis maps a TAT onto one of three fixed
 * buffers. The upload path parses the file and validates every row against the hub list through
 * upload. Only when no row fails does it deactivate the matching existing rows and save the new
 * ones, all in a single transaction.
 */
package com.dortavik.prime.tracking.pilot.common.service.incentive.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.MedianTatUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.MedianTat;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.incentive.MedianTatRepository;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.incentive.MedianTatService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.UploadComponentResultDto;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class MedianTatServiceImpl implements MedianTatService {

    private static final Logger log = LoggerFactory.getLogger(MedianTatServiceImpl.class);

    @Autowired
    private MedianTatRepository medianTatRepository;

    @Autowired
    private HopPolylineService hopPolylineService;

    @Autowired
    private PilotPayoutUtilService pilotPayoutUtilService;

    @Autowired
    private HubService hubService;


    /**
     * Uses a three-step fallback. First, the stored deltaMillis of the active row. Second,
     * polyline meters × 120, so 5000 m gives 600000 ms (10 min). Third, the haversine value × 1000
     * × 120.
     */
    @Override
    public Long getMedianTatInMillis(NodeDto startNode, NodeDto endNode) {

        MedianTat medianTat = medianTatRepository.findTopByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndIsActiveTrue(
                startNode.getNodeId(),
                startNode.getNodeType(),
                endNode.getNodeId(),
                endNode.getNodeType());

        Long tat;

        if (null == medianTat) {
            HopPolylineDto hopPolyline = hopPolylineService
                    .getHopPolyline(startNode.getNodeType(), startNode.getNodeId(), endNode.getNodeType(),
                            endNode.getNodeId(), false);

            // The haversine map is keyed by the pair's startEndNodeHash. A pair missing from the
            // map yields 0.0, and so a TAT of 0.
            if (null == hopPolyline) {
                PrimeNodePair pair = PrimeNodePair
                        .getNew(startNode.getNodeType(), startNode.getNodeId(), endNode.getNodeType(),
                                endNode.getNodeId());
                Map<String, Double> distanceMap = hopPolylineService
                        .getHaversineDistanceMap(Arrays.asList(pair));
                // The cast to long truncates before the multiply by 120. For example, 1.2345 ×
                // 1000 = 1234.5 becomes 1234, and 1234 × 120 = 148080 ms.
                tat = ((long)(distanceMap.getOrDefault(pair.startEndNodeHash(), 0.0) * 1000)) * 120L;
            } else {
                tat = hopPolyline.getDistanceInMeters() * 120L;
            }
        } else {
            tat = medianTat.getDeltaMillis();
        }
        return tat;
    }

    /**
     * Returns the raw active row, or null when no active row exists. It has no distance fallback,
     * which lets upload tell existing pairs apart from new ones.
     */
    @Override
    public MedianTat getMedianTatDataInMillis(NodeDto startNode, NodeDto endNode) {

        return medianTatRepository
                .findTopByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndIsActiveTrue(
                        startNode.getNodeId(),
                        startNode.getNodeType(),
                        endNode.getNodeId(),
                        endNode.getNodeType());
    }

    @Override
    public Long getUnsInMillis(NodeDto startNode, NodeDto endNode) {

        Long tat = getMedianTatInMillis(startNode, endNode);
        return getUnsInMillis(tat);
    }

    /**
     * The bucket bounds are inclusive. A TAT of up to exactly 6 h gives 10 min, a TAT above 6 h
     * and up to 10 h gives 20 min, and anything longer gives 30 min. For example, 8 h (28800000
     * ms) returns 1200000 ms.
     */
    @Override
    public Long getUnsInMillis(Long tat) {

        Duration tatDuration = Duration.ofMillis(tat);

        if (tatDuration.compareTo(Duration.ofHours(6)) <= 0) {
            return Duration.ofMinutes(10).toMillis();
        } else if (tatDuration.compareTo(Duration.ofHours(10)) <= 0) {
            return Duration.ofMinutes(20).toMillis();
        } else {
            return Duration.ofMinutes(30).toMillis();
        }
    }

    @Override
    public void updateMedianTat(List<MedianTat> tatList) {
        medianTatRepository.saveAll(tatList);
    }

    /**
     * An empty error map means every row passed validation. In that case, the old rows marked
     * inactive are saved first and then the new rows. Any exception rolls back both saves. If any
     * row fails, nothing is saved and the per-node messages are returned with isSuccessful false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UploadComponentResultDto uploadMedianTat(final MultipartFile inputFile) throws Exception {

        List<MedianTatUploadDto> uploadDtos = pilotPayoutUtilService.convertToMedianTatUploadComponents(inputFile);
        boolean isSuccessful = false;
        List<MedianTat> medianTatList = new ArrayList<>();
        Map<Long, String> result = upload(uploadDtos, medianTatList);

        if (CollectionUtils.isEmpty(result)) {

            if (!CollectionUtils.isEmpty(medianTatList)) {

                log.info("Marking the median tat as Inactive for size {}", medianTatList.size());
                updateMedianTat(medianTatList);
            }
            // New rows are built from every uploaded DTO, including those whose pair already had
            // an active row. The earlier deactivation is what keeps only the new row active.
            List<MedianTat> medianTat = uploadDtos.stream().map(MedianTat::from).collect(Collectors.toList());
            log.info("Median Tat updated of size {}", medianTat.size());
            updateMedianTat(medianTat);
            isSuccessful = true;
        }
        return UploadComponentResultDto.builder().isSuccessful(isSuccessful).message(result).build();
    }

    /**
     * Fills the caller's medianTatList as a side effect with existing rows set inactive, and
     * returns validation errors keyed by node id. Deactivation candidates are collected even for
     * invalid rows; they are only persisted when the returned map is empty.
     */
    public Map<Long, String> upload(final List<MedianTatUploadDto> uploadDtos, List<MedianTat> medianTatList) {

        // Hub ids are loaded once per upload. Both the start and end node ids must be among them.
        List<Long> hubs = hubService.getAllHubs().stream().map(Hub::getId).collect(Collectors.toList());
        Map<Long, String> result = new HashMap<>();

        uploadDtos.forEach(uploadDto -> {
            MedianTat medianTat = getMedianTatDataInMillis(new NodeDto(uploadDto.getStartNodeId(), uploadDto.getStartNodeType()),
                    new NodeDto(uploadDto.getEndNodeId(), uploadDto.getEndNodeType()));

            if (medianTat != null) {
                log.info("Median Tat already exist for startNodeId {} and endNodeId {}", uploadDto.getStartNodeId(),
                        uploadDto.getEndNodeId());
                medianTat.setIsActive(Boolean.FALSE);
                medianTatList.add(medianTat);
            }

            if (!hubs.contains(uploadDto.getStartNodeId())) {
                result.put(uploadDto.getStartNodeId(), String.format("No Valid hub found for Start nodeId %d", uploadDto.getStartNodeId()));
            }
            // Messages share the node id as key, so a later check on the same id replaces an
            // earlier message. A start node that is both a non-hub and a non-PITSTOP keeps only
            // the node-type message.
            if (!NodeType.PITSTOP.equals(uploadDto.getStartNodeType())) {
                result.put(uploadDto.getStartNodeId(),
                        String.format("Node Type should be Pitstop for start Node %d", uploadDto.getStartNodeId()));
            }

            if (!hubs.contains(uploadDto.getEndNodeId())) {
                result.put(uploadDto.getEndNodeId(), String.format("No Valid hub found for End nodeId %d", uploadDto.getEndNodeId()));
            }
            if (!NodeType.PITSTOP.equals(uploadDto.getEndNodeType())) {
                result.put(uploadDto.getEndNodeId(), String.format("Node Type should be PitStop for end Node %d", uploadDto.getEndNodeId()));
            }

            // A negative TAT is reported under the start node id, overwriting any hub or type
            // message already stored for that id.
            if (uploadDto.getTatInMinutes() < 0) {
                result.put(uploadDto.getStartNodeId(), String
                        .format("Tat is negative for startNodeId %d and endNodeId %d", uploadDto.getStartNodeId(),
                                uploadDto.getEndNodeId()));
            }
        });
        return result;
    }

}
