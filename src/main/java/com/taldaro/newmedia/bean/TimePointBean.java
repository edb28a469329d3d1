/*
 * Plain mutable record of one point in a time-share series: a trading day and a time label as
 * Strings, and price, volume and averaging figures as doubles. Each field has a getter and setter
 * with no checks and no derived values. TimeShareBean keeps these in its list and scans the
 * avgPrice5, avgPrice10 and avgPrice30 fields of every entry to widen its own high and low bounds.
 */
package com.taldaro.newmedia.bean;

public class TimePointBean {
	/**
	 * Unlike the String fields in TimeShareBean, these two have no initializer, so they read as
	 * null until set.
	 */
	private String tradingDay;
	private String timePoint;
	/**
	 * Every double below starts at 0.0, so reading an unset value cannot tell it apart from a real
	 * zero.
	 */
	private double newPrice;
	private double volume;
	private double avgPrice;
	private double change;
	private double changePCT;
	private double volume5;
	private double volume10;
	private double volume30;
	/**
	 * TimeShareBean.getLowAvgPrice skips any of these three averaging fields that is negative, so
	 * a negative value here stays out of the low bound. getHighAvgPrice takes them as they are.
	 */
	private double avgPrice5;
	private double avgPrice10;
	private double avgPrice30;
	private double highPrice;
	private double lowPrice;
	private double openPrice;
	private double preClosePrice;
	private double turnoverValue;
	private double volumeTotal;

	public double getNewPrice() {
		return newPrice;
	}

	public void setNewPrice(double newPrice) {
		this.newPrice = newPrice;
	}

	public double getVolume() {
		return volume;
	}

	public void setVolume(double volume) {
		this.volume = volume;
	}

	public double getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(double avgPrice) {
		this.avgPrice = avgPrice;
	}

	public double getChange() {
		return change;
	}

	public void setChange(double change) {
		this.change = change;
	}

	public double getChangePCT() {
		return changePCT;
	}

	public void setChangePCT(double changePCT) {
		this.changePCT = changePCT;
	}

	public String getTimePoint() {
		return timePoint;
	}

	public void setTimePoint(String timePoint) {
		this.timePoint = timePoint;
	}

	public String getTradingDay() {
		return tradingDay;
	}

	public void setTradingDay(String tradingDay) {
		this.tradingDay = tradingDay;
	}

	public double getVolume5() {
		return volume5;
	}

	public void setVolume5(double volume5) {
		this.volume5 = volume5;
	}

	public double getVolume10() {
		return volume10;
	}

	public void setVolume10(double volume10) {
		this.volume10 = volume10;
	}

	public double getVolume30() {
		return volume30;
	}

	public void setVolume30(double volume30) {
		this.volume30 = volume30;
	}

	public double getAvgPrice5() {
		return avgPrice5;
	}

	public void setAvgPrice5(double avgPrice5) {
		this.avgPrice5 = avgPrice5;
	}

	public double getAvgPrice10() {
		return avgPrice10;
	}

	public void setAvgPrice10(double avgPrice10) {
		this.avgPrice10 = avgPrice10;
	}

	public double getAvgPrice30() {
		return avgPrice30;
	}

	public void setAvgPrice30(double avgPrice30) {
		this.avgPrice30 = avgPrice30;
	}

	public double getHighPrice() {
		return highPrice;
	}

	public void setHighPrice(double highPrice) {
		this.highPrice = highPrice;
	}

	public double getLowPrice() {
		return lowPrice;
	}

	public void setLowPrice(double lowPrice) {
		this.lowPrice = lowPrice;
	}

	public double getOpenPrice() {
		return openPrice;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice = openPrice;
	}

	public double getPreClosePrice() {
		return preClosePrice;
	}

	public void setPreClosePrice(double preClosePrice) {
		this.preClosePrice = preClosePrice;
	}

	public double getTurnoverValue() {
		return turnoverValue;
	}

	public void setTurnoverValue(double turnoverValue) {
		this.turnoverValue = turnoverValue;
	}

	public double getVolumeTotal() {
		return volumeTotal;
	}

	public void setVolumeTotal(double volumeTotal) {
		this.volumeTotal = volumeTotal;
	}

}
