/*
 * Appends one value to a StringBuilder, through the transform when one is given, otherwise by its
 * type.
 */
package app.channel2;

import kotlin.jvm.functions.Function1;
import java.io.IOException;

public abstract class ValueAppender {
	public static void appendValue(StringBuilder sb, Object obj, Function1 transform) throws IOException {
		if (transform != null) {
			sb.append((CharSequence) transform.invoke(obj));
		} else if (obj == null || obj instanceof CharSequence) {
			sb.append((CharSequence) obj);
		} else if (obj instanceof Character) {
			sb.append(((Character) obj).charValue());
		} else {
			sb.append(obj.toString());
		}
	}
}
