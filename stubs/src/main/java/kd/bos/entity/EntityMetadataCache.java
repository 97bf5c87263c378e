// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

import stubs.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
