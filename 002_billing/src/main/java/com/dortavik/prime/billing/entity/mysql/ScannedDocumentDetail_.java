/*
 * Static JPA metamodel for the ScannedDocumentDetail entity, giving Criteria queries typed handles
 * to its document, timestamp and availability attributes instead of string names. The persistence
 * provider fills the static fields when the persistence unit starts, and inherited attributes come
 * from OwnerWiseAuditableEntity_.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

@StaticMetamodel(ScannedDocumentDetail.class)
public abstract class ScannedDocumentDetail_ extends OwnerWiseAuditableEntity_ {

	public static volatile SingularAttribute<ScannedDocumentDetail, Boolean> isAvailable;
	public static volatile SingularAttribute<ScannedDocumentDetail, DateTime> receivedTimestamp;
	public static volatile SingularAttribute<ScannedDocumentDetail, String> documentUrl;
	public static volatile SingularAttribute<ScannedDocumentDetail, DateTime> uploadedTimestamp;
	public static volatile SingularAttribute<ScannedDocumentDetail, String> description;
	public static volatile SingularAttribute<ScannedDocumentDetail, Long> documentId;
	/**
	 * Single-valued link to the owning TripBook, so a query can join from a scanned document to
	 * its trip or filter on trip fields.
	 */
	public static volatile SingularAttribute<ScannedDocumentDetail, TripBook> tripBook;
	public static volatile SingularAttribute<ScannedDocumentDetail, String> documentName;
	public static volatile SingularAttribute<ScannedDocumentDetail, DateTime> dispatchedTimestamp;

}
