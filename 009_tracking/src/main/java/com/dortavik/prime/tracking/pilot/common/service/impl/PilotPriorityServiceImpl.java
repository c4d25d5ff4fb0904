/*
 * Seeds section-wise pilot preferences from fixed lists and reads them all back.
 * createNewPreference crosses each start node with its own end nodes and with every client code,
 * treating all nodes as pitstops, and saves the rows in one saveAll call. getAllList returns every
 * stored preference.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.google.gson.Gson;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.SectionWisePilotPreference;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.autoAllocation.SectionWisePilotPreferenceRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotPriorityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotPriorityServiceImpl implements PilotPriorityService {
  @Autowired
  SectionWisePilotPreferenceRepository sectionWisePilotPreferenceRepository;

  @Override
  public void createNewPreference() {
    final Gson gson = new Gson();

    //put pair -> source and list of destinations.
    List<Long> startNodeList = new ArrayList<>();
    startNodeList.add(241L);
    startNodeList.add(828L);
    startNodeList.add(525L);

    //end nodes list
    List<List<Long>> endNodeList = new ArrayList<>();
    endNodeList.add(Arrays.asList(205L, 717L));
    endNodeList.add(Arrays.asList(210L, 696L));
    endNodeList.add(Arrays.asList(210L, 696L));

    List<Pair<String ,ClientBusinessType>> clientPairList = new ArrayList<>();
    clientPairList.add(Pair.of("FKT", ClientBusinessType.ECOM));
    clientPairList.add(Pair.of("AMZ", ClientBusinessType.ECOM));
    clientPairList.add(Pair.of("MYN", ClientBusinessType.ECOM));
    clientPairList.add(Pair.of("FEDX", ClientBusinessType.INDUSTRIAL));
    clientPairList.add(Pair.of("RZM", ClientBusinessType.RZM));


    List<SectionWisePilotPreference> sectionWisePilotPreferenceList = new ArrayList<>();

    // Start node i is paired with end-node list i, so the two lists must stay the same length.
    // Here 3 start nodes times 2 end nodes times 5 clients give 30 rows.
    for (int i = 0 ; i < startNodeList.size(); i++) {
      Long sNode = startNodeList.get(i);
      List<Long> eNodesList = endNodeList.get(i);
      for (Long eNode : eNodesList) {
        for (Pair<String, ClientBusinessType> clientPair : clientPairList) {
          // Only the client code from each pair reaches the preference. The start node is passed
          // twice: once as the section start and again as the last argument.
          SectionWisePilotPreference sectionWisePilotPreference =
              new SectionWisePilotPreference(new NodeDto(sNode, NodeType.PITSTOP),
                  new NodeDto(eNode, NodeType.PITSTOP), clientPair.getLeft(), new NodeDto(sNode, NodeType.PITSTOP));
          sectionWisePilotPreferenceList.add(sectionWisePilotPreference);

        }
      }
    }

    // Each call saves a new set of 30 rows, with no check for rows already stored.
    sectionWisePilotPreferenceRepository.saveAll(sectionWisePilotPreferenceList);

  }

  @Override
  public List<SectionWisePilotPreference> getAllList() {
    return sectionWisePilotPreferenceRepository.findAll();
  }
}
