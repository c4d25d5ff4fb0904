/*
 * Runs a pilot hiring simulation slot by slot over a date range, then turns the activity it
 * collects into database rows, spreadsheets uploaded to S3 and mailed reports, and temporary files
 * that are deleted at the end. The public run guards against overlapping runs with a static flag
 * and a persisted property, then calls the inner run. For each time slot, the inner run fetches
 * trackings through getInputVNTforHiring (filterTheTrackings, then convertToTrackingDTO) and hands
 * them to the allocation algorithm, which fills maps owned by the caller. Static caches are loaded
 * on first use and nothing here clears them. saveWorkBookToS3 writes a workbook to a file, reads
 * it back and passes it to uploadFileToS3.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.impl;

import com.amazonaws.util.IOUtils;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.aws.commons.exception.S3Error;
import com.dortavik.aws.commons.exception.S3UploadException;
import com.dortavik.aws.commons.service.S3Service;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleTypeDependentPropertiesV1Dto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.EmailService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.VehicleTypeService;
import com.dortavik.prime.tracking.pilot.common.util.FileUtils;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;
import com.dortavik.prime.tracking.pilot.common.util.excel.GenericReportGeneratorImpl;
import com.dortavik.prime.tracking.pilot.common.dto.AllocatedPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotRoleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingPilotsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.PilotHiringOutput;
import com.dortavik.prime.tracking.pilot.common.enums.SimulatorMode;
import com.dortavik.prime.tracking.pilot.common.model.mongo.DummyActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mongo.DummyActivityRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DummyPilotActivitySQLRepository;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.SimulatedPilotActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.SimulatorInternalService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.SimulatorService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.AllocationAlgoService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl.PilotHiringServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.simulation.logging.PilotAllocationSimulationLogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class SimulatorServiceImpl implements SimulatorService {

  private static final Logger log = LoggerFactory.getLogger(SimulatorServiceImpl.class);

  @Autowired AllocationAlgoService algoService;
  @Autowired SimulatorInternalService simulatorInternalService;
  @Autowired DoubleDriverService doubleDriverService;
  @Autowired PrimePropertyService primePropertyService;
  @Autowired HubService hubService;
  @Autowired ClientWarehouseService clientWarehouseService;
  @Autowired DummyActivityRepository dummyActivityRepository;
  @Autowired DummyPilotActivitySQLRepository dummyPilotActivitySQLRepository;
  @Autowired PilotAllocationSimulationLogService logService;
  @Autowired EmailService emailService;
  @Autowired VehicleTypeService vehicleTypeService;
  @Autowired SimulatedPilotActivityPlanService simulatedPilotActivityPlanService;
  @Autowired S3Service s3Service;

  /**
   * The bucket, base URL and key pair are passed unchanged to the S3 service on each upload in
   * uploadFileToS3.
   */
  @Value("${aws.s3.prp.bucketName}")
  public String bucketName;

  @Value("${aws.s3.prp.endPoint}")
  public String endPoint;

  @Value("${aws.s3.prp.baseURL}")
  public String awsBaseURL;

  @Value("${aws.s3.prp.secretKey}")
  private String s3SecretKey;

  @Value("${aws.s3.prp.accessKey}")
  private String s3AccessKey;

  /**
   * These three caches are filled lazily by convertToTrackingDTO while they are null. They are
   * shared by every instance and every run, so later changes in their sources are not picked up by
   * this class.
   */
  public static Map<String,List<DoubleDriverPair>>ddPairs=null;
  public static Map<String,Vehicle>vehicleMap=null;
  public static Map<Long,ClientWarehouse>clientWarehouseMap=null;

  /**
   * Filled once by getNodeList and returned from then on; null means not yet built.
   */
  public static List<NodeDto> autoAllocationNodes = null;


  /**
   * Static and shared across instances; set at the start of run and cleared in its outer finally.
   */
  private static boolean locked = false;
  /**
   * Every path that does not throw returns null. Results leave only through the database, S3 and
   * email. Failures after the lock is taken are logged rather than thrown.
   */
  @Override
  public Map<NodeDto, List<PilotStateDTO>> run(SimulationType simulationType ,String runId, int slotInterval,
      DateTime startDate, int days, boolean lanewise, Integer laneId, Boolean starving,
        List<String> recipients,String comments, Integer year, Integer month) throws Exception{

    // Checked before the try, so this rejection does not reach the finally and does not clear the
    // flag held by the running call.
    if(locked){
      throw new Exception("Simulator already running");
    }
    try{
      locked=true;
      // The persisted PILOT_HIRING_STATE property is a second guard, read with a FALSE default.
      // When it is already TRUE, nothing is simulated and the method returns null. It is flipped
      // to TRUE before the run and set back to FALSE in the inner finally.
      Boolean hiringState =
          primePropertyService.getBoolean(PrimePropertyName.PILOT_HIRING_STATE, Boolean.FALSE);
      // Declared outside the inner try so that its finally can delete whatever files were written,
      // even when mailing fails.
      List<String> filesCreated = new ArrayList<>();
      // Work proceeds only when the property reads FALSE. With TRUE, the method falls through and
      // returns null without simulating.
      if(hiringState != null && hiringState.equals(false)) {

        try {

          primePropertyService.setBoolean(PrimePropertyName.PILOT_HIRING_STATE, Boolean.TRUE);

          List<DummyPilotActivity> dummyPilotActivities = new ArrayList<>();
          List<SimulatedPilotActivityPlan> simulatedPilotActivityPlans = new ArrayList<>();

          // The inner run fills these maps through the allocation algorithm. Each list in
          // dummyPilotActivityMap is treated as one pilot's activities in order.
          Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap = new HashMap<>();
          Map<Long, List<VehicleNodeTrackingDto>> trackingIdOrderedNodesListMap = new HashMap<>();
          Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap =  new HashMap<>();

          // A lane-wise request without a lane id returns here. Both finally blocks still reset
          // the property and the lock.
          if (lanewise) {
            if (null == laneId)
              return null;
            // The lane id is widened to Long, and the inner run then adds it as a suffix to its
            // run id.
            run(simulationType,runId, slotInterval, startDate, days, Long.valueOf(laneId),dummyPilotActivityMap,starving,trackingIdOrderedNodesListMap, simulatedPilotActivityPlanMap);
          } else {
            run(simulationType,runId, slotInterval, startDate, days, null,dummyPilotActivityMap,starving,trackingIdOrderedNodesListMap, simulatedPilotActivityPlanMap);
          }

          for (Map.Entry<Long, List<DummyPilotActivity>> entry : dummyPilotActivityMap.entrySet()) {

            List<DummyPilotActivity> activityList = entry.getValue();
            // Each list is assumed non-empty; an empty one would throw here and end the run
            // through the outer catch.
            Long pilotHomeId = activityList.get(0).getHomeId();// get the home id from first activity
            // The first activity has no previous one, so it gets no wait or return times.
            for (int i = 0; i < activityList.size(); i++) {
              DummyPilotActivity previousActivity = null;
              if (i != 0)
                previousActivity = activityList.get(i - 1);
              DummyPilotActivity currActivity = activityList.get(i);
              // If the activity starts away from home, two times are set. Example: the previous
              // activity runs 08:00–10:00 and the current one runs 12:00–15:00. The away wait is
              // 12:00−10:00 = 7,200,000 ms and the round trip is 15:00−08:00 = 25,200,000 ms. A
              // start at home sets only the home wait, using the same gap.
              if (previousActivity != null && !currActivity.getStartNodeId().equals(pilotHomeId)) {
                Long awayPitstopWaitTime =
                    currActivity.getStartTime().getMillis() - previousActivity.getEndTime()
                        .getMillis();
                activityList.get(i).setAwayPitstopWaitTime(awayPitstopWaitTime);
                Long roundTripTime =
                    currActivity.getEndTime().getMillis() - previousActivity.getStartTime()
                        .getMillis();
                activityList.get(i).setHomeReturnTime(roundTripTime);
              } else {
                if (previousActivity != null) {
                  Long homeWaitTime =
                      currActivity.getStartTime().getMillis() - previousActivity.getEndTime()
                          .getMillis();
                  activityList.get(i).setHomeWaitTime(homeWaitTime);
                }
              }
            }
            dummyPilotActivities.addAll(activityList);
          }

          // Saved only after the wait and return times are set, so the stored rows carry them.
          dummyPilotActivitySQLRepository.saveAll(dummyPilotActivities);
          // Flattens the per-key plan lists into one list for saving and reporting.
          simulatedPilotActivityPlanMap.forEach((x,y) -> simulatedPilotActivityPlans.addAll(y));
          simulatedPilotActivityPlanService.save(simulatedPilotActivityPlans);

          SXSSFWorkbook wb = new SXSSFWorkbook();
          SXSSFWorkbook wb2 = new SXSSFWorkbook();

          GenericReportGeneratorImpl
              .write(wb.createSheet("PRP Output"), DummyPilotActivity.class, dummyPilotActivities);
          GenericReportGeneratorImpl
              .write(wb2.createSheet("Simulated Plans"), SimulatedPilotActivityPlan.class, simulatedPilotActivityPlans);

          // A null or empty list is replaced by a new one. Two fixed recipients are then appended
          // in every case.
          if(CollectionUtils.isEmpty(recipients)) recipients = new ArrayList<>();
          recipients.add("analyst.one@mail.example");
          recipients.add("analyst.two@mail.example");

          // runId is parsed as a Long here. A non-numeric id throws to the outer catch, after the
          // activities and plans have already been saved.
          saveWorkBookToS3(wb,Long.valueOf(runId),year,month,comments,"pilot_activity");
          saveWorkBookToS3(wb2,Long.valueOf(runId),year,month,comments,"pilot_activity_plan");

          // A streamed workbook can be written only once, so the mailed copies are built anew.
          wb = new SXSSFWorkbook();
          wb2 = new SXSSFWorkbook();
          GenericReportGeneratorImpl
              .write(wb.createSheet("PRP Output"), DummyPilotActivity.class, dummyPilotActivities);
          GenericReportGeneratorImpl
              .write(wb2.createSheet("Simulated Plans"), SimulatedPilotActivityPlan.class, simulatedPilotActivityPlans);

          // The file names join runId and comments with nothing between them.
          String fileName = ExcelUtils.writeToFile(wb, "activity_runId_" + runId+comments);
          String fileName2 = ExcelUtils.writeToFile(wb2, "plan_runId_" + runId+comments);

          File f1 = new File(fileName);
          filesCreated.add(fileName);

          File f2 = new File(fileName2);
          filesCreated.add(fileName2);

          // One mail per workbook, each with the same subject and body.
          emailService.sendMail(recipients,"Pilot hiring report-RunId : "+runId,comments+"\nPFA",f1);
          emailService.sendMail(recipients,"Pilot hiring report-RunId : "+runId,comments+"\nPFA",f2);

        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          // Runs on success or failure: it removes the local report files and reopens the
          // persisted guard.
          filesCreated.forEach(FileUtils::deleteFile);
          primePropertyService.setBoolean(PrimePropertyName.PILOT_HIRING_STATE, Boolean.FALSE);
        }
      }
    }catch (Exception e){
      log.error("Exception e {}",e);
    } finally{
      // Releases the in-memory guard however the run ended.
      locked=false;
    }
    return null;
  }

  /**
   * Builds a run id from the current millis, runId and an optional lane. For example, millis 1000,
   * runId "42" and lane 7 give "1000-42-7". It then feeds each slot's trackings to the algorithm.
   * The state maps passed in and created here accumulate across all slots, and the hired pilots
   * map is returned.
   */
  public Map<NodeDto, List<PilotStateDTO>> run(SimulationType simulationType,String runId, int slotInterval,
                                                  DateTime startDate, int days, Long laneId,Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap, Boolean starving
                                                  ,Map<Long, List<VehicleNodeTrackingDto>> trackingIdOrderedNodesListMap,Map<Long, List<SimulatedPilotActivityPlan>> simulatedPilotActivityPlanMap){

    String thisRunId =String.valueOf(DateTime.now().getMillis()) +"-" +runId+ (null != laneId ? "-" + laneId : "");

    List<PilotStateDTO> inputPilotStates = new ArrayList<>();


    Map<VehicleNodeTrackingDTO, List<TripPilotDTO>> inputTrackingMap =
        new HashMap<>();
    Map<NodeDto, List<PilotStateDTO>> hiredPilotsMap = new HashMap<>();
    Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap=new HashMap<>();
    Map<Set<NodeDto>, Map<NodeDto, Long>> sectionWisePilotMap = new HashMap<>();

    DateTime start = startDate;
    // These counters are static on the hiring service and are reset so that numbering starts at 1
    // in every run.
    PilotHiringServiceImpl.hiringNumbers=1L;
    PilotHiringServiceImpl.planKey =1L;
    List<DryRunWOVDTO> dryRunsWOV = new ArrayList<>();
    DateTime startTime = null;
    // The slot count uses integer division. With 2 days and a 6-hour interval there are 2*4 = 8
    // slots. A 5-hour interval gives 2*4 = 8 slots covering 40 hours, not 48. An interval over 24
    // gives no slots, and 0 throws ArithmeticException.
    for (int i = 0; i < days * (24 / slotInterval); i++) {
      System.out.println(
          "Slot " + start.plusHours(i * slotInterval) + " to " + start
              .plusHours((i + 1) * slotInterval));
      List<VehicleNodeTrackingPilotsDTO> inputTrackingPilotList = getInputVNTforHiring(start.plusHours(i*slotInterval),start.plusHours((i+1)*slotInterval),laneId,runId,simulationType);
      // startTime is the start of the first slot that had any tracking. Every later slot passes
      // the same value to the algorithm.
      if(startTime == null && !CollectionUtils.isEmpty(inputTrackingPilotList)) startTime = start.plusHours(i *slotInterval);
      inputTrackingPilotList.forEach(x -> inputTrackingMap.put(x.getTracking(),x.getPilots()));
      // This fills the caller's map of tracking id to ordered nodes. It is the only way those
      // nodes leave this method.
      inputTrackingPilotList.forEach(x -> trackingIdOrderedNodesListMap.put(x.getTracking().getId(),x.getTracking().getOrderedNodes()));
      List<VehicleNodeTrackingDTO> inputTrackingList = new ArrayList<>();
      inputTrackingPilotList.forEach(x -> inputTrackingList.add(x.getTracking()));
      // The same pilot states, hired pilots, activity maps and dry-run list are passed on every
      // slot, so allocations in one slot see the state left by earlier ones.
      algoService.run(inputTrackingList, inputTrackingMap, inputPilotStates, SimulatorMode.HIRING,
              start.plusHours(i*slotInterval), hiredPilotsMap, pilotDummyActivityMap, dryRunsWOV, sectionWisePilotMap,
          dummyPilotActivityMap, thisRunId, starving,simulatedPilotActivityPlanMap, startTime);
    }
    List<AllocatedPilotsDTO> outputTrackings = new ArrayList<>();
    for(VehicleNodeTrackingDTO vnt : inputTrackingMap.keySet()){
      AllocatedPilotsDTO dto = new AllocatedPilotsDTO(vnt.getId(),inputTrackingMap.get(vnt));
      outputTrackings.add(dto);
    }

    // Sums the hired pilots over all parent nodes and prints a per-node count along with the
    // total.
    int finalNumbers = 0;
    for(NodeDto x : hiredPilotsMap.keySet()){
      System.out.println(x.getNodeId()+"-"+x.getNodeType()+":"+hiredPilotsMap.get(x).size());
      finalNumbers+=hiredPilotsMap.get(x).size();
    }
    System.out.println("Total pilots :" + finalNumbers);

    return hiredPilotsMap;
  }

  /**
   * Builds one DummyActivity document and one spreadsheet row per pilot key, using the hired pilot
   * states and the dry runs done without a vehicle. Every key of pilotDummyActivityMap is expected
   * to be a hired pilot id, because the row construction dereferences its state.
   */
  public void logDummyActivityInDB(String thisRunId,
      Map<NodeDto, List<PilotStateDTO>> hiredPilotsMap,
      Map<Long, List<VehicleNodeTrackingPilotRoleDTO>> pilotDummyActivityMap, List<DryRunWOVDTO> dryRunsWOV, SXSSFWorkbook wb, Long laneId,
      Map<Set<NodeDto>, Map<NodeDto, Long>> sectionWisePilotMap) {

    List<PilotStateDTO> pilotStateDTOs = new ArrayList<>();
    for(Map.Entry<NodeDto, List<PilotStateDTO>> e : hiredPilotsMap.entrySet()) {
      pilotStateDTOs.addAll(e.getValue());
    }

    // Collectors.toMap throws IllegalStateException if two hired pilot states share an id.
    Map<Long,PilotStateDTO> pilotStateDTOMap = pilotStateDTOs.stream().collect(
        Collectors.toMap(x -> x.getId(), x -> x));

    List<DummyActivity> dummyActivities = new ArrayList<>();
    Map<Long, List<DryRunWOVDTO>> dryRunMap = new HashMap<>();
    // Groups dry runs without a vehicle by pilot id, in their list order.
    for(DryRunWOVDTO x : dryRunsWOV) {
      if(!dryRunMap.containsKey(x.getPilotId())) dryRunMap.put(x.getPilotId(), new ArrayList<>());
      dryRunMap.get(x.getPilotId()).add(x);
    }
    List<PilotHiringOutput> excelRecords = new ArrayList<>();

    for(Map.Entry<Long, List<VehicleNodeTrackingPilotRoleDTO>> entry : pilotDummyActivityMap.entrySet()){
      dummyActivities.add(new DummyActivity(thisRunId, pilotStateDTOMap.get(entry.getKey()), entry.getValue(), dryRunMap.get(entry.getKey())));
      List<VehicleNodeTrackingPilotRoleDTO> x = entry.getValue();
      int dryRunCount = 0;
      int drivingTripCount = 0;
      int dryRunWOVCount = 0;
      String dryRuns = "";
      String drivingTrips = "";
      String dryRunWOV = "";
      for(VehicleNodeTrackingPilotRoleDTO x1 : x){
        // Only the DRY_RUN role counts as a dry run; every other role is counted as a driving
        // trip.
        if(x1.getRole() == PilotRole.DRY_RUN){
          dryRunCount++;
          // Each entry reads lane-from->to(etd->eta)|, with -CWH after a client-warehouse node.
          // For example, lane 12 from node 5 to warehouse 9 gives "12-5-> 9-CWH(etd->eta)| ".
          dryRuns+=(x1.getTracking().getLaneId() + "-" + x1.getTracking().getNode().getNodeId() + (x1.getTracking().getNode().getNodeType()== NodeType.CLIENT_WAREHOUSE? "-CWH":"") + "-> " + x1.getTracking().getNextTracking().getNode().getNodeId()+ (x1.getTracking().getNextTracking().getNode().getNodeType()== NodeType.CLIENT_WAREHOUSE? "-CWH":"")+ "(" +  x1.getTracking().getEtd() + "->" +x1.getTracking().getNextTracking().getEta() +  ")| ");
        }else{
          drivingTripCount++;
          drivingTrips+=(x1.getTracking().getLaneId() + "-" +  x1.getTracking().getNode().getNodeId()+ (x1.getTracking().getNode().getNodeType()== NodeType.CLIENT_WAREHOUSE? "-CWH":"") + "-> " + x1.getTracking().getNextTracking().getNode().getNodeId()+ (x1.getTracking().getNextTracking().getNode().getNodeType()== NodeType.CLIENT_WAREHOUSE? "-CWH":"")+ "(" +  x1.getTracking().getEtd() + "->" +x1.getTracking().getNextTracking().getEta() +  ")| ");
        }
      }
      // A pilot with no dry runs without a vehicle keeps a count of 0 and an empty string.
      if(dryRunMap.containsKey(entry.getKey())) {
        for (DryRunWOVDTO x1 : dryRunMap.get(entry.getKey())) {
          dryRunWOVCount++;
          dryRunWOV += x1.getFromNode().getNodeId() + (x1.getFromNode().getNodeType()== NodeType.CLIENT_WAREHOUSE? "-CWH":"") + "-> " + x1.getToNode().getNodeId() + (x1.getToNode().getNodeType()== NodeType.CLIENT_WAREHOUSE? "-CWH":"")+ "(" + x1.getStartTime() + ")| ";
        }
      }
      // The total trip count is the size of the role list, so it equals driving trips plus dry
      // runs.
      PilotHiringOutput out = new PilotHiringOutput(entry.getKey(),pilotStateDTOMap.get(entry.getKey()).getParentNode().getNodeId(),x.size(),drivingTripCount,drivingTrips,dryRunCount,dryRuns,dryRunWOVCount,dryRunWOV);
      excelRecords.add(out);
    }

    // The sheet is named from the lane id, so a null lane gives "Lanenull". POI rejects a second
    // sheet with the same name in one workbook.
    GenericReportGeneratorImpl.write(wb.createSheet("Lane" + laneId), PilotHiringOutput.class, excelRecords);
    dummyActivityRepository.saveAll(dummyActivities);
  }

  /**
   * Fetches the raw trackings for the window, keeps those that pass filterTheTrackings, converts
   * them, and pairs each with an empty pilot list for the algorithm to fill.
   */
  public List<VehicleNodeTrackingPilotsDTO>  getInputVNTforHiring(DateTime start, DateTime end, Long laneId, String runId, SimulationType simulationType){
    List<VehicleNodeTrackingPilotsDTO> inputTrackingsWithPilots = new ArrayList<>();
    List<VehicleNodeTrackingDTO> trackings = convertToTrackingDTO(filterTheTrackings(simulatorInternalService.getInputTrackingForHiringModelList(start, end,laneId,runId,simulationType)));
    System.out.println("Total VNT after filter:" + trackings.size());
    for(VehicleNodeTrackingDTO x : trackings){
      inputTrackingsWithPilots.add(new VehicleNodeTrackingPilotsDTO(x,new ArrayList<>()));
    }
    return inputTrackingsWithPilots;
  }

  /**
   * Copies each raw record into a tracking DTO with its next and previous legs, ordered nodes,
   * double-driver flag and pilot cap. The static caches it uses are loaded on the first call only.
   */
  public List<VehicleNodeTrackingDTO> convertToTrackingDTO(List<CustomVehicleNodeTrackingDto> rawData){

    if(null==ddPairs) {
      ddPairs = doubleDriverService.getDoubleDriverPairMap();
    }

    if(null==vehicleMap) {
      vehicleMap = simulatorInternalService.getVehicleNumberVehicleMap();
    }

    if(null==clientWarehouseMap) {
      clientWarehouseMap = clientWarehouseService.getAllClientWarehouseMap();
    }

    List<VehicleNodeTrackingDTO> processedData = new ArrayList<>();
    // Unlike the static caches, the vehicle-type properties are fetched again on every call.
    Map<String, VehicleTypeDependentPropertiesV1Dto> vehicleTypeDependentPropertiesV1DtoMap = vehicleTypeService.getVehicleTypeToDependentPropsMap();
    for(CustomVehicleNodeTrackingDto cvnt : rawData){
      // Records without a next leg are dropped, because the double-driver check below needs the
      // next node. This also means the next-leg check that follows always passes.
      if(null==cvnt.getNextTrackingDto())
        continue;




      VehicleNodeTrackingDto ct = cvnt.getCurrentTrackingDto();
      VehicleNodeTrackingDTO vnt = new VehicleNodeTrackingDTO(ct.getId(),ct.getNode(),ct.getEta(),ct.getEtd(),ct.getLaneId(),ct.getClientCode());
      if(null!=cvnt.getNextTrackingDto()){
        VehicleNodeTrackingDto nt = cvnt.getNextTrackingDto();
        vnt.setNextTracking(new VehicleNodeTrackingDTO(nt.getId(),nt.getNode(),nt.getEta(),nt.getEtd(),nt.getLaneId(),nt.getClientCode()));
      }
      if(null!=cvnt.getPreviousTrackingDto()){
        VehicleNodeTrackingDto pt = cvnt.getPreviousTrackingDto();
        vnt.setPreviousTracking(new VehicleNodeTrackingDTO(pt.getId(),pt.getNode(),pt.getEta(),pt.getEtd(),pt.getLaneId(),pt.getClientCode()));
      }
      vnt.setOrderedNodes(cvnt.getOrderedNodes());
      vnt.setDoubleDriverRoute(doubleDriverService.isDoubleDriverRequired(ddPairs,cvnt.getCurrentTrackingDto().getNode(),cvnt.getNextTrackingDto().getNode(),cvnt, vehicleMap, clientWarehouseMap, SimulatorMode.HIRING.name()));
      vnt.setMaxPilots(getMaxPilots(cvnt,vehicleMap,vehicleTypeDependentPropertiesV1DtoMap));
      processedData.add(vnt);
    }

    return processedData;

  }

  /**
   * Starts from a cap of 5 and replaces it only when both the vehicle number and its type are
   * found in the maps. For example, an unknown vehicle keeps 5. Any exception is logged and the
   * current cap is returned.
   */
  private int getMaxPilots(CustomVehicleNodeTrackingDto currTracking, Map<String, Vehicle> vehicleMap, Map<String, VehicleTypeDependentPropertiesV1Dto> vehicleTypeDependentPropertiesV1DtoMap) {
    int maxAllowedpilots = 5;
    try {
      if (null != currTracking && null != currTracking.getCurrentTrackingDto()
          && vehicleMap.containsKey(currTracking.getCurrentTrackingDto().getVehicleNumber())) {
        String vehicleType =
            vehicleMap.get(currTracking.getCurrentTrackingDto().getVehicleNumber()).getVehicleType();

        if (vehicleTypeDependentPropertiesV1DtoMap.containsKey(vehicleType)) {
          maxAllowedpilots = vehicleTypeDependentPropertiesV1DtoMap.get(vehicleType)
              .getMaxAllowedpilots();
        }
      }
    }catch (Exception e){
      log.error("max allowed pilots error {}", e.getMessage());
    }
    return maxAllowedpilots;
  }

  /**
   * Keeps only trackings whose current node is a PITSTOP and that are not at their last stop. For
   * example, stop 3 of a maximum of 3 is dropped, while stop 2 of 3 is kept.
   */
  private List<CustomVehicleNodeTrackingDto> filterTheTrackings(List<CustomVehicleNodeTrackingDto> allTrackingsWithEtdBetween) {
    List<CustomVehicleNodeTrackingDto> tmpTrackings = new ArrayList<>();

    // Called for its effect of building the autoAllocationNodes cache; the returned list is not
    // used in this method.
    getNodeList();
    for(CustomVehicleNodeTrackingDto tmpDto : allTrackingsWithEtdBetween) {
      if(tmpDto.getCurrentTrackingDto().getNode().getNodeType() == NodeType.PITSTOP) {
        tmpTrackings.add(tmpDto);
      }
    }
    //Add trackings where currDto Sequence is not equal to max sequence
    List<CustomVehicleNodeTrackingDto> finalTrackings = new ArrayList<>();
    for(CustomVehicleNodeTrackingDto dto: tmpTrackings) {
      VehicleNodeTrackingDto currDto = dto.getCurrentTrackingDto();
      if(currDto.getStopSequence().equals(currDto.getMaxSequence()))
        continue;
      finalTrackings.add(dto);
    }
    return finalTrackings;
  }

  /**
   * Active real hubs plus the nodes allowed for a dry run without a vehicle are combined, and any
   * whose display name appears in the comma-separated AUTO_ALLOCATION_HUB_LIST property is
   * removed. The result is cached statically, so property changes after the first call are
   * ignored.
   */
  public List<NodeDto> getNodeList() {
    if(null != autoAllocationNodes) return autoAllocationNodes;
    List<String> removeFromHubList = null;

    PrimeProperty property =
        primePropertyService.getProperty(PrimePropertyName.AUTO_ALLOCATION_HUB_LIST);
    List<NodeDto> allHubs = hubService.getAllActiveRealHubs().stream()
        .map(x -> new NodeDto(x)).collect(Collectors.toList());

    if (null != property) {
      String hubs = property.getVariableValue();
      if (hubs != null) {
        // The split does not trim entries. With a property of "A, B", " B" (leading space) must
        // match a display name exactly.
        removeFromHubList = Arrays.asList(hubs.split(","));
      }
    }

    List<NodeDto> dryRunWOVNodes = getDryRunWithoutVehicleAllowedNodes();
    // These nodes are added before filtering, so the exclusion list can remove them as well.
    allHubs.addAll(dryRunWOVNodes);

    List<String> finalRemoveFromHubList = removeFromHubList;
    List<NodeDto> nodeList = null;
    // With no property, or a null value, every hub and dry-run node is kept.
    if(CollectionUtils.isEmpty(finalRemoveFromHubList))
      nodeList = allHubs;
    else
      nodeList = allHubs.stream().filter(x -> !finalRemoveFromHubList.contains(x.getDisplayName()))
        .collect(Collectors.toList());


    autoAllocationNodes = nodeList;
    return autoAllocationNodes;
  }

  /**
   * Returns an empty list unless ENABLE_CWH_CHANGEOVER is true. In that case it returns the client
   * warehouses of a single fixed client code as nodes.
   */
  public List<NodeDto> getDryRunWithoutVehicleAllowedNodes() {
    List<NodeDto> dryRunWOVNodes = new ArrayList<>();
    boolean enableCWHChangeOver = primePropertyService.getBoolean(PrimePropertyName.ENABLE_CWH_CHANGEOVER, false);
    if(enableCWHChangeOver){
      List<ClientWarehouse> mtrfList =
          clientWarehouseService.getAllWareHouseForClient("MTRF");
      List<NodeDto> mtrfNodes = mtrfList.stream().map(x -> new NodeDto(x)).collect(
          Collectors.toList());
      dryRunWOVNodes.addAll(mtrfNodes);
    }

    return dryRunWOVNodes;
  }

  /**
   * Writes the workbook under name + ".xlsx", reads it back into memory as a multipart file typed
   * "text/plain", and uploads it. The local file is removed in the finally, whether or not the
   * upload succeeds.
   */
  @Override
  public void saveWorkBookToS3(SXSSFWorkbook workbook, Long runId, Integer year, Integer month,
      String comments,String name) {
    String fileName = "";
    try {
      String appendedName = name + ".xlsx";
      fileName = ExcelUtils.writeToFile(workbook, appendedName);
      File file = new File(fileName);
      MultipartFile result;
      // The stream is closed before the upload starts, and the bytes are already held in memory.
      try (FileInputStream inputStream = new FileInputStream(file)) {
        result = new MockMultipartFile(appendedName,
            appendedName, "text/plain", IOUtils.toByteArray(inputStream));
      }
      uploadFileToS3(result, year, month, runId,comments);
    } catch (IOException e) {
      // An IOException is logged but not rethrown, so callers such as run continue to the next
      // step.
      log.error("Exception occurred while converting workbook to file", e);
    } finally {
      FileUtils.deleteFile(fileName);
    }
  }

  /**
   * Uploads to the folder year/month/runId_comments. For example, run 42 with comments "x" goes to
   * year/month/42_x. Month is not zero-padded, so 3 gives "3", and a null year or month appears as
   * "null".
   */
  @Override
  public void uploadFileToS3(MultipartFile inputFile, Integer year, Integer month, Long runId,
      String comments) {
    log.info("Uploading to S3 bucket");
    String folderName = year + "/" + month + "/" + runId+"_"+comments;
    // All three failure types are logged and swallowed, so callers cannot tell from this method
    // whether the upload succeeded.
    try {
      s3Service.uploadFile(awsBaseURL, bucketName, s3AccessKey, s3SecretKey, folderName,
          inputFile);
    } catch (S3UploadException e) {
      log.error("Exception while uploading file", e);
    }catch (S3Error s3Error) {
      log.error("Exception while connecting to S3", s3Error);
    }catch(IOException e){
      log.error("Exception occurred", e);
    }
  }
}
