/*
 * Persists a named incidental charge, with a description and an amount, in
 * incidental_charge_detail. Each charge is linked many-to-one to a trip book, so one trip book can
 * carry several such charges. Objects are made through the builder, the all-args constructor, or
 * the no-arg constructor with setters. After each insert or update a callback copies the trip book
 * id into the inherited owner asset id, so the trip book must be set, with its id assigned, before
 * saving.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;

@Entity
@Table(name = "incidental_charge_detail")
@Auditable
public class IncidentalChargeDetail extends OwnerWiseAuditableEntity {

	private static final long serialVersionUID = -3649285369162252355L;

	/**
	 * Persist, merge, refresh and detach cascade to the shared TripBook; remove does not, so
	 * removing one charge row leaves its trip book and every other charge linked to it in place.
	 */
	@ManyToOne(
			fetch = FetchType.LAZY,
			cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
	@JoinColumn(name = "trip_book_id",
			nullable = false)
	@JsonIgnore
	private TripBook tripBook;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "charges")
	private BigDecimal charges;

	/**
	 * Same post-insert and post-update step as in GreenTaxDetail: stores tripBook's id as a string
	 * in the inherited owner asset id, and throws NullPointerException when tripBook or its id is
	 * null.
	 */
	@PostPersist
	@PostUpdate
	void setOwnerAssetId() {
		super.setOwnerAssetId(tripBook.getId().toString());
	}

	public static IncidentalChargeDetailBuilder builder() {
		return new IncidentalChargeDetailBuilder();
	}

	public TripBook getTripBook() {
		return tripBook;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public BigDecimal getCharges() {
		return charges;
	}

	public void setTripBook(final TripBook tripBook) {
		this.tripBook = tripBook;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setCharges(final BigDecimal charges) {
		this.charges = charges;
	}

	/**
	 * JPA needs this constructor to create instances when loading rows; all fields start null.
	 */
	public IncidentalChargeDetail() {
	}

	@ConstructorProperties({"tripBook", "name", "description", "charges"})
	public IncidentalChargeDetail(final TripBook tripBook, final String name, final String description,
			final BigDecimal charges) {
		this.tripBook = tripBook;
		this.name = name;
		this.description = description;
		this.charges = charges;
	}

	/**
	 * build() passes the collected values to the all-args constructor. Unset values stay null, and
	 * each call creates a new entity.
	 */
	public static class IncidentalChargeDetailBuilder {

		private TripBook tripBook;
		private String name;
		private String description;
		private BigDecimal charges;

		/**
		 * Package-private, so outside callers obtain a builder through
		 * IncidentalChargeDetail.builder().
		 */
		IncidentalChargeDetailBuilder() {
		}

		public IncidentalChargeDetailBuilder tripBook(final TripBook tripBook) {
			this.tripBook = tripBook;
			return this;
		}

		public IncidentalChargeDetailBuilder name(final String name) {
			this.name = name;
			return this;
		}

		public IncidentalChargeDetailBuilder description(final String description) {
			this.description = description;
			return this;
		}

		public IncidentalChargeDetailBuilder charges(final BigDecimal charges) {
			this.charges = charges;
			return this;
		}

		public IncidentalChargeDetail build() {
			return new IncidentalChargeDetail(tripBook, name, description, charges);
		}

		@Override
		public String toString() {
			// Prints tripBook through its own toString, so the output depends on how TripBook
			// renders itself.
			return "IncidentalChargeDetail.IncidentalChargeDetailBuilder(tripBook=" + tripBook + ", name=" + name
					+ ", description=" + description + ", charges=" + charges + ")";
		}
	}
}
