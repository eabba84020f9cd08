/*
 * IOException subtype that adds no fields or methods of its own.
 */
package app.lan;

import java.io.IOException;

public final class RelayException extends IOException {
}
