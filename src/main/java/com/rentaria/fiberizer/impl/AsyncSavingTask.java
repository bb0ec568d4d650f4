/*
 * Saves one Document in the background through a filesystem Provider. onPreExecute tells the
 * callback that saving started. doInBackground serializes the document and writes it to the
 * original path, the provider root or a Temp folder. onPostExecute reports success with Remarks or
 * the caught errors, then signals the end. Only a successful save marks the document clean. As an
 * AsyncTask, an instance can be executed only once.
 */
package com.rentaria.fiberizer.impl;

import android.os.AsyncTask;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.SerializationException;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.DocumentSaver;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public final class AsyncSavingTask extends AsyncTask<DocumentSaver.Destination, Void, AsyncSavingTaskResult>{
	
	private DocumentSaver.Callback callback;
	private Document document;
	private Provider provider;
	private NamesGenerator namesGenerator;
	
	public AsyncSavingTask(DocumentSaver.Callback callback, Document doc, Provider provider, NamesGenerator namesGenerator) {
		super();
		ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");
		this.callback = callback;
		
		ExceptionsUtils.throwIfArgumentIsNull(doc, "doc");
		this.document = doc;
		
		ExceptionsUtils.throwIfArgumentIsNull(provider, "provider");
		this.provider = provider;
		
		ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");
		this.namesGenerator = namesGenerator;
		
	}

	/**
	 * Writes into a folder named Temp under the provider root, naming the file from the document's
	 * base name and MIME type through the name generator, then broadcasts
	 * SaveAsToTempAndCopyToCloud with the new node.
	 */
	private void saveToTemp(InputStream docStream) throws FilesystemException {
		Node tempFolder = provider.getRoot().createFolder("Temp"); // TODO : hardcoded constant -- put it into the resources
		Node newFile = tempFolder.createNewFile(new Name(document.getNameWithoutExtension(), document.getMimeType()), namesGenerator, docStream);
		BroadcastCommands.SaveAsToTempAndCopyToCloud.send(newFile);
	}
	
	/**
	 * Creates a new file in the root rather than overwriting; the name generator resolves the
	 * final name.
	 */
	private void saveToRoot(InputStream docStream) throws FilesystemException {
		Node root = provider.getRoot();
		root.createNewFile(new Name(document.getNameWithoutExtension(), document.getMimeType()), namesGenerator, docStream);
	}

	/**
	 * Looks the node up by leaf id when the provider supports ids, otherwise by locator. A null
	 * result makes saveToPath create a new file instead of overwriting.
	 */
	private Node tryToFetchOriginalFileNode(Provider provider, Locator originalFileLocator) throws FilesystemException{
		Node result;
		if (provider.isNodesIdsSupported()) {
			// Thrown as IllegalStateException, which is unchecked, so the catches in save do not
			// turn it into an error result.
			if (originalFileLocator.getId() == null) {
				throw new IllegalStateException("trying to fetch node by id using provider with support of it but with locator without leaf id");
			}
			result = provider.getNodeById(originalFileLocator.getId());
		}
		else { // we suppose here that provider supports only path-based nodes fetching
			result = provider.nodeForLocator(originalFileLocator);
		}
		return result;
	}
	
	/**
	 * Overwrites the original file when it is found. Otherwise it recreates the folder chain and
	 * writes a new file there, falling back to the root with WasForcedToSaveToRoot when folder
	 * creation returns null.
	 */
	private DocumentSaver.Remarks saveToPath(InputStream docStream) throws FilesystemException {
		String originalFilePath = document.getPathWithIds();
		Locator originalFileLocator = Locator.makeFromPathWithIds(provider.getScheme(), originalFilePath);
		Node originalFile = tryToFetchOriginalFileNode(provider, originalFileLocator);
		DocumentSaver.Remarks remarks;
		if (originalFile != null) {
			originalFile.overwriteContents(docStream);
			remarks = DocumentSaver.Remarks.NoRemarks;
		}
		else {
			// The parent is everything before the last separator of the path with ids.
			String originalFolderPath = new File(originalFilePath).getParent();
			
			// getParent returns null for a path with no separator, and that null is what reaches
			// the locator here.
			Locator originalFolderLocator = Locator.makeFromPathWithIds(provider.getScheme(), originalFolderPath);
			Node targetFolder = provider.createFolderRecursively(originalFolderLocator);
			boolean willSaveToRoot = (targetFolder == null);
			if (willSaveToRoot) {
				targetFolder = provider.getRoot();
			}
			// Covers a provider whose getRoot also returns null; this is reported as a filesystem
			// error.
			if (targetFolder == null) {
				throw new FilesystemException("can't fetch node for document saving");
			}
			// The file name is rebuilt from the document's base name and MIME type, and the name
			// generator resolves the final name.
			targetFolder.createNewFile(new Name(document.getNameWithoutExtension(), document.getMimeType()), namesGenerator, docStream);
			remarks = willSaveToRoot ? DocumentSaver.Remarks.WasForcedToSaveToRoot : DocumentSaver.Remarks.NoRemarks;
		}
		return remarks;
	}
	
	/**
	 * Both checked exception kinds become error results here instead of leaving the background
	 * thread; each destination also picks the remarks reported on success.
	 */
	private AsyncSavingTaskResult save(DocumentSaver.Destination destination) {
		AsyncSavingTaskResult result = null;
		
		try {
			// Serializing before the switch means a SerializationException stops the save before
			// any folder or file is touched.
			InputStream docStream = new ByteArrayInputStream(document.serialize());
			
			switch(destination) {
			case ToOriginalPath:
				result = AsyncSavingTaskResult.makeSuccessfulAsyncTaskResult(saveToPath(docStream));
				break;
			case ToRoot:
				saveToRoot(docStream);
				result = AsyncSavingTaskResult.makeSuccessfulAsyncTaskResult(DocumentSaver.Remarks.NoRemarks);
				break;
			case ToTemp:
				saveToTemp(docStream);
				result = AsyncSavingTaskResult.makeSuccessfulAsyncTaskResult(DocumentSaver.Remarks.NoRemarks);
				break;
			default:
				assert false;
				break;
			}
			
		}
		catch (SerializationException ex) {
			result = AsyncSavingTaskResult.makeErroneousAsyncTaskResult(null, ex);
		}					
		catch (FilesystemException ex) {
			result = AsyncSavingTaskResult.makeErroneousAsyncTaskResult(ex, null);
		}
		
		return result;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground starts.
		callback.onSavingStart();
	}

	/**
	 * Runs on the UI thread after the save. Only success clears the dirty flag, which sends
	 * FileCommitedOrReverted if the document was dirty. onSavingEnd follows either outcome.
	 */
	@Override
	protected void onPostExecute(AsyncSavingTaskResult result) {
		if (result.hasErrors()) {
			callback.onSavingError(result.errors);
		}
		else {
			document.setDirty(false);
			callback.onSavingSuccess(result.remarks);
		}
		callback.onSavingEnd();
	}

	@Override
	protected AsyncSavingTaskResult doInBackground(DocumentSaver.Destination... params) {
		// Runs off the UI thread; only the first Destination passed to execute is used.
		return save(params[0]);
	}

}
