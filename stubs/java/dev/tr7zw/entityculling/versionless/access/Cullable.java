// Stand-in for Entity Culling's Cullable: what that mod puts on every entity; setTimeout keeps it from being culled a while.
package dev.tr7zw.entityculling.versionless.access;

public interface Cullable {
    void setTimeout();
}
