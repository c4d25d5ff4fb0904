/*
 * Looks up clients from the MySQL repository, caching single-client lookups by code or id in
 * clientSpringCache. It maps a client to its business type through its business owner id. It also
 * splits clients into zoom and non-zoom sets. The zoom set comes from a remote property fetched
 * with an internal access token, and its comma-separated client codes are resolved to ids that
 * getAllNonZoomClients removes from the full client list. If that call fails or does not report
 * SUCCESS, three fixed client ids from ClientConstants are used instead.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.dto.ZoomPropertiesResponseDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.tracking.pilot.common.service.ClientService;
import com.dortavik.prime.tracking.pilot.common.service.InternalAccessTokenRedisService;
import com.dortavik.prime.tracking.pilot.common.util.ClientConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ClientServiceImpl implements ClientService {

	private static final Logger log = LoggerFactory.getLogger(ClientServiceImpl.class);
	@Autowired
	ClientMySqlRepository clientMySqlRepository;

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private InternalAccessTokenRedisService internalAccessTokenRedisService;

	@Value("${zoom.backend.url}")
	private String zoomBackedUrl;

	@Override
	@Cacheable(value = "clientSpringCache", key = "{#clientCode}", unless = "#result == null")
	public Client findByClientCode(String clientCode) {
		return clientMySqlRepository.findByCode(clientCode);
	}

	@Override
	@Cacheable(value = "clientSpringCache", key = "{#id}", unless = "#result == null")
	public Client findById(Integer id) {
		// Same cache as findByClientCode but keyed by id; an absent row maps to null and is not
		// cached.
		Optional<Client> optionalClient = clientMySqlRepository.findById(id);
		return optionalClient.isPresent() ? optionalClient.get() : null;
	}

	@Override
	public List<Client> getAllClients() {
		return clientMySqlRepository.findAll();
	}

	@Override
	public Map<String, Client> getClientCodeToClientMap() {
		Map<String, Client> clientMap = new HashMap<>();
		List<Client> allClients = clientMySqlRepository.findAll();
		// Codes are map keys, so if two clients share a code the later one in findAll order
		// replaces the earlier.
		allClients.forEach(client -> {
			Client client1 = clientMap.put(client.getCode(), client);
		});
		return clientMap;
	}

	@Override
	public ClientBusinessType getClientBusinessType(Client client) {
		// A null client and a client without a business owner id both give null.
		if (client == null) {
			return null;
		}
		if (client.getBusinessOwnerId() == null) {
			return null;
		}
		return ClientBusinessType.getClientBusinessTypeFromBusinessOwnerId(client.getBusinessOwnerId());
	}

	@Override
	public ClientBusinessType getClientBusinessType(String clientCode) {
		Client client = findByClientCode(clientCode);
		return getClientBusinessType(client);
	}

	@Override
	public List<Client> getClientsForBusinessType(ClientBusinessType clientBusinessType) {
		// clientBusinessType must be non-null; a type whose owner id is null selects clients with
		// no owner.
		if (clientBusinessType.getBusinessOwnerId() == null) {
			return clientMySqlRepository.findByBusinessOwnerIdIsNull();
		}
		return clientMySqlRepository.findByBusinessOwnerId(clientBusinessType.getBusinessOwnerId());
	}

	@Override
	public List<Client> getAllNonZoomClients() {
		List<Integer> zoomClientsIds = getAllZoomClients();
		log.info("zoomClientsIds {}", zoomClientsIds);
		List<Client> clients = getAllClients();
		// Drops every client whose id appears in the zoom id list, keeping the rest in findAll
		// order.
		clients = clients.stream().filter(client -> !zoomClientsIds.contains(client.getId()))
				.collect(Collectors.toList());
		log.info("clientIds after removing zoom clients {}",
				clients.stream().map(Client::getId).collect(Collectors.toList()));
		return clients;
	}

	@Override
	public List<Integer> getAllZoomClients() {
		try {
			// The path is appended directly, so zoomBackedUrl must end with a slash.
			String url = zoomBackedUrl + "master/zoomproperties/PRIME_RZM_CLIENT_CODE_LIST";
			HttpHeaders headers = new HttpHeaders();
			headers.set("Authorization", internalAccessTokenRedisService.getAccessToken());
			headers.set("newResponse", "true");
			HttpEntity<String> entity = new HttpEntity<>(headers);
			ResponseEntity<ZoomPropertiesResponseDto> response = restTemplate.exchange(url, HttpMethod.GET, entity,
					ZoomPropertiesResponseDto.class);
			ZoomPropertiesResponseDto dto = response.getBody();
			// Any status other than SUCCESS falls to the fixed list below; a null body throws here
			// and reaches the same list through the catch.
			if ("SUCCESS".equals(dto.getStatus())) {
				String clientCodes = dto.getPayload().getVariableValue();
				// Codes are split on commas without trimming, so "A,B" yields A and B but "A, B"
				// yields " B"; codes with no matching client are simply absent from the result.
				List<String> clientCodeList = Arrays.asList(clientCodes.split(","));
				return clientMySqlRepository.findByCodeIn(clientCodeList).stream().map(x -> x.getId())
						.collect(Collectors.toList());
			}
		} catch (Exception e) {
			log.error("Exception occurred while getting zoom client codes", e);
		}

		// Fallback zoom client ids, used on failure or a non-SUCCESS status.
		return Arrays.asList(ClientConstants.RZM, ClientConstants.RZMA, ClientConstants.RZMO);
	}

}
