/*
 * Aggregate for one security's time-share chart: header prices, the last time index, a list of
 * TimePointBean entries, a peak volume and time labels. Two methods scan every entry's three
 * averaging fields to stretch the stored highPrice and lowPrice so the bounds also cover those
 * averages. The lists start empty, but the setters store whatever reference they are given, so
 * callers share that list with this object.
 */
package com.taldaro.newmedia.bean;

import java.util.ArrayList;
import java.util.List;

public class TimeShareBean {
	private String secuCode = "";
	private String secuName = "";
	private double prevClosePrice;
	private double openPrice;
	private double highPrice;
	private double lowPrice;
	private int lastTimePoint;
	private List<TimePointBean> list = new ArrayList<TimePointBean>();
	private double highVolume;
	private List<String> timePoints = new ArrayList<String>();

	public String getSecuCode() {
		return secuCode;
	}

	public void setSecuCode(String secuCode) {
		this.secuCode = secuCode;
	}

	public String getSecuName() {
		return secuName;
	}

	public void setSecuName(String secuName) {
		this.secuName = secuName;
	}

	public double getPrevClosePrice() {
		return prevClosePrice;
	}

	public void setPrevClosePrice(double prevClosePrice) {
		this.prevClosePrice = prevClosePrice;
	}

	public double getOpenPrice() {
		return openPrice;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice = openPrice;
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

	public int getLastTimePoint() {
		return lastTimePoint;
	}

	public void setLastTimePoint(int lastTimePoint) {
		this.lastTimePoint = lastTimePoint;
	}

	public List<TimePointBean> getList() {
		return list;
	}

	/**
	 * Stores the given reference as is; a null here makes getTimePoint and both scans below throw
	 * NullPointerException.
	 */
	public void setList(List<TimePointBean> list) {
		this.list = list;
	}

	/**
	 * Returns the entry at that position in list; an index outside 0..size-1 throws
	 * IndexOutOfBoundsException.
	 */
	public TimePointBean getTimePoint(int index) {

		return list.get(index);
	}

	public double getHighVolume() {
		return highVolume;
	}

	public void setHighVolume(double highVolume) {
		this.highVolume = highVolume;
	}

	public List<String> getTimePoints() {
		return timePoints;
	}

	public void setTimePoints(List<String> timePoints) {
		this.timePoints = timePoints;
	}

	/**
	 * Starts from highPrice and raises it to any larger avgPrice5, avgPrice10 or avgPrice30 of any
	 * entry; with an empty list the result is highPrice. Example: highPrice 10.5 and one entry
	 * whose avgPrice10 is 10.8 gives 10.8.
	 */
	public double getHighAvgPrice() {
		double highAvgPrice = highPrice;
		for (TimePointBean timePointBean : list) {
			if (timePointBean.getAvgPrice5() > highAvgPrice) {
				highAvgPrice = timePointBean.getAvgPrice5();
			}
			if (timePointBean.getAvgPrice10() > highAvgPrice) {
				highAvgPrice = timePointBean.getAvgPrice10();
			}
			if (timePointBean.getAvgPrice30() > highAvgPrice) {
				highAvgPrice = timePointBean.getAvgPrice30();
			}
		}
		return highAvgPrice;
	}

	/**
	 * Mirrors getHighAvgPrice, starting from lowPrice, except that negative averages are skipped.
	 * Example: lowPrice 9.8 and an entry with avgPrice5 -1 and avgPrice30 9.6 gives 9.6.
	 */
	public double getLowAvgPrice() {
		double lowAvgPrice = lowPrice;
		for (TimePointBean timePointBean : list) {
			double avgPrice5 = timePointBean.getAvgPrice5();
			double avgPrice10 = timePointBean.getAvgPrice10();
			double avgPrice30 = timePointBean.getAvgPrice30();
			if (avgPrice5 < lowAvgPrice && avgPrice5 >= 0) {
				lowAvgPrice = avgPrice5;
			}
			if (avgPrice10 < lowAvgPrice && avgPrice10 >= 0) {
				lowAvgPrice = avgPrice10;
			}
			if (avgPrice30 < lowAvgPrice && avgPrice30 >= 0) {
				lowAvgPrice = avgPrice30;
			}
		}
		return lowAvgPrice;
	}

}
