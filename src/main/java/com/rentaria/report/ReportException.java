/*
 * Checked exception for trace report failures; each constructor passes the message and/or cause
 * straight to Exception.
 */
package com.rentaria.report;

public class ReportException extends Exception {

	public ReportException() {
		super();
	}

	public ReportException(String detailMessage) {
		super(detailMessage);
	}

	public ReportException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ReportException(Throwable throwable) {
		super(throwable);
	}
}
