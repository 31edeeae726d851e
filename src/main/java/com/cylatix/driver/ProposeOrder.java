/*
 * Holds one offered order's header, text and three button labels, plus an auto-close countdown
 * that the order list shows as a progress bar.
 */
package com.cylatix.driver;

public class ProposeOrder {
	private int id;
	private String header;
	private String text;
	private int autoClose;
	/**
	 * Starts equal to autoClose, and only decAutoClose changes it.
	 */
	private int autoCloseCurrent;
	private String textBtnYes;
	private String textBtnCancel;
	private String textBtnNo;
	
	ProposeOrder(int id, String header, String text, int autoClose, String textBtnYes, String textBtnCancel, String textBtnNo) {
		this.id = id;
		this.header = header;
		this.text = text;
		this.autoClose = autoClose;
		this.autoCloseCurrent = autoClose;
		this.textBtnYes = textBtnYes;
		this.textBtnCancel = textBtnCancel;
		this.textBtnNo = textBtnNo;
	}

	public String getHeader() {
		return this.header;
	}

	public String getText() {
		return this.text;
	}

	public String getTextBtnYes() {
		return textBtnYes;
	}

	public String getTextBtnCancel() {
		return textBtnCancel;
	}

	public String getTextBtnNo() {
		return textBtnNo;
	}

	public int getId() {
		return id;
	}

	public int getAutoClose() {
		return autoClose;
	}

	public int getAutoCloseCurrent() {
		return autoCloseCurrent;
	}
	
	public void decAutoClose() {
		autoCloseCurrent--;
	}
	
	public boolean isFinished() {
		// Finished only once the count drops below zero, so with autoClose 3 it takes four
		// decAutoClose calls.
		return autoCloseCurrent < 0;
	}
}
