/*
 * Builds the YouTube GData feed URL and a title for the app's video section from app content keys.
 * Both methods try channel, user, playlist and then the older URL key, taking the first value that
 * is not null or blank. The title is the untrimmed value of the key the URL was built from; the
 * URL uses the trimmed value.
 */
package com.calrerel.android.helpers;

import com.calrerel.android.Top10Session;
import com.calrerel.common.model.AppContentResponse;

import java.net.URLEncoder;

public class YouTubeHelper {

    public static String getSearchApiUrl() {
        String youtubeUrl = null;
        // Try the new way to get a YouTube URL
        String channel = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_YOUTUBE_CHANNEL);

        if (channel != null && channel.trim().length() > 0) {
            channel = channel.trim();

            try {
                // A channel value is used as a search term, so it is URL-encoded; "my band"
                // becomes "my+band". If encoding throws, the trimmed value is used unencoded.
                channel = URLEncoder.encode(channel, "UTF-8");

            } catch (Exception e) {}

            // Searches videos matching the term, ordered by relevance, in API version 2.
            youtubeUrl = "http://gdata.youtube.com/feeds/api/videos?v=2&orderby=relevance&q=" + channel;
        }

        if (youtubeUrl == null) {
            String userfeed = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_YOUTUBE_USER);

            if (userfeed != null && userfeed.trim().length() > 0) {
                youtubeUrl = "http://gdata.youtube.com/feeds/api/users/" + userfeed.trim() + "/uploads";
            }
        }

        if (youtubeUrl == null) {
            String playlistfeed = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_YOUTUBE_PLAYLIST);

            if (playlistfeed != null && playlistfeed.trim().length() > 0) {
                youtubeUrl = "http://gdata.youtube.com/feeds/api/playlists/" + playlistfeed.trim() + "?v=2";
            }
        }

        // The URL key's value is used as a user name and gives the same uploads feed as the user
        // key.
        if (youtubeUrl == null) {
            String userfeed = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_YOUTUBE_URL);

            if (userfeed != null && userfeed.trim().length() > 0) {
                youtubeUrl = "http://gdata.youtube.com/feeds/api/users/" + userfeed.trim() + "/uploads";
            }
        }

        // Null when all four keys are missing or blank.
        return youtubeUrl;
    }

    public static String getTitle() {
        String channel = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_YOUTUBE_CHANNEL);

        if (channel == null || channel.trim().length() <= 0) {
            channel = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_YOUTUBE_USER);

            if (channel == null || channel.trim().length() <= 0) {
                channel = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_YOUTUBE_PLAYLIST);

                if (channel == null || channel.trim().length() <= 0) {
                    // Deprecated key
                    channel = Top10Session.getAppContent().getStringDataByKey(AppContentResponse.KEY_FEED_YOUTUBE_URL);
                    if (channel == null || channel.trim().length() <= 0) {
                        // Returns an empty string rather than null when no key has a value.
                        channel = "";
                    }
                }
            }
        }

        return channel;
    }
}
