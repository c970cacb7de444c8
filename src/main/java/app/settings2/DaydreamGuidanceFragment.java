/*
 * Leanback guided-step screen that explains daydream setup. The guidance panel uses a custom
 * layout, and its help text comes from the daydream_help HTML string. IconImageGetter turns the
 * inline image tags in that text into the settings or daydream icons. The screen adds no option
 * rows and reports no settings button.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;

import java.util.List;

import i18n.Strings;

import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamGuidanceFragment extends TvGuidedStepFragment {
    @Override
    public GuidanceStylist.Guidance createGuidanceInfo(Bundle savedInstanceState) {
        String title = Strings.localize("Daydream");
        String breadcrumb = "YoWindow";
        return new GuidanceStylist.Guidance(title,
                null,
                breadcrumb,
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
    }

    @Override
    public void addOptionActions(List actions, Bundle savedInstanceState) {
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist()
        {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
                // Lets the stock stylist inflate tv_daydream_guidance first and then fills its
                // help view. The layout must contain a TextView with id help.
                View v = super.onCreateView(inflater, container, guidance);
                TextView help = v.findViewById(R.id.help);
                // Html.fromHtml with flags needs API 24, which matches the class-level NewApi
                // suppression.
                help.setText(Html.fromHtml(getString(R.string.daydream_help), Html.FROM_HTML_MODE_COMPACT, new IconImageGetter(), null));
                return v;
            }

            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_daydream_guidance;
            }
        };
    }

    /**
     * Maps an image tag's source name to a 24px drawable: "settings" and "daydream" are known, and
     * any other name returns null.
     */
    private class IconImageGetter implements Html.ImageGetter {
        public Drawable getDrawable(String url) {
            int aid;
            if (url.equals("settings")) {
                aid = R.drawable.ic_settings_white_24px;
            }
            else if (url.equals("daydream")) {
                aid = R.drawable.ic_settings_system_daydream_white_24px;
            }
            else
                return null;

           Drawable d = getResources().getDrawable(aid);
            // A span draws the drawable inside its bounds, so bounds are set to the intrinsic size
            // to show the icon at its natural size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };

    @Override
    public boolean hasSettingsButton() {
        return false;
    }
}
