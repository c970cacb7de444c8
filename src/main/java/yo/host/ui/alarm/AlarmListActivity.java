/*
 * Host activity for the alarm clock list. Built with the startup gate and the content container
 * id, it shows an AlarmListFragment, and initHostContent sets up the layout, title, a transparent
 * toolbar with back navigation, and the fragment's subtitle. When Options.mode is 1, it inserts a
 * default alarm every time initHostContent runs. It also adds a system UI flag when the model
 * forces full-screen activities. launch and launchWithUri start it with an optional data URI.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import yo.lib.mp.model.options.Options;

import sound.ambient.AlarmStorage;

import wakelock.AlarmListFragment;

import i18n.Strings;

import app.startup.Host;

import app.activity.BaseHostActivity;

import yo.app.R;
import yo.lib.mp.model.YoModel;

public class AlarmListActivity extends BaseHostActivity {
    public AlarmListActivity() {
        super(Host.startupGate, R.id.content);
    }

    /**
     * Default row for AlarmStorage: 08:00, disabled, no vibration, empty label, delete-after-use
     * off, and the app's ringtone provider URI as the ringtone.
     */
    private void insertDefaultAlarm() {
        ContentValues values = new ContentValues();
        values.put("hour", Integer.valueOf(8));
        Integer zero = 0;
        values.put("minutes", zero);
        values.put("daysofweek", Integer.valueOf(31));
        values.put("enabled", zero);
        values.put("vibrate", zero);
        values.put("label", "");
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones");
        values.put("delete_after_use", zero);
        AlarmStorage.insert(values);
    }

    private void onNavigationClick(View v) {
        this.onBackPressed();
    }

    public static void launch(Activity activity) {
        AlarmListActivity.launchWithUri(activity, null);
    }

    public static void launchWithUri(Activity activity, Uri data) {
        Intent intent = new Intent(activity, AlarmListActivity.class);
        // The flag is ORed into the intent's existing flags; the data URI is left unset when null,
        // which is what launch passes.
        intent.setFlags(intent.getFlags() | 67108864);
        if (data != null) {
            intent.setData(data);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void initHostContent(Bundle savedInstanceState) {
        AlarmListActivity activity = this;
        this.setContentView(R.layout.alarms_list);
        this.setTitle("YoWindow " + Strings.get("Alarm Clock"));
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> activity.onNavigationClick(view));
        // #00ffffff has alpha 00, so the toolbar background is fully transparent.
        toolbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        AlarmListFragment.setSubtitle(Strings.get("Wake up to the sounds of YoWindow"));
        if (Options.mode == 1) {
            this.insertDefaultAlarm();
        }
        if (YoModel.getToForceFullScreenActivities()) {
            View decorView = this.getWindow().getDecorView();
            // ORing keeps the visibility flags already set on the decor view.
            int visibility = decorView.getSystemUiVisibility() | 2048;
            decorView.setSystemUiVisibility(visibility);
        }
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AlarmListFragment();
    }
}
