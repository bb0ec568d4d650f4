/*
 * Builds odata4j request objects against one OData service through two consumers that share the
 * authentication cookie appender. An Atom consumer handles entity creation, link creation and
 * update, and polymorphic merges. A JSON consumer, which also appends a max data service version
 * header, handles queries, single-entity reads, plain merges, deletes and function calls. Each
 * method only returns the request; the caller configures and executes it, so nothing is sent here.
 * The constructor also sets odata4j's dump switch from debugMode.
 */
package com.rentaria.filesystem.odata;

import org.odata4j.consumer.ConsumerCreateEntityRequest;
import org.odata4j.consumer.ODataConsumer;
import org.odata4j.consumer.ODataConsumers;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityDeleteRequest;
import org.odata4j.core.OEntityGetRequest;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OEntityRequest;
import org.odata4j.core.OFunctionRequest;
import org.odata4j.core.OModifyRequest;
import org.odata4j.core.OObject;
import org.odata4j.core.OQueryRequest;
import org.odata4j.core.ORelatedEntitiesLink;
import org.odata4j.core.ORelatedEntityLink;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.format.FormatType;

public class ServiceRequestor {

    public enum EntityPolymorphity {
        Monomorphic,
        Polymorphic
    }

    private ODataConsumer atomConsumer;
    private ODataConsumer jsonConsumer;

    public ServiceRequestor(String serviceUrl, AuthenticationCookieAppender authenticationCookieAppender, boolean debugMode) {
        // ODataConsumer.dump is static, so this turns request and response dumping on or off for
        // the whole process, and the last ServiceRequestor constructed decides the setting.
        ODataConsumer.dump.all(debugMode);

        atomConsumer = ODataConsumers.newBuilder(serviceUrl)
                .setClientBehaviors(authenticationCookieAppender)
                .setFormatType(FormatType.ATOM)
                .build();
        jsonConsumer = ODataConsumers.newBuilder(serviceUrl)
                .setClientBehaviors(authenticationCookieAppender, new MaxDataServiceVersionHeaderAppender())
                .setFormatType(FormatType.JSON)
                .build();
    }

    public OCreateRequest<OEntity> createEntity(String entitySetName) {
        return atomConsumer.createEntity(entitySetName);
    }

    /**
     * Only get() is used: it builds an entity of the derived type entityType in the set, to be
     * inlined into another create request.
     */
    public OCreateRequest<OEntity> createPolymorphicEntity(final String entitySetName, final String entityType) {
        // The null constructor arguments are not read by the overridden get(), which uses only the
        // fetched metadata, the set name, and the props and links that the inherited builder
        // methods collect.
        return new ConsumerCreateEntityRequest<OEntity>(null, null, atomConsumer.getMetadata(), entitySetName, null) {
            @Override
            public OEntity get() {
                EdmEntitySet set = metadata.getEdmEntitySet(entitySetName);
                // The entity is typed as the derived entityType rather than the set's base type.
                // Its key is inferred from the set's key properties, using the same props.
                return OEntities.create(set, (EdmEntityType) metadata.findEdmEntityType(entityType), OEntityKey.infer(set, props), props, links);
            }
        };
    }


    public OQueryRequest<OEntity> getEntities(ORelatedEntitiesLink link) {
        return jsonConsumer.getEntities(link);
    }

    public OQueryRequest<OEntity> getEntities(String entitySetHref) {
        return jsonConsumer.getEntities(entitySetHref);
    }

    /**
     * odata4j reads the derived type the service reports whatever the source entity's type, so
     * sourceEntityPolymorphity needs no handling.
     */
    public OEntityGetRequest<OEntity> getEntity(ORelatedEntityLink link, EntityPolymorphity sourceEntityPolymorphity) {
        return jsonConsumer.getEntity(link);
    }


    public OEntityRequest<Void> createLink(OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
        return atomConsumer.createLink(sourceEntity, targetNavProp, targetEntity);
    }


    /**
     * JSON merge for entities of a single type; derived-type entities go through
     * mergePolymorphicEntity.
     */
    public OModifyRequest<OEntity> mergeEntity(OEntity entity) {
        return jsonConsumer.mergeEntity(entity);
    }

    /**
     * Polymorphic merges go through the Atom consumer, unlike mergeEntity, which uses JSON. The
     * payload names the set's base type; the service keeps the entity's derived type.
     */
    public OModifyRequest<OEntity> mergePolymorphicEntity(OEntity entity) {
        return atomConsumer.mergeEntity(entity);
    }


    public OEntityDeleteRequest deleteEntity(OEntity entity) {
        return jsonConsumer.deleteEntity(entity);
    }


    public OEntityRequest<Void> updateLink(OEntityId sourceEntity, OEntityId newTargetEntity, String targetNavProp) {
        return atomConsumer.updateLink(sourceEntity, newTargetEntity, targetNavProp);
    }


    public OFunctionRequest<OObject> callFunction(String functionName) {
        return jsonConsumer.callFunction(functionName);
    }
}
