/*
 * Mutable holder for one stored push-time row. All four fields are Strings that start as null,
 * unlike the empty-string defaults of the other beans.
 */
package com.taldaro.newmedia.bean;

/**
 * The stored push time window (start and end hour) and whether the server has it.
 */
public class LocalPushTimeBean {
	private String autoincrement;
	/**
	 * Start and end hours are kept as text, so any comparison of times must parse them first.
	 */
	private String starttime;
	private String endtime;
	private String asynchState;

	public void setAutoincrement(String autoincrement) {
		this.autoincrement = autoincrement;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public void setAsynchState(String asynchState) {
		this.asynchState = asynchState;
	}
}
