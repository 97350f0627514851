package items;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holding one button; the owner sets the click listener on rootView.
 */
public class ButtonViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    public final View rootView;

    public ButtonViewHolder(@NonNull View view) {

        super(view);

        rootView = view;
    }
}
