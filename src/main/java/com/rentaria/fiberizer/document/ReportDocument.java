/*
 * Document wrapping a report as raw bytes. It dispatches to the Visitor's ReportDocument overload,
 * but it cannot be written back, since serialize always throws the unchecked
 * UnsupportedOperationException rather than SerializationException.
 */
package com.rentaria.fiberizer.document;

import com.rentaria.fiberizer.MimeTypes;
import com.rentaria.fiberizer.SerializationException;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;

public class ReportDocument extends Document{

	public static MimeType MIME_TYPE = MimeTypes.REPORT_FILE;
	/**
	 * Kept as given; getData returns this same array, not a copy.
	 */
	private final byte[] data;

	public ReportDocument(byte[] data, Locator locator) {
		super(locator);
		ExceptionsUtils.throwIfArgumentIsNull(data, "data");

		this.data = data;
	}
	
	public byte[] getData() { return data; }
	
	@Override
	public MimeType getMimeType() {
		return MIME_TYPE;
	}

	@Override
	public byte[] serialize() throws SerializationException {
		throw new UnsupportedOperationException("report document doesn't supports serialize");
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

}
