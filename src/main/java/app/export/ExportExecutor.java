/*
 * Drives an export as a flag-driven state machine on the service thread. Public setters store
 * their inputs, set request bits for the stages they need, clear the matching state bits, then
 * call step. Each step call starts the first stage that is requested but not yet started, marks it
 * started and returns; the stage's callback sets its done bit and calls step again, so stages run
 * one at a time in step's fixed order. Once inputs are gathered, a single worker thread runs a
 * scanning pass and, after setConfig, a configured pass, each on snapshots and each reporting back
 * through service.execute. finish and cancel mark the exporter as failed and stop the worker.
 */
package app.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ConversationService;

import core.AvatarLoader;
import core.ServiceImpl;

import app.executor.BaseExecutor;

import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.SpaceFilter;

public final class ExportExecutor extends BaseExecutor {

    /**
     * Bits 0–15 name the query stages. A stage uses its own bit for "started" and, when
     * asynchronous, a _DONE bit for "finished". The same values are used in both requestFlags and
     * stateFlags.
     */
    private static final int QUERY_CONTACT_INFOS = 1 << 0; // 0x1
    private static final int QUERY_CONTACT_INFOS_DONE = 1 << 1; // 0x2
    private static final int QUERY_CONTACT_INFO = 1 << 2; // 0x4
    private static final int QUERY_CONTACT_INFO_DONE = 1 << 3; // 0x8
    private static final int QUERY_MEMBERSHIPS = 1 << 4; // 0x10
    private static final int QUERY_CONTACT = 1 << 5; // 0x20
    private static final int QUERY_CONTACT_DONE = 1 << 6; // 0x40
    private static final int QUERY_GROUP = 1 << 7; // 0x80
    private static final int QUERY_GROUP_DONE = 1 << 8; // 0x100
    private static final int QUERY_GROUPS = 1 << 9; // 0x200
    private static final int QUERY_GROUPS_DONE = 1 << 10; // 0x400
    private static final int QUERY_CONTACTS = 1 << 11; // 0x800
    private static final int QUERY_CONTACTS_DONE = 1 << 12; // 0x1000
    private static final int QUERY_PREPARE = 1 << 13; // 0x2000
    private static final int QUERY_PEER_INFO = 1 << 14; // 0x4000
    private static final int QUERY_PEER_INFO_DONE = 1 << 15; // 0x8000

    /**
     * The export bits start above the sixteen query bits, so both sets share one int without
     * overlapping.
     */
    private static final int TASK_BASE = 1 << 16; // 0x10000

    private static final int EXPORT_RUN = TASK_BASE << 0; // 0x10000
    private static final int EXPORT_RUNNING = TASK_BASE << 1; // 0x20000
    private static final int EXPORT_RESTART = TASK_BASE << 2; // 0x40000
    private static final int EXPORT_RESTARTING = TASK_BASE << 3; // 0x80000

    @NonNull
    private final ExportObserver observer;
    @NonNull
    private final List<ExportTarget> pending;
    /**
     * Membership ids found by the memberships stage. It is null when the executor is built without
     * results, and that stage is then skipped.
     */
    @Nullable
    private final List<UUID> results;
    /**
     * Member names learned in the peer-info stage, keyed first by source contact and then by
     * twincode id. It is copied for each export pass.
     */
    @NonNull
    private final Map<Contact, Map<UUID, String>> resultsByTarget;

    /**
     * requestFlags records which stages are wanted, and stateFlags records which have started or
     * finished. A stage starts when its request bit is set and its state bit is clear.
     */
    private int requestFlags;
    private int stateFlags;

    /**
     * The contact info that scopes the group, contact and membership searches through SpaceFilter.
     */
    @Nullable
    private ContactInfo group;
    /**
     * Contact infos left to process after reset, taken from the front one at a time.
     */
    @Nullable
    private List<ContactInfo> pendingGroups;

    @Nullable
    private List<Group2> groups;
    @Nullable
    private List<Group> contacts;
    private final boolean fullExport;
    /**
     * True when reset found two or more contact infos; the value is passed on to the exporter.
     */
    private boolean multipleGroups;
    @Nullable
    private ExportConfig config;
    @Nullable
    private ConversationService.Descriptor.Type[] filters;
    private long timeout;

    @Nullable
    private UUID rootId;
    @Nullable
    private UUID peerId;
    @Nullable
    private UUID targetId;
    /**
     * The target whose member name is being looked up. prepareNextTarget sets it, and the
     * peer-info callback advances it.
     */
    @Nullable
    private ExportTarget current;
    @Nullable
    private ExecutorService executor;
    @Nullable
    private Exporter exporter;

    public ExportExecutor(@NonNull AvatarLoader service, @NonNull ExportObserver observer,
                          boolean fullExport, boolean withResults) {

        super((ServiceImpl) service, 0L, "ExportExecutor");

        this.filters = new ConversationService.Descriptor.Type[0];

        this.observer = observer;
        this.pending = new ArrayList<>();
        this.resultsByTarget = new HashMap<>();
        // Long.MAX_VALUE is the largest possible time, so no earlier limit applies until
        // setTimeout is called.
        this.timeout = Long.MAX_VALUE;
        this.fullExport = fullExport;
        multipleGroups = false;
        // Asking for results turns on the memberships stage and gives it a list to fill. No step
        // is called here, so nothing runs until a setter or reset is called.
        if (withResults) {
            this.requestFlags |= QUERY_MEMBERSHIPS;
            this.results = new ArrayList<>();
        } else {
            this.results = null;
        }
    }

    /**
     * Starts an export over every non-deleted contact info. It clears the collected data, requests
     * the contact-infos stage and a new export, and clears the bits of each stage that must run
     * again. The groups, contacts and prepare requests are dropped here; the contact-infos
     * callback sets them again, so those stages wait for its list.
     */
    public void reset() {

        if (this.results != null) {
            this.results.clear();
        }
        this.groups = null;
        this.contacts = null;
        this.group = null;
        this.pending.clear();
        this.requestFlags |= QUERY_CONTACT_INFOS | EXPORT_RUN;
        this.requestFlags &= ~(QUERY_GROUPS | QUERY_CONTACTS | QUERY_PREPARE);
        this.stateFlags &= ~(QUERY_CONTACT_INFOS | QUERY_CONTACT_INFOS_DONE | QUERY_GROUPS | QUERY_GROUPS_DONE
                | QUERY_CONTACTS | QUERY_CONTACTS_DONE | QUERY_PREPARE | QUERY_PEER_INFO | QUERY_PEER_INFO_DONE
                | EXPORT_RUN | EXPORT_RUNNING);
        step();
    }

    /**
     * Exports one group: requests the group lookup for rootId, a new prepare stage and a new
     * export.
     */
    public void setRootId(@NonNull UUID rootId) {

        this.rootId = rootId;

        this.requestFlags |= QUERY_GROUP | QUERY_PREPARE | EXPORT_RUN;
        this.stateFlags &= ~(QUERY_GROUP | QUERY_PREPARE | EXPORT_RUN | EXPORT_RUNNING);
        step();
    }

    /**
     * Uses the given groups without any lookup; only prepare and export are requested again.
     */
    public void setGroups(@NonNull List<Group2> groups) {

        this.groups = groups;

        this.requestFlags |= QUERY_PREPARE | EXPORT_RUN;
        this.stateFlags &= ~(QUERY_PREPARE | EXPORT_RUN | EXPORT_RUNNING);
        step();
    }

    /**
     * Exports one contact: requests the contact lookup for peerId, a new prepare stage and a new
     * export.
     */
    public void setPeerId(@NonNull UUID peerId) {

        this.peerId = peerId;

        this.requestFlags |= QUERY_CONTACT | QUERY_PREPARE | EXPORT_RUN;
        this.stateFlags &= ~(QUERY_CONTACT | QUERY_PREPARE | EXPORT_RUN | EXPORT_RUNNING);
        step();
    }

    /**
     * Uses the given contacts without any lookup; only prepare and export are requested again.
     */
    public void setContacts(@NonNull List<Group> contacts) {

        this.contacts = contacts;

        this.requestFlags |= QUERY_PREPARE | EXPORT_RUN;
        this.stateFlags &= ~(QUERY_PREPARE | EXPORT_RUN | EXPORT_RUNNING);
        step();
    }

    /**
     * Scopes the export to the contact info of targetId. It requests that lookup, the group and
     * contact searches within it, preparation and export. The peer-info bits are cleared too, so
     * member names are looked up again.
     */
    public void setTargetId(@NonNull UUID targetId) {

        this.targetId = targetId;

        this.requestFlags |= QUERY_CONTACT_INFO | QUERY_GROUPS | QUERY_CONTACTS | QUERY_PREPARE | EXPORT_RUN;
        this.stateFlags &= ~(QUERY_CONTACT_INFO | QUERY_GROUPS | QUERY_GROUPS_DONE | QUERY_CONTACTS
                | QUERY_CONTACTS_DONE | QUERY_PREPARE | QUERY_PEER_INFO | QUERY_PEER_INFO_DONE
                | EXPORT_RUN | EXPORT_RUNNING);
        step();
    }

    /**
     * Scopes the export to a known contact info and skips the lookup. Groups and contacts are
     * cleared first, so the searches fill empty lists instead of appending to old results.
     */
    public void setGroup(@NonNull ContactInfo group) {
        if (this.results != null) {
            this.results.clear();
        }
        this.groups = null;
        this.contacts = null;
        this.group = group;
        this.pending.clear();
        this.requestFlags |= QUERY_GROUPS | QUERY_CONTACTS | QUERY_PREPARE | EXPORT_RUN;
        this.stateFlags &= ~(QUERY_GROUPS | QUERY_GROUPS_DONE | QUERY_CONTACTS | QUERY_CONTACTS_DONE
                | QUERY_PREPARE | QUERY_PEER_INFO | QUERY_PEER_INFO_DONE | EXPORT_RUN | EXPORT_RUNNING);
        step();
    }

    /**
     * Requests the configured pass. step starts that pass only after the scanning pass has set
     * EXPORT_RUNNING. Clearing EXPORT_RESTARTING keeps the new request from being taken as already
     * finished.
     */
    public void setConfig(@NonNull ExportConfig config) {

        this.requestFlags |= EXPORT_RESTART;
        this.stateFlags &= ~(EXPORT_RESTART | EXPORT_RESTARTING);
        this.config = config;
        step();
    }

    /**
     * The time until which the exporter takes descriptors; takes effect when the next pass
     * starts or restarts; it does not call step.
     */
    public void setTimeout(long timeout) {

        this.timeout = timeout;
    }

    /**
     * Like setTimeout, this does not call step. It takes effect when the exporter is created or
     * the configured pass starts.
     */
    public void setFilters(@NonNull ConversationService.Descriptor.Type[] filters) {

        this.filters = filters;
    }

    //
    // Override BaseExecutor methods
    //

    @Override
    protected void step() {

        // Peer-info stage: looks up the member named by current. The callback then moves current
        // to the target at the end of pending, until pending is empty. Clearing QUERY_PEER_INFO
        // before step is called is what makes the next call query the new current.
        if (this.current != null && (this.stateFlags & QUERY_PEER_INFO) == 0) {
            this.stateFlags |= QUERY_PEER_INFO;
            this.service.getGroupMember(this.current.source, this.current.memberId, (errorCode, twincodeInfo) -> {

                if (errorCode == BaseService.CopyResult.SUCCESS && twincodeInfo != null) {

                    // Names are grouped by source so each conversation has its own map. A failed
                    // lookup records nothing but still advances to the next target.
                    Map<UUID, String> names = this.resultsByTarget.get(this.current.source);
                    if (names == null) {
                        names = new HashMap<>();
                        this.resultsByTarget.put(this.current.source, names);
                    }
                    names.put(twincodeInfo.getTwincodeId(), twincodeInfo.getName());
                }
                if (!this.pending.isEmpty()) {
                    this.stateFlags &= ~QUERY_PEER_INFO;
                    this.current = this.pending.remove(this.pending.size() - 1);
                } else {
                    this.stateFlags |= QUERY_PEER_INFO_DONE;
                }
                step();
            });
            return;

        } else if (this.current != null && (this.stateFlags & QUERY_PEER_INFO_DONE) == 0) {

            // A lookup is still in flight, so no later stage may start until the last target is
            // done.
            return;
        }

        // Contact-info stage: with targetId set it looks up that contact info, otherwise the
        // default one. Either way the result replaces group, even when the call reports an error,
        // and step then resumes.
        if ((this.requestFlags & QUERY_CONTACT_INFO) != 0 && (this.stateFlags & QUERY_CONTACT_INFO) == 0) {
            this.stateFlags |= QUERY_CONTACT_INFO;

            if (this.targetId != null) {
                this.service.getContactInfo(this.targetId, (errorCode, defaultContact) -> {

                    this.stateFlags |= QUERY_CONTACT_INFO_DONE;

                    this.group = defaultContact;
                    step();
                });

            } else {
                this.service.getDefaultContactInfo((errorCode, defaultContact) -> {

                    this.stateFlags |= QUERY_CONTACT_INFO_DONE;

                    this.group = defaultContact;
                    step();
                });
            }
            return;

        } else if ((this.requestFlags & QUERY_CONTACT_INFO) != 0 && (this.stateFlags & QUERY_CONTACT_INFO_DONE) == 0) {

            // Waits for the contact-info callback.
            return;
        }

        // The memberships stage runs synchronously and does not return, so later stages continue
        // in the same call. It adds the ids found within group to results.
        if ((this.requestFlags & QUERY_MEMBERSHIPS) != 0 && this.results != null && (this.stateFlags & QUERY_MEMBERSHIPS) == 0) {
            this.stateFlags |= QUERY_MEMBERSHIPS;

            SpaceFilter filter = new SpaceFilter(this.group);
            List<UUID> memberships = this.service.getGroupService().findMemberships(filter);
            this.results.addAll(memberships);
        }
        // Single-contact stage, requested by setPeerId. A found contact replaces contacts with a
        // one-item ArrayList, which a later contacts search can still extend with addAll. When no
        // contact is found, contacts is left as it was.
        if ((this.requestFlags & QUERY_CONTACT) != 0 && this.peerId != null && (this.stateFlags & QUERY_CONTACT) == 0) {
            this.stateFlags |= QUERY_CONTACT;

            this.service.loadContact(this.peerId, (errorCode, contact) -> {

                this.stateFlags |= QUERY_CONTACT_DONE;

                if (contact != null) {
                    this.contacts = new ArrayList<>(Collections.singletonList(contact));
                }
                step();
            });
            return;

        } else if ((this.requestFlags & QUERY_CONTACT) != 0 && (this.stateFlags & QUERY_CONTACT_DONE) == 0) {

            return;
        }

        // Single-group stage, requested by setRootId and built the same way, except the error code
        // must also be SUCCESS.
        if ((this.requestFlags & QUERY_GROUP) != 0 && this.rootId != null && (this.stateFlags & QUERY_GROUP) == 0) {
            this.stateFlags |= QUERY_GROUP;

            this.service.getGroup(this.rootId, (errorCode, group) -> {

                this.stateFlags |= QUERY_GROUP_DONE;

                if (errorCode == BaseService.CopyResult.SUCCESS && group != null) {
                    this.groups = new ArrayList<>(Collections.singletonList(group));
                }
                step();
            });
            return;

        } else if ((this.requestFlags & QUERY_GROUP) != 0 && (this.stateFlags & QUERY_GROUP_DONE) == 0) {

            return;
        }

        // Groups search within group. Results are appended when groups already holds a list, such
        // as the one found by rootId; otherwise the returned list is adopted as is.
        if ((this.requestFlags & QUERY_GROUPS) != 0 && (this.stateFlags & QUERY_GROUPS) == 0) {
            this.stateFlags |= QUERY_GROUPS;

            SpaceFilter filter = new SpaceFilter(this.group);
            this.service.findGroups(filter, (result) -> {

                if (this.groups == null) {
                    this.groups = result;
                } else {
                    this.groups.addAll(result);
                }
                this.stateFlags |= QUERY_GROUPS_DONE;
                step();
            });
            return;

        } else if ((this.requestFlags & QUERY_GROUPS) != 0 && (this.stateFlags & QUERY_GROUPS_DONE) == 0) {

            return;
        }

        // The contacts search works the same way on contacts.
        if ((this.requestFlags & QUERY_CONTACTS) != 0 && (this.stateFlags & QUERY_CONTACTS) == 0) {
            this.stateFlags |= QUERY_CONTACTS;

            SpaceFilter filter = new SpaceFilter(this.group);
            this.service.findContacts(filter, (result) -> {

                if (this.contacts == null) {
                    this.contacts = result;
                } else {
                    this.contacts.addAll(result);
                }
                this.stateFlags |= QUERY_CONTACTS_DONE;
                step();
            });
            return;

        } else if ((this.requestFlags & QUERY_CONTACTS) != 0 && (this.stateFlags & QUERY_CONTACTS_DONE) == 0) {

            return;
        }

        // Prepare runs synchronously and then calls step again. That next call goes to the
        // peer-info stage when prepare produced targets.
        if ((this.requestFlags & QUERY_PREPARE) != 0 && (this.stateFlags & QUERY_PREPARE) == 0) {
            this.stateFlags |= QUERY_PREPARE;

            prepareNextTarget();
            step();
            return;
        }

        /*
         * Find all contact infos that are not deleted and export them one after the other.
         */
        if ((this.requestFlags & QUERY_CONTACT_INFOS) != 0 && (this.stateFlags & QUERY_CONTACT_INFOS) == 0) {
            // The callback turns on groups, contacts and prepare, so each contact info goes
            // through the same stages as a single one would. multipleGroups becomes true for two
            // or more infos: three infos give true, one gives false.
            this.stateFlags |= QUERY_CONTACT_INFOS;

            this.service.findContactsIf((ContactInfo contactInfo) -> !contactInfo.isDeleted(), (errorCode, contactInfos) -> {

                this.stateFlags |= QUERY_CONTACT_INFOS_DONE;
                this.requestFlags |= QUERY_GROUPS | QUERY_CONTACTS | QUERY_PREPARE;
                this.pendingGroups = contactInfos;

                this.multipleGroups = this.pendingGroups != null && this.pendingGroups.size() > 1;
                step();
            });
            return;

        } else if ((this.requestFlags & QUERY_CONTACT_INFOS) != 0 && (this.stateFlags & QUERY_CONTACT_INFOS_DONE) == 0) {

            // Waits for the contact-infos callback.
            return;

        } else if ((this.requestFlags & QUERY_CONTACT_INFOS) != 0 && this.pendingGroups != null && !this.pendingGroups.isEmpty()) {

            // Takes the next contact info from the front and clears its stage bits and the export
            // bits, so its searches and preparation run again. Search results are appended, so
            // they accumulate across infos, and the export stage is reached only once
            // pendingGroups is empty.
            this.group = this.pendingGroups.remove(0);
            this.stateFlags &= ~(QUERY_GROUPS | QUERY_GROUPS_DONE | QUERY_CONTACTS | QUERY_CONTACTS_DONE
                    | QUERY_PREPARE | QUERY_PEER_INFO | QUERY_PEER_INFO_DONE | EXPORT_RUN | EXPORT_RUNNING);
            step();
            return;
        }

        // Scanning pass: creates the exporter and the single worker thread on first use, then
        // hands the worker a snapshot task. step then stops here until the worker reports back and
        // EXPORT_RUNNING is set.
        if ((this.requestFlags & EXPORT_RUN) != 0) {
            if ((this.stateFlags & EXPORT_RUN) == 0) {
                this.stateFlags |= EXPORT_RUN;

                if (this.exporter == null) {
                    this.exporter = new Exporter(this.service, this.observer, this.timeout, this.filters, this.fullExport);
                }
                this.exporter.setTimeout(this.timeout);
                this.exporter.setState(ExportState.EXPORT_SCANNING);
                this.exporter.setMultipleGroups(this.multipleGroups);

                if (this.executor == null) {
                    this.executor = Executors.newSingleThreadExecutor();
                }
                this.executor.execute(exportTask());
            }

            if ((this.stateFlags & EXPORT_RUNNING) == 0) {
                return;
            }
        }

        // Configured pass: pushes the current filters, timeout and config into the exporter, then
        // submits a second snapshot task to the same worker.
        if ((this.requestFlags & EXPORT_RESTART) != 0 && this.exporter != null && this.executor != null) {
            if ((this.stateFlags & EXPORT_RESTART) == 0) {
                this.stateFlags |= EXPORT_RESTART;

                this.exporter.setFilters(this.filters);
                this.exporter.setTimeout(this.timeout);
                this.exporter.setConfig(this.config);
                this.exporter.setState(ExportState.EXPORT_EXPORTING);
                this.exporter.setMultipleGroups(this.multipleGroups);
                this.executor.execute(exportTask());
            }

            // EXPORT_RESTARTING is set only after the configured pass has reported DONE.
            if ((this.stateFlags & EXPORT_RESTARTING) != 0) {

                /*
                 * ALL STEPS DONE: terminate the executor.
                 */
                synchronized (this) {
                    // Clearing both fields under this lock pairs with the synchronized
                    // getExporter. The worker and any late completions then see null or a
                    // different exporter and stop.
                    if (this.executor != null) {
                        this.executor.shutdown();
                        this.executor = null;
                    }
                    this.exporter = null;
                }
            }
        }
    }

    /**
     * Marks an exporter that still exists as EXPORT_ERROR, then shuts down the worker and drops
     * the exporter. Any completion the worker has already posted then fails its identity check and
     * does nothing.
     */
    @Override
    protected void finish() {

        super.finish();

        Exporter target = getExporter();
        if (target != null) {
            target.setState(ExportState.EXPORT_ERROR);
        }

        if (this.executor != null) {
            this.executor.shutdown();
            this.executor = null;
        }
        this.exporter = null;
    }

    public void cancel() {

        finish();
    }

    /**
     * Returns the first group found or given, or null when there is none.
     */
    @Nullable
    public Group2 getFirstGroup() {

        if (this.groups != null && !this.groups.isEmpty()) {
            return this.groups.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the first contact found or given, or null when there is none.
     */
    @Nullable
    public Group getFirstContact() {

        if (this.contacts != null && !this.contacts.isEmpty()) {
            return this.contacts.get(0);
        } else {
            return null;
        }
    }

    @Nullable
    public ContactInfo getGroup() {

        return this.group;
    }

    /**
     * Deletes each of the characters | ? * < " : > / ' and keeps everything else. For example,
     * "Q&A: 2/3?" becomes "Q&A 23".
     */
    @NonNull
    public static String sanitizeName(@NonNull String input) {

        return input.replaceAll("[|\\?*<\":>/']", "");
    }

    //
    // Inner Classes
    //

    private static final class ExportTarget {

        /**
         * One member lookup. source is the group or contact the member belongs to and also the key
         * for the names found.
         */
        @NonNull
        final Contact source;
        @NonNull
        final UUID memberId;

        private ExportTarget(@NonNull Contact source, @NonNull UUID memberId) {

            this.source = source;
            this.memberId = memberId;
        }
    }

    //
    // Private Methods
    //

    @Nullable
    private synchronized Exporter getExporter() {

        // Synchronized so the worker thread reads exporter under the same lock step uses to clear
        // it.
        return this.exporter;
    }

    /**
     * The pass on copies of the groups, contacts and names made on the service thread, which may
     * replace or extend them (setGroup, setTargetId) while the worker exports.
     */
    @NonNull
    private Runnable exportTask() {

        List<Group2> groups = this.groups == null ? null : new ArrayList<>(this.groups);
        List<Group> contacts = this.contacts == null ? null : new ArrayList<>(this.contacts);
        Map<Contact, Map<UUID, String>> names = new HashMap<>();
        // Each inner name map is copied as well, not just the outer map, so names added later by
        // the peer-info callback stay out of the worker's view.
        for (Map.Entry<Contact, Map<UUID, String>> entry : this.resultsByTarget.entrySet()) {
            names.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return () -> processExports(groups, contacts, names);
    }

    /**
     * Runs on the worker thread. It exports groups, then contacts, each only while an exporter
     * still exists; if the exporter is gone before the contacts, the pass ends without reporting.
     * Completion is posted to the service thread, where stateFlags and step are used.
     */
    private void processExports(@Nullable List<Group2> groups, @Nullable List<Group> contacts, @NonNull Map<Contact, Map<UUID, String>> names) {

        if (groups != null) {
            Exporter target = getExporter();
            if (target != null) {

                target.exportGroups(groups, names);
            }
        }
        if (contacts != null) {
            Exporter target = getExporter();
            if (target == null) {

                return;
            }
            target.exportContacts(contacts, names);
        }

        Exporter target = getExporter();
        if (target != null) {
            // EXPORT_RUNNING tells the configured pass, which ends in DONE, from the scanning
            // pass, which ends in WAIT.
            if ((this.stateFlags & EXPORT_RUNNING) == 0) {

                this.service.execute(() -> {

                    // A pass whose exporter has since been replaced or dropped reports nothing.
                    if (getExporter() != target) {
                        return;
                    }
                    target.setState(ExportState.EXPORT_WAIT);
                    // Setting EXPORT_RUNNING releases the wait in the EXPORT_RUN stage, so a
                    // pending config can start the configured pass.
                    this.stateFlags |= EXPORT_RUNNING;
                    step();
                });

            } else {

                this.service.execute(() -> {

                    if (getExporter() != target) {
                        return;
                    }
                    target.setState(ExportState.EXPORT_DONE);
                    // The next step call sees EXPORT_RESTARTING and shuts down the worker.
                    this.stateFlags |= EXPORT_RESTARTING;
                    step();
                });
            }
        }
    }

    /**
     * Turns the current groups and contacts into member lookups. A group qualifies only when it is
     * a member and has an owner twincode id, an id and a twincode id. A contact qualifies only
     * when its conversation is a group conversation. Each member of a qualifying group or contact
     * becomes one ExportTarget in pending.
     */
    private void prepareNextTarget() {
        ConversationService service = this.service.getGroupService();

        if (this.groups != null) {
            for (Group2 group : this.groups) {
                if (group.isMember()) {
                    UUID uuid = group.getId();
                    UUID id = group.getTwincodeId();
                    if (group.getOwnerTwincodeId() != null && uuid != null && id != null) {
                        List<UUID> members = service.getMembers(group);
                        if (members != null) {
                            for (UUID member : members) {
                                this.pending.add(new ExportTarget(group, member));
                            }
                        }
                    }
                }
            }
        }

        if (this.contacts != null) {
            for (Group contact : this.contacts) {
                ConversationService.Conversation subject = service.getConversation(contact);
                if (subject instanceof ConversationService.GroupConversation) {

                    for (UUID member : service.getMembers(contact)) {

                        this.pending.add(new ExportTarget(contact, member));
                    }
                }
            }
        }

        // With no targets, both peer-info bits are set so step skips that stage. Otherwise the
        // bits are cleared and the last target becomes current, which starts the lookups.
        if (this.pending.isEmpty()) {

            this.stateFlags |= QUERY_PEER_INFO | QUERY_PEER_INFO_DONE;

        } else {

            this.stateFlags &= ~(QUERY_PEER_INFO | QUERY_PEER_INFO_DONE);

            this.current = this.pending.remove(this.pending.size() - 1);
        }
    }
}
