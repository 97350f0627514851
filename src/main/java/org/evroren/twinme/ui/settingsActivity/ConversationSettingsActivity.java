package org.evroren.twinme.ui.settingsActivity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.style.SizeMode;

import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.AppState;

import app.util2.ActivityHost;

/**
 * Conversation settings (from the personalization screen): the emoji size.
 */
public class ConversationSettingsActivity extends ActivityHost {

    private ConversationSettingsAdapter adapter;

    @NonNull
    public AppState getSettings() {

        return getAppState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.settings_list_activity);

        setStatusBarColor();
        setToolBar(R.id.settings_list_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.conversation_settings_activity_emoji_size_title));

        adapter = new ConversationSettingsAdapter(this, new ConversationSettingsAdapter.SizeSelectListener() {
            @Override
            public void onSizeSelected(@NonNull SizeMode sizeMode) {

                AppPreferences.fontScale.set(sizeMode.ordinal()).save();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAction() {

                // What "delete all images" removes is not shown by the code: no service for it.
            }
        });
        RecyclerView listView = findViewById(R.id.settings_list_activity_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
    }
}
