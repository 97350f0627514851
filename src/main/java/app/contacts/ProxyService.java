/*
 * Reports the state of one of the user's proxies and deletes proxies, reading the user proxy list
 * from the proxy manager each time it is needed. Reports go straight to the observer on the
 * calling thread. Once dispose clears the observer, refreshProxy does nothing, while deleteProxy
 * still deletes but reports nothing.
 */
package app.contacts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.evroren.evroren.BaseService.CopyResult;
import org.ixnonor.ErrorCategory;

import connection.Proxy;
import core.AvatarLoader;
import core.ConnectionStatus;

/**
 * The user's proxies for the proxy screen: reports a proxy's state (SUCCESS once its last use
 * had no error) and deletes a proxy. Reports are made on the calling (UI) thread.
 */
public class ProxyService {

    public interface ProxyServiceObserver {

        void onProxyUpdateEmpty();

        void onProxyStatusEmpty();

        void onProxyRefreshEmpty();

        void onProxyDeleted(@NonNull Proxy proxy);

        void onProxyInfoChanged(@Nullable CopyResult errorStatus, @Nullable Proxy proxy);

        void onConnectionStatusChanged(@NonNull ConnectionStatus connectionStatus);
    }

    @NonNull
    private final AvatarLoader twinmeContext;
    @Nullable
    private ProxyServiceObserver observer;

    public ProxyService(@NonNull Context context, @NonNull AvatarLoader twinmeContext, @NonNull ProxyServiceObserver observer) {

        this.twinmeContext = twinmeContext;
        this.observer = observer;
    }

    @NonNull
    private List<Proxy> getProxies() {

        return twinmeContext.getEvrorenImpl().getProxyOwner().getProxyManager().getUserProxies();
    }

    public void refreshProxy(@NonNull Proxy proxy) {

        // A disposed service skips even the lookup.
        if (observer == null) {
            return;
        }
        // A proxy no longer in the user list is reported with ITEM_NOT_FOUND, still passing the
        // proxy itself.
        if (!getProxies().contains(proxy)) {
            observer.onProxyInfoChanged(CopyResult.ITEM_NOT_FOUND, proxy);
            return;
        }
        final ErrorCategory lastError = proxy.getLastError();
        // No recorded error, or ERR_NONE, maps to SUCCESS; every other category maps to
        // LIBRARY_ERROR.
        observer.onProxyInfoChanged(lastError == null || lastError == ErrorCategory.ERR_NONE ? CopyResult.SUCCESS : CopyResult.LIBRARY_ERROR, proxy);
    }

    public void deleteProxy(@NonNull Proxy proxy) {

        // The proxy is removed from the list getUserProxies returns, and only then is save called
        // on the manager.
        getProxies().remove(proxy);
        twinmeContext.getEvrorenImpl().getProxyOwner().getProxyManager().save();
        if (observer != null) {
            observer.onProxyDeleted(proxy);
        }
    }

    public void dispose() {

        observer = null;
    }
}
