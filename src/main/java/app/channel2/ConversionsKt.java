/*
 * Builds a j_2 from the a and t fields of a non-null o_2.
 */
package app.channel2;

import kotlin.jvm.internal.Intrinsics;
import b0.j_2;
import b0.o_2;

public abstract class ConversionsKt {
	public static final j_2 toPair(o_2 source) {
		Intrinsics.checkNotNullParameter(source, "<this>");
		return new j_2(source.a, source.t);
	}
}
