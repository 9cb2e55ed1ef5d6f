/*
 * Value holder whose name is fixed at construction while id and value can change, so a property
 * keeps its name when it gets a new value or a stored id.
 */
package com.fenraro.webscorerforandroid;

/**
 * A named text value stored for a racer (e.g. Info3, FirstName). An id of 0 means the property has
 * not been stored yet.
 */
public class RacerProperty {

	private long id;
	private final String name;
	private String value;

	public RacerProperty(long id, String name, String value) {
		this.id = id;
		this.name = name;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
