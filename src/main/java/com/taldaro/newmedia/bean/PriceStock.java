/*
 * Holds one quote row as plain text fields plus the open price as a number. The screens fill it
 * through the setters and read it back through the getters, with nothing computed in between.
 */
package com.taldaro.newmedia.bean;

/**
 * One quote row as the watch list and the index tiles show it.
 */
public class PriceStock {
	/**
	 * The text fields start as "", so a getter answers null only after its setter was given null.
	 */
	private String code = "";
	private String name = "";
	private String nowprice = "";
	private String change = "";
	private String rate = "";
	private double openPrice;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNowprice() {
		return nowprice;
	}

	public void setNowprice(String nowprice) {
		this.nowprice = nowprice;
	}

	public String getChange() {
		return change;
	}

	public void setChange(String change) {
		this.change = change;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public double getOpenPrice() {
		return openPrice;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice = openPrice;
	}
}
