/*
 * Holds one stored payment card as decoded from JSON. equals and hashCode are built from the
 * card's value fields, and toString keeps the full card number and the expiry date out of its
 * text. Annotated fields map snake_case JSON keys, while the accessors use camelCase names.
 */
package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreditCardInfo {

	/**
	 * name and id carry no JsonProperty, so they rely on Jackson's default bean naming through
	 * getName/setName and getId/setId.
	 */
	private String name;
	@JsonProperty("zip_code")
	private String zip_code;
	@JsonProperty("card_number")
	private String card_number;
	@JsonProperty("expiration_date")
	private String expiration_date;

	private String id;
	@JsonProperty("card_type")
	private String card_type;
	
	public CreditCardInfo() {
	}

	/**
	 * card_type is not among the parameters, so a card built here has a null type until
	 * setCardType is called.
	 */
	public CreditCardInfo(String name, String zip_code, String card_number,
			String expiration_date, String id) {
		super();
		this.name = name;
		this.zip_code = zip_code;
		this.card_number = card_number;
		this.expiration_date = expiration_date;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZipCode() {
		return zip_code;
	}

	public void setZipCode(String zip_code) {
		this.zip_code = zip_code;
	}

	public String getCardNumber() {
		return card_number;
	}

	public void setCardNumber(String card_number) {
		this.card_number = card_number;
	}

	public String getExpirationDate() {
		return expiration_date;
	}

	public void setExpirationDate(String expiration_date) {
		this.expiration_date = expiration_date;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardType() {
		return card_type;
	}

	public void setCardType(String card_type) {
		this.card_type = card_type;
	}

	
	/**
	 * Mixes five fields with the usual multiply-by-31 step and counts a null field as 0. card_type
	 * is left out, as it is in equals, so two cards that differ only in type are equal and hash
	 * the same.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((card_number == null) ? 0 : card_number.hashCode());
		result = prime
				* result
				+ ((expiration_date == null) ? 0 : expiration_date.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((zip_code == null) ? 0 : zip_code.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass is never equal to a plain
		// CreditCardInfo.
		if (getClass() != obj.getClass())
			return false;
		CreditCardInfo other = (CreditCardInfo) obj;
		if (card_number == null) {
			if (other.card_number != null)
				return false;
		} else if (!card_number.equals(other.card_number))
			return false;
		if (expiration_date == null) {
			if (other.expiration_date != null)
				return false;
		} else if (!expiration_date.equals(other.expiration_date))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (zip_code == null) {
			if (other.zip_code != null)
				return false;
		} else if (!zip_code.equals(other.zip_code))
			return false;
		return true;
	}

	/**
	 * Prints only the last four digits of the card number and replaces a present expiry date with
	 * "****". Name, zip code and id are printed as they are.
	 */
	@Override
	public String toString() {
		return "CreditCardDetail [name=" + name + ", zip_code=" + zip_code
				+ ", card_number=" + maskCardNumber(card_number) + ", expiration_date="
				+ (expiration_date == null ? null : "****") + ", id=" + id + "]";
	}

	/**
	 * For example, "12345678" becomes "****5678". A number of four or fewer characters becomes
	 * "****" alone, and null stays null.
	 */
	private static String maskCardNumber(String number) {
		if (number == null || number.length() <= 4)
			return number == null ? null : "****";
		return "****" + number.substring(number.length() - 4);
	}
	
	
	
}
