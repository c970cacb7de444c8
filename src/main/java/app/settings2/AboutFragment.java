/*
 * Leanback guided-step screen that shows a localized "About" heading with the app version and an
 * icon. It adds no option rows and reports no settings button.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;

import app.flags.AppBuildInfo;
import app.resources2.IconIds;

import i18n.Strings;

import java.util.List;

@SuppressLint("NewApi")
public class AboutFragment extends TvGuidedStepFragment {
    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle ignoredSavedInstanceState) {
        String title = Strings.localize("About");

        // Guidance arguments in order: title, description (the version text), breadcrumb (none)
        // and the about icon drawable.
        return new GuidanceStylist.Guidance(title,
                "Version: " + AppBuildInfo.Flags.getVersion(),
                null,
                ContextCompat.getDrawable(getActivity(), IconIds.aboutIcon));
    }

    @Override
    public void addOptionActions(List actions, Bundle ignoredSavedInstanceState) {
    }

    @Override
    public boolean hasSettingsButton() {
        return false;
    }
}
