/*
 * Callable that returns VersionLookup.INSTANCE.versionOf for a name taken from target, with kind
 * choosing how target is read.
 */
package app.channel2;

import app.modules.ModuleInfo;
import app.versions.VersionLookup;

import java.util.concurrent.Callable;

public final class ResultCallable implements Callable {
    public final int kind;
    public final Object target;

    public ResultCallable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            // kind 0 needs target to be a ClientLogger and uses its libraryName; any other kind
            // needs a ModuleInfo, so a mismatched target throws ClassCastException.
            case 0: {
                ClientLogger logger = (ClientLogger) this.target;
                return VersionLookup.INSTANCE.versionOf(logger.libraryName);
            }
            default: {
                ModuleInfo module = (ModuleInfo) this.target;
                return VersionLookup.INSTANCE.versionOf(module.name);
            }
        }
    }
}
