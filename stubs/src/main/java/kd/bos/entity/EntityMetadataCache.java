/* Stand-in for the platform: the entity type of a form, built from the stand-in's form metadata (a new one each call). */
package kd.bos.entity;

import kd.bos.stub.Entities;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Entities.type(entityName);
    }
}
