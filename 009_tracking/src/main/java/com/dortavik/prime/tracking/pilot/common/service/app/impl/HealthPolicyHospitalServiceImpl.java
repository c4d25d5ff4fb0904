/*
 * Serves hospitals covered by a health policy in two ways. It lists active hospitals by distance
 * from the session pilot's current hub, and it updates the stored hospital list from an uploaded
 * spreadsheet. The read path loads the pilot from the session, finds the hub's coordinates,
 * computes a Haversine distance to each active hospital, and builds a titled nearby view capped at
 * 30 entries. The upload path reads the first sheet into DTOs, geocodes each row, merges rows with
 * stored entities by id, can deactivate stored hospitals missing from the upload, and writes
 * everything in one saveAll.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.dto.app.HealthPolicyHospitalDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.NearbyContentDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.NearbyContentListDTO;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ContentKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.engagement.ViewType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.HealthPolicyHospitals;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.PolicyBenefits;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement.HealthPolicyHospitalRepository;
import com.dortavik.prime.tracking.pilot.common.service.GoogleMapUtils;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.app.HealthPolicyHospitalService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PolicyBenefitsService;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelReadErrorWrapper;
import com.dortavik.prime.tracking.pilot.common.util.excel.GenericReportReaderImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class HealthPolicyHospitalServiceImpl implements HealthPolicyHospitalService {

    private static final Logger log = LoggerFactory.getLogger(HealthPolicyHospitalServiceImpl.class);

    @Autowired
    private HealthPolicyHospitalRepository healthPolicyHospitalRepository;

    @Autowired
    private PilotAppSessionService pilotAppSessionService;

    @Autowired
    private PolicyBenefitsService policyBenefitsService;

    @Autowired
    private HubService hubService;

    @Autowired
    private GoogleMapUtils googleMapUtils;

    /**
     * Concatenated as text into the upload log messages rather than passed to slf4j as a marker
     * argument.
     */
    private static Marker marker = MarkerFactory.getMarker("HEALTH POLICY HOSPITAL LIST ");

    /**
     * Returns null when the session pilot cannot be resolved. The pilot's current location is used
     * as a hub code in two places: to find the hub's coordinates and to fill the title
     * placeholder.
     */
    @Override
    public NearbyContentListDTO getNearestHospitals(Long benefitId, Long policyId, String language) {
        NearbyContentListDTO hospitalView = new NearbyContentListDTO();
        List<HealthPolicyHospitals> allHospitals = healthPolicyHospitalRepository.findByIsActiveIsTrue();
        List<NearbyContentDTO> hospitals = new ArrayList<>();
        User user;
        try {
            user = pilotAppSessionService.getSessionPilot();
        } catch (Exception e) {
            log.error("Invalid access token");
            return null;
        }
        String parentHub = user.getCurrentLocation();
        Hub hub = hubService.findByHubCode(parentHub);
        Double latitude = hub.getLatitude();
        Double longitude = hub.getLongitude();
        allHospitals.forEach(x -> {
            NearbyContentDTO nearbyContentDTO = new NearbyContentDTO(
                    x);
            Double distance = HaversineDistance.distanceInKilometers(
                    latitude, longitude, x.getLatitude(), x.getLongitude());
            // Rounds to one decimal place: 3.46 km becomes 34.6, Math.round gives 35, and dividing
            // by 10.0 yields 3.5.
            nearbyContentDTO.setDistanceInKms(Math.round(distance * 10.0) / 10.0);
            hospitals.add(nearbyContentDTO);
        });
        // Sorts ascending by rounded distance, so 3.5 comes before 12.0. List.sort is stable, so
        // ties keep the order the repository returned.
        hospitals.sort(Comparator.comparing(NearbyContentDTO::getDistanceInKms));
        hospitalView.setViewType(ViewType.NEARBY_LIST);
        hospitalView.setKeyword(ContentKeyword.AROGYA_HOSPITAL);
        hospitalView.setBenefitId(benefitId);
        hospitalView.setPolicyId(policyId);
        List<PolicyBenefits> policyBenefits = policyBenefitsService.fetchPolicyBenefits(policyId, benefitId, language);
        // Falls back to English benefits when none exist in the requested language. The title is
        // read from index 0, so at least one benefit must exist in one of the two languages.
        if(CollectionUtils.isEmpty(policyBenefits))
            policyBenefits = policyBenefitsService.fetchPolicyBenefits(policyId, benefitId, "en");
        // String.replace substitutes the hub code for every occurrence of the placeholder, not
        // just the first.
        hospitalView.setTitle(
                policyBenefits.get(0).getTitle().replace("${pitStop}", parentHub));
        // Keeps only the 30 nearest hospitals. subList returns a view over the sorted list, not a
        // copy.
        if (hospitals.size() > 30) {
            List<NearbyContentDTO> nearBy = hospitals.subList(0, 30);
            hospitalView.setList(nearBy);
        } else
            hospitalView.setList(hospitals);
        return hospitalView;
    }

    /**
     * With replaceValues true, a row whose id matches a stored hospital overwrites it, and stored
     * hospitals absent from the upload are deactivated. With false, every row becomes a new entity
     * and nothing is deactivated. An unreadable file ends the call with nothing saved.
     */
    @Override
    public void updateHospitalList(MultipartFile inputFile, Boolean replaceValues) {
        log.info(marker + "Update hospital list called");
        List<HealthPolicyHospitalDTO> inputHospitals = processInputSheet(inputFile);
        if (inputHospitals == null) {
            return;
        }
        // Synchronized because the parallel stream below adds to this list from several threads.
        List<HealthPolicyHospitals> listToSave = Collections.synchronizedList(new ArrayList<>());
        List<HealthPolicyHospitals> existingHospitals = healthPolicyHospitalRepository.findAll();
        Map<Long, HealthPolicyHospitals> existingHospitalMap = existingHospitals.stream().collect(
                Collectors.toMap(HealthPolicyHospitals::getId,
                        x ->
                            x));
        // A row whose geocoding fails is dropped inside the helper and never reaches listToSave.
        inputHospitals.parallelStream().forEach(x -> {
            log.info(marker + "Processed id {}", x.getId());
            HealthPolicyHospitals existingHospital = existingHospitalMap.get(x.getId());
            if(existingHospital != null && replaceValues)
                replaceExistingHospitalEntry(existingHospital, x, listToSave);
            else
                createNewHospitalEntry(x, listToSave);
        });
        if(replaceValues) {
            // Deactivate hospitals whose ids are not among the uploaded rows
            Set<Long> uploadedIds = inputHospitals.stream().map(HealthPolicyHospitalDTO::getId)
                    .collect(Collectors.toSet());
            List<HealthPolicyHospitals> listToDelete = existingHospitals.stream().filter(
                    x -> !uploadedIds.contains(x.getId())).collect(
                    Collectors.toList());
            // Stored hospitals are saved inactive instead of deleted, which is enough to stop
            // getNearestHospitals from listing them.
            listToDelete.forEach(x -> x.setIsActive(Boolean.FALSE));
            listToSave.addAll(listToDelete);
        }
        healthPolicyHospitalRepository.saveAll(listToSave);
    }

    /**
     * Copies cleaned fields onto the given entity and adds it to the shared list only if geocoding
     * succeeds. Text is lowercased and then word-capitalized, so "CITY GENERAL HOSPITAL" becomes
     * "City General Hospital". Address, city and name must be non-null; a null state stays null
     * through StringUtils.lowerCase.
     */
    private void replaceExistingHospitalEntry(HealthPolicyHospitals existingHospital,
            HealthPolicyHospitalDTO inputHospital,
            List<HealthPolicyHospitals> hospitalsUpdated) {
        existingHospital.setAddress(
                WordUtils.capitalize(inputHospital.getAddress().toLowerCase()));
        existingHospital.setCity(WordUtils.capitalize(inputHospital.getCity().toLowerCase()));
        existingHospital.setName(WordUtils.capitalize(inputHospital.getName().toLowerCase()));
        existingHospital.setState(WordUtils.capitalize(StringUtils.lowerCase(inputHospital.getState())));
        existingHospital.setPinCode(inputHospital.getPin());
        LatLng latLng = geoCodeHospitalEntry(inputHospital);
        if (latLng == null) {
            log.error(marker + "Cannot geoCode hospital {} in city {}",
                    inputHospital.getName(), inputHospital.getCity());
            return;
        } else {
            existingHospital.setLatitude(latLng.lat);
            existingHospital.setLongitude(latLng.lng);
        }
        // Set on every successful row, so a hospital deactivated by an earlier upload becomes
        // active again.
        existingHospital.setIsActive(true);
        hospitalsUpdated.add(existingHospital);
    }

    /**
     * New rows go through the same cleaning and geocoding. The uploaded id is not copied onto the
     * new entity.
     */
    private void createNewHospitalEntry(HealthPolicyHospitalDTO inputHospital,
            List<HealthPolicyHospitals> hospitalsUpdated) {
        HealthPolicyHospitals hospitals = new HealthPolicyHospitals();
        replaceExistingHospitalEntry(hospitals, inputHospital, hospitalsUpdated);
    }

    /**
     * Tries the combined address, city and state first and falls back to the pin code alone. A
     * null result means both lookups failed.
     */
    private LatLng geoCodeHospitalEntry(HealthPolicyHospitalDTO inputHospital) {
        LatLng latLng = googleMapUtils.getLatLongFromAddress(
                inputHospital.getAddress() + ", " + inputHospital.getCity() + ", "
                        + inputHospital.getState(), "PRIME_HEALTH_POLICY_SERVICE");
        if (latLng == null) {
            latLng = googleMapUtils.getLatLongFromAddress(inputHospital.getPin(),
                    "PRIME_HEALTH_POLICY_SERVICE");
        }
        return latLng;
    }

    /**
     * Any exception is logged and turns into null, including a missing first row or a row with
     * fewer than six cells.
     */
    private List<HealthPolicyHospitalDTO> processInputSheet(MultipartFile inputFile) {
        List<String> headers = Arrays.asList("id", "name", "address", "state", "city", "pin");
        try (Workbook workbook = WorkbookFactory.create(inputFile.getInputStream())) {
            log.info("inside convertFileToWorkbook");
            Sheet sheet = workbook.getSheetAt(0);
            Row row = sheet.getRow(0);
            // Overwrites the first six cells of row 0 with fixed names, so the reader sees these
            // headers whatever the upload said: column 0 id, 1 name, 2 address, 3 state, 4 city, 5
            // pin.
            for (int i = 0; i < headers.size(); i++) {
                row.getCell(i).setCellValue(headers.get(i));
            }
            List<ExcelReadErrorWrapper> errorList = new ArrayList<>();
            Collection<HealthPolicyHospitalDTO> collection = GenericReportReaderImpl.read(sheet,
                    HealthPolicyHospitalDTO.class, errorList);
            return new ArrayList<>(collection);
        } catch (Exception e) {
            log.error(marker + "Error while processing input file", e);
        }
        return null;
    }
}
