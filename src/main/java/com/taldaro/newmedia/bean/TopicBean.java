/*
 * Carries one topic as plain text fields that are set and read one by one, with no checks or
 * conversion; every value, the follower count included, stays the string it was given.
 */
package com.taldaro.newmedia.bean;

/**
 * One topic of the catalogue: its id, name, summary, stock codes, add time (hot) and follower count.
 */
public class TopicBean {
	/**
	 * Every field starts as "", so an unset field reads as empty text rather than null.
	 */
	private String id = "";
	private String name = "";
	private String summary = "";
	private String hot = "";
	private String follow_num = "";
	private String stocks = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getHot() {
		return hot;
	}

	public void setHot(String hot) {
		this.hot = hot;
	}

	public String getFollow_num() {
		return follow_num;
	}

	public void setFollow_num(String follow_num) {
		this.follow_num = follow_num;
	}

	public String getStocks() {
		return stocks;
	}

	public void setStocks(String stocks) {
		this.stocks = stocks;
	}
}
