/*
 * Presents a remote OData entity, either a file or a tag, as a filesystem node, and turns node
 * operations into requests sent through the requestor inherited from AbstractEntity. Children are
 * queried through the ChildTags and ChildFiles navigation links. Creating, copying and moving
 * nodes under a tag become link creations or link updates on the service. File contents travel as
 * a zip archive held in the Data property of a related FileBody entity: they are unzipped on read
 * and zipped on write. The modification date is computed once, in the constructor.
 */
package com.rentaria.filesystem.odata;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.FilesystemUtils;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.filesystem.impl.NodeUtils;
import com.rentaria.filesystem.impl.PathsUtils;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.StreamUtils;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.core4j.Enumerable;
import org.joda.time.LocalDateTime;
import org.odata4j.core.Guid;
import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.OProperties;
import org.odata4j.core.OQueryRequest;
import org.odata4j.core.ORelatedEntitiesLink;
import org.odata4j.core.ORelatedEntityLink;
import org.odata4j.exceptions.ODataProducerException;

public class Entity extends AbstractEntity {

	/**
	 * The wrapped remote entity. Its properties give the name, id and dates, and it is the source
	 * or target of each link, merge and delete request made here.
	 */
	private OEntity entity;

	public Entity(EntityType type, OEntity entity, ServiceRequestor requestor, TypesMapper typesMapper,
			AbstractEntity parent) throws FilesystemException {
		super(type, requestor, typesMapper, parent);
		ExceptionsUtils.throwIfArgumentIsNull(entity, "entity");

		this.entity = entity;

		// Runs after the entity field is assigned, because calculateModificationDate reads it. For
		// a tag this sends a query to the service, so constructing a tag can fail with
		// FilesystemException.
		setCachedModificationDate(calculateModificationDate());
	}

	/**
	 * Appends the id of the entity to its name, e.g.:
	 * "My Tag (EfGHiMajDkl)"
	 */
	private static String makeNameWithId(String name, String id) {
		return name + " (" + id + ")";
	}

	/**
	 * Builds a root-anchored path from every ancestor below the root down to the target. Each
	 * segment is the node's name, with its id appended in parentheses when it has one. For
	 * example, file a.txt with id X under tag Docs with id Y gives ROOT_PATH followed by "Docs
	 * (Y)", the separator and "a.txt (X)".
	 */
	private static String buildPathToParent(Node target) {
		ExceptionsUtils.throwIfArgumentIsNull(target, "target");

		LinkedList<Node> chain = new LinkedList<Node>();
		chain.add(target);
		// Stops once a parent has no parent of its own, so the topmost ancestor is left out of the
		// path. addFirst keeps the chain ordered from the top down to the target.
		for (Node parent = target.getParent(); parent != null && parent.getParent() != null; parent = parent.getParent())
			chain.addFirst(parent);

		StringBuilder pathBuilder = new StringBuilder(PathsUtils.ROOT_PATH);
		for (Node node : chain) {
			String name = node.getName().name;
			String id = node.getId();
			if (id != null) {
				name = makeNameWithId(name, id);
			}
			pathBuilder.append(name).append(File.separator);
		}
		String pathWithTrailingSlash = pathBuilder.toString();
		// The builder always ends with a separator, because the chain holds at least the target.
		// Only folders keep that separator; for a file the last character is cut off.
		if (!target.isFolder())
			pathWithTrailingSlash = pathWithTrailingSlash.substring(0, pathWithTrailingSlash.length() - 1);
		return pathWithTrailingSlash;
	}

	@Override
	public Locator getLocator() {
		// The path carries ids and goes under a fixed scheme. copyHere compares schemes to tell
		// whether two nodes belong to this same OData filesystem.
		return Locator.makeFromPathWithIds("com-rentaria-filesystem-odata", buildPathToParent(this));
	}

	@Override
	public Name getName() {
		String name = entity.getProperty("Name").getValue().toString();
		// The mime type comes from the entity's fully qualified OData type name, not from the name
		// text. An unmapped type becomes the undefined mime type.
		MimeType type = this.getTypesMapper().toMimeType(entity.getEntityType().getFullyQualifiedTypeName());
		if (type == null)
			type = MimeType.makeUndefined();
		return new Name(name, type);
	}

	@Override
	public String getId() {
		// Id is read as a Guid. Its string form is what path segments and isChildOfThisEntity
		// compare.
		return entity.getProperty("Id", Guid.class).getValue().toString();
	}

	private OQueryRequest<OEntity> getChildEntitiesQuery(EntityType type) throws FilesystemException {
		// Tag selects the ChildTags link and any other type selects ChildFiles. The link is
		// rebuilt as a related-entities link that the requestor can query.
		OLink link = entity.getLink(type == EntityType.Tag ? "ChildTags" : "ChildFiles", OLink.class);
		ORelatedEntitiesLink relatedEntitiesLink = OLinks.relatedEntities(link.getRelation(), link.getTitle(),
				link.getHref());
		// Returns the query without running it, so callers can add ordering or paging first, as
		// getModificationDateOfNewestChildFile does.
		return this.getRequestor().getEntities(relatedEntitiesLink);
	}

	@Override
	protected Enumerable<OEntity> getChildEntities(EntityType type) throws FilesystemException {
		// Transport errors from the Jersey client and errors reported by the OData producer are
		// both wrapped in FilesystemException, the same pattern used for each remote call below.
		try {
			return getChildEntitiesQuery(type).execute();
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("can't get child entities of type " + type, e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("can't get child entities of type " + type, e);
		}
	}

	private Date calculateModificationDate() throws FilesystemException {
		// A file uses its own LastModified. Any other type uses the newest child file's date,
		// which is null for a tag with no files.
		return getType() == EntityType.File ? getPropertyValueOrNull(entity, "LastModified", LocalDateTime.class)
				.toDate() : getModificationDateOfNewestChildFile();
	}

	private Date getModificationDateOfNewestChildFile() throws FilesystemException {
		try {
			assert getType() == EntityType.Tag;
			// Sorting by LastModified descending and taking the top one finds the newest file
			// without loading all of them.
			Enumerable<OEntity> entities = getChildEntitiesQuery(EntityType.File).orderBy("LastModified desc").top(1).execute();
			OEntity entity = entities.count() > 0 ? entities.first() : null;
			// This local variable shadows the field, so the date read here is the child file's,
			// not this tag's.
			return entity == null ? null : getPropertyValueOrNull(entity, "LastModified", LocalDateTime.class).toDate();
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during getting newest file modification date", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during getting newest file modification date", e);
		}
	}

	/**
	 * Positions the zip stream on its first entry and returns it; reads then yield that entry's
	 * uncompressed bytes and stop at its end. An archive with no entries throws
	 * IllegalStateException; an IOException while reading the header becomes FilesystemException.
	 */
	private static InputStream makeUnzippingStream(byte[] zippedData) throws FilesystemException {
		try {
			ZipArchiveInputStream zipArchiveInputStream = new ZipArchiveInputStream(new ByteArrayInputStream(zippedData));
			ArchiveEntry entry = zipArchiveInputStream.getNextEntry();
			if (entry == null)
				throw new IllegalStateException("FileBody's data should contain exactly one zip entry with name \"content\"");

			return zipArchiveInputStream;
		}
		catch (IOException e) {
			throw new FilesystemException("Wrong odata's FileBody data");
		}
	}

	@Override
	public InputStream getContentsStream() throws FilesystemException {
		if (!isFile())
			throw new UnsupportedOperationException("getContentsStream is undefined for non-file entities");
		try {
			OLink link = entity.getLink("FileBody", OLink.class);
			ORelatedEntityLink fileBodyLink = OLinks.relatedEntity(link.getRelation(), link.getTitle(), link.getHref());
			// FileBody is fetched without a select, so its Data property comes back in this
			// response.
			OEntity body = this.getRequestor()
					.getEntity(fileBodyLink, ServiceRequestor.EntityPolymorphity.Polymorphic).execute();
			byte[] zippedData = getPropertyValueOrNull(body, "Data", byte[].class);
			// The caller receives the open stream and is responsible for closing it.
			return makeUnzippingStream(zippedData);
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during retreiving contents", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during retreiving contents", e);
		}
	}

	@Override
	public Entity createNewFile(Name name, NamesGenerator namesGenerator, InputStream contentsStream)
			throws FilesystemException {
		if (!isFolder())
			throw new UnsupportedOperationException("createNewFile is undefined for non-folder entities");

		ExceptionsUtils.throwIfArgumentIsNull(name, "name");
		ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");
		ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");
		try {
			// Creation and linking are two separate requests. If the ChildFiles link fails, the
			// created entity is not linked to this tag by this method.
			OEntity file = createNewUnattachedFile(name, contentsStream);
			this.getRequestor().createLink(entity, "ChildFiles", file).execute();
			// Building the node computes its modification date from the returned entity's
			// LastModified.
			return new Entity(EntityType.File, file, getRequestor(), getTypesMapper(), this);
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during linking remote entity to tag", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during linking remote entity to tag", e);
		}
	}

	@Override
	public void overwriteContents(InputStream contentsStream) throws FilesystemException {
		if (!isFile())
			throw new UnsupportedOperationException("overwriteContents is undefined for non-file entities");

		ExceptionsUtils.throwIfArgumentIsNull(contentsStream, "contentsStream");
		try {
			OLink link = entity.getLink("FileBody", OLink.class);
			ORelatedEntityLink fileBodyLink = OLinks.relatedEntity(link.getRelation(), link.getTitle(), link.getHref());
			OEntity body = this.getRequestor()
					.getEntity(fileBodyLink, ServiceRequestor.EntityPolymorphity.Polymorphic).select("Id").execute();

			// The whole stream is read into memory and zipped before sending. The merge touches
			// only the Data property.
			byte[] zippedBodyContents = zipData(StreamUtils.readWholeStreamData(contentsStream));
			this.getRequestor().mergeEntity(body).properties(OProperties.binary("Data", zippedBodyContents)).execute();
		}
		catch (IOException e) {
			throw new FilesystemException("can't read from contentsStream passed to createFile", e);
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during overwriting contents of remote file", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during overwriting contents of remote file", e);
		}
	}

	@Override
	public Entity createFolder(String name) throws FilesystemException {
		if (!isFolder())
			throw new UnsupportedOperationException("createFolder is undefined for non-folder entities");

		ExceptionsUtils.throwIfArgumentIsNullOrEmpty(name, "name");
		try {
			// The new tag is created first and then attached under this one through the ChildTags
			// link.
			OEntity tag = createRootTag(name);
			this.getRequestor().createLink(entity, "ChildTags", tag).execute();
			return new Entity(EntityType.Tag, tag, getRequestor(), getTypesMapper(), this);
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during attaching root tag to parent tag", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during attaching root tag to parent tag", e);
		}
	}

	private void deleteChildTags() throws FilesystemException {
		// Recurses through child folders before this entity is removed. Child files are not
		// deleted here.
		for (Node child : getChildren()) {
			if (child.isFolder())
				child.delete();
		}
	}

	@Override
	public void delete() throws FilesystemException {
		try {
			if (isFolder())
				deleteChildTags();
			// Runs after the subfolders are gone, so each subtree is removed from the bottom up.
			this.getRequestor().deleteEntity(entity).execute();
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during deleting entity", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during deleting entity", e);
		}
	}

	/**
	 * Matches by id against each current child, so a source already linked under this tag counts
	 * as a child.
	 */
	private boolean isChildOfThisEntity(Entity entity) throws FilesystemException {
		final String id = entity.getId();
		for (Node child : getChildren()) {
			if (child.getId().equals(id))
				return true;
		}
		return false;
	}

	@Override
	public CopyingResult copyHere(Node sourceNode, NamesGenerator namesGenerator) throws FilesystemException {
		if (!isFolder())
			throw new UnsupportedOperationException("non-folder nodes doesn't support copyHere");
		ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
		ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

		CopyingResult result;

		Locator sourceNodeLocator = sourceNode.getLocator();
		Locator thisNodeLocator = this.getLocator();
		// When FilesystemUtils.canBeCopied refuses the pair of locators, nothing is changed.
		if (!FilesystemUtils.canBeCopied(thisNodeLocator, sourceNodeLocator)) {
			result = CopyingResult.CantBeCopiedHere;
		}
		else {
			if (!sourceNodeLocator.getScheme().equals(thisNodeLocator.getScheme())) {
				// Different schemes mean the source lives in another filesystem. Its data is
				// copied node by node, and same-named items are left as they are.
				NodeUtils.copy(this, sourceNode, NodeUtils.SameNamesInSameFolderPolicy.LeaveAsIs, namesGenerator);
				result = CopyingResult.Success;
			}
			else {
				// A matching scheme is taken to mean the source is an Entity; any other Node type
				// would throw ClassCastException here.
				Entity sourceEntity = (Entity) sourceNode;
				// 'this entity' and 'sourceEntity' is in the same domain

				if (isChildOfThisEntity(sourceEntity)) {
					// Copying a node into the tag that already holds it is refused.
					result = CopyingResult.CantBeCopiedHere;
				}
				else {
					// we can only create new links (links to parent tags)

					if (sourceNode.isFile())
						addFileToThisTag(sourceEntity);
					else {
						reparentTagToThisTag(sourceEntity);
					}
					result = CopyingResult.Success;
				}
			}
		}

		return result;
	}

	private void addFileToThisTag(Entity file) throws FilesystemException {
		try {
			this.getRequestor().createLink(file.entity, "ParentTags", entity).execute();
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during adding file to tag", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during adding file to tag", e);
		}
	}

	private void reparentTagToThisTag(Entity tag) throws FilesystemException {
		try {
			this.getRequestor().updateLink(tag.entity, entity, "ParentTag").execute();
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during reparenting tag", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during reparenting tag", e);
		}
	}

	@Override
	public void rename(final Name newName) throws FilesystemException {
		ExceptionsUtils.throwIfArgumentIsNull(newName, "newName");
		try {
			// Only the name text of newName is sent, as a merge of the Name property.
			this.getRequestor().mergePolymorphicEntity(entity).properties(OProperties.string("Name", newName.name))
					.execute();
		}
		catch (ClientHandlerException e) {
			throw new FilesystemException("error during renaming", e);
		}
		catch (ODataProducerException e) {
			throw new FilesystemException("error during renaming", e);
		}
	}
}
