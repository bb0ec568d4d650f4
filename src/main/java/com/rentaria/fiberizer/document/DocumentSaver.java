/*
 * Entry point for writing a Document without blocking the caller. After null checks it hands the
 * document, provider, name generator and callback to an AsyncSavingTask and runs it with the
 * chosen Destination. Callback, Remarks and Errors describe how the outcome comes back.
 */
package com.rentaria.fiberizer.document;

import com.rentaria.fiberizer.SerializationException;
import com.rentaria.fiberizer.impl.AsyncSavingTask;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Provider;
import com.rentaria.utils.common.ExceptionsUtils;

public final class DocumentSaver {
	
	public static enum Remarks {
		NoRemarks,
		/**
		 * Set when a save to the original path could not recreate the original folder and fell
		 * back to the provider root.
		 */
		WasForcedToSaveToRoot;
	}
	
	public static enum Destination {
		ToOriginalPath,
		ToRoot,
		ToTemp
		;
	}
		
	public static interface Callback {
		
		void onSavingStart();
		void onSavingEnd();
		void onSavingSuccess(Remarks remarks);
		void onSavingError(Errors errors);
	}
	
	/**
	 * In the saving task exactly one field is set, the filesystem error or the serialization
	 * error, and the other is null.
	 */
	public static final class Errors {
		public final FilesystemException filesystemError;
		public final SerializationException serializationError;
		
		public Errors(FilesystemException filesystemError, SerializationException serializationError) {
			this.filesystemError = filesystemError;
			this.serializationError = serializationError;
		}
	}

	

	
	/**
	 * Returns once the task is started; the outcome arrives only through the callback.
	 */
	public void saveDocumentAsync(Document doc, Provider provider, Destination destination, NamesGenerator namesGenerator, Callback callback) {
		ExceptionsUtils.throwIfArgumentIsNull(doc, "doc");
		ExceptionsUtils.throwIfArgumentIsNull(provider, "provider");
		ExceptionsUtils.throwIfArgumentIsNull(destination, "destination");
		ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");
		ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

		AsyncSavingTask task = new AsyncSavingTask(callback, doc, provider, namesGenerator);
		task.execute(destination);
		
	}

}
