/*
 * Persists a green tax record in green_tax_detail, linked one-to-one to a trip book: whether green
 * tax applies at contract and contract-route level, the entry type and the charge amount.
 * Instances come from the builder, from the all-args constructor, or from the no-arg constructor
 * plus setters. After each insert or update a lifecycle callback copies the trip book id into the
 * inherited owner asset id, so a trip book with an assigned id must be attached before saving.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.cms.constants.GreenTaxEntryType;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;

@Entity
@Table(name = "green_tax_detail")
@Auditable
public class GreenTaxDetail extends OwnerWiseAuditableEntity {

	private static final long serialVersionUID = -3649285369162252355L;

	/**
	 * LAZY leaves tripBook as a proxy until it is first touched. Persist, merge, refresh and detach
	 * on this row apply to the TripBook as well; remove does not. JsonIgnore keeps the trip book out
	 * of JSON output.
	 */
	@OneToOne(
			fetch = FetchType.LAZY,
			cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
	@JoinColumn(name = "trip_book_id",
			nullable = false)
	@JsonIgnore
	private TripBook tripBook;

	/**
	 * Boxed Boolean, so the column can hold null as well as true or false, and callers reading it
	 * directly must handle null.
	 */
	@Column(name = "contract_applicability")
	private Boolean contractApplicability;

	@Column(name = "contract_route_applicability")
	private Boolean contractRouteApplicability;

	/**
	 * Stored as the constant's name, so reordering GreenTaxEntryType is harmless, but renaming a
	 * constant makes existing rows fail to load.
	 */
	@Column(name = "entry_type")
	@Enumerated(EnumType.STRING)
	private GreenTaxEntryType entryType;

	/**
	 * BigDecimal keeps the charge exact, without binary floating-point rounding.
	 */
	@Column(name = "charges")
	private BigDecimal charges;

	/**
	 * Reports only the route-level flag and never consults contractApplicability. The return type
	 * is primitive, so a null contractRouteApplicability is reported as false.
	 */
	public boolean getGreenTaxApplicability() {
		return Boolean.TRUE.equals(contractRouteApplicability);
	}

	/**
	 * Runs after the row is inserted or updated and copies the trip book's id, as a string, into
	 * the inherited owner asset id. A null tripBook, or a trip book whose id is still null, throws
	 * NullPointerException here.
	 */
	@PostPersist
	@PostUpdate
	void setOwnerAssetId() {
		super.setOwnerAssetId(tripBook.getId().toString());
	}

	public static GreenTaxDetailBuilder builder() {
		return new GreenTaxDetailBuilder();
	}

	public TripBook getTripBook() {
		return tripBook;
	}

	public Boolean getContractApplicability() {
		return contractApplicability;
	}

	public Boolean getContractRouteApplicability() {
		return contractRouteApplicability;
	}

	public GreenTaxEntryType getEntryType() {
		return entryType;
	}

	public BigDecimal getCharges() {
		return charges;
	}

	public void setTripBook(final TripBook tripBook) {
		this.tripBook = tripBook;
	}

	public void setContractApplicability(final Boolean contractApplicability) {
		this.contractApplicability = contractApplicability;
	}

	public void setContractRouteApplicability(final Boolean contractRouteApplicability) {
		this.contractRouteApplicability = contractRouteApplicability;
	}

	public void setEntryType(final GreenTaxEntryType entryType) {
		this.entryType = entryType;
	}

	public void setCharges(final BigDecimal charges) {
		this.charges = charges;
	}

	/**
	 * JPA needs this no-arg constructor to instantiate the rows it loads; every field starts null.
	 */
	public GreenTaxDetail() {
	}

	/**
	 * ConstructorProperties names each parameter so bean tools such as Jackson can bind properties
	 * to this constructor by name, so the names must stay in the same order as the parameter list.
	 */
	@ConstructorProperties({"tripBook", "contractApplicability", "contractRouteApplicability", "entryType", "charges"})
	public GreenTaxDetail(final TripBook tripBook, final Boolean contractApplicability,
			final Boolean contractRouteApplicability, final GreenTaxEntryType entryType, final BigDecimal charges) {
		this.tripBook = tripBook;
		this.contractApplicability = contractApplicability;
		this.contractRouteApplicability = contractRouteApplicability;
		this.entryType = entryType;
		this.charges = charges;
	}

	/**
	 * Collects values across chained calls and passes them to the all-args constructor in build().
	 * Any value not set stays null. Each build() returns a new entity, so one builder can produce
	 * several objects with the same values, all sharing the same TripBook reference.
	 */
	public static class GreenTaxDetailBuilder {

		private TripBook tripBook;
		private Boolean contractApplicability;
		private Boolean contractRouteApplicability;
		private GreenTaxEntryType entryType;
		private BigDecimal charges;

		/**
		 * Package-private, so code outside this package starts from GreenTaxDetail.builder().
		 */
		GreenTaxDetailBuilder() {
		}

		public GreenTaxDetailBuilder tripBook(final TripBook tripBook) {
			this.tripBook = tripBook;
			return this;
		}

		public GreenTaxDetailBuilder contractApplicability(final Boolean contractApplicability) {
			this.contractApplicability = contractApplicability;
			return this;
		}

		public GreenTaxDetailBuilder contractRouteApplicability(final Boolean contractRouteApplicability) {
			this.contractRouteApplicability = contractRouteApplicability;
			return this;
		}

		public GreenTaxDetailBuilder entryType(final GreenTaxEntryType entryType) {
			this.entryType = entryType;
			return this;
		}

		public GreenTaxDetailBuilder charges(final BigDecimal charges) {
			this.charges = charges;
			return this;
		}

		public GreenTaxDetail build() {
			return new GreenTaxDetail(tripBook, contractApplicability, contractRouteApplicability, entryType, charges);
		}

		@Override
		public String toString() {
			return "GreenTaxDetail.GreenTaxDetailBuilder(tripBook=" + tripBook + ", contractApplicability="
					+ contractApplicability + ", contractRouteApplicability=" + contractRouteApplicability
					+ ", entryType=" + entryType + ", charges=" + charges + ")";
		}
	}
}
