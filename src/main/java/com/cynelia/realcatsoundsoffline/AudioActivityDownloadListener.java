package com.cynelia.realcatsoundsoffline;

final class AudioActivityDownloadListener implements StreamInfoTask.Listener {

	final Audio533355 activity;
	final AudioItem item;

	AudioActivityDownloadListener(Audio533355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Passes the fetched track info for the item to the activity.
	 * 
	 * @param info Retrieved track info
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Keeps the given HTML on the activity for the type codes -3 and -1.
	 * 
	 * @param html Entire HTML
	 * @param type Html type code
	 */
	@Override
	public final void onError(String html, int type) {
		// Only codes -3 and -1 keep the HTML on the activity, each call replacing the previous
		// one. Any other code is dropped.
		switch (type) {
			case -3 :
			case -1 :
				activity.mLastBad7Html = html;
		}
	}

}
