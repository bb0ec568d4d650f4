/*
 * Document backed by a SorHandle. It serializes the handle through SorUtils for saving and
 * dispatches to the Visitor's SorDocument overload.
 */
package com.rentaria.fiberizer.document;

import com.rentaria.fiberizer.MimeTypes;
import com.rentaria.fiberizer.SerializationException;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorUtils;
import com.rentaria.utils.common.ExceptionsUtils;

import java.io.EOFException;

public final class SorDocument extends Document {

	public static MimeType MIME_TYPE = MimeTypes.SOR_FILE;
	
	private SorHandle sorHandle;

	public SorDocument(SorHandle sorHandle, String urlWithIds) {
		super(urlWithIds);
		ExceptionsUtils.throwIfArgumentIsNull(sorHandle, "sorHandle");
		
		this.sorHandle = sorHandle;
	}
	
	/**
	 * Goes through the locator's url-with-ids string, so the base class builds its Locator from
	 * that string instead of keeping the passed object.
	 */
	public SorDocument(SorHandle sorHandle, Locator locator) throws EOFException {
		this(sorHandle, locator.toStringWithIds());
	}
	
	@Override
	public byte[] serialize() throws SerializationException {
		// An EOFException from SorUtils becomes a SerializationException, which the saving task
		// reports through onSavingError as a serialization error.
		try {
			return SorUtils.serialize(sorHandle);
		}
		catch (EOFException ex) {
			throw new SerializationException("error during sor document serialization");
		}
	}
	
	public SorHandle getSorHandle() { return sorHandle; } 

	@Override
	public MimeType getMimeType() {
		return MIME_TYPE;
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

}
