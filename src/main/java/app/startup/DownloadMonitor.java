/*
 * Counts foreground downloads over a rolling hour. After start() registers the listener on the
 * rate limiter's download event, each event is read as a rate-limiter download record. URLs tagged
 * as background are ignored. Foreground ones are stored with their time, URL and source when
 * remote config forbids aggressive background downloads. Every handled event then prunes stored
 * records older than an hour.
 */
package app.startup;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;

import app.download.DownloadRateLimiter;

import yo.lib.mp.model.YoModel;

public class DownloadMonitor {

	private ObjectEventListener listener = new ObjectEventListener () {
		@Override
		public void onEvent (Object e_) {
			handleDownload((Event)e_);
		}

		public void handleDownload (Event e_) {
			DownloadRateLimiter.DownloadRecord record = (DownloadRateLimiter.DownloadRecord) e_;
			boolean foreground =  Host.INSTANCE.getApplicationBackgroundMonitor().isForeground();
			String href = record.getUrl();

			if (href != null && href.contains("&background&")) {
				// requests marked as background are not counted
				return;
			}


			// Only foreground downloads are recorded; background ones go straight to the pruning
			// step.
			boolean allowed = foreground;
			Date now =new Date();

			if (allowed && !YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()) {
				DownloadRecord r2 = new DownloadRecord(now, href);
				r2.category = record.getSource();
				getRecords().add(r2);
			}

			// cleanup obsolete records
			for(int i = 0, n = getRecords().size(); i< n; i++) {
				DownloadRecord r2 = getRecords().get(i);
				// One hour is 3,600,000 ms, so a record stamped 61 minutes ago counts as obsolete.
				boolean obsolete = r2.time.getTime() + 60*60*1000 < now.getTime();

				if (obsolete) {
					getRecords().remove(0);
					i--;
					n--;
				}
			}
		}

	};

	private ArrayList<DownloadRecord> records = new ArrayList<DownloadRecord>();

	public void start () {
		DownloadRateLimiter.INSTANCE.getDownloadEvent().add(listener);
	}

	/**
	 * @return the records
	 */
	private ArrayList<DownloadRecord> getRecords () {
		return records;
	}

	private static class DownloadRecord {

		public DownloadRecord(Date time_, String name_) {
			super();
			this.time = time_;
			this.name = name_;
		}

		public String category;
		public Date time;
		public String name;

	}
}
