// Stand-in for webview_flutter_android's WebChromeClientProxyApi (not served here): codecSource
// and a are its registrar. handle runs the host handlers WebChromeClientApi.setUp registers.
package app.channel;

import E1.U_2;
import E1.e0_2;

import java.util.Collections;
import java.util.List;

public final class ChannelApi {
    public final CodecSource codecSource;
    public final U_2 a;

    public ChannelApi(U_2 registrar) {
        this.codecSource = registrar;
        this.a = registrar;
    }

    /**
     * 0 pigeon_defaultConstructor [identifier]; 1 to 5 setSynchronousReturnValueFor OnShowFileChooser,
     * OnConsoleMessage, OnJsAlert, OnJsConfirm, OnJsPrompt [instance, value]. Returns the reply.
     */
    public List<Object> handle(int type, List<Object> args) {
        try {
            if (type == 0) {
                ((E1.e) a.e).addDartCreatedInstance(new e0_2(this), (Long) args.get(0));
            } else {
                e0_2 client = (e0_2) args.get(0);
                boolean value = (Boolean) args.get(1);
                switch (type) {
                    case 1: client.returnValueForOnShowFileChooser = value; break;
                    case 2: client.returnValueForOnConsoleMessage = value; break;
                    case 3: client.returnValueForOnJsAlert = value; break;
                    case 4: client.returnValueForOnJsConfirm = value; break;
                    // Every type other than 0 to 4 lands here, so an out-of-range type sets the
                    // prompt value instead of failing.
                    default: client.returnValueForOnJsPrompt = value; break;
                }
            }
            return Collections.singletonList(null);
        } catch (Throwable exception) {
            return U_2.wrapError(exception);
        }
    }
}
