/*
 * Alarm ringtone picker shown as a single-choice dialog over an empty layout. The list has two
 * fixed entries, silence at position 0 and the app's own ringtone at 1, followed by the system
 * alarm ringtones from RingtoneManager shifted by ringtoneOffset, so picker position p maps to
 * cursor row p - 2. Selecting an item plays a preview; OK returns the picked URI under the
 * standard ringtone picker extra. Cancel, back or leaving the screen finish without a result. The
 * initial selection comes from the EXISTING_URI extra.
 */
package yo.host.ui.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import sound.ambient.PreviewPlayer;

import wakelock.AlarmListFragment;
import wakelock.ThemeFlags;

import alarms.AlarmRepository;

import app.quasarel.SystemStrings;

import i18n.Strings;

import app.startup.Host;

import app.activity.BaseHostActivity;

import yo.app.R;

import app.telemetry.CrashReporting;

public class RingtonePickerActivity extends BaseHostActivity {
    /**
     * These three positions define the picker layout and are assigned only in the static block.
     */
    private static int silentPosition;
    private static int yoWindowPosition;
    public static final Uri yoWindowRingtoneUri;
    private static int ringtoneOffset;
    /**
     * Picker position last chosen, seeded by showRingtoneDialog and read by onPositiveClick.
     */
    private int selectedPosition;
    private RingtoneManager ringtoneManager;
    private PreviewPlayer previewPlayer;

    static {
        yoWindowRingtoneUri = AlarmListFragment.CONTENT_URI;
        RingtonePickerActivity.silentPosition = 0;
        RingtonePickerActivity.yoWindowPosition = 1;
        RingtonePickerActivity.ringtoneOffset = 2;
    }

    public RingtonePickerActivity() {
        super(Host.startupGate);
    }

    /**
     * Maps a picker position to a result intent. It returns null after an error toast when a
     * system ringtone URI cannot be resolved, and onPositiveClick then finishes without setting a
     * result.
     */
    private Intent createResultIntent(int pickerPosition) {
        Uri uri;
        Intent intent = new Intent();
        if (pickerPosition == RingtonePickerActivity.yoWindowPosition) {
            uri = RingtonePickerActivity.yoWindowRingtoneUri;
        }
        else if (pickerPosition == RingtonePickerActivity.silentPosition) {
            uri = AlarmRepository.SILENT_URI;
        }
        else {
            uri = this.queryRingtoneUri(pickerPosition);
        }
        if (uri == null) {
            Toast.makeText(this, Strings.get("Error"), 0).show();
            return null;
        }
        intent.putExtra("android.intent.extra.ringtone.PICKED_URI", uri);
        return intent;
    }

    private Uri queryRingtoneUri(int pickerPosition) {
        try {
            // Example: picker position 5 asks RingtoneManager for cursor row 3. A
            // StaleDataException from an invalid cursor is recorded and turned into null.
            return this.ringtoneManager.getRingtoneUri(pickerPosition - RingtonePickerActivity.ringtoneOffset);
        }
        catch (StaleDataException e) {
            CrashReporting.recordException(e);
            return null;
        }
    }

    /**
     * Only records the choice and restarts the preview; the result itself is built when OK is
     * pressed.
     */
    private void onRingtoneSelected(DialogInterface dialog, int which) {
        ThemeFlags.log("onClick: picked ringtone item=%d", which);
        this.selectedPosition = which;
        this.stopPreview();
        this.playPreview(which);
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent result = this.createResultIntent(this.selectedPosition);
        if (result != null) {
            // -1 is Activity.RESULT_OK.
            this.setResult(-1, result);
        }
        this.finish();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.finish();
    }

    private void onDialogCancel(DialogInterface dialog) {
        dialog.dismiss();
        this.finish();
    }

    private void showRingtoneDialog(Uri existing) {
        ThemeFlags.log("openDialog");
        Cursor cursor = this.ringtoneManager.getCursor();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Two fixed entries are added before the system ringtones; with 10 system ringtones, the
        // list has 12 titles.
        int count = cursor.getCount() + RingtonePickerActivity.ringtoneOffset;
        CharSequence[] titles = new CharSequence[count];
        titles[RingtonePickerActivity.silentPosition] = Strings.get("Silence");
        titles[RingtonePickerActivity.yoWindowPosition] = Strings.get("YoWindow");
        // 4 is RingtoneManager.TYPE_ALARM
        Uri defUri = RingtoneManager.getDefaultUri(4);
        // Both indices are cursor rows, with -1 meaning not found, until they are turned into
        // picker positions below.
        int selectedIndex = -1;
        int defIndex = -1;
        while (cursor.moveToNext()) {
            String title = cursor.getString(1);
            titles[cursor.getPosition() + RingtonePickerActivity.ringtoneOffset] = title;
            Uri ringtoneUri = this.ringtoneManager.getRingtoneUri(cursor.getPosition());
            // defIndex records the cursor position of the system default alarm ringtone.
            if (ringtoneUri != null && existing != null && ringtoneUri.equals(existing)) {
                selectedIndex = cursor.getPosition();
            }
            if (ringtoneUri != null && ringtoneUri.equals(defUri)) {
                defIndex = cursor.getPosition();
            }
        }
        ThemeFlags.log("openDialog: ringToneTitle count=%d", count);
        // When existing matches no system ringtone, the app ringtone URI selects position 1, a
        // missing existing URI selects the default alarm if it was found, and anything else
        // selects silence. A match at cursor row 2 ends as picker position 4.
        if (selectedIndex == -1) {
            if (RingtonePickerActivity.yoWindowRingtoneUri.equals(existing)) {
                selectedIndex = RingtonePickerActivity.yoWindowPosition;
            }
            else if (existing == null && defIndex != -1) {
                // Adds ringtoneOffset so it lands on the default ringtone's picker position.
                selectedIndex = defIndex + RingtonePickerActivity.ringtoneOffset;
            }
            else {
                selectedIndex = RingtonePickerActivity.silentPosition;
            }
        }
        else {
            selectedIndex += RingtonePickerActivity.ringtoneOffset;
        }
        // Set before the dialog is shown, so pressing OK without touching the list returns the
        // preselected entry.
        this.selectedPosition = selectedIndex;
        RingtonePickerActivity activity = this;
        builder.setSingleChoiceItems(titles, selectedIndex, (dialog, which) -> activity.onRingtoneSelected(dialog, which));
        builder.setTitle(SystemStrings.getSystemStringOrDefault("ringtone_picker_title", Strings.get("Ringtones")));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.onPositiveClick(dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> activity.onNegativeClick(dialog, which));
        builder.setOnCancelListener((dialog) -> activity.onDialogCancel(dialog));
        builder.create().show();
    }

    /**
     * Silence plays nothing; other positions resolve their URI the same way as createResultIntent.
     */
    private void playPreview(int pickerPosition) {
        Uri uri;
        ThemeFlags.log("playSound: position=%d", pickerPosition);
        if (pickerPosition == RingtonePickerActivity.yoWindowPosition) {
            uri = RingtonePickerActivity.yoWindowRingtoneUri;
        }
        else if (pickerPosition == RingtonePickerActivity.silentPosition) {
            return;
        }
        else {
            uri = this.queryRingtoneUri(pickerPosition);
        }
        if (uri == null) {
            Toast.makeText(this, Strings.get("Error"), 0).show();
            return;
        }
        this.previewPlayer.play(uri);
    }

    private void stopPreview() {
        // The null check covers a player that has not been created yet or was already released in
        // onPreDestroy.
        PreviewPlayer previewPlayer = this.previewPlayer;
        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }

    @Override
    protected void initHostContent(Bundle savedInstanceState) {
        this.setContentView(R.layout.empty_activity);
        Uri existingUri = (Uri) this.getIntent().getParcelableExtra("android.intent.extra.ringtone.EXISTING_URI");
        RingtoneManager ringtoneManager = new RingtoneManager(this);
        this.ringtoneManager = ringtoneManager;
        // 4 is RingtoneManager.TYPE_ALARM
        ringtoneManager.setType(4);
        this.showRingtoneDialog(existingUri);
        this.previewPlayer = new PreviewPlayer(this.getApplicationContext());
    }

    @Override
    protected void onPreDestroy() {
        // Releases the player and clears the field, so later stopPreview calls skip it.
        PreviewPlayer previewPlayer = this.previewPlayer;
        if (previewPlayer != null) {
            previewPlayer.release();
            this.previewPlayer = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stops any preview still playing when the activity becomes visible again.
        this.stopPreview();
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops the preview and finishes the picker without setting a result,
        // so it does not stay open once hidden.
        this.stopPreview();
        this.finish();
        super.onStop();
    }
}
