package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One feedback message. userId is the sender, createdBy the sender's name, date the time shown,
 * pageKey the paging key of the list, sendTo and paper the recipient's and the paper's names. activityId and sessionId name the post a thread belongs to
 * (0 outside a thread); sentToUserId, paperId and subjectId the chosen recipient, paper and
 * subject. media is the attachment, null without one. Parcelable because a push message hands a
 * new one to the open chat.
 */
public class FeedbackData implements Parcelable {

    public int feedbackId;
    public int userId;
    public String createdBy;
    public String avatarUrl;
    public String role;
    public int roleId;
    public String studentName;
    public String description;
    public String date;
    public String pageKey;
    public String sendTo;
    public String paper;
    public LogMedia media;
    public int activityId;
    public int sessionId;
    public int sentToUserId;
    public int paperId;
    public int subjectId;

    public FeedbackData() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected FeedbackData(Parcel in) {
        feedbackId = in.readInt();
        userId = in.readInt();
        createdBy = in.readString();
        avatarUrl = in.readString();
        role = in.readString();
        roleId = in.readInt();
        studentName = in.readString();
        description = in.readString();
        date = in.readString();
        pageKey = in.readString();
        sendTo = in.readString();
        paper = in.readString();
        media = (LogMedia) in.readSerializable();
        activityId = in.readInt();
        sessionId = in.readInt();
        sentToUserId = in.readInt();
        paperId = in.readInt();
        subjectId = in.readInt();
    }

    public static final Creator<FeedbackData> CREATOR = new Creator<FeedbackData>() {
        @Override
        public FeedbackData createFromParcel(Parcel in) {
            return new FeedbackData(in);
        }

        @Override
        public FeedbackData[] newArray(int size) {
            return new FeedbackData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(feedbackId);
        dest.writeInt(userId);
        dest.writeString(createdBy);
        dest.writeString(avatarUrl);
        dest.writeString(role);
        dest.writeInt(roleId);
        dest.writeString(studentName);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(pageKey);
        dest.writeString(sendTo);
        dest.writeString(paper);
        dest.writeSerializable(media);
        dest.writeInt(activityId);
        dest.writeInt(sessionId);
        dest.writeInt(sentToUserId);
        dest.writeInt(paperId);
        dest.writeInt(subjectId);
    }

}
