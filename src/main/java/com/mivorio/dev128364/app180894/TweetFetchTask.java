/*
 * Runs one fetch in three stages. On the main thread, onPreExecute reads the saved retry time. The
 * background stage skips the network while that time lies in the future; otherwise it builds an
 * app-only twitter4j client, gets a bearer token when none is cached, and loads the timeline or
 * list page. The fields retryTime, error and newPageTokens carry its results to onPostExecute.
 * There, a rate limit saves and reports the retry time without calling onTweetsLoaded, while other
 * errors show a message and still call onTweetsLoaded with null tweets.
 */
package com.mivorio.dev128364.app180894;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Fetches a page of tweets with application-only auth: the user timeline of the screen name, or the
 * statuses of its list when a list name is given. It ends in the listener's onTweetsLoaded, or in
 * onRateLimited when the API's rate limit is reached; the API is not asked again before the saved
 * retry time. The bearer token is kept in the page tokens under "bearer".
 */
public class TweetFetchTask extends AsyncTask<String, Void, List<Tweet>> {

    /** The session of the last fetch; TweetAdapter follows users through it. */
    static Twitter session;

    /**
     * Read only; a newly obtained bearer token goes into newPageTokens for the listener to store.
     */
    private final Map<String, String> pageTokens;
    private final RetryWaitTask.TweetListener listener;
    private final String consumerKey;
    private final String consumerSecret;
    /**
     * When null, the first page is requested with a default Paging.
     */
    private final Paging paging;
    private final boolean descending;
    private final HashMap<String, String> newPageTokens = new HashMap<>();
    /**
     * Set either from a saved time still in the future or from a rate-limit error; while non-null,
     * onPostExecute reports the limit instead of tweets.
     */
    private Date retryTime;
    private String error;

    public TweetFetchTask(Map<String, String> pageTokens, RetryWaitTask.TweetListener listener, String consumerKey, String consumerSecret,
                          String accessToken, String accessTokenSecret, Paging paging, boolean descending) {
        this.pageTokens = pageTokens;
        this.listener = listener;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.paging = paging;
        this.descending = descending;
    }

    @Override
    protected void onPreExecute() {
        String saved = listener.getRetryTime();
        // The saved value is epoch milliseconds, as written by onPostExecute. A time already past
        // is ignored and the fetch goes ahead; a time 1000 ms ahead of now skips it.
        if (!saved.isEmpty() && Long.parseLong(saved) > System.currentTimeMillis()) {
            retryTime = new Date(Long.parseLong(saved));
        }
    }

    @Override
    protected List<Tweet> doInBackground(String... names) {
        if (retryTime != null) {
            return null;
        }
        ConfigurationBuilder configuration = new ConfigurationBuilder().setApplicationOnlyAuthEnabled(true)
                .setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret);
        // A cached token is installed on the client, so no token request is made.
        if (pageTokens.get("bearer") != null) {
            configuration.setOAuth2TokenType("bearer").setOAuth2AccessToken(pageTokens.get("bearer"));
        }
        Twitter twitter = new TwitterFactory(configuration.build()).getInstance();
        try {
            if (pageTokens.get("bearer") == null) {
                OAuth2Token token = twitter.getOAuth2Token();
                newPageTokens.put("bearer", token.getAccessToken());
            }
            // session is set before the page request, so TweetAdapter can follow users through
            // this client even when loading the page fails.
            session = twitter;
            Paging page = paging != null ? paging : new Paging();
            // names[0] is the screen name and names[1] the list name; both must be passed, and an
            // empty list name selects the user timeline.
            ResponseList<twitter4j.Status> statuses = names[1].isEmpty() ? twitter.getUserTimeline(names[0], page)
                    : twitter.getUserListStatuses(names[0], names[1], page);
            List<Tweet> tweets = new ArrayList<>();
            for (twitter4j.Status status : statuses) {
                tweets.add(new Tweet(status));
            }
            return tweets;
        } catch (TwitterException e) {
            if (e.exceededRateLimitation()) {
                // The wait comes from the rate limit status when present, and otherwise from the
                // Retry-After seconds; 900 seconds gives the current time plus 900000 ms.
                int seconds = e.getRateLimitStatus() != null ? e.getRateLimitStatus().getSecondsUntilReset() : e.getRetryAfter();
                retryTime = new Date(System.currentTimeMillis() + seconds * 1000L);
            } else {
                error = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Tweet> tweets) {
        // A rate limit takes precedence over tweets and errors; the time is stored as a
        // millisecond string, the form onPreExecute parses.
        if (retryTime != null) {
            listener.saveRetryTime(String.valueOf(retryTime.getTime()));
            listener.onRateLimited(retryTime);
            return;
        }
        if (error != null) {
            listener.showMessage(error);
        }
        // Also reached after an error, with null tweets; the paging passed on is the one
        // requested, which may be null.
        listener.onTweetsLoaded(tweets, newPageTokens, descending, paging);
    }
}
