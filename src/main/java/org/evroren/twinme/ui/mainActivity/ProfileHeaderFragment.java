/*
 * Shows the profile header of the main screen. With a current profile it shows the avatar, name,
 * description and buttons to edit the profile, invite people or add a contact. Without one it
 * shows an empty-state image with buttons to create a first profile or import an account.
 * onCreateView wires the views through initViews, takes the activity's current profile and calls
 * updateContent, which switches between the two groups of views and asks an AvatarLoader for the
 * avatar when none is cached. Profile and avatar callbacks replace those fields and call
 * updateContent again, while each scroll change is passed to resizeAvatar, which grows or shrinks
 * the avatar between DesignConstants.minHeight and EXPANDED_HEIGHT.
 */
package org.evroren.twinme.ui.mainActivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import views.ActionSheetView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.resources.DrawableIds;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import resources.StringIds;

import org.evroren.twinme.ui.AddContactActivity;
import org.evroren.twinme.ui.EditProfileActivity;
import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.accountMigrationActivity.AccountMigrationScannerActivity;
import org.evroren.twinme.ui.profiles.AddProfileActivity;
import org.evroren.twinme.utils.RoundedView;

import app.model.ContactInfo;
import app.model.Profile;

import androidx.core.content.res.ResourcesCompat;

import app.contacts.AvatarLoader;
import app.contacts.EventRegistry;

import utils.MenuItem2;

import app.style.DesignConstants;
import app.style.ThemeMode;

public class ProfileHeaderFragment extends MainFragment implements AvatarLoader.AvatarLoadListener {
    /**
     * Scroll distance between the avatar's starting size and each of its bounds. It is also the
     * scroll that onResume applies once, and the base the scroll listener uses for its first
     * change.
     */
    private static final int COLLAPSED_OFFSET = (int) (DesignConstants.HEIGHT_RATIO * 120);
    /**
     * Largest avatar side. With minHeight 100 and COLLAPSED_OFFSET 40 it is 180, and the avatar
     * starts at 180 - 40 = 140, midway between 100 and 180.
     */
    private static final int EXPANDED_HEIGHT = DesignConstants.minHeight + 2 * COLLAPSED_OFFSET;

    private ImageView avatarImage;
    private View avatarButton;
    private View addContactButton;
    private TextView nameView;
    private TextView identityView;
    private TextView summaryView;
    private TextView emptyTitleView;
    private View contentLayout;
    private View inviteContainer;
    private NestedScrollView scrollView;
    private View editProfileButton;
    private ImageView emptyImage;
    /**
     * Set at the end of initViews. Until then updateContent returns at once, because every view
     * field it touches is still null.
     */
    private boolean viewCreated = false;
    private ProgressBar progressBar;
    private View createProfileButton;
    private View importAccountButton;
    /**
     * Avatar side in pixels as tracked by resizeAvatar. -1 means not yet set, and the first resize
     * then starts from EXPANDED_HEIGHT - COLLAPSED_OFFSET, the size initViews gives the avatar.
     */
    private float scrollOffset = -1;
    /**
     * Scroll position from the previous scroll event. It stays -1 until the first event, which
     * measures its change from COLLAPSED_OFFSET instead.
     */
    private float lastScrollY = -1;
    /**
     * Makes the content sizing and the initial scroll in onResume run once for each fragment
     * instance.
     */
    private boolean scrollApplied = false;
    private AvatarLoader avatarLoader;

    private Profile profile;
    /**
     * Cached avatar of profile. A null value makes updateContent ask the loader for it whenever a
     * profile is set.
     */
    private Bitmap avatar;

    //
    // Private Methods
    //

    private void initViews(@NonNull View view) {

        emptyImage = view.findViewById(ResourceIds.main_fragment_header_image);
        ViewGroup.LayoutParams imageLayoutParams = emptyImage.getLayoutParams();
        imageLayoutParams.height = (int) (480 * DesignConstants.scale);

        emptyTitleView = view.findViewById(ResourceIds.main_fragment_header_title_view);
        DesignConstants.applyTextStyle(emptyTitleView, DesignConstants.titleFont);
        emptyTitleView.setTextColor(DesignConstants.primaryTextColor);

        createProfileButton = view.findViewById(ResourceIds.main_fragment_header_create_profil);
        createProfileButton.setOnClickListener(view1 -> openNewProfile());

        // The eight values are the x and y radii of the four corners, all 11 dp. The same array
        // shapes the backgrounds of both the create-profile button and the invite container.
        float[] radii = new float[8];
        float cornerRadius = 11 * Resources.getSystem().getDisplayMetrics().density;
        Arrays.fill(radii, cornerRadius);
        ShapeDrawable buttonBackground = new ShapeDrawable(new RoundRectShape(radii, null, null));
        buttonBackground.getPaint().setColor(DesignConstants.accentColor());
        createProfileButton.setBackground(buttonBackground);

        ViewGroup.LayoutParams publicLinkLayoutParams = createProfileButton.getLayoutParams();
        publicLinkLayoutParams.height = DesignConstants.buttonHeight;

        TextView createProfilTextView = view.findViewById(ResourceIds.main_fragment_header_create_profil_text_view);
        DesignConstants.applyTextStyle(createProfilTextView, DesignConstants.titleFont);
        createProfilTextView.setTextColor(Color.WHITE);

        ViewGroup.MarginLayoutParams createProfilTextMarginLayoutParams = (ViewGroup.MarginLayoutParams) createProfilTextView.getLayoutParams();
        createProfilTextMarginLayoutParams.leftMargin = DesignConstants.sideMargin;
        createProfilTextMarginLayoutParams.rightMargin = DesignConstants.sideMargin;

        importAccountButton = view.findViewById(ResourceIds.main_fragment_header_importAccountButton);
        importAccountButton.setOnClickListener(view12 -> openMigrationScanner());

        TextView importAccountTextView = view.findViewById(ResourceIds.main_fragment_header_importAccountTextView);
        DesignConstants.applyTextStyle(importAccountTextView, DesignConstants.bodyFont);
        importAccountTextView.setTextColor(DesignConstants.primaryTextColor);
        // Keeps the existing paint flags and adds underlining on top of them.
        importAccountTextView.setPaintFlags(importAccountTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Prepare the avatar image view.  Set a default avatar while loading the real avatar.
        avatarImage = view.findViewById(ResourceIds.main_fragment_header_image_view);
        avatarImage.setBackgroundColor(DesignConstants.placeholderColor);
        ViewGroup.LayoutParams avatarLayoutParams = avatarImage.getLayoutParams();
        // The starting size sits COLLAPSED_OFFSET below EXPANDED_HEIGHT and the same amount above
        // minHeight. resizeAvatar can therefore grow it by that much when scrolling up and shrink
        // it by that much when scrolling down.
        avatarLayoutParams.width = EXPANDED_HEIGHT - COLLAPSED_OFFSET;
        avatarLayoutParams.height = EXPANDED_HEIGHT - COLLAPSED_OFFSET;

        avatarButton = view.findViewById(ResourceIds.main_fragment_header_avatar_button);
        avatarButton.setOnClickListener(view13 -> openProfilesList());
        ViewGroup.MarginLayoutParams avatarButtonLayoutParams = (ViewGroup.MarginLayoutParams) avatarButton.getLayoutParams();
        avatarButtonLayoutParams.topMargin = (int) (85 * DesignConstants.scale);

        RoundedView avatarRoundedView = view.findViewById(ResourceIds.main_fragment_header_avatar_button_rounded_view);
        avatarRoundedView.setColor(Color.argb(76, 0, 0, 0));

        addContactButton = view.findViewById(ResourceIds.main_fragment_header_add_contact);
        addContactButton.setOnClickListener(view12 -> showContactOptions());

        ViewGroup.MarginLayoutParams addContactMarginLayoutParams = (ViewGroup.MarginLayoutParams) addContactButton.getLayoutParams();
        addContactMarginLayoutParams.topMargin = (int) (85 * DesignConstants.scale);

        RoundedView addContactRoundedView = view.findViewById(ResourceIds.main_fragment_header_add_contact_rounded_view);
        addContactRoundedView.setColor(Color.argb(76, 0, 0, 0));

        ViewGroup.LayoutParams avatarButtonParams = avatarButton.getLayoutParams();
        avatarButtonParams.height = DesignConstants.rowHeight;

        contentLayout = view.findViewById(ResourceIds.main_fragment_header_content_view);
        // The content begins EXPANDED_HEIGHT - contentOffset pixels down. The touch listener
        // subtracts the scroll position from this same Y to find where the list region starts.
        contentLayout.setY(EXPANDED_HEIGHT - DesignConstants.contentOffset);

        scrollView = view.findViewById(ResourceIds.main_fragment_header_scroll_view);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // On the first event the change is measured from COLLAPSED_OFFSET, the position
                // onResume scrolls to. If that scroll lands there, the first change is zero.
                if (lastScrollY == -1) {
                    lastScrollY = COLLAPSED_OFFSET;
                }

                // Scrolling down makes the difference negative and shrinks the avatar. For
                // example, going from 40 to 70 passes -30, so a 140 px avatar becomes 110, and it
                // never drops below minHeight.
                resizeAvatar(lastScrollY - (float) scrollY);

                lastScrollY = scrollY;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                //
                // Ensure that the avatar and plus button are interactive
                //
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Each rect is built from the view's bounds within its parent, then tested
                    // against the touch point of the scroll view's event.
                    Rect avatarButtonRect = new Rect(avatarButton.getLeft(), avatarButton.getTop(), avatarButton.getRight(), avatarButton.getBottom());
                    Rect avatarRect = new Rect(avatarImage.getLeft(), avatarImage.getTop(), avatarImage.getRight(), avatarImage.getBottom());
                    // Top of the content in the scroll view's own coordinates: its Y in the
                    // content minus how far the view has scrolled. Taps from there down to the
                    // display height count as list taps, not header-button taps.
                    int contentLayoutScrollViewY = (int)(contentLayout.getY() - scrollView.getScrollY());
                    Rect listRect = new Rect(0, contentLayoutScrollViewY, scrollView.getWidth(), DesignConstants.DISPLAY_HEIGHT);
                    Rect addContactRect = new Rect(addContactButton.getLeft(), addContactButton.getTop(), addContactButton.getRight(), addContactButton.getBottom());

                    boolean avatarButtonTouched = avatarButtonRect.contains((int) event.getX(), (int) event.getY());
                    boolean avatarTouched = avatarRect.contains((int) event.getX(), (int) event.getY());
                    boolean listTouched = listRect.contains((int) event.getX(), (int) event.getY());
                    boolean addContactButtonTouched = addContactRect.contains((int) event.getX(), (int) event.getY());

                    // A tap that ends on the avatar button outside the list region opens the
                    // profile list and returns before the add-contact button is tested.
                    if (avatarButtonTouched && !listTouched) {
                        openProfilesList();
                        return false;
                    }

                    if (addContactButtonTouched && !listTouched) {
                        showContactOptions();
                    }
                }

                // Returning false leaves the event unconsumed, so the scroll view still handles
                // the touch itself.
                return false;
            }
        });

        View nameLayout = view.findViewById(ResourceIds.main_fragment_header_nameLayout_view);
        ViewGroup.LayoutParams nameLayoutParams = nameLayout.getLayoutParams();
        nameLayoutParams.height = DesignConstants.badgeSize;

        GradientDrawable circle = new GradientDrawable();
        circle.mutate();
        circle.setColor(Color.rgb(244, 244, 244));
        circle.setShape(GradientDrawable.RECTANGLE);
        nameLayout.setBackground(circle);
        // Setting the radius after setBackground still takes effect because the view holds this
        // same drawable. The radius is half the badge size, multiplied by the density.
        circle.setCornerRadius((float) DesignConstants.badgeSize / 2 * Resources.getSystem().getDisplayMetrics().density);

        ViewGroup.MarginLayoutParams badgeLayoutParams = (ViewGroup.MarginLayoutParams) nameLayout.getLayoutParams();
        badgeLayoutParams.topMargin = DesignConstants.badgeMargin;

        nameView = view.findViewById(ResourceIds.main_fragment_header_name_text_view);
        DesignConstants.applyTextStyle(nameView, DesignConstants.headingFont);
        nameView.setTextColor(DesignConstants.primaryTextColor);

        View divider1 = view.findViewById(ResourceIds.main_fragment_header_divider);
        ViewGroup.MarginLayoutParams divider1LayoutParams = (ViewGroup.MarginLayoutParams) divider1.getLayoutParams();
        divider1LayoutParams.topMargin = DesignConstants.sectionMargin;

        editProfileButton = view.findViewById(ResourceIds.main_fragment_header_edit_profil);
        editProfileButton.setOnClickListener(view2 -> openEditProfile());
        editProfileButton.getLayoutParams().height = DesignConstants.rowHeight;

        ImageView pencilImageView = view.findViewById(ResourceIds.main_fragment_header_pencil_image_view);
        pencilImageView.setColorFilter(DesignConstants.accentColor());

        inviteContainer = view.findViewById(ResourceIds.main_fragment_header_invite_container);
        inviteContainer.setOnClickListener(view3 -> openInvite());

        ViewGroup.MarginLayoutParams inviteContainerLayoutParams = (ViewGroup.MarginLayoutParams) inviteContainer.getLayoutParams();
        inviteContainerLayoutParams.topMargin = (int) (66 * DesignConstants.scale);

        ShapeDrawable inviteContainerBackground = new ShapeDrawable(new RoundRectShape(radii, null, null));
        inviteContainerBackground.getPaint().setColor(DesignConstants.accentColor());

        inviteContainer.setBackground(inviteContainerBackground);

        ImageView inviteImageView = view.findViewById(ResourceIds.main_fragment_header_plus_image_view);
        ViewGroup.MarginLayoutParams plusMarginLayoutParams = (ViewGroup.MarginLayoutParams) inviteImageView.getLayoutParams();
        plusMarginLayoutParams.leftMargin = DesignConstants.horizontalMargin;
        plusMarginLayoutParams.setMarginStart(DesignConstants.horizontalMargin);
        plusMarginLayoutParams.topMargin = DesignConstants.verticalMargin;
        plusMarginLayoutParams.bottomMargin = DesignConstants.verticalMargin;
        ViewGroup.LayoutParams plusImageViewLayoutParams = inviteImageView.getLayoutParams();
        plusImageViewLayoutParams.width = DesignConstants.iconSize;
        plusImageViewLayoutParams.height = DesignConstants.iconSize;

        TextView addPeopleView = view.findViewById(ResourceIds.main_fragment_header_add_people_text_view);
        DesignConstants.applyTextStyle(addPeopleView, DesignConstants.captionFont);
        addPeopleView.setTextColor(Color.WHITE);

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) addPeopleView.getLayoutParams();
        marginLayoutParams.leftMargin = DesignConstants.horizontalMargin;
        marginLayoutParams.rightMargin = DesignConstants.horizontalMargin;
        marginLayoutParams.setMarginStart(DesignConstants.horizontalMargin);
        marginLayoutParams.setMarginEnd(DesignConstants.horizontalMargin);

        identityView = view.findViewById(ResourceIds.main_fragment_header_identity_text_view);
        DesignConstants.applyTextStyle(identityView, DesignConstants.titleFont);
        identityView.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);

        summaryView = view.findViewById(ResourceIds.main_fragment_header_summary_text_view);
        DesignConstants.applyTextStyle(summaryView, DesignConstants.bodyFont);
        summaryView.setTextColor(DesignConstants.primaryTextColor);

        ViewGroup.MarginLayoutParams summaryLayoutParams = (ViewGroup.MarginLayoutParams) summaryView.getLayoutParams();
        summaryLayoutParams.topMargin = (int) (60 * DesignConstants.scale);

        progressBar = view.findViewById(ResourceIds.main_fragment_header_progress_bar);

        viewCreated = true;
    }

    private void updateThemeIcon() {

        // Called from onResume. Without an attached activity there are no resources to read, so
        // the image is left as it is.
        if (activity == null) {
            return;
        }

        Resources resources = activity.getResources();
        int nightModeFlags = resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int displayMode = AppPreferences.themeMode.get();
        // && binds tighter than ||, so the dark image is chosen when the preference follows the
        // system and the system is in night mode, or whenever the preference is dark. The
        // preference is compared with the enum ordinals.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES && displayMode == ThemeMode.SYSTEM.ordinal() || displayMode == ThemeMode.DARK.ordinal()) {
            emptyImage.setImageDrawable(ResourcesCompat.getDrawable(resources, DrawableIds.header_image_dark, null));
        } else {
            emptyImage.setImageDrawable(ResourcesCompat.getDrawable(resources, DrawableIds.header_image_light, null));
        }
    }

    private void updateContent() {
        // Guards against calls made before initViews, when the view fields are still null.
        if (!viewCreated) {
            return;
        }

        // A profile shows the profile views and hides the empty state, and no profile does the
        // reverse. Each of these twelve views is set in both branches, so none keeps a stale
        // state.
        if (profile != null) {
            nameView.setText(profile.getName());
            identityView.setText(profile.getDescription());
            addContactButton.setVisibility(View.VISIBLE);
            identityView.setVisibility(View.VISIBLE);
            summaryView.setVisibility(View.VISIBLE);
            inviteContainer.setVisibility(View.VISIBLE);
            editProfileButton.setVisibility(View.VISIBLE);
            avatarButton.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            avatarImage.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.GONE);
            emptyTitleView.setVisibility(View.GONE);
            createProfileButton.setVisibility(View.GONE);
            importAccountButton.setVisibility(View.GONE);
        } else {
            addContactButton.setVisibility(View.GONE);
            identityView.setVisibility(View.GONE);
            summaryView.setVisibility(View.GONE);
            inviteContainer.setVisibility(View.GONE);
            editProfileButton.setVisibility(View.GONE);
            avatarButton.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            avatarImage.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
            emptyTitleView.setVisibility(View.VISIBLE);
            createProfileButton.setVisibility(View.VISIBLE);
            importAccountButton.setVisibility(View.VISIBLE);
        }

        // Loads only when no avatar is cached. The callback stores the result so later updates
        // reuse it, and a null result clears the image and leaves the placeholder colour.
        if (avatar == null && (profile != null)) {
            avatarLoader.load(profile, bitmap -> {
                avatar = bitmap;
                if (avatar != null) {
                    avatarImage.setImageBitmap(avatar);
                } else {
                    avatarImage.setImageDrawable(null);
                    avatarImage.setBackgroundColor(DesignConstants.placeholderColor);
                }
            });
        } else if (avatar != null) {
            avatarImage.setImageBitmap(avatar);
        } else {
            // Reached only when there is neither a profile nor an avatar.
            avatarImage.setBackgroundColor(DesignConstants.placeholderColor);
        }
    }

    private void prepareNavigation() {
    }

    /**
     * Adds offset to the tracked side and clamps the result to minHeight..EXPANDED_HEIGHT. With
     * bounds 100..180 and a side of 170, an offset of +25 gives 195, which is clamped to 180.
     */
    private void resizeAvatar(float offset) {

        // Initialize scrollOffset if not already initialized
        if (scrollOffset == -1) {
            scrollOffset = EXPANDED_HEIGHT - COLLAPSED_OFFSET;
        }

        // Calculate new scrollOffset
        float newOffset = scrollOffset + offset;

        // Ensure scrollOffset stays within bounds
        if (newOffset < DesignConstants.minHeight) {
            newOffset = DesignConstants.minHeight;
        } else if (newOffset > EXPANDED_HEIGHT) {
            newOffset = EXPANDED_HEIGHT;
        }

        // Skips the relayout when clamping leaves the size unchanged, as happens on each scroll
        // event once a bound has been reached.
        if (newOffset != scrollOffset) {
            ViewGroup.LayoutParams layoutParams = avatarImage.getLayoutParams();

            layoutParams.width = (int) newOffset;
            layoutParams.height = (int) newOffset;

            // The layout params were changed in place, so a layout pass must be requested before
            // the new size shows.
            avatarImage.requestLayout();
            scrollOffset = newOffset;
        }
    }

    //
    // Override Fragment methods
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(PrimaryResourceIds.main_fragment_header, container, false);
        // initViews must run first because it sets viewCreated, and without it updateContent
        // returns at once.
        initViews(view);

        // The loader must exist before updateContent runs, since updateContent calls load on it
        // when a profile is set.
        avatarLoader = new AvatarLoader(activity, activity.getImageLoader(), this);
        profile = activity.getCurrentProfile();
        updateContent();
        showProgress();
        return view;
    }

    @Override
    public void onDestroy() {
        avatarLoader.dispose();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a theme preference changed while the fragment was paused is
        // picked up.
        updateThemeIcon();

        // The one-time block needs the views from onCreateView and an attached activity.
        if (scrollView != null && !scrollApplied && activity != null) {

            scrollApplied = true;

            final Rect displayFrame = new Rect();
            final Window window = activity.getWindow();

            View decorView = window.getDecorView();

            decorView.getWindowVisibleDisplayFrame(displayFrame);

            // May need to grow content view if its height is lesser than the screen height
            int screenHeight = displayFrame.height();
            // Before the first layout this height can be 0. In that case the visible frame height
            // is used instead.
            int viewHeight = contentLayout.getHeight();

            if (viewHeight < screenHeight) {
                viewHeight = screenHeight;
            }

            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
            // Adds EXPANDED_HEIGHT on top so the scroll view has room to move. For example, a 1600
            // px content on a 2000 px visible frame becomes 2000 + EXPANDED_HEIGHT tall.
            layoutParams.height = viewHeight + EXPANDED_HEIGHT;

            // Posted to the view's queue rather than run at once, so it happens after onResume
            // returns. It moves the view by COLLAPSED_OFFSET, the base the scroll listener uses
            // for its first change.
            scrollView.post(() -> scrollView.scrollBy(0, COLLAPSED_OFFSET));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void showProgress() {

        // Does nothing before onCreateView has found the bar. Visibility is set only when it
        // differs, so repeated calls change nothing.
        if (progressBar != null) {

            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void hideProgress() {
        // Same null guard as showProgress, and it hides the bar only if it is currently visible.
        if (progressBar != null) {

            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshContent() {
        // Redraws from the current profile and cached avatar, and loads an avatar only if none is
        // cached.
        updateContent();
    }

    @Override
    public void registerObserver() {
        EventRegistry.register(this);
    }

    //
    // Override AvatarLoadListener methods
    //

    @Override
    public void onAvatarLoaded(Bitmap bitmap) {
        // Stores the loader's bitmap. When it is non-null, updateContent shows it without starting
        // another load.
        this.avatar = bitmap;
        updateContent();
    }

    @Override
    public void onProfileLoaded(@NonNull ContactInfo profileContact, Bitmap avatar) {

        // Reset the avatar so that updateContent() forces reload of the avatar.
        this.avatar = null;
        this.profile = profileContact.getProfile();

        updateContent();
    }

    @Override
    public void onProfileUpdated(@NonNull Profile profile) {

        // Reset the avatar so that updateContent() forces reload of the avatar.
        this.avatar = null;
        this.profile = profile;

        updateContent();
    }

    //
    // Private Methods
    //

    private void showContactOptions() {

        // Without a profile there is no id to put into the invitation intents.
        if (profile == null) {
            return;
        }

        // The sheet covers the whole drawer layout, is padded by the activity's bottom inset, and
        // is removed from the drawer again in onClose.
        DrawerLayout drawerLayout = activity.findViewById(ResourceIds.main_activity_drawer_layout);
        ActionSheetView actionSheet = new ActionSheetView(activity, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        actionSheet.setLayoutParams(layoutParams);
        actionSheet.setPadding(0, 0, 0, activity.getBottomInset());
        actionSheet.setObserver(new ActionSheetView.ActionSheetObserver() {

            @Override
            public void onFirstAction() {

                // Dismissed before the activity check, so the sheet closes even when the fragment
                // has lost its activity.
                actionSheet.dismiss();

                if (activity == null) {

                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("org.evroren.device.android.twinme.ProfileId", profile.getId());
                intent.putExtra("org.evroren.device.android.twinme.InvitationMode", AddContactActivity.InvitationMode.INVITE);
                intent.setClass(activity, AddContactActivity.class);
                startActivity(intent);
            }

            @Override
            public void onSecondAction() {

                actionSheet.dismiss();

                if (activity == null) {

                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("org.evroren.device.android.twinme.ProfileId", profile.getId());
                intent.putExtra("org.evroren.device.android.twinme.InvitationMode", AddContactActivity.InvitationMode.SCAN);
                intent.setClass(activity, AddContactActivity.class);
                startActivity(intent);
            }

            @Override
            public void onClose() {

                drawerLayout.removeView(actionSheet);
            }
        });

        drawerLayout.addView(actionSheet);
        List<MenuItem2> items = new ArrayList<>();
        // Item order decides the callback: the first item triggers onFirstAction (INVITE mode) and
        // the second triggers onSecondAction (SCAN mode).
        items.add(new MenuItem2(getString(StringIds.add_contact_activity_invite_send), DrawableIds.invite_send_icon));
        items.add(new MenuItem2(getString(StringIds.add_contact_activity_invite_scan), DrawableIds.invite_scan_icon));
        actionSheet.show(items, activity);
        actionSheet.setCancelable(false);
    }

    protected void openEditProfile() {

        // Like openInvite, this does nothing without a profile, and it passes the profile id as a
        // string.
        if (profile != null) {

            Intent intent = new Intent();
            intent.putExtra("org.evroren.device.android.twinme.ProfileId", profile.getId().toString());
            openActivity(intent, EditProfileActivity.class);
        }
    }

    protected void openInvite() {

        if (profile != null) {

            Intent intent = new Intent();
            intent.putExtra("org.evroren.device.android.twinme.ProfileId", profile.getId().toString());
            // INVITE_ONLY mode, unlike the INVITE and SCAN modes offered by the add-contact sheet.
            intent.putExtra("org.evroren.device.android.twinme.InvitationMode", AddContactActivity.InvitationMode.INVITE_ONLY);
            openActivity(intent, AddContactActivity.class);
        }
    }

    private void openNewProfile() {
        Intent intent = new Intent();
        // The create-profile button is the only caller, and updateContent shows that button only
        // when no profile is set.
        intent.putExtra("org.evroren.device.android.twinme.FirstProfile", true);
        openActivity(intent, AddProfileActivity.class);
    }

    private void openMigrationScanner() {

        // Starting an activity from a fragment that is not added fails, so both conditions are
        // checked first.
        if (!isAdded() || (activity == null)) {

            return;
        }

        Intent intent = new Intent();
        intent.putExtra("org.evroren.device.android.twinme.MigrationFromCurrentDevice", false);
        intent.setClass(activity, AccountMigrationScannerActivity.class);
        startActivity(intent);
    }

    private void openProfilesList() {
        // Used by both the avatar button's click listener and the scroll view's touch listener.
        if (activity != null) {
            prepareNavigation();
            activity.showProfileList();
        }
    }
}
