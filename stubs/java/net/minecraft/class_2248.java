// Stand-in for Minecraft's Block (class_2248): a block kind with its registry id, solid or not, whether it has a use
// (reacts to the use key: a chest opens, a lever flips...), and its default state.
package net.minecraft;

public class class_2248 {
    public final class_2960 id;
    public final boolean solid;
    public final boolean usable;
    private final class_2680 defaultState;

    public class_2248(class_2960 id, boolean solid, boolean usable) {
        this.id = id;
        this.solid = solid;
        this.usable = usable;
        this.defaultState = new class_2680(this);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
