/*
 * Tracks items through per-key watchers, creates, updates, deletes and looks up items, and
 * persists them through an ItemStore. Watchers, per-domain feature arrays and a pending-request
 * list are shared state, always touched under the service's own lock, while store calls and
 * listener refreshes run outside it. While refreshItems is loading from the store, pendingList is
 * non-null and watch requests are queued in it instead of being served. flushPending later replays
 * the queue in order. Results go back through ResultCallback, and observers are notified
 * asynchronously on the executor after updates and deletes.
 */
package app.items;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.BaseServiceImpl;
import org.evroren.evroren.Identity;
import org.evroren.evroren.IdentityFactory;
import org.evroren.evroren.ItemRepository;
import org.evroren.evroren.ProxyOwner;
import org.evroren.evroren.ResultCallback;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import common.ItemFilter;
import common.ItemKey;
import common.ItemType;
import common.ParserException;

public class ItemService extends BaseServiceImpl implements ItemRepository {

    /**
     * Feature arrays keyed by domain id, written by setFeatures and read only when a listener is
     * attached to a watcher; a domain with no entry yields null features.
     */
    private final HashMap<UUID, Feature[]> featureSets;
    /**
     * At most one watcher per ItemKey, filled lazily from the store by the watch methods and by
     * getStats.
     */
    private final Map<ItemKey, ItemWatcher> watchers;
    /**
     * Null when the parser factory failed before creating a parser; the parser is stateful, so
     * parseXml locks on it while parsing.
     */
    @Nullable
    private final XmlPullParser xmlParser;
    /**
     * Non-null only while watch requests must be deferred; created by refreshItems and drained and
     * reset to null by flushPending.
     */
    @Nullable
    private List<PendingRequest> pendingList;
    @NonNull
    protected final ItemStore store;

    public ItemService(@NonNull ProxyOwner proxyOwner, @NonNull core.ProxyConnectionBase proxyConnection, @NonNull IdentityFactory[] conversationFactories) {

        super(proxyOwner, proxyConnection);

        featureSets = new HashMap<>();
        watchers = new HashMap<>();
        setServiceConfiguration(new ItemRepositoryConfiguration());

        this.store = new ItemStore(this, proxyOwner.getDatabase(), conversationFactories);

        XmlPullParser parser = null;
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            parser = xmlPullParserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        } catch (Exception exception) {
            // Keep whatever parser could be created.
        }
        // Assigned once after the try block so the final field gets a value on both the success
        // and the failure path.
        xmlParser = parser;
    }

    /**
     * Detaches the queue under the lock and replays it outside the lock, so watcher loading and
     * store refreshes never run while holding it.
     */
    private void flushPending() {

        List<PendingRequest> pendingList;
        synchronized (this) {

            pendingList = this.pendingList;
            // Clearing the field before replaying matters, because watchItem re-queues whenever
            // pendingList is non-null, so a replayed request would otherwise go straight back into
            // the queue.
            this.pendingList = null;
        }

        if (pendingList != null) {

            for (PendingRequest pendingRequest : pendingList) {

                // A negative timestamp is the marker set by the two-argument PendingRequest
                // constructor; a request queued with timestamp 0 still replays through
                // watchItemSince.
                if (pendingRequest.timestamp >= 0) {

                    watchItemSince(pendingRequest.item, pendingRequest.listener, pendingRequest.timestamp);
                    continue;
                }

                watchItem(pendingRequest.item, pendingRequest.listener);
            }
        }
   }

    /**
     * Snapshots only watchers that report up to date under the lock, saves them outside it, and
     * then replays any deferred watch requests.
     */
    @Override
    public void saveItems() {

        if (!isServiceReady()) {

            return;
        }

        List<ItemWatcher> upToDateItemList = new ArrayList<>();
        synchronized (this) {

            for (Map.Entry<ItemKey, ItemWatcher> item : watchers.entrySet()) {

                ItemWatcher itemWatcher = item.getValue();
                if (itemWatcher.isUpToDate()) {
                    upToDateItemList.add(itemWatcher);
                }
            }
        }

        store.saveWatchers(upToDateItemList);
        flushPending();
    }

    /**
     * Returns silently when the service is not ready or the request was queued; otherwise it finds
     * or loads the watcher, attaches the listener, and asks the store to refresh it.
     */
    @Override
    public void watchItem(@NonNull Identity identity, @NonNull ItemListener listener) {

        if (!isServiceReady()) {

            return;
        }

        ItemWatcher watcher;
        synchronized (this) {

            if (pendingList != null) {

                pendingList.add(new PendingRequest(identity, listener));
                return;
            }

            watcher = watchers.get(identity.getKey());
        }

        if (watcher == null) {

            // The store load runs outside the lock, so another thread may insert a watcher for the
            // same key meanwhile.
            watcher = store.loadWatcher(identity);
            if (watcher != null) {

                synchronized (this) {

                    // put returns any watcher inserted concurrently; restoring it keeps the first
                    // registered watcher, so all listeners for a key end up on the same object.
                    ItemWatcher old = watchers.put(identity.getKey(), watcher);
                    if (old != null) {

                        watchers.put(identity.getKey(), old);
                        watcher = old;
                    }
                }
            }
        }

        if (watcher != null) {

            synchronized (this) {

                // Features are read at attach time, so a later setFeatures call does not change
                // listeners that are already attached.
                Feature[] features = featureSets.get(watcher.getDomainId());
                watcher.addListener(listener, features);
            }

            // No store refresh happens when the store has no watcher for the identity.
            store.refreshWatcher(watcher);
        }
    }

    @Override
    public void watchItemSince(@NonNull Identity identity, ItemListener listener, long timestamp) {

        if (!isServiceReady()) {

            return;
        }

        ItemWatcher watcher;
        synchronized (this) {

            if (pendingList != null) {

                pendingList.add(new PendingRequest(identity, listener, timestamp));
                return;
            }

            watcher = watchers.get(identity.getKey());
        }

        if (watcher == null) {

            watcher = store.loadWatcher(identity);
            if (watcher != null) {

                synchronized (this) {

                    ItemWatcher old = watchers.put(identity.getKey(), watcher);
                    if (old != null) {

                        watchers.put(identity.getKey(), old);
                        watcher = old;
                    }
                }
            }
        }

        if (watcher != null) {

            synchronized (this) {

                Feature[] features = featureSets.get(watcher.getDomainId());
                watcher.addListenerSince(listener, features, timestamp);
            }

            store.refreshWatcher(watcher);
        }
    }

    @Override
    public void updateItem(@NonNull Identity subject, @Nullable ResultCallback<Identity> complete) {

        if (!isServiceReady()) {

            if (complete != null) {
                complete.onResult(BaseService.CopyResult.SERVICE_UNAVAILABLE, null);
            }

            return;
        }

        if (subject.getKey().isLocal()) {

            updateItemAt(subject, System.currentTimeMillis(), complete);
        } else if (complete != null) {

            complete.onResult(BaseService.CopyResult.FEATURE_NOT_IMPLEMENTED, null);
        }
    }

    @Override
    public void deleteItem(@NonNull Identity subject, @Nullable ResultCallback<UUID> complete) {

        if (!isServiceReady()) {

            if (complete != null) {
                complete.onResult(BaseService.CopyResult.SERVICE_UNAVAILABLE, null);
            }

            return;
        }

        if (subject.getKey().isLocal()) {

            removeItem(subject, complete);
        } else {

            complete.onResult(BaseService.CopyResult.FEATURE_NOT_IMPLEMENTED, null);
        }
    }

    @Override
    public void createItem(@NonNull IdentityFactory subjectFactory, @NonNull Attributes ItemIdentityAttributes,
                  @NonNull Avatar ItemIdentityAvatar, @Nullable ResultCallback<Identity> complete) {

        if (!isServiceReady()) {

            if (complete != null) {
                complete.onResult(BaseService.CopyResult.SERVICE_UNAVAILABLE, null);
            }

            return;
        }

        UUID domainId = subjectFactory.getId();

        ItemRecord profileRecord = store.getRecord(domainId);

        if (profileRecord == null) {

            if (complete != null) {
                complete.onResult(BaseService.CopyResult.BAD_REQUEST, null);
            }
            return;
        }

        if (subjectFactory.isEnabled()) {

            Identity identity = store.insertItem(UUID.randomUUID(), profileRecord, ItemIdentityAvatar);

            if (complete != null) {
                // A null identity from the store is reported as NO_STORAGE_SPACE, with the null
                // identity passed along.
                complete.onResult(identity == null ? BaseService.CopyResult.NO_STORAGE_SPACE : BaseService.CopyResult.SUCCESS, identity);
            }
        } else if (complete != null) {

            complete.onResult(BaseService.CopyResult.FEATURE_NOT_IMPLEMENTED, null);
        }
    }

    @Override
    public void listItems(@NonNull IdentityFactory factory, @NonNull ItemFilter filter,
                          @NonNull ResultCallback<List<Identity>> complete) {

        if (!isServiceReady()) {

            complete.onResult(BaseService.CopyResult.SERVICE_UNAVAILABLE, null);

            return;
        }

        UUID factoryId = factory.getId();

        ItemRecord profileRecord = store.getRecord(factoryId);

        if (profileRecord == null) {

            complete.onResult(BaseService.CopyResult.BAD_REQUEST, null);

            return;
        }

        List identityList = store.listItems(profileRecord, filter);

        complete.onResult(BaseService.CopyResult.SUCCESS, identityList);
    }

    @Override
    @Nullable
    public Stats getStats(@Nullable UUID domainId) {

        if (!isServiceReady()) {

            return null;
        }

        Map<ItemKey, Pair<ItemWatcher, Integer>> items = store.loadItems(domainId);
        List<Descriptor> descriptorList = new ArrayList<>();

        long invitationCount;
        long ownerCount;
        long outOfDateCount;
        int featuresFlag;

        synchronized (this) {

            if (pendingList != null) {

                pendingList = new ArrayList<>();
            }

            invitationCount = 0;
            ownerCount = 0;
            outOfDateCount = 0;

            // Each entry lands in exactly one of three counters. The out-of-date bit takes
            // precedence, so an entry whose flags have 0x20 set counts as out of date even if its
            // type is invitation code.
            for (Map.Entry<ItemKey, Pair<ItemWatcher, Integer>> entry : items.entrySet()) {

                ItemKey itemId = entry.getKey();
                ItemWatcher watcher = watchers.get(itemId);

                if (watcher == null) {

                    watcher = entry.getValue().first;
                }

                featuresFlag = entry.getValue().second;
                // Only active watchers yield descriptors, and their state is read at this moment.
                if (watcher.isActive()) {

                    descriptorList.add(new Descriptor(itemId, watcher.getState()));
                    // A reference comparison that is true only when no live watcher existed, so
                    // the stored watcher is cached and later watch calls reuse it.
                    if (watcher == entry.getValue().first) {

                        watchers.put(itemId, watcher);
                    }
                }

                // 0x20 marks an out of date item.
                if ((featuresFlag & 0x20) != 0) {

                    outOfDateCount++;
                } else if (util.ItemFlags.toType(featuresFlag) == ItemType.INVITATION_CODE) {

                    invitationCount++;
                } else {

                    ownerCount++;
                }
            }
        }

        return new Stats(descriptorList, ownerCount, outOfDateCount, invitationCount);
    }

    @Override
    public void saveItem(@NonNull IdentityFactory factory, @NonNull Identity identity) {

        if (!isServiceReady()) {

            return;
        }

        store.saveItem(factory, identity);
    }

    @Override
    public void setFeatures(@Nullable UUID domainId, @Nullable Feature[] features) {

        synchronized (this) {

            featureSets.put(domainId, features);
        }
    }

    @Override
    public boolean hasItems(@Nullable UUID domainId) {

        if (!isServiceReady()) {

            return false;
        }

        return store.hasItems(domainId);
    }

    @Override
    public LookupResult getItem(boolean create, @NonNull UUID twincodeId,
                  @NonNull IdentityFactory[] factories) {

        if (!isServiceReady()) {

            return LookupResult.failure(BaseService.CopyResult.SERVICE_UNAVAILABLE);
        }

        ItemRecord[] records = new ItemRecord[factories.length];
        for (int i = 0; i < factories.length; i++) {
            records[i] = store.getRecord(factories[i].getId());
            if (records[i] == null) {

                return LookupResult.failure(BaseService.CopyResult.BAD_REQUEST);
            }
        }

        Identity identity = store.loadIdentity(create, twincodeId, records);
        if (identity == null) {

            return LookupResult.failure(BaseService.CopyResult.ITEM_NOT_FOUND);
        }

        return LookupResult.success(identity);
    }

    @Override
    @Nullable
    public Identity getIdentity(@NonNull UUID twincodeId) {

        if (!isServiceReady()) {

            return null;
        }

        return store.loadIdentity(true, twincodeId, store.getRecords());
    }

    @Override
    public LookupResult getItemByKey(@Nullable String keyword, IdentityFactory[] factories) {

        if (!isServiceReady()) {

            return LookupResult.failure(BaseService.CopyResult.SERVICE_UNAVAILABLE);
        }

        ItemRecord[] records = new ItemRecord[factories.length];
        for (int i = 0; i < factories.length; i++) {

            records[i] = store.getRecord(factories[i].getId());
            if (records[i] == null) {

                return LookupResult.failure(BaseService.CopyResult.BAD_REQUEST);
            }
        }

        Pair<BaseService.CopyResult, UUID> resolvedTwincodeId = KeyResolver.getInstance().resolveKey(keyword);
        if (resolvedTwincodeId.first != BaseService.CopyResult.SUCCESS) {

            return LookupResult.failure(resolvedTwincodeId.first);
        }

        Identity identity = store.loadIdentity(false, resolvedTwincodeId.second, records);
        if (identity == null) {

            return LookupResult.failure(BaseService.CopyResult.ITEM_NOT_FOUND);
        }

        return LookupResult.success(identity);
    }

    @Override
    public void refreshItems(@NonNull IdentityFactory factory, boolean notify,
                    @NonNull ResultCallback<List<Identity>> complete) {

        if (!isServiceReady()) {

            complete.onResult(BaseService.CopyResult.SERVICE_UNAVAILABLE, null);

            return;
        }

        synchronized (this) {

            if (pendingList == null) {

                pendingList = new ArrayList<>();
            }
        }

        UUID factoryId = factory.getId();

        store.loadItems(factoryId);

        List<Identity> identityList = new ArrayList<>();

        // Re-process the delayed requests.
        flushPending();

        complete.onResult(BaseService.CopyResult.SUCCESS, identityList);
    }

    @Override
    public void findItem(@NonNull UUID twincodeId, @NonNull IdentityFactory groupProfileFactory,
                    @NonNull ResultCallback<Identity> complete) {

        if (!isServiceReady()) {

            complete.onResult(BaseService.CopyResult.SERVICE_UNAVAILABLE, null);

            return;
        }

        UUID profileId = groupProfileFactory.getId();

        ItemRecord profileRecord = store.getRecord(profileId);

        if (profileRecord == null) {

            complete.onResult(BaseService.CopyResult.BAD_REQUEST, null);

            return;
        }

        Identity identity = store.findIdentity(0, twincodeId, profileRecord);

        if (identity != null) {

            complete.onResult(BaseService.CopyResult.SUCCESS, identity);
        } else if (groupProfileFactory.isEnabled()) {

            complete.onResult(BaseService.CopyResult.ITEM_NOT_FOUND, null);
        } else {

            complete.onResult(BaseService.CopyResult.FEATURE_NOT_IMPLEMENTED, null);
        }
    }

    /**
     * Only an ItemRepositoryConfiguration (so never null) marks the service configured; from it
     * only serviceOn is copied, onto a fresh configuration object.
     */
    public void updateConfig(@Nullable BaseService.BaseServiceConfiguration baseServiceConfiguration) {

        if (baseServiceConfiguration instanceof ItemRepositoryConfiguration) {

            setServiceConfiguration(new ItemRepositoryConfiguration());
            setServiceOn(baseServiceConfiguration.serviceOn);
            setServiceConfigured(true);
        } else {

            setServiceConfigured(false);
        }
    }

    @Nullable
    List parseXml(@NonNull String content) {

        xml.Element document = new xml.Element();
        synchronized (xmlParser) {

            try {

                xmlParser.setInput(new StringReader(content));
                document.parse(xmlParser);
            } catch (XmlPullParserException | ParserException exception) {

                return null;
            }
        }

        List nodes = document.getChildren();
        if (nodes.size() == 1) {

            xml.Node node = (xml.Node) nodes.get(0);
            if (node.isElement()) {

                return ((xml.Element) node).getElements();
            }

            return new ArrayList();
        }

        return new ArrayList();
    }

    /**
     * Schedules one task per observer, so the method returns before any observer runs.
     */
    void notifyListeners(@NonNull Identity identity) {

        for (ServiceObserver serviceObserver : getServiceObservers()) {

            executor.execute(() -> serviceObserver.onNotify(identity));
        }
    }

    /**
     * The callback runs on the caller's thread before the observer notifications are scheduled.
     */
    protected void updateItemAt(@NonNull Identity identity, long timestamp, @Nullable ResultCallback<Identity> complete) {

        store.updateItem(identity, timestamp);

        if (complete != null) {
            complete.onResult(BaseService.CopyResult.SUCCESS, identity);
        }
        for (ServiceObserver serviceObserver : getServiceObservers()) {

            executor.execute(() -> serviceObserver.onUpdateItem(identity));
        }
    }

    protected void removeItem(@NonNull Identity identity, @Nullable ResultCallback<UUID> complete) {

        // The id is captured before deletion so it is still available for the callback and the
        // observers afterwards.
        UUID itemId = identity.getId();
        store.deleteItem(identity);

        complete.onResult(BaseService.CopyResult.SUCCESS, itemId);
        for (ServiceObserver serviceObserver : getServiceObservers()) {

            executor.execute(() -> serviceObserver.onDeleteItem(itemId));
        }
    }

    /**
     * A deferred watch request replayed by flushPending; the two-argument constructor sets
     * timestamp to -1 to mean a plain watch.
     */
    private static final class PendingRequest {

        final Identity item;
        final ItemListener listener;
        final long timestamp;

        PendingRequest(Identity item, ItemListener listener) {

            this.item = item;
            this.listener = listener;
            this.timestamp = -1;
        }

        PendingRequest(Identity item, ItemListener listener, long timestamp) {

            this.item = item;
            this.listener = listener;
            this.timestamp = timestamp;
        }
    }
}
