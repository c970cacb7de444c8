/*
 * Turns a tapped notification's intent into one on-screen action. It logs the notification id,
 * then checks in order: whether a newer app version is needed, whether a landscape is named, and
 * then which of four id tags is set. The first case that matches acts and returns, so at most one
 * action runs per intent. The host supplies the activity and the main window's guide controller;
 * clearHost drops it, and handleIntent reads it on every call.
 */
package app.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.guide.MainGuideController;
import app.guide2.DirectGuide;
import app.guide2.EggHuntGuide;
import app.guide2.PhotoLandscapeGuide;

import app.android.DeviceUtils;

import app.image.Checks;

import i18n.Strings;

import v4.Logger;

import app.telemetry.Analytics;

import java.util.HashMap;
import java.util.Map;

import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

/**
 * Handles android notification opening
 *
 */
public class DeepLinkHandler {
	private ActivityHost host;
	private static String photoLandscapeTag = "photoLandscape";
	private static String easterEggTag = "easterEggHunt";
	private static String saleTag = "sale";
	private static String urlTag = "url";

	public DeepLinkHandler(ActivityHost host) {
		this.host = host;
	}

	public void clearHost() {
		this.host = null;
	}

	public void handleIntent(Intent intent) {
		String title = intent.getStringExtra(NotificationIntents.TITLE_KEY);
		String message = intent.getStringExtra(NotificationIntents.MESSAGE_KEY);
		String id = intent.getStringExtra(NotificationIntents.ID_KEY);

		Map bundle = new HashMap<>();
		bundle.put("id", id);
		Analytics.logEvent("notifications", bundle);

		// Stays -1 when the versionCode extra is missing or not a number, and -1 means no version
		// requirement; Integer.parseInt throws NumberFormatException on null as well, so a missing
		// extra is logged the same way.
		int minVersionCode = -1;
		try {
			minVersionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
		} catch (NumberFormatException e) {
			Logger.logException(e);
		}

		// The notification requires a newer app version than the installed one
		boolean mayShowUpdateRequest = minVersionCode != -1 && DeviceUtils.getVersionCode(host.getActivity()) < minVersionCode;
		MainGuideController mainGuide = (MainGuideController)host.getMainWindow().getGuideFeature();


		// Checked first, so a versionCode of "120" on an install at 110 shows only the update
		// dialog and ignores every other extra.
		if (mayShowUpdateRequest) {
			mainGuide.showUpdateDialog(title);
			return;
		}

		String landscapeId = intent.getStringExtra("landscape");
		if (landscapeId != null) {
			mainGuide.showOpenDialog(title, message, landscapeId);
			return;
		}

		if (id == null) {
			return;
		}

		if (Checks.equalsSafe(id, photoLandscapeTag)) {
			PhotoLandscapeGuide photoLandscapeGuide = new PhotoLandscapeGuide(mainGuide);
			photoLandscapeGuide.setLaunchOnStart(true);
			mainGuide.startGuide(photoLandscapeGuide);
			return;
		}

		LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
		// The sale guide starts only for a free license whose user has not tried the introductory
		// subscription and cannot unlock for people; if any of the three fails, the notification
		// is dropped.
		if (Checks.equalsSafe(id, saleTag)) {
			if (!licenseManager.isFree()) {
				return;
			}
			if (YoModel.billingModel.getHasUserTriedIntroductorySubscription()) {
				return;
			}
			if (licenseManager.getCanUnlockForPeople()) {
				return;
			}
			DirectGuide guide = new DirectGuide(mainGuide);
			guide.setLaunchOnStart(true);
			mainGuide.startGuide(guide);
			return;
		}

		if (Checks.equalsSafe(id, easterEggTag)) {
			EggHuntGuide eggHuntGuide = new EggHuntGuide(mainGuide);
			eggHuntGuide.setLaunchOnStart(true);
			mainGuide.startGuide(eggHuntGuide);
			return;
		}

		if (Checks.equalsSafe(id, urlTag)) {
			String url = intent.getStringExtra("url");
			if (url == null) {
				return;
			}
			Activity activity = host.getActivity();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A missing browser shows a short translated error toast; any other launch failure is
			// only logged.
			try {
				activity.startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, Strings.translate("Error"), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}
}
