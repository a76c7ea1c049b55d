// Stand-in for Minecraft's Fluid (class_3611): a fluid kind with the fluid tags it is in.
package net.minecraft;

import java.util.Set;

public class class_3611 {
    public final class_2960 id;
    public final Set<class_6862<class_3611>> tags;

    public class_3611(class_2960 id, Set<class_6862<class_3611>> tags) {
        this.id = id;
        this.tags = tags;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
