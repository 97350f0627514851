package org.evroren.twinme.ui.mainActivity;

/**
 * An entry of the side menu: the profile header (LEVEL0), a section heading (LEVEL1) or an action
 * (LEVEL2), with its title string and the action it opens.
 */
public class MainMenuItem {

    public enum MenuItemLevel {
        LEVEL0,
        LEVEL1,
        LEVEL2
    }

    public enum MenuItemAction {
        NO_ACTION,
        PROFILE,
        PERSONALIZATION,
        MESSAGE_SETTINGS,
        SOUND_SETTINGS,
        PRIVACY,
        TRANSFER_CALL,
        SETTINGS_ADVANCED,
        HELP,
        ABOUT_TWINME,
        ACCOUNT,
        UPGRADE,
        SIGN_OUT
    }

    private final MenuItemLevel level;
    private final int titleId;
    private final MenuItemAction action;

    public MainMenuItem(MenuItemLevel level, int titleId, MenuItemAction action) {

        this.level = level;
        this.titleId = titleId;
        this.action = action;
    }

    public MenuItemLevel getLevel() {

        return level;
    }

    public int getTitleId() {

        return titleId;
    }

    public MenuItemAction getAction() {

        return action;
    }
}
