/*
 * Serializable holder for article fields, passed whole in Intent extras as FavoriteActivity does.
 * Every String field starts as an empty string, so a getter returns "" until a setter stores
 * another value. Numbers start at zero and loaded starts false.
 */
package com.taldaro.newmedia.bean;

import java.io.Serializable;

/**
 * One news item, bulletin or announcement as the lists, favourites and detail screens pass it on.
 */
public class BulletinBean implements Serializable {
	private String id = "";
	/**
	 * The title is the text of each FavoriteActivity row.
	 */
	private String title = "";
	/**
	 * A field cannot be named abstract in Java, so the accessors are getAbstract and setAbstract.
	 */
	private String abstractText = "";
	private int modelid;
	private String image = "";
	private long timestamp;
	private int playTime;
	private String type = "";
	private boolean loaded;
	/**
	 * Shown as it is, as the time of a FavoriteActivity row.
	 */
	private String pubtime = "";
	private String stockCode = "";
	private String validate = "";
	private String month = "";
	private String day = "";
	private String from = "";
	private String url = "";
	private String stockAbbr = "";
	/**
	 * FavoriteActivity copies this into the NewsDetailActivity.TYPE extra along with the bean
	 * itself.
	 */
	private int bulletinType;
	private String reply = "";
	private String page = "";
	private String fromsource = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAbstract() {
		return abstractText;
	}

	public void setAbstract(String abstractText) {
		this.abstractText = abstractText;
	}

	public int getModelid() {
		return modelid;
	}

	public void setModelid(int modelid) {
		this.modelid = modelid;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getPlayTime() {
		return playTime;
	}

	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public String getPubtime() {
		return pubtime;
	}

	public void setPubtime(String pubtime) {
		this.pubtime = pubtime;
	}

	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public void setValidate(String validate) {
		this.validate = validate;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStockAbbr() {
		return stockAbbr;
	}

	public void setStockAbbr(String stockAbbr) {
		this.stockAbbr = stockAbbr;
	}

	public int getBulletinType() {
		return bulletinType;
	}

	public void setBulletinType(int bulletinType) {
		this.bulletinType = bulletinType;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void setFromsource(String fromsource) {
		this.fromsource = fromsource;
	}
}
