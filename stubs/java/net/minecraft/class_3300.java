// Stand-in for Minecraft's ResourceManager (class_3300): resources merged over a stack of packs, lowest priority first.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public interface class_3300 extends class_5912 {
    /** getAllResources: every pack's copy of the id, lowest priority first. */
    List<class_3298> method_14489(class_2960 id);

    /** findResources: every id under the path prefix, in every namespace, that the filter accepts; the top pack's copy. */
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    /** findAllResources: as findResources, with each id's whole stack, lowest priority first. */
    Map<class_2960, List<class_3298>> method_41265(String startingPath, Predicate<class_2960> allowedPathPredicate);
}
