/*
 * Checks the limits and status rules of CompassIntegrationServiceImpl: batch and page sizes, the
 * by-ids cap, the 401 retry, and the status each answer sets. Rows are saved straight into the
 * repository rather than generated, then pushed. Call sizes are read from the Compass host and
 * page sizes from a proxy around the repository. Per-test answers come from a
 * MockRestServiceServer bound to the shared RestTemplate. The @After method restores the real
 * request factory and repository, so a test that swaps either does not leak into the next one.
 */
package com.dortavik.prime.compassintegration.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.dortavik.prime.compassintegration.core.dto.CompassIntegrationResponseDTO;
import com.dortavik.prime.compassintegration.core.enums.CompassAcknowledgementStatus;
import com.dortavik.prime.compassintegration.core.enums.CompassEntityType;
import com.dortavik.prime.compassintegration.core.exceptions.PrimeException;
import com.dortavik.prime.compassintegration.core.model.mongo.CompassRequest;
import com.dortavik.prime.compassintegration.core.repository.mongo.CompassRequestRepository;
import com.dortavik.prime.compassintegration.core.restclient.PrimeResponseException;
import com.dortavik.prime.compassintegration.core.restclient.PrimeResponseStatus;
import com.dortavik.prime.compassintegration.core.restclient.RestClient;
import com.dortavik.prime.compassintegration.core.service.impl.CompassIntegrationServiceImpl;
import com.dortavik.prime.compassintegration.example.ExampleConfig;
import com.dortavik.prime.compassintegration.example.ExampleHosts;

import java.lang.reflect.Proxy;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * The rules the jobs rest on: batch size 500, page size 5000, the by-ids cap, RestClient's one
 * retry on 401, and the status each Compass answer sets (answers from a mock of the Compass
 * server where the answer itself is the subject).
 */
public class CompassRulesTest {

    /**
     * The delete test relies on no processor being registered for this type in the example config.
     */
    private static final CompassEntityType TYPE = CompassEntityType.PILOT_TEMP_PAYOUT_EXPENSE;
    private static final String CODE = TYPE.getEntityCode();

    private static ExampleHosts hosts;
    private static AnnotationConfigApplicationContext context;
    private static CompassIntegrationServiceImpl service;
    private static CompassRequestRepository repository;
    private static RestTemplate restTemplate;
    /**
     * MockRestServiceServer.bindTo replaces the RestTemplate's request factory, so the real one is
     * kept here to be put back after each test.
     */
    private static ClientHttpRequestFactory realRequestFactory;
    private static String pushUrl;
    private static String statusUrl;

    @BeforeClass
    public static void startHostsAndLibrary() throws Exception {
        // A limit of 100000 records per call keeps timeouts out of these tests unless a mock
        // answers.
        hosts = ExampleHosts.start(100000, YearMonth.of(2024, 6));
        context = new AnnotationConfigApplicationContext(ExampleConfig.class);
        service = context.getBean(CompassIntegrationServiceImpl.class);
        repository = context.getBean(CompassRequestRepository.class);
        restTemplate = context.getBean("compassIntegrationRestTemplate", RestTemplate.class);
        realRequestFactory = restTemplate.getRequestFactory();
        // These URLs must equal the ones RestClient calls, or the requestTo expectations fail.
        pushUrl = hosts.compass.getUrl() + "/compass/records";
        statusUrl = hosts.compass.getUrl() + "/compass/records/status/" + CODE;
    }

    @AfterClass
    public static void stop() {
        context.close();
        hosts.close();
    }

    @Before
    public void emptyStore() {
        repository.deleteAll();
    }

    @After
    public void realCompass() {
        restTemplate.setRequestFactory(realRequestFactory);
        // Undoes the repository proxy set in pushReadsPagesOf5000.
        ReflectionTestUtils.setField(service, "compassRequestRepository", repository);
    }

    private static List<String> saveRows(final int count) {
        final List<CompassRequest> rows = IntStream.range(0, count).mapToObj(i -> {
            final Map<String, Object> values = new HashMap<>();
            values.put("amount", 100);
            values.put("costCentre", "CC");
            values.put("period", "2024-06");
            // Row codes R00000, R00001 and so on are unique within one call. The rows are saved
            // active, which the finder used by stored requires.
            return CompassRequest.getNewCompassRequest(CODE, String.format("R%05d", i), values);
        }).collect(Collectors.toList());
        repository.saveAll(rows);
        return rows.stream().map(CompassRequest::getEntityRowCode).collect(Collectors.toList());
    }

    private static CompassRequest stored(final String rowCode) {
        return repository.findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(CODE,
            Collections.singletonList(rowCode)).get(0);
    }

    @Test
    public void pushSendsBatchesOf500() {
        saveRows(1100);
        // The Compass host is shared across tests, so only call sizes recorded after this point
        // belong to this test.
        final int callsBefore = hosts.compass.getPushCallSizes().size();
        assertEquals(Long.valueOf(1100), service.pushExistingCompassData(Collections.singletonList(TYPE)));
        final List<Integer> calls = hosts.compass.getPushCallSizes();
        // 1100 rows go out as 500 + 500 + 100.
        assertEquals(Arrays.asList(500, 500, 100), calls.subList(callsBefore, calls.size()));
    }

    @Test
    public void pushReadsPagesOf5000() {
        saveRows(5300);
        final List<Integer> pages = new ArrayList<>();
        // The proxy passes each call to the real repository and records the size of each
        // findTop5000ByEntityCodeAndStatusIn result. The service's private field is swapped by
        // reflection.
        ReflectionTestUtils.setField(service, "compassRequestRepository",
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CompassRequestRepository.class},
                (proxy, method, args) -> {
                    final Object result = method.invoke(repository, args);
                    if (method.getName().startsWith("findTop5000ByEntityCodeAndStatusIn")) {
                        pages.add(((List<?>) result).size());
                    }
                    return result;
                }));
        assertEquals(Long.valueOf(5300), service.pushExistingCompassData(Collections.singletonList(TYPE)));
        // 5300 rows are read as 5000 and then 300, and a third, empty page ends the reading.
        assertEquals(Arrays.asList(5000, 300, 0), pages);
    }

    @Test(expected = PrimeException.class)
    public void pushByIdsTakesAtMost10000Ids() {
        service.pushExistingCompassData(TYPE, IntStream.range(0, 10001).mapToObj(String::valueOf)
            .collect(Collectors.toList()));
    }

    /** No processor is registered for this type here, so its delete records cannot be built. */
    @Test(expected = PrimeException.class)
    public void deleteFailsWhenItsRecordsCannotBeBuilt() {
        service.generateCompassDataOnDelete(TYPE, saveRows(2));
    }

    @Test
    public void restClientRetriesOnceOn401WithAFreshToken() {
        final RestClient restClient = context.getBean(RestClient.class);
        final ParameterizedTypeReference<CompassIntegrationResponseDTO> type =
            new ParameterizedTypeReference<CompassIntegrationResponseDTO>() { };
        // Expectations are consumed in the order declared.
        MockRestServiceServer compass = MockRestServiceServer.bindTo(restTemplate).build();
        compass.expect(requestTo(pushUrl)).andRespond(withStatus(HttpStatus.UNAUTHORIZED));
        compass.expect(requestTo(pushUrl)).andRespond(withSuccess("{\"response\":[]}", MediaType.APPLICATION_JSON));
        // The SSO counter is shared, so the check is on the increase, not the absolute value.
        final int tokensBefore = hosts.sso.getTokenRequests();
        assertNotNull(restClient.postWithLogsDisabled(pushUrl, null, Collections.emptyList(), type, true, true));
        compass.verify();
        // token for the call, refresh after the 401, token for the retry
        assertEquals(tokensBefore + 3, hosts.sso.getTokenRequests());

        compass = MockRestServiceServer.bindTo(restTemplate).build();
        // Both the first call and its single retry get 401, so there is no third call and the
        // failure carries code 401.
        compass.expect(times(2), requestTo(pushUrl)).andRespond(withStatus(HttpStatus.UNAUTHORIZED));
        try {
            restClient.postWithLogsDisabled(pushUrl, null, Collections.emptyList(), type, true, true);
            fail("a second 401 must fail");
        } catch (PrimeResponseException e) {
            assertEquals(Integer.valueOf(PrimeResponseStatus.MICROSERVICE_AUTHORIZATION_ERROR.getErrorCode()),
                e.getAppErrorCode());
        }
        compass.verify();
    }

    @Test
    public void eachAnswerSetsItsStatus() {
        // Rows 0 to 4 go in one call answered per record. Rows 5, 6 and 7 go one per call, so each
        // whole-call error hits exactly one row.
        final List<String> rows = saveRows(8);
        final MockRestServiceServer compass = MockRestServiceServer.bindTo(restTemplate).build();
        // per-record answers: consumed, 400, 502, 404, 500
        compass.expect(requestTo(pushUrl)).andRespond(withSuccess("{\"response\":["
            + ack(rows.get(0), true, 200) + "," + ack(rows.get(1), false, 400) + ","
            + ack(rows.get(2), false, 502) + "," + ack(rows.get(3), false, 404) + ","
            + ack(rows.get(4), false, 500) + "]}", MediaType.APPLICATION_JSON));
        // whole-call answers: 400, 504, 500
        compass.expect(requestTo(pushUrl)).andRespond(withStatus(HttpStatus.BAD_REQUEST));
        compass.expect(requestTo(pushUrl)).andRespond(withStatus(HttpStatus.GATEWAY_TIMEOUT));
        compass.expect(requestTo(pushUrl)).andRespond(withStatus(HttpStatus.INTERNAL_SERVER_ERROR));
        // the re-check asks only about the row whose call timed out
        compass.expect(requestTo(statusUrl)).andExpect(content().string("[\"" + rows.get(6) + "\"]"))
            .andRespond(withSuccess("{\"response\":[{\"entityRowCode\":\"" + rows.get(6)
                + "\",\"consumed\":true}]}", MediaType.APPLICATION_JSON));

        service.pushExistingCompassData(TYPE, rows.subList(0, 5));
        for (int i = 5; i < 8; i++) {
            service.pushExistingCompassData(TYPE, rows.subList(i, i + 1));
        }
        assertStatus(rows.get(0), CompassAcknowledgementStatus.SUCCESS, 200);
        // Per-record 400 and 502 answers give INVALID; 404 and 500 give FAILED.
        assertStatus(rows.get(1), CompassAcknowledgementStatus.INVALID, 400);
        assertStatus(rows.get(2), CompassAcknowledgementStatus.INVALID, 502);
        assertStatus(rows.get(3), CompassAcknowledgementStatus.FAILED, 404);
        assertStatus(rows.get(4), CompassAcknowledgementStatus.FAILED, 500);
        // A whole-call 400 is stored as INVALID with code 502; a 504 or 500 gives FAILED with that
        // code.
        assertStatus(rows.get(5), CompassAcknowledgementStatus.INVALID, 502);
        assertStatus(rows.get(6), CompassAcknowledgementStatus.FAILED, 504);
        assertStatus(rows.get(7), CompassAcknowledgementStatus.FAILED, 500);

        // Only the 504 row is re-checked and counted. The row that failed with 500 stays as it
        // was.
        assertEquals(Long.valueOf(1), service.updateStatusForFailedFromCompass(Collections.singletonList(TYPE)));
        compass.verify();
        assertStatus(rows.get(6), CompassAcknowledgementStatus.SUCCESS, 200);
        assertStatus(rows.get(7), CompassAcknowledgementStatus.FAILED, 500);
    }

    private static String ack(final String rowCode, final boolean consumed, final int code) {
        // Builds one per-record answer in the shape the push response parses.
        return String.format("{\"entityCode\":\"%s\",\"entityRowCode\":\"%s\",\"consumed\":%s,\"appErrorCode\":%d}",
            CODE, rowCode, consumed, code);
    }

    private static void assertStatus(final String rowCode, final CompassAcknowledgementStatus status, final int code) {
        final CompassRequest row = stored(rowCode);
        // The row code is the assertion message, so a failure names the row.
        assertEquals(rowCode, status, row.getStatus());
        assertEquals(rowCode, Integer.valueOf(code), row.getAppErrorCode());
    }
}
