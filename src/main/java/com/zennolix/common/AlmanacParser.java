/*
 * Turns server JSON into Almanac, Notice and FeedbackData model objects and appends them to lists
 * owned by the caller. Each add method walks a JSON array and builds one model per element with
 * the matching parse method. It then stamps each item with a random opaque color and a chat label
 * taken from a shared extras object. The three almanac parsers read different subsets of fields
 * and either read or fix the type id, but all copy the media array into LogMedia entries marked as
 * server-side. Required keys are read with getX, so a missing or mistyped key throws JSONException
 * out of the add method, and elements already added stay in the list.
 */
package com.zennolix.common;

import android.graphics.Color;

import androidx.annotation.NonNull;

import com.zennolix.models.Almanac;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.LogMedia;
import com.zennolix.models.Notice;

import app.storage.StorageLocation;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlmanacParser {

    /**
     * Keys read with getString or getInt are required, while optX keys fall back to the default
     * given, an empty string or 0, so payloads that omit those extras still parse.
     */
    public static Almanac parseAlmanac(JSONObject jAlmanac) throws JSONException {
        LogMedia media;
        JSONArray jMedia;
        JSONObject jMed;
        Almanac basicAlmanac = new Almanac();

        basicAlmanac.setId(jAlmanac.getInt("id"));
        basicAlmanac.setAgoTime(jAlmanac.getString("ago_time"));
        basicAlmanac.setCreatedDate(jAlmanac.getString("created_date"));
        basicAlmanac.setCreatedBy(jAlmanac.getString("created_by"));
        basicAlmanac.avatar = jAlmanac.optString("avatar", "");
        basicAlmanac.title = jAlmanac.optString("title", "");
        // The description is trimmed only when non-empty; a whitespace-only value such as "   "
        // trims to "", the same result as an empty one.
        String desc = jAlmanac.getString("description").length() > 0 ? jAlmanac.getString("description").trim() : "";
        basicAlmanac.setDescription(desc);
        basicAlmanac.setTypeId(jAlmanac.getInt("type_id"));
        basicAlmanac.setActivityType(jAlmanac.getString("ActivityType"));
        basicAlmanac.setReadStatus(jAlmanac.getInt("read_status"));
        basicAlmanac.setClassName(jAlmanac.getString("class_name"));
        // optInt without a default yields 0 when class_section_id is missing or not numeric.
        basicAlmanac.setClassSectionId(jAlmanac.optInt("class_section_id"));
        basicAlmanac.setSectionName(jAlmanac.getString("section_name"));
        basicAlmanac.youtubeUrl = jAlmanac.optString("youtube_url", "");
        basicAlmanac.meetingId = jAlmanac.optString("meeting_id", "");
        basicAlmanac.meetingPassword = jAlmanac.optString("meeting_password", "");
        basicAlmanac.videoStatus = jAlmanac.optInt("video_status", 0);

        basicAlmanac.isDelete = jAlmanac.optInt("is_delete", 0);
        basicAlmanac.isChat = jAlmanac.optInt("is_chat", 0);
        basicAlmanac.isEdit = jAlmanac.optInt("is_edit", 0);
        basicAlmanac.isUploadDocument = jAlmanac.optInt("is_upload_document", 0);
        basicAlmanac.sessionId = jAlmanac.optInt("session_id", 0);
        basicAlmanac.senderId = jAlmanac.optInt("sender_id", 0);
        basicAlmanac.chatCount = jAlmanac.optInt("chat_count", 0);

        // edit_fields is kept as the serialized array text, for example ["title","description"],
        // and is not parsed further; an absent key gives "", and a present key that is not an
        // array throws JSONException.
        basicAlmanac.editFields = jAlmanac.has("edit_fields") ? jAlmanac.getJSONArray("edit_fields").toString() : "";

        // Both event dates must be present to be used. If either is missing, neither is read: the
        // start date falls back to the almanac's date field and the end date copies that start
        // date, so the two match.
        if (jAlmanac.has("event_start_date") && jAlmanac.has("event_date")) {
            basicAlmanac.eventStartDate = jAlmanac.getString("event_start_date");
            basicAlmanac.eventDate = jAlmanac.getString("event_date");
        } else {
            basicAlmanac.eventStartDate = basicAlmanac.date;
            basicAlmanac.eventDate = basicAlmanac.eventStartDate;
        }

        // media is required and must be an array, but it may be empty, which leaves the media list
        // untouched.
        jMedia = jAlmanac.getJSONArray("media");
        for (int m = 0; m < jMedia.length(); m++) {
            jMed = jMedia.getJSONObject(m);
            media = new LogMedia();
            media.setId(jMed.getInt("id"));
            // A missing is_download counts as 1.
            media.isDownload = jMed.optInt("is_download", 1);
            media.setThumbName(jMed.getString("thumb_name"));
            media.setFileName(jMed.getString("file_name"));
            media.fileName2 = jMed.optString("file_name_2", "");
            media.setMediaName(jMed.optString("media_name", ""));
            // Every entry parsed here is marked as stored on the server rather than locally.
            media.setLocation(StorageLocation.SERVER);
            media.setMediaType(jMed.getString("media_type"));
            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // gives media type 1 instead of an exception.
            media.setMType(jMed.isNull("m_type") ? 1 : jMed.getInt("m_type"));
            basicAlmanac.getMediaList().add(media);
        }

        return basicAlmanac;
    }

    /**
     * Parses each element of jAlmanacs and inserts it into almanacs. With inFront true each item
     * goes to index 0, so the batch lands ahead of existing items in reverse order: [A, B, C]
     * added to [X] gives [C, B, A, X]. With inFront false it gives [X, A, B, C].
     */
    public static void addAlmanacs(@NonNull ArrayList<Almanac> almanacs,
                                   @NonNull JSONArray jAlmanacs,
                                   JSONObject jAlmanacExtras,
                                   boolean inFront) throws JSONException {

        JSONObject jAlmanac;
        Almanac alm;
        // One Random per call, so colors vary between items and are not reproducible between runs.
        Random rand = new Random();

        for (int i = 0; i < jAlmanacs.length(); i++) {
            jAlmanac = jAlmanacs.getJSONObject(i);
            alm = parseAlmanac(jAlmanac);
            // Alpha is fixed at 255 and each channel is offset away from the darkest values:
            // nextInt(240)+15 gives red 15–254, nextInt(230)+25 gives green 25–254, and
            // nextInt(226)+10 gives blue 10–235.
            alm.color = Color.argb(255,
                    rand.nextInt(240) + 15,
                    rand.nextInt(230) + 25,
                    rand.nextInt(226) + 10);
            // The label is looked up for every item but from the same extras object, so all items
            // in a batch share it; "Chat" is used when the key is absent.
            alm.chatLabel = jAlmanacExtras.optString("chat_label", "Chat");
            if (inFront) almanacs.add(0, alm);
            else almanacs.add(alm);
        }
    }

    /**
     * Reads only identity, author, text, activity type, read status and media. Class, section,
     * permission, session and event fields keep whatever values a new Almanac starts with.
     */
    private static Almanac parseBasicAlmanac(JSONObject jAlmanac) throws JSONException {
        LogMedia media;
        JSONArray jMedia;
        JSONObject jMed;
        Almanac basicAlmanac = new Almanac();

        basicAlmanac.setId(jAlmanac.getInt("id"));
        basicAlmanac.setAgoTime(jAlmanac.getString("ago_time"));
        basicAlmanac.setCreatedDate(jAlmanac.getString("created_date"));
        basicAlmanac.setCreatedBy(jAlmanac.getString("created_by"));
        basicAlmanac.avatar = jAlmanac.optString("avatar", "");
        basicAlmanac.title = jAlmanac.optString("title", "");
        String desc = jAlmanac.getString("description").length() > 0 ? jAlmanac.getString("description").trim() : "";
        basicAlmanac.setDescription(desc);
        // The type id is not read from JSON here; every almanac from this path gets the constant
        // 10000.
        basicAlmanac.setTypeId(10000);
        basicAlmanac.setActivityType(jAlmanac.getString("ActivityType"));
        basicAlmanac.setReadStatus(jAlmanac.getInt("read_status"));

        jMedia = jAlmanac.getJSONArray("media");
        for (int m = 0; m < jMedia.length(); m++) {
            jMed = jMedia.getJSONObject(m);
            media = new LogMedia();
            media.setId(jMed.getInt("id"));
            media.isDownload = jMed.optInt("is_download", 1);
            media.setThumbName(jMed.getString("thumb_name"));
            media.setFileName(jMed.getString("file_name"));
            media.fileName2 = jMed.optString("file_name_2", "");
            media.setMediaName(jMed.optString("media_name", ""));
            media.setLocation(StorageLocation.SERVER);
            media.setMediaType(jMed.getString("media_type"));
            media.setMType(jMed.isNull("m_type") ? 1 : jMed.getInt("m_type"));
            basicAlmanac.getMediaList().add(media);
        }

        return basicAlmanac;
    }

    /**
     * Same insertion order and coloring as addAlmanacs, but each element goes through
     * parseBasicAlmanac.
     */
    public static void addBasicAlmanacs(@NonNull ArrayList<Almanac> almanacs,
                                        @NonNull JSONArray jAlmanacs,
                                        JSONObject jAlmanacExtras,
                                        boolean inFront) throws JSONException {

        JSONObject jAlmanac;
        Almanac alm;
        Random rand = new Random();

        for (int i = 0; i < jAlmanacs.length(); i++) {
            jAlmanac = jAlmanacs.getJSONObject(i);
            alm = parseBasicAlmanac(jAlmanac);
            alm.color = Color.argb(255,
                    rand.nextInt(240) + 15,
                    rand.nextInt(230) + 25,
                    rand.nextInt(226) + 10);
            alm.chatLabel = jAlmanacExtras.optString("chat_label", "Chat");
            if (inFront) almanacs.add(0, alm);
            else almanacs.add(alm);
        }
    }

    /**
     * Unlike parseAlmanac, both event_date and event_start_date are required here, and id, title,
     * author and read status are not read.
     */
    public static Almanac parseEventAlmanac(JSONObject jAlmanac) throws JSONException {
        LogMedia media;
        JSONArray jMedia;
        JSONObject jMed;
        Almanac basicAlmanac = new Almanac();
        basicAlmanac.eventDate = jAlmanac.getString("event_date");
        basicAlmanac.eventStartDate = jAlmanac.getString("event_start_date");
        basicAlmanac.setCreatedDate(jAlmanac.getString("created_date"));
        String desc = jAlmanac.getString("description").length() > 0 ? jAlmanac.getString("description").trim() : "";
        basicAlmanac.setDescription(desc);
        // The type id is fixed at 6 instead of being read from type_id.
        basicAlmanac.setTypeId(6);
        basicAlmanac.isDelete = jAlmanac.optInt("is_delete", 0);
        basicAlmanac.isChat = jAlmanac.optInt("is_chat", 0);
        basicAlmanac.isEdit = jAlmanac.optInt("is_edit", 0);
        basicAlmanac.setClassSectionId(jAlmanac.optInt("class_section_id"));
        basicAlmanac.isUploadDocument = jAlmanac.optInt("is_upload_document", 0);
        basicAlmanac.sessionId = jAlmanac.optInt("session_id", 0);
        basicAlmanac.senderId = jAlmanac.optInt("sender_id", 0);
        basicAlmanac.chatCount = jAlmanac.optInt("chat_count", 0);
        basicAlmanac.editFields = jAlmanac.has("edit_fields") ? jAlmanac.getJSONArray("edit_fields").toString() : "";

        jMedia = jAlmanac.getJSONArray("media");
        for (int m = 0; m < jMedia.length(); m++) {
            jMed = jMedia.getJSONObject(m);
            media = new LogMedia();
            media.setId(jMed.getInt("id"));
            media.isDownload = jMed.optInt("is_download", 1);
            media.setThumbName(jMed.getString("thumb_name"));
            media.setFileName(jMed.getString("file_name"));
            media.fileName2 = jMed.optString("file_name_2", "");
            media.setMediaName(jMed.optString("media_name", ""));
            media.setLocation(StorageLocation.SERVER);
            media.setMediaType(jMed.getString("media_type"));
            media.setMType(jMed.isNull("m_type") ? 1 : jMed.getInt("m_type"));
            basicAlmanac.getMediaList().add(media);
        }

        return basicAlmanac;
    }

    /**
     * Always appends in array order; there is no inFront option.
     */
    public static void addEventAlmanacs(@NonNull ArrayList<Almanac> almanacs,
                                        @NonNull JSONArray jAlmanacs,
                                        JSONObject jAlmanacExtras) throws JSONException {

        JSONObject jAlmanac;
        Almanac alm;
        Random rand = new Random();

        for (int i = 0; i < jAlmanacs.length(); i++) {
            jAlmanac = jAlmanacs.getJSONObject(i);
            alm = parseEventAlmanac(jAlmanac);
            // Red starts higher than in the other add methods, since nextInt(180)+75 gives 75–254;
            // green and blue keep the same 25–254 and 10–235 ranges.
            alm.color = Color.argb(255,
                    rand.nextInt(180) + 75,
                    rand.nextInt(230) + 25,
                    rand.nextInt(226) + 10);
            alm.chatLabel = jAlmanacExtras.optString("chat_label", "Chat");
            almanacs.add(alm);
        }
    }

    /**
     * User id, message, feedback id, role, role id and both date keys are required; the other text
     * fields default to "".
     */
    public static FeedbackData parseFeedback(JSONObject jObj) throws JSONException {

        FeedbackData feedback = new FeedbackData();
        JSONObject jMedia;
        JSONArray jMediaArr;

        feedback.userId = jObj.getInt("user_id");
        feedback.description = jObj.getString("msg");
        feedback.feedbackId = jObj.getInt("feedback_id");
        feedback.avatarUrl = jObj.optString("avatar", "");
        feedback.role = jObj.getString("role");
        feedback.roleId = jObj.getInt("role_id");
        feedback.sendTo = jObj.optString("send_to", "");
        feedback.paper = jObj.optString("paper_name", "");
        feedback.studentName = jObj.optString("student_name", "");
        feedback.createdBy = jObj.optString("created_by", "");

        // Two different date keys feed two fields: feedback_created_date becomes pageKey and
        // f_created_date becomes the shown date.
        feedback.pageKey = jObj.getString("feedback_created_date");
        feedback.date = jObj.getString("f_created_date");

        jMediaArr = jObj.getJSONArray("media");
        // Only the first media element is used and any others are ignored; an empty array leaves
        // feedback.media at its FeedbackData default.
        if (jMediaArr.length() > 0) {
            jMedia = jMediaArr.getJSONObject(0);
            feedback.media = new LogMedia();
            // Feedback media takes its file name from file_path rather than file_name, and gets no
            // id, thumbnail or fileName2.
            feedback.media.setFileName(jMedia.getString("file_path"));
            feedback.media.setMediaName(jMedia.optString("media_name", ""));
            feedback.media.setLocation(StorageLocation.SERVER);
            feedback.media.setMediaType(jMedia.getString("media_type"));
            feedback.media.setMType(jMedia.isNull("m_type") ? 1 : jMedia.getInt("m_type"));
        }

        return feedback;
    }

    /**
     * Uses the same fields and media handling as parseAlmanac, but sets the chat label on each
     * notice and assigns no color or event dates.
     */
    public static void addNotices(@NonNull ArrayList<Notice> notices,
                                  @NonNull JSONArray jNotices,
                                  JSONObject jNoticeExtras) throws JSONException {

        JSONArray jMedia;
        LogMedia media;
        JSONObject jObj;
        Notice basicNotice;
        JSONObject jMed;

        for (int i = 0; i < jNotices.length(); i++) {
            jObj = jNotices.getJSONObject(i);
            basicNotice = new Notice();

            basicNotice.setId(jObj.getInt("id"));
            basicNotice.setAgoTime(jObj.getString("ago_time"));
            basicNotice.setCreatedDate(jObj.getString("created_date"));
            basicNotice.setCreatedBy(jObj.getString("created_by"));
            basicNotice.avatar = jObj.optString("avatar", "");
            basicNotice.title = jObj.optString("title", "");
            basicNotice.chatLabel = jNoticeExtras.optString("chat_label", "Chat");
            String desc = jObj.getString("description").length() > 0 ? jObj.getString("description").trim() : "";
            basicNotice.setDescription(desc);
            basicNotice.setTypeId(jObj.getInt("type_id"));
            basicNotice.setActivityType(jObj.getString("ActivityType"));
            basicNotice.setReadStatus(jObj.getInt("read_status"));
            basicNotice.setClassName(jObj.getString("class_name"));
            basicNotice.setClassSectionId(jObj.optInt("class_section_id"));
            basicNotice.setSectionName(jObj.getString("section_name"));
            // The media array is fetched before the flags are read, so a missing media key throws
            // before any flags are set on that notice.
            jMedia = jObj.getJSONArray("media");

            basicNotice.isDelete = jObj.optInt("is_delete", 0);
            basicNotice.isChat = jObj.optInt("is_chat", 0);
            basicNotice.isEdit = jObj.optInt("is_edit", 0);
            basicNotice.isUploadDocument = jObj.optInt("is_upload_document", 0);
            basicNotice.sessionId = jObj.optInt("session_id", 0);
            basicNotice.senderId = jObj.optInt("sender_id", 0);
            basicNotice.chatCount = jObj.optInt("chat_count", 0);
            basicNotice.editFields = jObj.has("edit_fields") ? jObj.getJSONArray("edit_fields").toString() : "";

            for (int m = 0; m < jMedia.length(); m++) {
                jMed = jMedia.getJSONObject(m);
                media = new LogMedia();
                media.setId(jMed.getInt("id"));
                media.isDownload = jMed.optInt("is_download", 1);
                media.setThumbName(jMed.getString("thumb_name"));
                media.setFileName(jMed.getString("file_name"));
                media.fileName2 = jMed.optString("file_name_2", "");
                media.setMediaName(jMed.optString("media_name", ""));
                media.setLocation(StorageLocation.SERVER);
                media.setMediaType(jMed.getString("media_type"));
                media.setMType(jMed.isNull("m_type") ? 1 : jMed.getInt("m_type"));
                basicNotice.getMediaList().add(media);
            }

            // Each notice is inserted at index 0, so a batch lands in reverse array order ahead of
            // existing entries: [A, B] added to [X] gives [B, A, X].
            notices.add(0, basicNotice);
        }
    }
}
