/*
 * Looks up Dropbox metadata for a path and wraps it in a File node. It returns null when the entry
 * is marked deleted or the server answers 404, and turns any other Dropbox error into a
 * FilesystemException.
 */
package com.rentaria.filesystem.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.utils.common.ExceptionsUtils;

public class ApiUtils
{
	public static File createNodeForPath(DropboxAPI<AndroidAuthSession> dropboxAPI, String path, TypesMapper typesMapper, com.rentaria.filesystem.dropbox.File parent)
		throws FilesystemException
	{
		// Only the API and path are checked; typesMapper and parent go unchecked to the File
		// constructor.
		ExceptionsUtils.throwIfArgumentIsNull(dropboxAPI, "api");
		ExceptionsUtils.throwIfArgumentIsNull(path, "path");

		File result = null;

		// The DropboxServerException catch has to come before the DropboxException catch because
		// it is a subclass.
		try
		{
			DropboxAPI.Entry entry = dropboxAPI.metadata(path, 0, null, false, null);

			// A deleted entry produces no node, so the caller gets null, the same as for a missing
			// path.
			if(!entry.isDeleted)
			{
				result = new com.rentaria.filesystem.dropbox.File(dropboxAPI, entry, typesMapper, parent);
			}
		}
		catch (DropboxServerException e)
		{
			if (e.error == DropboxServerException._404_NOT_FOUND)
			{
				// ignore exception - it is normal situation
			}
			else
			{
				throw new FilesystemException("error during nodeForLocator without retrieving parent", e);
			}
		}
		catch(DropboxException e)
		{
			throw new FilesystemException("error during nodeForLocator without retrieving parent", e);
		}

		return result;
	}
}
