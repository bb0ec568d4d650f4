// Stand-in for the cloud's OData data service: an odata4j producer over tags, files and file bodies kept on disk per account.
package standin.odata;

import org.joda.time.LocalDateTime;
import org.odata4j.core.AtomInfo;
import org.odata4j.core.Guid;
import org.odata4j.core.OCollection;
import org.odata4j.core.OCollections;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OExtension;
import org.odata4j.core.OFunctionParameter;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.ORelatedEntityLinkInline;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.exceptions.NotFoundException;
import org.odata4j.exceptions.NotImplementedException;
import org.odata4j.expression.BinaryCommonExpression;
import org.odata4j.expression.CommonExpression;
import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.EqExpression;
import org.odata4j.expression.GuidLiteral;
import org.odata4j.expression.NullLiteral;
import org.odata4j.expression.OrderByExpression;
import org.odata4j.expression.StringLiteral;
import org.odata4j.format.xml.EdmxFormatParser;
import org.odata4j.producer.BaseResponse;
import org.odata4j.producer.CountResponse;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.EntityIdResponse;
import org.odata4j.producer.EntityQueryInfo;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.Responses;
import org.odata4j.producer.edm.MetadataProducer;
import org.odata4j.stax2.util.StaxUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInProducer implements ODataProducer {
    static final String NAMESPACE = "FiberizerWeb.Site.DataAccessLayer.Context.";
    /** The account of the request being served, set from its cookie. */
    static final ThreadLocal<String> USER = new ThreadLocal<String>();

    /** A tag (type "Tag", parent = parent tag id) or a file (type "SorFile"/"PdfFile", tags, zipped data). */
    static class Item implements Serializable {
        String id, type, name, parent;
        long modified;
        Set<String> tags = new LinkedHashSet<String>();
        byte[] data;
    }

    static class Account implements Serializable {
        Map<String, Item> items = new LinkedHashMap<String, Item>();
        boolean samplesCreated;
    }

    private final EdmDataServices metadata;
    private final File storeFile;
    private final File samplesFolder;
    private HashMap<String, Account> accounts = new HashMap<String, Account>();

    @SuppressWarnings("unchecked")
    StandInProducer(File metadataFile, File dataFolder, File samplesFolder) throws Exception {
        // odata4j's Atom reader looks up the set of an entry's own type, so the producer's model has
        // a set for each derived file type too; the served document has not.
        String model = new String(Files.readAllBytes(metadataFile.toPath()), "UTF-8").replace("</EntityContainer>",
                "<EntitySet Name=\"SorFiles\" EntityType=\"" + NAMESPACE + "SorFile\"/>"
                + "<EntitySet Name=\"PdfFiles\" EntityType=\"" + NAMESPACE + "PdfFile\"/></EntityContainer>");
        metadata = new EdmxFormatParser().parseMetadata(StaxUtil.newXMLEventReader(new StringReader(model)));
        storeFile = new File(dataFolder, "accounts.ser");
        this.samplesFolder = samplesFolder;
        if (storeFile.exists()) {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(storeFile));
            accounts = (HashMap<String, Account>) in.readObject();
            in.close();
        }
    }

    private void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storeFile));
            out.writeObject(accounts);
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Item> items() {
        Account account = accounts.get(USER.get());
        if (account == null)
            accounts.put(USER.get(), account = new Account());
        return account.items;
    }

    private Item item(Object key) {
        Item item = items().get(key instanceof OEntityKey ? ((OEntityKey) key).asSingleValue().toString() : key.toString());
        if (item == null)
            throw new NotFoundException("no entity " + key);
        return item;
    }

    private Item newItem(String id, String type, String name) {
        Item item = new Item();
        item.id = id;
        item.type = type;
        item.name = name;
        item.modified = System.currentTimeMillis();
        items().put(id, item);
        return item;
    }

    private List<Item> itemsOfSet(String setName) {
        List<Item> result = new ArrayList<Item>();
        for (Item item : items().values())
            if (setName.equals("Tags") == item.type.equals("Tag"))
                result.add(item);
        return result;
    }

    private OEntity toEntity(Item item, boolean body) {
        String setName = body ? "FileBodies" : item.type.equals("Tag") ? "Tags" : "Files";
        EdmEntitySet set = metadata.getEdmEntitySet(setName);
        EdmEntityType type = (EdmEntityType) metadata.findEdmEntityType(NAMESPACE + (body ? "FileBody" : item.type));
        List<OProperty<?>> properties = new ArrayList<OProperty<?>>();
        properties.add(OProperties.guid("Id", Guid.fromString(item.id)));
        if (body) {
            properties.add(OProperties.binary("Data", item.data));
        } else {
            properties.add(OProperties.string("Name", item.name));
            if (!item.type.equals("Tag"))
                properties.add(OProperties.datetime("LastModified", new LocalDateTime(item.modified)));
        }
        // The links carry no inline entities, so $expand is not honoured, while an OData service
        // such as WCF Data Services inlines the related entries named in $expand.
        List<OLink> links = new ArrayList<OLink>();
        for (EdmNavigationProperty navigation : type.getNavigationProperties())
            links.add(navigation.getToRole().getMultiplicity() == EdmMultiplicity.MANY
                    ? OLinks.relatedEntities(null, navigation.getName(), null)
                    : OLinks.relatedEntity(null, navigation.getName(), null));
        return OEntities.create(set, type, OEntityKey.create(Guid.fromString(item.id)), properties, links);
    }

    private List<OEntity> toEntities(List<Item> items, QueryInfo query, boolean body) {
        if (query != null && query.filter != null) {
            List<Item> kept = new ArrayList<Item>();
            for (Item item : items)
                if (matches(item, query.filter))
                    kept.add(item);
            items = kept;
        }
        // Each $orderby key is applied in turn as its own stable sort. The last key therefore
        // decides the order and the earlier ones only break its ties, whereas OData makes the
        // first key the primary one.
        if (query != null && query.orderBy != null)
            for (final OrderByExpression order : query.orderBy)
                Collections.sort(items, new Comparator<Item>() {
                    public int compare(Item a, Item b) {
                        String property = ((EntitySimpleProperty) order.getExpression()).getPropertyName();
                        int result = property.equals("LastModified") ? Long.compare(a.modified, b.modified) : value(a, property).compareTo(value(b, property));
                        return order.getDirection() == OrderByExpression.Direction.DESCENDING ? -result : result;
                    }
                });
        // Only $top is applied here. $skip and $skiptoken are ignored, so a paged query gets the
        // first items again, whereas OData skips them.
        if (query != null && query.top != null && items.size() > query.top)
            items = items.subList(0, query.top);
        List<OEntity> result = new ArrayList<OEntity>();
        for (Item item : items)
            result.add(toEntity(item, body));
        return result;
    }

    private static String value(Item item, String property) {
        if (property.equals("Id"))
            return item.id;
        if (property.equals("Name"))
            return item.name;
        if (property.equals("ParentTag"))
            return item.parent;
        throw new NotImplementedException("no filter on " + property);
    }

    /** Filters of the form "Property eq literal", the only ones the app sends. */
    private static boolean matches(Item item, CommonExpression filter) {
        // Only an equality on Id, Name or ParentTag is evaluated. Any other filter, such as ne,
        // and, or or a function call, throws NotImplementedException, whereas the OData protocol
        // and WCF Data Services accept the full $filter grammar.
        if (!(filter instanceof EqExpression))
            throw new NotImplementedException("unsupported filter");
        CommonExpression right = ((BinaryCommonExpression) filter).getRHS();
        String expected = right instanceof NullLiteral ? null
                : right instanceof GuidLiteral ? ((GuidLiteral) right).getValue().toString()
                : ((StringLiteral) right).getValue();
        String actual = value(item, ((EntitySimpleProperty) ((BinaryCommonExpression) filter).getLHS()).getPropertyName());
        return expected == null ? actual == null : expected.equals(actual);
    }

    private List<Item> related(Item item, String navigation) {
        List<Item> result = new ArrayList<Item>();
        for (Item other : items().values())
            if (navigation.equals("ChildTags") ? item.id.equals(other.parent)
                    : navigation.equals("ChildFiles") ? other.tags.contains(item.id)
                    : navigation.equals("ParentTags") ? item.tags.contains(other.id)
                    : navigation.equals("ParentTag") ? other.id.equals(item.parent)
                    : other == item) // FileBody and File: the same item
                result.add(other);
        return result;
    }

    @Override
    public synchronized EdmDataServices getMetadata() {
        return metadata;
    }

    @Override
    public MetadataProducer getMetadataProducer() {
        return null;
    }

    @Override
    public synchronized EntitiesResponse getEntities(String entitySetName, QueryInfo queryInfo) {
        boolean bodies = entitySetName.equals("FileBodies");
        return Responses.entities(toEntities(itemsOfSet(bodies ? "Files" : entitySetName), queryInfo, bodies),
                metadata.getEdmEntitySet(entitySetName), null, null);
    }

    @Override
    public CountResponse getEntitiesCount(String entitySetName, QueryInfo queryInfo) {
        throw new NotImplementedException();
    }

    @Override
    public synchronized EntityResponse getEntity(String entitySetName, OEntityKey entityKey, EntityQueryInfo queryInfo) {
        return Responses.entity(toEntity(item(entityKey), entitySetName.equals("FileBodies")));
    }

    @Override
    public synchronized BaseResponse getNavProperty(String entitySetName, OEntityKey entityKey, String navProp, QueryInfo queryInfo) {
        EdmNavigationProperty navigation = metadata.getEdmEntitySet(entitySetName).getType().findNavigationProperty(navProp);
        List<OEntity> entities = toEntities(related(item(entityKey), navProp), queryInfo, navProp.equals("FileBody"));
        if (navigation.getToRole().getMultiplicity() == EdmMultiplicity.MANY)
            return Responses.entities(entities, metadata.getEdmEntitySet(navigation.getToRole().getType()), null, null);
        if (entities.isEmpty())
            throw new NotFoundException(navProp);
        return Responses.entity(entities.get(0));
    }

    @Override
    public CountResponse getNavPropertyCount(String entitySetName, OEntityKey entityKey, String navProp, QueryInfo queryInfo) {
        throw new NotImplementedException();
    }

    @Override
    public void close() {
    }

    /** Tags get a new id; a file body comes with its file inlined, both under the body's id. */
    @Override
    public synchronized EntityResponse createEntity(String entitySetName, OEntity entity) {
        Item item;
        if (entitySetName.equals("Tags")) {
            item = newItem(Guid.randomGuid().toString(), "Tag", (String) entity.getProperty("Name").getValue());
        } else if (entitySetName.equals("FileBodies")) {
            OEntity file = ((ORelatedEntityLinkInline) entity.getLink("File", OLink.class)).getRelatedEntity();
            // odata4j gives an entry without id the set's type; the type the client sent is its category.
            String type = ((AtomInfo) file).getCategoryTerm().replace(NAMESPACE, "");
            item = newItem(entity.getProperty("Id").getValue().toString(), type, (String) file.getProperty("Name").getValue());
            item.data = (byte[]) entity.getProperty("Data").getValue();
        } else {
            throw new NotImplementedException("create in " + entitySetName);
        }
        save();
        return Responses.entity(toEntity(item, entitySetName.equals("FileBodies")));
    }

    @Override
    public EntityResponse createEntity(String entitySetName, OEntityKey entityKey, String navProp, OEntity entity) {
        throw new NotImplementedException();
    }

    @Override
    public synchronized void deleteEntity(String entitySetName, OEntityKey entityKey) {
        Item item = item(entityKey);
        items().remove(item.id);
        for (Item other : items().values()) {
            other.tags.remove(item.id);
            if (item.id.equals(other.parent))
                other.parent = null;
        }
        save();
    }

    /** Names and data change; the type stays the one the entity was created with. */
    @Override
    public synchronized void mergeEntity(String entitySetName, OEntity entity) {
        Item item = item(entity.getEntityKey());
        for (OProperty<?> property : entity.getProperties()) {
            if (property.getName().equals("Name"))
                item.name = (String) property.getValue();
            if (property.getName().equals("Data")) {
                item.data = (byte[]) property.getValue();
                item.modified = System.currentTimeMillis();
            }
        }
        save();
    }

    @Override
    public void updateEntity(String entitySetName, OEntity entity) {
        throw new NotImplementedException();
    }

    @Override
    public EntityIdResponse getLinks(OEntityId sourceEntity, String targetNavProp) {
        throw new NotImplementedException();
    }

    @Override
    public synchronized void createLink(OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
        Item source = item(sourceEntity.getEntityKey());
        Item target = item(targetEntity.getEntityKey());
        if (targetNavProp.equals("ChildFiles"))
            target.tags.add(source.id);
        else if (targetNavProp.equals("ParentTags"))
            source.tags.add(target.id);
        else if (targetNavProp.equals("ChildTags"))
            target.parent = source.id;
        else if (targetNavProp.equals("ParentTag"))
            source.parent = target.id;
        else
            throw new NotImplementedException("link " + targetNavProp);
        save();
    }

    @Override
    public void updateLink(OEntityId sourceEntity, String targetNavProp, OEntityKey oldTargetEntityKey, OEntityId newTargetEntity) {
        createLink(sourceEntity, targetNavProp, newTargetEntity);
    }

    @Override
    public void deleteLink(OEntityId sourceEntity, String targetNavProp, OEntityKey targetEntityKey) {
        throw new NotImplementedException();
    }

    @Override
    public synchronized BaseResponse callFunction(EdmFunctionImport name, Map<String, OFunctionParameter> params, QueryInfo queryInfo) {
        if (name.getName().equals("GetVersion"))
            return Responses.simple(EdmSimpleType.STRING, name.getName(), System.getProperty("standin.odata.version", "3.0"));
        if (name.getName().equals("CreateSamples"))
            return Responses.simple(EdmSimpleType.BOOLEAN, name.getName(), createSamples());
        List<Item> parentless = new ArrayList<Item>();
        for (Item item : itemsOfSet("Files"))
            if (item.tags.isEmpty())
                parentless.add(item);
        OCollection.Builder<OEntity> files = OCollections.newBuilder(name.getEntitySet().getType());
        for (OEntity entity : toEntities(parentless, queryInfo, false))
            files.add(entity);
        return Responses.collection(files.build(), name.getEntitySet(), null, null, name.getName());
    }

    /** Once per account: the sample traces (res/raw/sample*.sor, if present) become its root files. */
    private boolean createSamples() {
        items();
        Account account = accounts.get(USER.get());
        File[] samples = samplesFolder.listFiles();
        if (account.samplesCreated || samples == null)
            return false;
        try {
            for (File sample : samples) {
                if (!sample.getName().matches("sample.*\\.sor"))
                    continue;
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(zipped);
                zip.putNextEntry(new ZipEntry("content"));
                zip.write(Files.readAllBytes(sample.toPath()));
                zip.close();
                newItem(Guid.randomGuid().toString(), "SorFile", sample.getName().replace(".sor", "")).data = zipped.toByteArray();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        account.samplesCreated = true;
        save();
        return true;
    }

    @Override
    public <TExtension extends OExtension<ODataProducer>> TExtension findExtension(Class<TExtension> clazz) {
        return null;
    }
}
