/*
 * Holds a named item with a checked flag that starts false, plus an id taken from a static counter
 * that each new instance increments.
 */
package app.ui.holders;

public class SelectableItem {

    private static int idCounter = 0;

    private final String name;
    private final long uniqueId;
    private boolean checked;

    public SelectableItem(String name) {
        this.uniqueId = idCounter++;
        this.name = name;
        this.checked = false;
    }

    public String getName() {
        return this.name;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean value) {
        this.checked = value;
    }

}
