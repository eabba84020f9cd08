/*
 * Small set factories that choose a representation by element count: the shared empty set, a
 * singleton, or an ordered hash set.
 */
package app.channel2;

import app.builders.MutableSetBuilder;
import kotlin.collections.MapsKt;
import kotlin.collections.EmptySet;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SetHelpers {
    public static MutableSetBuilder ifNonEmpty(MutableSetBuilder builder) {
        // Calls freeze on the backing store even when it is empty, then returns the same builder
        // only if it holds elements, otherwise the shared MutableSetBuilder.EMPTY.
        builder.backing.freeze();
        return builder.backing.size > 0 ? builder : MutableSetBuilder.EMPTY;
    }

    public static Set singletonSet(Object element) {
        return Collections.singleton(element);
    }

    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length == 0) {
            return EmptySet.INSTANCE;
        }
        if (length == 1) {
            return singletonSet(elements[0]);
        }
        // Insertion order is kept and duplicates collapse, so setOf(a, b, a) gives [a, b], with
        // capacity sized from the element count.
        LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(elements.length));
        for (Object element : elements) {
            linkedHashSet.add(element);
        }
        return linkedHashSet;
    }
}
