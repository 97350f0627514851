/*
 * Finds or makes the one Profile2 used as the account migration object and gives it to the
 * listener. State holds a request bit and a DONE bit for each step. step() sends the first request
 * not yet sent and returns, and each callback sets its DONE bit and calls step() again. The path
 * is: list the Profile2 objects, keep one reusable profile or create a twincode factory, refresh
 * the kept profile's twincode capabilities, wrap the new factory in a new Profile2, then report.
 * Profiles that don't qualify are deleted along the way.
 */
package app.executor;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.Profile2;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.RepositoryService;
import org.evroren.evroren.ResultCallback;

import data.Attributes;
import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

public class CreateAccountMigrationExecutor extends BaseExecutor {

    private static final int CHECK_CAPABILITIES = 0x01;
    private static final int FIND_ACCOUNT_MIGRATIONS_DONE = 0x02;
    /*
     * Steps:
     * - create the AccountInfo
     * - update the TwincodeOutbound of the account migration
     * - create a new Profile and attach the AccountInfo to it
     */
    private static final int CREATE_PROFILE = 0x10;
    private static final int CREATE_ACCOUNT_INFO_DONE = 0x20;
    private static final int ATTACH_ACCOUNT_INFO = 0x100;
    private static final int ATTACH_ACCOUNT_INFO_DONE = 0x200;
    private static final int UPDATE_TWINCODE = 0x400;
    private static final int UPDATE_TWINCODE_DONE = 0x800;

    private final ResultCallback<Profile2> listener;

    /**
     * True when the repository reports any of the three migrate capabilities; it goes into the
     * capability attributes of both the new factory and the updated twincode.
     */
    private boolean hasCapability;

    /**
     * Holds either the reused profile found by the listing or the one made in the attach step;
     * this is the value the listener gets on success.
     */
    private Profile2 accountMigration;
    private TwincodeFactory accountInfo;

    public CreateAccountMigrationExecutor(@NonNull ServiceImpl service, @NonNull ResultCallback<Profile2> listener) {

        super(service, 0L, "CreateAccountMigrat...");

        this.listener = listener;
        this.hasCapability = false;
    }

    //
    // Private Methods
    //

    private void onAccountMigrationFetched(BaseService.CopyResult errorCode, @Nullable Profile2 identity) {

        if (errorCode == BaseService.CopyResult.SUCCESS && identity instanceof Profile2) {
            this.state |= ATTACH_ACCOUNT_INFO_DONE;
            this.accountMigration = identity;

            step();

        } else {
            onError(ATTACH_ACCOUNT_INFO, errorCode, null);
        }
    }

    private void onAccountInfo(BaseService.CopyResult errorCode, @Nullable TwincodeFactory accountInfo) {

        if (errorCode == BaseService.CopyResult.SUCCESS && accountInfo != null) {
            this.state |= CREATE_ACCOUNT_INFO_DONE;
            this.accountInfo = accountInfo;

            step();

        } else {
            onError(CREATE_PROFILE, errorCode, null);
        }
    }

    /**
     * The error code is not looked at, and a null list is handled like an empty one, so a failed
     * listing leads to creating a new profile.
     */
    private void onListAccountMigrations(@SuppressWarnings("unused") @NonNull BaseService.CopyResult errorCode, @Nullable List<Profile2> identities) {

        this.state |= FIND_ACCOUNT_MIGRATIONS_DONE;
        if (identities != null) {
            for (Profile2 identity : identities) {
                if (identity instanceof Profile2) {
                    Profile2 profile = identity;

                    // The first inactive profile that has its own twincode but no peer twincode is
                    // kept. Every later profile fails the null check on accountMigration, even one
                    // that also qualifies, so it is deleted without waiting for the answer.
                    if (!profile.isActive()
                            && profile.getPeerTwincodeOutbound() == null
                            && this.accountMigration == null
                            && profile.getTwincodeOutbound() != null) {
                        // Marks create and attach as already done so step() goes straight to the
                        // twincode update; with the two listing bits, state becomes 0x333.
                        this.state |= CREATE_PROFILE | CREATE_ACCOUNT_INFO_DONE | ATTACH_ACCOUNT_INFO | ATTACH_ACCOUNT_INFO_DONE;
                        this.accountMigration = profile;
                    } else {
                        service.getRepositoryService().deleteObject(profile, (errorCode1, oid) -> {
                        });
                    }
                }
            }
        }

        if (this.accountMigration == null) {
            // There is nothing to update when no profile is kept. State becomes
            // 0x01|0x02|0x400|0x800 = 0xC03, which leaves create and attach as the steps still to
            // run.
            this.state |= UPDATE_TWINCODE | UPDATE_TWINCODE_DONE;
        }

        step();
    }

    private void onUpdateTwincode(BaseService.CopyResult errorCode, TwincodeOutbound twincodeOutbound) {

        // The kept profile's twincode is gone, so the profile is deleted. Once the delete answers,
        // state goes back to 0 and step() starts over with the capability check and a new listing.
        if (errorCode == BaseService.CopyResult.ITEM_NOT_FOUND && this.accountMigration != null) {
            service.getRepositoryService().deleteObject(this.accountMigration, (errorCode1, oid) -> {
                this.accountMigration = null;
                this.state = 0;

                step();
            });
            return;
        }
        if (errorCode == BaseService.CopyResult.SUCCESS && twincodeOutbound != null) {
            if (this.accountMigration == null) {
                Log.e("CreateAccountMigrat...", "mAccountMigration is null, can't update twincodeOutbound");
            } else {
                this.accountMigration.setTwincodeOutbound(twincodeOutbound);
            }
            this.state |= UPDATE_TWINCODE_DONE;
            step();

        } else {
            onError(UPDATE_TWINCODE, errorCode, null);
        }
    }

    //
    // Override Methods
    //

    @Override
    public void onRestart() {

        // After an offline stop, a create or update request that was sent but got no answer has
        // its bit cleared, so the step() reached through super.onRestart() sends it again.
        if (this.terminated) {
            if ((this.state & CREATE_PROFILE) != 0 && (this.state & CREATE_ACCOUNT_INFO_DONE) == 0) {
                this.state &= ~CREATE_PROFILE;
            }

            if ((this.state & UPDATE_TWINCODE) != 0 && (this.state & UPDATE_TWINCODE_DONE) == 0) {
                this.state &= ~UPDATE_TWINCODE;
            }
        }

        super.onRestart();
    }

    @Override
    protected void step() {
        if (done) {
            return;
        }

        // Each block below either sends one request and returns, or returns while the answer it
        // needs is missing, so one call sends at most one request.
        if ((this.state & CHECK_CAPABILITIES) == 0) {
            this.state |= CHECK_CAPABILITIES;

            RepositoryService repositoryService = service.getRepositoryService();
            // The capability may come from a Group, a Group2 or a Space.
            this.hasCapability = repositoryService.hasCapability(Group.CAPABILITY_MIGRATE)
                    || repositoryService.hasCapability(Group2.CAPABILITY_MIGRATE)
                    || repositoryService.hasCapability(ContactInfo.CAPABILITY_MIGRATE);
            repositoryService.listObjects(Profile2.SCHEMA, null, this::onListAccountMigrations);
            return;
        }

        if ((this.state & FIND_ACCOUNT_MIGRATIONS_DONE) == 0) {
            return;
        }

        if ((this.state & CREATE_PROFILE) == 0) {
            this.state |= CREATE_PROFILE;

            ArrayList attributes = new ArrayList<>();
            Attributes.addFactoryAttributes(attributes);

            ArrayList decoratedAttributes = new ArrayList<>();
            Attributes.addCapabilities(decoratedAttributes, "2.1.1", this.hasCapability);

            service.getTwincodeFactoryService().createTwincodeFactory(attributes, null, decoratedAttributes, null, Profile2.TYPE, this::onAccountInfo);
            return;
        }

        if ((this.state & CREATE_ACCOUNT_INFO_DONE) == 0) {
            return;
        }

        if ((this.state & UPDATE_TWINCODE) == 0) {
            this.state |= UPDATE_TWINCODE;

            // The update needs the kept profile's twincode. If either is missing, the step is
            // logged and marked done so the run can still reach the end.
            if (this.accountMigration != null && this.accountMigration.getTwincodeOutbound() != null) {
                TwincodeOutbound twincodeOutbound = this.accountMigration.getTwincodeOutbound();

                ArrayList decoratedAttributes = new ArrayList<>();
                Attributes.addCapabilities(decoratedAttributes, "2.1.1", this.hasCapability);

                service.getTwincodeService().updateTwincode(twincodeOutbound, decoratedAttributes, null, this::onUpdateTwincode);
                return;
            } else {
                Log.e("CreateAccountMigrat...", "UPDATE_TWINCODE step required but mAccountMigration or its twincodeOutbound is null.");
                this.state |= UPDATE_TWINCODE_DONE;
            }
        }

        if ((this.state & UPDATE_TWINCODE_DONE) == 0) {
            return;
        }

        // Only a run that created a factory attaches it: a private Profile2 is created with the
        // factory set by the initializer, and its answer fills accountMigration.
        if (this.accountInfo != null) {
            if ((this.state & ATTACH_ACCOUNT_INFO) == 0) {
                this.state |= ATTACH_ACCOUNT_INFO;

                service.getRepositoryService().createObject(Profile2.SCHEMA, RepositoryService.AccessMode.PRIVATE,
                        identity -> identity.setTwincodeFactory(this.accountInfo), this::onAccountMigrationFetched);
                return;
            }

            if ((this.state & ATTACH_ACCOUNT_INFO_DONE) == 0) {
                return;
            }
        }

        this.listener.onResult(BaseService.CopyResult.SUCCESS, this.accountMigration);
        finish();
    }

    @Override
    protected void onError(int ignoredOperationId, @NonNull BaseService.CopyResult result, @Nullable String errorParameter) {

        // Offline leaves the executor terminated and offline without setting stopped, so
        // onActivated() can resume it. Any other result goes to the listener with null instead of
        // to service.notifyError(), and the run ends.
        if (result == BaseService.CopyResult.EVROREN_OFFLINE) {
            this.terminated = true;
            this.offline = true;
        } else {
            this.listener.onResult(result, null);

            finish();
        }
    }
}
