/*
 * Base for a file held in memory: it keeps a Locator for where the file lives and a dirty flag,
 * and turns changes of that flag and of the name into broadcasts. Subclasses supply the MIME type,
 * the bytes to write and visitor dispatch, which the saving task and visitors rely on.
 */
package com.rentaria.fiberizer.document;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.SerializationException;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;

public abstract class Document {

	private final Locator locator;
	private boolean dirty;
	
	public Document(Locator locator) {
		ExceptionsUtils.throwIfArgumentIsNull(locator, "locator");
		this.locator = locator;
		this.dirty = false;
	}
	
	public Document(String urlWithIds) {
		this(Locator.makeFromUrlWithIds(urlWithIds));
	}

	/**
	 * Broadcasts only on a real change. Setting true sends FileModified, setting false sends
	 * FileCommitedOrReverted, and repeating the current value sends nothing.
	 */
	public void setDirty(boolean dirty) {
		if (this.dirty != dirty) {
			this.dirty = dirty;
			if (dirty) {
				BroadcastCommands.FileModified.send(this, getUrlWithIds());
			}
			else {
				BroadcastCommands.FileCommitedOrReverted.send(this, getUrlWithIds());
			}
		}
	}
	
	public String getUrlWithIds() {
		return locator.toStringWithIds();
	}
	
	public String getScheme() {
		return locator.getScheme();
	}
	
	/**
	 * Unlike setDirty(true), this sends FileModified on every call, even when already dirty, so
	 * each edit is reported.
	 */
	public void notifyModified() {
		if (dirty) {
			BroadcastCommands.FileModified.send(this, getUrlWithIds());
		}
		else {
			setDirty(true);
		}
	}
	
	public boolean isDirty() { return dirty; }
	
	public abstract MimeType getMimeType();
	public abstract byte[] serialize() throws SerializationException;
	public abstract void accept(Visitor visitor);
	
	public String getPathWithIds() { return locator.getPath().toStringWithIds(); }
	public String getName() { return locator.getName(); }
	public String getNameWithoutExtension() { return locator.getNameWithoutExtension(); }

	/**
	 * Broadcasts the name read back from the locator after the change, not the argument as passed.
	 */
	public void setName(String name) {
		locator.setName(name);
		BroadcastCommands.FileNameModified.send(this, locator.getName());
	}
	
}
