package com.cynelia.realcatsoundsoffline;

final class AudioActivityStreamInfoListener implements StreamInfoTask.Listener {

	final Audio533355 activity;
	final AudioItem item;

	AudioActivityStreamInfoListener(Audio533355 activity, AudioItem item) {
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
	 * Keeps the stream's URL on the activity for the error codes -3 and -1.
	 * 
	 * @param url URL of the stream whose status page was queried
	 * @param errorCode StreamInfoTask error code
	 */
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL on the activity, each call replacing the previous
		// one. Any other code is dropped.
		switch (errorCode) {
			case -3 :
			case -1 :
				activity.mLastBad7Html = url;
		}
	}

}
