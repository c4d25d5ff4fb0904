package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.FscDieselMetadata;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.cms.constants.DieselRateSource;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface FscDieselMetadataRepository extends MongoRepository<FscDieselMetadata, String> {

	/**
	 * The metadata of one contract route, or null.
	 */
	FscDieselMetadata findByRouteCode(String routeCode);

	List<FscDieselMetadata> findByContractCode(String contractCode);

	/**
	 * Metadata of the source using one of the cities whose billing rate may change with rates of
	 * these days: derivations affecting all trips, one of the specific days, or one of the base
	 * rate dates.
	 */
	@Query("{ 'source' : ?0, 'cities' : { $in : ?1 }, $or : [ { 'derivation' : { $in : ?2 } }, "
			+ "{ 'specific_days' : { $in : ?3 } }, { 'base_diesel_rate_date' : { $in : ?4 } } ] }")
	List<FscDieselMetadata> findAffectedMetadata(DieselRateSource source, Collection<String> cities,
			Collection<DieselBillingRateDerivation> derivations, Collection<Integer> specificDays,
			Collection<Long> baseDieselRateDates);

}
