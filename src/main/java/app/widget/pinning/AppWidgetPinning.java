/*
 * Lets the host activity offer a widget picker and ask the launcher to pin the chosen app widget
 * to the home screen. Both picker variants, a bottom sheet on API 31+ and an AlertDialog list
 * below that, end in onWidgetSelected, which stores the label and calls requestPinWidget. That
 * method registers a receiver for the pin-success broadcast and a one-shot listener on the main
 * controller's widget events before calling requestPinAppWidget; the receiver shows a toast and
 * the listener copies the label onto the new widget's stored entry. release removes both
 * registrations.
 */
package app.widget.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import kotlin.Unit;

import app.android.DimenUtils;
import app.android.PendingIntents;
import app.resources2.DimenIds;
import app.startup.Host;
import app.activity.BaseHostActivity;

import i18n.Strings;
import v4.Logger;

import rs.lib.mp.event.ObjectEventListener;

import java.util.List;

import yo.app.R;
import yo.widget.WidgetController;

/**
 * Android 8.0+ provides a way to pin app widgets to the home screen.
 */
public class AppWidgetPinning {
    public static class PinResultReceiver extends BroadcastReceiver {
        private final AppWidgetPinning host;

        public PinResultReceiver(AppWidgetPinning host) {
            this.host = host;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            host.handlePinSuccess(context, intent);
        }
    }

    /**
     * The first event removes the listener before handling it, so only the next controller
     * addition after a pin request is renamed; the payload must be an Integer or the cast throws
     * ClassCastException.
     */
    private class WidgetControllerListener implements ObjectEventListener {
        @Override
        public void onEvent(Object eventMessage) {
            onControllerAddedEvent((Integer) eventMessage);
        }

        public void onControllerAddedEvent(Integer controllerId) {
            removeControllerListener();
            onWidgetControllerAdded(controllerId);
        }
    }

    private final BaseHostActivity host;

    private String pendingTitle;

    private PinResultReceiver pinReceiver;

    /**
     * Non-null only between a pick and its success broadcast; handlePinSuccess and
     * showWidgetPicker clear it.
     */
    private WidgetItem selectedWidget;

    private ObjectEventListener controllerListener;

    public AppWidgetPinning(BaseHostActivity host) {
        this.host = host;
    }

    private Unit selectWidget(WidgetItem widget) {
        onWidgetSelected(widget);
        return null;
    }

    private void onWidgetChosen(List widgets, DialogInterface dialogInterface, int i) {
        onWidgetSelected((WidgetItem) widgets.get(i));
        dialogInterface.dismiss();
    }

    private void handlePinSuccess(Context context, Intent intent) {
        Logger.debug("AppWidgetPinning", "onReceive: %s", intent);

        // A missing widget id (-1) causes the broadcast to be ignored on API 30 and below; from
        // API 31 the broadcast is accepted even without the id.
        if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == -1) {
            if (Build.VERSION.SDK_INT < 31) {
                return;
            }
        }

        if (selectedWidget == null) return;

        Toast.makeText(host, Strings.localize("The widget has been added to Home Screen"), Toast.LENGTH_SHORT).show();

        // Clearing the pick means a second broadcast for the same pick shows no second toast.
        selectedWidget = null;
    }

    private void onWidgetControllerAdded(Integer controllerId) {
        Logger.debug("AppWidgetPinning", "onWidgetControllerAdded: %d", controllerId);
        // pendingTitle is set when a widget is picked; without a pick this returns early.
        if (pendingTitle == null) return;

        Host app = Host.INSTANCE;

        app.getModel().getWidgetStore().getOrCreate(controllerId).title = pendingTitle;

        WidgetController widgetController = app.getMainController().getController(controllerId);
        if (widgetController != null) {
            widgetController.selectLocation();
        }
    }

    private void requestPinWidget(WidgetItem widget) {
        BaseHostActivity activity = host;
        AppWidgetManager appWidgetManager = (AppWidgetManager) activity.getSystemService(Context.APPWIDGET_SERVICE);
        ComponentName providerInfo = new ComponentName(activity, widget.getProviderClass());
        // On API 25 and below, or when the launcher cannot pin, nothing is registered or
        // requested, yet onWidgetSelected still records the title and selection.
        if (Build.VERSION.SDK_INT < 26 || !appWidgetManager.isRequestPinAppWidgetSupported()) return;
        pinReceiver = new PinResultReceiver(this);
        // flag 2 registers the receiver as exported
        activity.registerReceiver(pinReceiver, new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS"), 2);

        Intent successIntent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
        successIntent.setPackage(activity.getPackageName());
        PendingIntent successCallbackIntent = PendingIntents.getBroadcastPendingIntent(activity.getApplicationContext(), 0, successIntent, 134217728);

        // The receiver and the controller listener are both in place before the pin request, so an
        // answer that comes back quickly is not missed.
        ensureControllerListener();

        appWidgetManager.requestPinAppWidget(providerInfo, null, successCallbackIntent);
    }

    private void ensureControllerListener() {
        if (controllerListener != null) return;
        controllerListener = new WidgetControllerListener();
        Host.INSTANCE.getMainController().widgetEvents.addListener(controllerListener);
    }

    private void unregisterPinReceiver() {
        // The null check and the reset below let release run more than once; unregistering the
        // same receiver twice would throw IllegalArgumentException.
        if (pinReceiver == null || host == null) return;
        host.unregisterReceiver(pinReceiver);
        pinReceiver = null;
    }

    private void removeControllerListener() {
        if (controllerListener == null) return;
        Host.INSTANCE.getMainController().widgetEvents.removeListener(controllerListener);
        controllerListener = null;
    }

    /**
     * Call this before the host activity goes away: the receiver is registered on it and the
     * listener sits on the app-wide main controller, and both refer back to this object.
     */
    public void release() {
        unregisterPinReceiver();
        removeControllerListener();
    }

    public void onWidgetSelected(WidgetItem widget) {
        Logger.debug("AppWidgetPinning", "onWidgetSelected: %s", widget);
        // The title is stored before the pin request so that the controller-added event that
        // follows can find it; String.valueOf turns a null label into the text null.
        pendingTitle = String.valueOf(widget.getLabel());
        requestPinWidget(widget);
        this.selectedWidget = widget;
    }

    public void showWidgetPicker() {
        // A new picker starts with no pending pick, so a late success broadcast from an earlier
        // request shows no toast.
        selectedWidget = null;
        if (Build.VERSION.SDK_INT >= 31) {
            WidgetPickerSheet dialog = new WidgetPickerSheet();
            dialog.setSelectionListener(someCycleController -> selectWidget((WidgetItem) someCycleController));
            dialog.show(host.getSupportFragmentManager(), "dialog");
            return;
        }
        List widgets = WidgetPickerSheet.Companion.getWidgets();
        Activity activity = host;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Strings.localize("Select a widget"));
        LayoutInflater inflater = LayoutInflater.from(activity);
        AppWidgetPinning self = this;
        builder.setSingleChoiceItems(new BaseAdapter() {
            @Override
            public int getCount() {
                return widgets.size();
            }

            @Override
            public Object getItem(int i) {
                return widgets.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                WidgetItem widget = (WidgetItem) getItem(i);
                View convertView = view;
                if (view == null) {
                    convertView = inflater.inflate(R.layout.widget_select_list_item, viewGroup, false);
                }

                ((TextView) convertView.findViewById(R.id.title)).setText(widget.getLabel());

                ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
                Drawable image = ContextCompat.getDrawable(activity, widget.getIconRes());
                // The icon must fit a box dimen07 pixels high and 100 dp wide, and the smaller
                // ratio wins to keep the aspect ratio. For example, a 200x100 icon in a box 120 px
                // high and 300 px wide gives hf 1.2 and wf 1.5, so the width becomes 240 and the
                // size is 240x120. A 400x100 icon gives wf 0.75, so the height becomes 75 and the
                // size is 300x75.
                int maxHeight = activity.getResources().getDimensionPixelSize(DimenIds.dimen07);
                int maxWidth = DimenUtils.dpToPx(activity, 100);
                float hf = ((float) maxHeight) / image.getIntrinsicHeight();
                float wf = ((float) maxWidth) / image.getIntrinsicWidth();
                if (hf < wf) {
                    maxWidth = Math.round(image.getIntrinsicWidth() * hf);
                } else {
                    maxHeight = Math.round(image.getIntrinsicHeight() * wf);
                }
                Picasso.get().load(widget.getIconRes()).resize(maxWidth, maxHeight).into(imageView);
                return convertView;
            }
        }, 0, (dialogInterface, i) -> self.onWidgetChosen(widgets, dialogInterface, i));
        builder.create().show();
    }
}
