/*
 * Mutable holder of four String fields with plain getters and setters. Nothing is validated or
 * converted, and since no field has an initializer, each reads as null until its setter runs.
 */
package com.taldaro.newmedia.bean;

public class LocalPushStateBean {
	private String autoincrement;
	private String pushtype;
	private String operateState;
	private String asynchState;

	public String getAutoincrement() {
		return autoincrement;
	}

	public void setAutoincrement(String autoincrement) {
		this.autoincrement = autoincrement;
	}

	public String getPushtype() {
		return pushtype;
	}

	public void setPushtype(String pushtype) {
		this.pushtype = pushtype;
	}

	public String getOperateState() {
		return operateState;
	}

	public void setOperateState(String operateState) {
		this.operateState = operateState;
	}

	public String getAsynchState() {
		return asynchState;
	}

	public void setAsynchState(String asynchState) {
		this.asynchState = asynchState;
	}

}
