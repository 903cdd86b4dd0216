/*
 * Serializable holder for one wheel entry with an int id, a name and a price string. The id has a
 * setter but no getter, so it is read only by toString.
 */
package com.veldeno.wheelview.common;

import java.io.Serializable;

public class WheelData implements Serializable {

	private int id;
	private String name;
	private String price;


	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return "WheelData{" +
				"id=" + id +
				", name='" + name + '\'' +
				", price='" + price + '\'' +
				'}';
	}
}
