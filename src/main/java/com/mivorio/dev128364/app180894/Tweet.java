/*
 * Copies the fields the timeline shows out of a twitter4j Status at construction, so the adapter
 * does not keep the Status itself.
 */
package com.mivorio.dev128364.app180894;

import java.util.Date;

import twitter4j.Status;

/**
 * One tweet of the timeline.
 */
public class Tweet {

    private final long id;
    private final String text;
    private final String userName;
    private final String screenName;
    private final Date createdAt;

    public Tweet(Status status) {
        id = status.getId();
        text = status.getText();
        userName = status.getUser().getName();
        screenName = status.getUser().getScreenName();
        createdAt = status.getCreatedAt();
    }

    /** A tweet with an id that paging can use and a text. */
    public boolean isValid() {
        // Ids 0 and 1 count as unusable, and so does a tweet with no text.
        return id > 1 && text != null;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    /** Without the "@". */
    public String getScreenName() {
        return screenName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
