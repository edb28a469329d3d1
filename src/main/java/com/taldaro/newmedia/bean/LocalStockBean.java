/*
 * Serializable record of one stock entry: identity strings plus int and String push settings, with
 * plain accessors and no validation. Every field starts as "" or 0, so getters return non-null
 * Strings unless a setter is handed null. Because it is Serializable, it can travel whole in an
 * Intent extra or a Bundle.
 */
package com.taldaro.newmedia.bean;

import java.io.Serializable;

public class LocalStockBean implements Serializable {
	private String code = "";
	private String name = "";
	private String abbr = "";
	private String fullId = "";
	private int operateState = 0;
	private int pushState = 0;
	private int pricePushState = 0;
	private int newsPushState = 0;
	private int ancmPushState = 0;
	/**
	 * The fields are spelled risepush, fallpush and ratepush, but the accessors are
	 * getRisePush/setRisePush and so on. JavaBeans tools therefore see properties named risePush,
	 * fallPush and ratePush, while field-based mapping sees the lowercase names.
	 */
	private String risepush = "";
	private String fallpush = "";
	private String ratepush = "";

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

	public String getAbbr() {
		return abbr;
	}

	public void setAbbr(String abbr) {
		this.abbr = abbr;
	}

	public String getFullId() {
		return fullId;
	}

	public void setFullId(String fullId) {
		this.fullId = fullId;
	}

	public int getOperateState() {
		return operateState;
	}

	public void setOperateState(int operateState) {
		this.operateState = operateState;
	}

	public int getPushState() {
		return pushState;
	}

	public void setPushState(int pushState) {
		this.pushState = pushState;
	}

	public String getRisePush() {
		return risepush;
	}

	public void setRisePush(String risePush) {
		this.risepush = risePush;
	}

	public String getFallPush() {
		return fallpush;
	}

	public void setFallPush(String fallPush) {
		this.fallpush = fallPush;
	}

	public String getRatePush() {
		return ratepush;
	}

	public void setRatePush(String ratePush) {
		this.ratepush = ratePush;
	}

	public void setNewsPushState(int newsPushState) {
		this.newsPushState = newsPushState;
	}

	public int getNewsPushState() {
		return newsPushState;
	}

	public void setAncmPushState(int ancmPushState) {
		this.ancmPushState = ancmPushState;
	}

	public int getAncmPushState() {
		return ancmPushState;
	}
	public void setPricePushState(int pricePushState) {
		this.pricePushState = pricePushState;
	}

	public int getPricePushState() {
		return pricePushState;
	}

}
