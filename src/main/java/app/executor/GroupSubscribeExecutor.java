/*
 * Tracks progress in the steps bitmask. The find and invite stages each wait for a callback that
 * sets their success bit and re-enters runSteps, while the conversation join runs synchronously
 * within a single pass. Whenever finish runs, ownerId, the member request's twincode id, gets a
 * SUCCESS notice before the base class finishes.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.RelationService;

import twincode.TwincodeOutbound;

import data.Attributes;

import app.model.Group2;
import app.iq.GroupDescriptor;

/**
 * Subscribes to a group: look up the local group, join its conversation if the group is found,
 * then invoke the peer with "evroren::conversation::registered".
 */
public class GroupSubscribeExecutor extends BaseExecutor {

    /**
     * Each stage has a started bit and a success bit. The join pair is set together because
     * joinGroup returns its result directly.
     */
    private static final int STEP_GROUP_FIND = 1;
    private static final int STEP_GROUP_FIND_SUCCESS = 2;
    private static final int STEP_INVITE_JOIN = 4;
    private static final int STEP_INVITE_JOIN_SUCCESS = 8;
    private static final int STEP_INVITE = 0x40;
    private static final int STEP_INVITE_SUCCESS = 0x80;

    /**
     * Twincode id taken from the member request; finish reports to it.
     */
    private final UUID ownerId;
    @NonNull
    private final GroupDescriptor groupDescriptor;
    @Nullable
    private final TwincodeOutbound peer;
    /**
     * Set by onGroupFound. It stays null when no group id is given or no group is found, and then
     * the join is skipped.
     */
    @Nullable
    private Group2 group;
    /**
     * Set only when joinGroup succeeds and a conversation exists, in which case sequenceId is set
     * to -1.
     */
    private UUID conversationId;
    private long sequenceId;

    public GroupSubscribeExecutor(@NonNull ServiceImpl context, @NonNull RelationService.GroupMember request, @NonNull GroupDescriptor groupDescriptor,
                                  @NonNull TwincodeOutbound peer) {
        super(context, 0, "GroupSubscribeExecutor");

        this.ownerId = request.getTwincodeId();
        this.peer = peer;
        this.groupDescriptor = groupDescriptor;
    }

    /**
     * Marks the find as done whatever the result, so a failed lookup continues with a null group
     * rather than an error.
     */
    private void onGroupFound(BaseService.CopyResult result, @Nullable Group2 group) {
        steps |= STEP_GROUP_FIND_SUCCESS;
        this.group = group;
        if (group != null) {
            services.reportInvalid(ErrorCode.INVALID_SUBJECT, group.getId(), groupDescriptor.getGroupId());
        }

        runSteps();
    }

    private void onSubscribed(BaseService.CopyResult result, @Nullable UUID id) {
        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            steps |= STEP_INVITE_SUCCESS;
            runSteps();

            return;
        }
        onError(STEP_INVITE, result, null);
    }

    @Override
    public void resume() {

        // When leaving offline mode, only an invite that was sent but not confirmed is reopened;
        // the find and join stages are left alone.
        if (offline) {
            offline = false;

            if ((steps & STEP_INVITE) != 0 && (steps & STEP_INVITE_SUCCESS) == 0) {
                steps &= ~STEP_INVITE;
            }
        }

        super.resume();
    }

    @Override
    protected void runSteps() {

        if (stopped) {
            return;
        }

        // Without a group id, the lookup is skipped and group stays null.
        if (groupDescriptor.getGroupId() != null) {
            if ((steps & STEP_GROUP_FIND) == 0) {
                steps |= STEP_GROUP_FIND;

                services.assertNotNull(ErrorCode.NULL_OBJECT, groupDescriptor, 119);

                services.getGroup(groupDescriptor.getGroupId(), this::onGroupFound);
                return;
            }

            if ((steps & STEP_GROUP_FIND_SUCCESS) == 0) {
                return;
            }
        }

        if (group != null) {
            if ((steps & STEP_INVITE_JOIN) == 0) {
                // Both join bits are set at once because the join completes within this call. A
                // failed join leaves conversationId null, and the invite then goes out without
                // conversation details.
                steps |= STEP_INVITE_JOIN | STEP_INVITE_JOIN_SUCCESS;
                long requestId = newRequestId(STEP_INVITE_JOIN);

                ConversationService conversationService = services.getConversationService();

                BaseService.CopyResult result = conversationService.joinGroup(requestId, group, peer, groupDescriptor.getPermissions());
                if (result == BaseService.CopyResult.SUCCESS) {

                    ConversationService.Conversation conversation = conversationService.getConversation(group);
                    if (conversation != null) {
                        this.conversationId = conversation.getId();
                        this.sequenceId = -1;
                    }
                }
            }
        }

        if ((steps & STEP_INVITE) == 0) {
            steps |= STEP_INVITE;

            services.assertNotNull(ErrorCode.NULL_RESULT, peer, 163);

            List attributes = new ArrayList<>();
            // The group goes always, under its id here (its owner's twincode for a group joined
            // by an invitation); conversation id, sequence id and permissions are sent only when a
            // conversation was found.
            Attributes.addChannelId(attributes, groupDescriptor.getGroupId());
            if (conversationId != null) {
                Attributes.addConversationId(attributes, conversationId);
                Attributes.addSequenceId(attributes, sequenceId);
                Attributes.addPermissions(attributes, groupDescriptor.getPermissions());
            }
            services.getInvocationService().invokeTwincode(peer, 1, "evroren::conversation::registered", attributes, this::onSubscribed);
            return;

        }

        // Only a confirmed invite finishes the run, and onSubscribeGroup is called only when a
        // group was found.
        if ((steps & STEP_INVITE_SUCCESS) != 0) {
            if (group != null) {
                services.onSubscribeGroup(requestId, group);
            }
            finish();
        }
    }

    @Override
    protected void finish() {

        // The notice is always SUCCESS, sent for ownerId before the base finish.
        services.notifyResult(ownerId, BaseService.CopyResult.SUCCESS);
        super.finish();
    }
}
