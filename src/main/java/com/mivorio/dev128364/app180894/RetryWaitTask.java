/*
 * Declares the callbacks a timeline screen gives TweetFetchTask: it reads and saves the retry time
 * as a string of epoch milliseconds, and receives loaded tweets, rate-limit notices and error
 * messages.
 */
package com.mivorio.dev128364.app180894;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import twitter4j.Paging;

/**
 * A task that waits for the rate limit's retry time; its TweetListener is what a timeline screen
 * offers the tasks that fetch its tweets.
 */
public abstract class RetryWaitTask extends AsyncTask<Void, Void, Void> {

    public interface TweetListener {
        /** The time from which the API may be asked again, as saved; "" when none. */
        String getRetryTime();

        void saveRetryTime(String value);

        void onRateLimited(Date retryTime);

        /**
         * TweetFetchTask passes null tweets after an error; newPageTokens holds a bearer token
         * only when one was newly obtained.
         */
        void onTweetsLoaded(List<Tweet> newAdapterItems, HashMap<String, String> newPageTokens, boolean descending, Paging requestedPaging);

        void showMessage(String message);
    }
}
