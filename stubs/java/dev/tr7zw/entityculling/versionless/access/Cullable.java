// Stand-in for Entity Culling's Cullable: what that mod puts on every entity (class_1297 carries it here); setTimeout keeps
// the entity from being culled a while.
package dev.tr7zw.entityculling.versionless.access;

public interface Cullable {
    void setTimeout();
}
