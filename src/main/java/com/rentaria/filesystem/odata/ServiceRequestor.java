package com.rentaria.filesystem.odata;

import org.odata4j.consumer.ODataConsumer;
import org.odata4j.consumer.ODataConsumers;
import org.odata4j.core.OCreateRequest;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityDeleteRequest;
import org.odata4j.core.OEntityGetRequest;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityRequest;
import org.odata4j.core.OFunctionRequest;
import org.odata4j.core.OModifyRequest;
import org.odata4j.core.OObject;
import org.odata4j.core.OQueryRequest;
import org.odata4j.core.ORelatedEntitiesLink;
import org.odata4j.core.ORelatedEntityLink;
import org.odata4j.format.FormatType;

/**
 * Wraps two OData consumers for one service. The Atom consumer handles creates, link changes and
 * polymorphic merges. The JSON consumer handles reads, plain merges, deletes and function calls.
 * Every method returns a request that has not yet been sent; the caller executes it.
 */
public class ServiceRequestor {

    public enum EntityPolymorphity {
        Monomorphic,
        Polymorphic
    }

    private ODataConsumer atomConsumer;
    private ODataConsumer jsonConsumer;

    public ServiceRequestor(String serviceUrl, AuthenticationCookieAppender authenticationCookieAppender, boolean debugMode) {
        // dump is a static switch on ODataConsumer, so this setting also applies to every other
        // consumer in the process.
        ODataConsumer.dump.all(debugMode);

        atomConsumer = ODataConsumers.newBuilder(serviceUrl)
                .setClientBehaviors(authenticationCookieAppender)
                .setFormatType(FormatType.ATOM)
                .build();
        // Both consumers send the authentication cookie, but only JSON requests get the
        // MaxDataServiceVersion header.
        jsonConsumer = ODataConsumers.newBuilder(serviceUrl)
                .setClientBehaviors(authenticationCookieAppender, new MaxDataServiceVersionHeaderAppender())
                .setFormatType(FormatType.JSON)
                .build();
    }

    public OCreateRequest<OEntity> createEntity(String entitySetName) {
        return atomConsumer.createEntity(entitySetName);
    }

    public OCreateRequest<OEntity> createPolymorphicEntity(String entitySetName, String entityType) {
        return atomConsumer.createEntity(entitySetName, entityType);
    }


    public OQueryRequest<OEntity> getEntities(ORelatedEntitiesLink link) {
        return jsonConsumer.getEntities(link);
    }

    public OQueryRequest<OEntity> getEntities(String entitySetHref) {
        return jsonConsumer.getEntities(entitySetHref);
    }

    /**
     * Converts this class's enum to the odata4j one. Any value other than Monomorphic, null
     * included, maps to Polymorphic.
     */
    public OEntityGetRequest<OEntity> getEntity(ORelatedEntityLink link, EntityPolymorphity sourceEntityPolymorphity) {
        ODataConsumer.EntityPolymorphity polymorphity;
        if (sourceEntityPolymorphity == EntityPolymorphity.Monomorphic) {
            polymorphity = ODataConsumer.EntityPolymorphity.Monomorphic;
        } else {
            polymorphity = ODataConsumer.EntityPolymorphity.Polymorphic;
        }
        return jsonConsumer.getEntity(link, polymorphity);
    }


    public OEntityRequest<Void> createLink(OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
        return atomConsumer.createLink(sourceEntity, targetNavProp, targetEntity);
    }


    public OModifyRequest<OEntity> mergeEntity(OEntity entity) {
        return jsonConsumer.mergeEntity(entity);
    }

    /**
     * Polymorphic merges go through the Atom consumer, unlike mergeEntity, which uses JSON.
     */
    public OModifyRequest<OEntity> mergePolymorphicEntity(OEntity entity) {
        return atomConsumer.mergePolymorphicEntity(entity);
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
