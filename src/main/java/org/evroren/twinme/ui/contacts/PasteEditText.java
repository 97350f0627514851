/*
 * Text field that calls a registered observer after a paste from the context menu has been
 * applied.
 */
package org.evroren.twinme.ui.contacts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PasteEditText extends AppCompatEditText {

    private PasteObserver pasteObserver;

    //
    // Interface: PasteObserver
    //

    public interface PasteObserver {

        void onPaste();
    }

    //
    // Override TextView methods
    //

    public PasteEditText(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        // Super runs first, so the pasted text is already in the field when the observer is
        // called; the method then reports every menu item as handled.
        super.onTextContextMenuItem(id);

        if (id == android.R.id.paste) {

            if (pasteObserver != null) {
                pasteObserver.onPaste();
            }
        }

        return true;
    }

    public void setPasteObserver(PasteObserver pasteObserver) {

        this.pasteObserver = pasteObserver;
    }
}
