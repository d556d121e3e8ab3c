package com.zennolix.models;

import java.util.ArrayList;

/**
 * An announcement row: author, where it was posted, its audience, text and attachments.
 */
public class AnnouncementItem {

    public String title;
    public String description;
    public String authorName;
    public String postedIn;
    public int audienceType;
    public String audience;
    public String date;
    public String timeAgo;
    public ArrayList<LogMedia> attachments = new ArrayList<>();

}
