/*
 * Carries a save outcome from the background thread to onPostExecute. The two factories produce
 * either remarks with no errors, or an Errors holder with no remarks.
 */
package com.rentaria.fiberizer.impl;

import com.rentaria.fiberizer.SerializationException;
import com.rentaria.fiberizer.document.DocumentSaver;
import com.rentaria.filesystem.FilesystemException;

final class AsyncSavingTaskResult {
	
	public final DocumentSaver.Errors errors;
	public final DocumentSaver.Remarks remarks;
	
	public AsyncSavingTaskResult(DocumentSaver.Errors errors,
			DocumentSaver.Remarks remarks) {
		super();
		this.errors = errors;
		this.remarks = remarks;
	}

	/**
	 * True only when an Errors object exists and at least one of its exceptions is set, so an
	 * Errors with both fields null counts as success.
	 */
	public boolean hasErrors() {
		return (errors != null) && (errors.filesystemError != null || errors.serializationError != null);
	}
	
	public static AsyncSavingTaskResult makeSuccessfulAsyncTaskResult(DocumentSaver.Remarks remarks) {
		return new AsyncSavingTaskResult(null, remarks);
	}
	
	/**
	 * Callers in the saving task pass exactly one non-null exception, and remarks stay null.
	 */
	public static AsyncSavingTaskResult makeErroneousAsyncTaskResult(FilesystemException filesystemException, SerializationException serializationException) {
		return new AsyncSavingTaskResult(new DocumentSaver.Errors(filesystemException, serializationException), null);
	}

}
