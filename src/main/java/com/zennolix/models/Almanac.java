package com.zennolix.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One post of the feeds (notice, homework, message, event, diary ...), as the activity lists give
 * it or as the user writes it before it is sent. logId is its id: the server's activity id, or the
 * local row id while it waits in the database. type is the activity type id (1 notice, 3
 * homework, 6 event, 9 diary, 23 newsletter ...); category its name ("ActivityType"). status is
 * the sending state of a local post: -1 failed or waiting, 0 sending, 1 sent.
 */
public class Almanac implements Serializable {

    public int logId;
    public int type;
    public String category;
    public String title;
    public String description;
    public int classSectionId;
    public String className;
    public String sectionName;
    public String createdAt;
    public String createdBy;
    public String agoTime;
    public String avatar;
    public int readStatus;
    public int status;
    public String statusText;
    public String date;
    public int noticeFor;
    public String sentToUserIds;
    public int percentage;
    public int sessionId;
    public int senderId;
    public int isDelete;
    public int isChat;
    public int isEdit;
    public int isUploadDocument;
    public int chatCount;
    public String chatLabel;
    public int videoStatus;
    public int color;
    public String editFields;
    public String eventDate;
    public String eventStartDate;
    public String youtubeUrl;
    public String meetingId;
    public String meetingPassword;
    public int liveType;
    public ArrayList<LogMedia> images = new ArrayList<>();
    public int approvalStatus;
    public int audience;
    public int sendStatus;
    public String forName;
    public int position;

    public Almanac() {
    }

    public int getId() {
        return logId;
    }

    public int getLogId() {
        return logId;
    }

    public void setId(int id) {
        this.logId = id;
    }

    public int getType() {
        return type;
    }

    public int getActivityType() {
        return type;
    }

    public void setTypeId(int type) {
        this.type = type;
    }

    public void setRequestType(int type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    /**
     * The activity type's name, such as "Homework".
     */
    public void setActivityType(String category) {
        this.category = category;
    }

    /**
     * The title, or the category when the post has none.
     */
    public String getDisplayTitle() {
        return title == null || title.isEmpty() ? category : title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMessage(String description) {
        this.description = description;
    }

    public int getClassSectionId() {
        return classSectionId;
    }

    public void setClassSectionId(int classSectionId) {
        this.classSectionId = classSectionId;
    }

    public void setSpecificationId(int classSectionId) {
        this.classSectionId = classSectionId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setCreatedDate(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The paging key of the lists: the creation date of the item, older items follow it.
     */
    public String getSyncDate() {
        return createdAt;
    }

    public String getPostedBy() {
        return createdBy;
    }

    public String getTeacherName() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getTimeAgo() {
        return agoTime;
    }

    public void setAgoTime(String agoTime) {
        this.agoTime = agoTime;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * The moment a post was written on the device ("yyyy-MM-dd HH:mm:ss"), sent as local_created.
     */
    public String getLocalCreated() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<LogMedia> getMedia() {
        return images;
    }

    public ArrayList<LogMedia> getMediaList() {
        return images;
    }

    public ArrayList<LogMedia> getImages() {
        return images;
    }

}
