package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.call.CallEvent;

import app.model.Group2;
import app.style.DesignConstants;
import app.style.FontSpec;
import core.AvatarLoader;

/**
 * Base of the screens that show conversation items (the conversation, the details of one item):
 * the item holders ask it what they may show and tell it what the user did. A long press opens the
 * menu of one item; while it is open, a tap on another item opens that item's menu and a tap
 * beside the items closes it.
 */
public abstract class BaseItemActivity extends TwinmeBaseActivity {

    /**
     * Told by the items of what happens to them.
     */
    public interface ItemListener {

        /**
         * The item was picked or let go.
         */
        void onSelectionChanged(boolean state);

        void onShowContact(@NonNull UUID contactId);

        void onItemsChanged(@NonNull List items);

        void onItemUpdated(@NonNull BaseItem item);

        void onItemDeleted(@NonNull BaseItem item);
    }

    @Nullable
    private BaseItem menuItem;
    /**
     * The adapter of the rows, set when it is made.
     */
    @Nullable
    ItemAdapter itemAdapter;

    //
    // Abstract methods
    //

    public abstract boolean isReadOnly();

    public abstract boolean canReply();

    public abstract boolean canForward();

    public abstract boolean isGroupMode();

    /**
     * The group of a group conversation, once it is loaded.
     */
    @Nullable
    public abstract Group2 getGroup();

    public abstract void loadContactAvatar(@Nullable UUID id, @NonNull AvatarLoader.AvatarCallback callback);

    public abstract FontSpec getTitleFont();

    @Nullable
    public abstract List getHeaderItems();

    @Nullable
    public abstract List getFooterItems();

    public abstract boolean canSelect();

    public abstract boolean canDelete(ConversationService.DescriptorRef descriptorRef);

    public abstract void onDescriptorSelected(ConversationService.DescriptorRef descriptorRef);

    //
    // Methods used by the item holders
    //

    /**
     * A tap beside the items closes the menu of an item.
     */
    public void onItemClick() {

        closeMenu();
    }

    public void onItemLongPress(@NonNull BaseItem item) {

        openDescriptorMenu(item);
    }

    public boolean isMenuOpen() {

        return menuItem != null;
    }

    public void openDescriptorMenu(@NonNull BaseItem item) {

        menuItem = item;
        onMenuChanged();
    }

    /**
     * The details of an item (its delivery, its reactions): the screens that show them open them.
     */
    public void openDetails(@NonNull ConversationService.DescriptorRef descriptorRef) {
    }

    /**
     * The group as the screen knows it with its members: the group itself.
     */
    @Nullable
    public Group2 getGroupInfo() {

        return getGroup();
    }

    /**
     * The avatar shown for the people that have none.
     */
    @NonNull
    public BitmapDrawable getDefaultAvatar() {

        return new BitmapDrawable(getResources(), getDefaultContactAvatar());
    }

    public Bitmap getDefaultContactAvatar() {

        return getTwinmeApplication().getDefaultAvatar();
    }

    public Bitmap getDefaultGroupAvatar() {

        return getTwinmeApplication().getDefaultGroupAvatar();
    }

    public boolean isDescriptorMenuVisible(@Nullable ConversationService.DescriptorRef descriptorRef) {

        return menuItem != null && menuItem.getDescriptorId().equals(descriptorRef);
    }

    /**
     * Items are selected one by one only on the screens that allow it, while the menu is open.
     */
    public boolean isSelectItemMode() {

        return canSelect() && isMenuOpen();
    }

    public boolean isActionAllowed() {

        return !isReadOnly();
    }

    public void setTitleText(@Nullable String title) {

        setTitle(title);
    }

    /**
     * Binds the row of the descriptor again.
     */
    public void refreshDescriptor(@NonNull ConversationService.DescriptorRef descriptorRef) {

        if (itemAdapter != null) {
            itemAdapter.refreshDescriptor(descriptorRef);
        }
    }

    /**
     * A call event raised from an item (a call item): the screens that place calls handle it.
     */
    public void handleCallEvent(@NonNull CallEvent callEvent) {
    }

    @NonNull
    public FontSpec getFontSpec() {

        return DesignConstants.MESSAGE_FONT;
    }

    @NonNull
    public Context getContext() {

        return this;
    }

    //
    // Protected methods
    //

    @Nullable
    protected BaseItem getMenuItem() {

        return menuItem;
    }

    protected void closeMenu() {

        if (menuItem != null) {
            menuItem = null;
            onMenuChanged();
        }
    }

    /**
     * The menu of an item was opened or closed: the rows show it.
     */
    protected void onMenuChanged() {

        if (itemAdapter != null) {
            itemAdapter.refresh();
        }
    }
}
