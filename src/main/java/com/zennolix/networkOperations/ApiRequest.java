/*
 * Gives every screen one static place to call the school backend. Each method reads the signed-in
 * user's ids from UserPreferences and builds a query string, an OkHttp FormBody, or both. It then
 * wraps an anonymous ApiCallback that turns the raw reply into a single
 * ApiRequestListener.result(success, payload) call and passes everything to ApiClient.execute with
 * an endpoint path and a school code. Most methods pick the school code the same way: role id 100
 * reads it from SchoolRepository's current school, and other roles use the code stored in
 * preferences. Role id 5 swaps in ids taken from StudentRepository's current record. Posting
 * homework, diary edits and notifications is a two-step chain: a successful add returns an
 * activity id, activateHomeworkPost confirms it, and only then does the caller hear success. Media
 * goes to S3 through TransferUtility.
 */
package com.zennolix.networkOperations;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.zennolix.R;
import com.zennolix.activities.AddMark.StudentMarkPresenter;
import com.zennolix.activities.BaseActivity;
import com.zennolix.common.ESchoolApp;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.models.Almanac;
import com.zennolix.models.ClassStudent;
import com.zennolix.models.ExamSkill;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.LogMedia;
import com.zennolix.models.Paper;
import com.zennolix.models.Specification;
import com.zennolix.models.StudentKeyValue;
import com.zennolix.models.Vehicle;
import com.zennolix.models.NoticeRecipient;
import com.zennolix.models.AttendanceRecord;

import app.prefs.UserPreferences;
import app.storage.StorageLocation;
import app.core.util.S3Helper;
import app.core.utils.FileNameUtils;
import app.core.utils.MessageUtils;
import app.core.utils.Logger;

import java.io.File;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ApiRequest {

    /**
     * Add enquiry api
     *
     * @param context  Context
     * @param builder  Form Builder
     * @param listener Result listener
     */
    @Keep
    public static void addEnquiry(@NonNull Context context, FormBody.Builder builder, @NonNull ApiRequestListener listener) {
        // Prefs is needed here only to choose the school code; the caller must already have put
        // every enquiry field into the builder, because nothing is added to it.
        UserPreferences prefs = UserPreferences.getInstance(context);

        FormBody formBody = builder.build();
        // The server's own JSON decides success: the listener gets its success boolean and message
        // text. A parse failure of any kind, including a missing key or a non-String reply,
        // reports false with an empty string and also shows the internet error message, so the
        // user sees an error even if the caller shows nothing.
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    listener.result(jsonObject.getBoolean("success"), jsonObject.getString("message"));
                } catch (Exception e) {
                    listener.result(false, "");
                    e.printStackTrace();
                    MessageUtils.showMessage(context, R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                // Transport errors report null rather than the empty string used for bad replies.
                // A caller that checks the payload for null can therefore tell a failed request
                // from an unreadable reply.
                MessageUtils.showMessage(context, R.string.internet_error);
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };

        // Casting the context to Activity means a non-Activity context throws ClassCastException
        // before anything is sent. Role id 100 takes the school code from SchoolRepository's
        // current school; any other role uses the code stored in prefs.
        new ApiClient((Activity) context, callback).execute("enquiry/add.json", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Add fee remarks api
     *
     * @param context  Context
     * @param builder  Form Builder
     * @param listener Result listener
     */
    @Keep
    public static void addFeeRemarks(@NonNull Context context, FormBody.Builder builder, @NonNull ApiRequestListener listener) {
        // Reads prefs only for the school code; the remark fields come entirely from the caller's
        // builder.
        UserPreferences prefs = UserPreferences.getInstance(context);

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The raw response is passed on unparsed, so the caller has to read the server's
                // success flag itself.
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Uses the school code stored in prefs even when role id is 100, unlike the role-based
        // choice made by the enquiry methods.
        new ApiClient((Activity) context, callback).execute("feeCollections/addUserRemarks", prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Get users who attempted a question paper
     *
     * @param context  Context
     * @param paperId  Question paper id
     * @param listener Result listener
     */
    @Keep
    public static void adminAttemptedQuestionList(@NonNull Context context, int paperId, ApiRequestListener listener) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        // The form body is empty because every parameter travels in the URL query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                // On transport error the payload is the localized internet error text rather than
                // null, so the caller can show the payload as it stands in either branch.
                listener.result(false, context.getString(R.string.internet_error));
            }

            @Override
            public void onComplete() {
            }
        };
        // Example with role 3, user 42, session 7 and paper 15: the path becomes
        // "QuestionBank/qnsPaperAttemptedUsers?role_id=3&user_id=42&session_id=7&qns_paper_id=15".
        // Values are joined without URL encoding.
        new ApiClient((Activity) context, callback).execute("QuestionBank/qnsPaperAttemptedUsers?role_id=" + prefs.getRoleId() + "&user_id=" + prefs.getUserId() + "&session_id=" + prefs.getSessionId() + "&qns_paper_id=" + paperId,
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get question papers of a class
     *
     * @param context        Context
     * @param classSectionId Class section id
     * @param listener       Result listener
     */
    @Keep
    public static void adminExamQuestionList(@NonNull Context context, String classSectionId, ApiRequestListener listener) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        // Nothing is sent in the body; the class section, role, user and session all ride in the
        // query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                // Like the attempted-users call, errors carry the internet error text so the
                // caller always has a string to show.
                listener.result(false, context.getString(R.string.internet_error));
            }

            @Override
            public void onComplete() {
            }
        };
        // classSectionId is appended exactly as given, so a null argument puts the text "null" in
        // the query, and a value with spaces or & changes the query's meaning.
        new ApiClient((Activity) context, callback).execute("QuestionBank/adminQuestionPaperList?role_id=" + prefs.getRoleId() + "&user_id=" + prefs.getUserId() + "&class_section_id=" + classSectionId + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Change enquiry type api
     *
     * @param context   Context
     * @param enquiryId Enquiry id
     * @param type      Enquiry type
     * @param listener  Result listener
     */
    @Keep
    public static void changeEnqyuiry(@NonNull Context context, String enquiryId, String type, ApiRequestListener listener) {
        // All parameters go in the query, so the form body stays empty.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // Only JSONException is caught. When the reply cannot be read, the raw
                    // response goes back with false so the caller can inspect what the server
                    // sent; otherwise the listener gets the server's flag and message.
                    JSONObject jsonObject = new JSONObject((String) response);
                    listener.result(jsonObject.getBoolean("success"), jsonObject.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, response);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The client is built before prefs is read; the order does not matter, because nothing is
        // sent until execute.
        ApiClient client = new ApiClient((Activity) context, callback);
        UserPreferences prefs = UserPreferences.getInstance(context);
        String schoolCode = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();
        // Example with enquiry 9, type 2, user 42, session 7 and role 3:
        // "enquiry/changeEnquiryType.json?enquiry_id=9&type=2&user_id=42&session_id=7&role_id=3".
        client.execute("enquiry/changeEnquiryType.json?enquiry_id=" + enquiryId + "&type=" + type + "&user_id=" + prefs.getUserId() + "&session_id="
                + prefs.getSessionId() + "&role_id=" + prefs.getRoleId(), schoolCode, formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Change password api
     *
     * @param context    Context
     * @param schoolCode School code
     * @param password   Password
     * @param userName   User name
     * @param listener   Result listener
     */
    @Keep
    public static void changePassword(@NonNull Context context, String schoolCode, String password, String userName, @NonNull ApiRequestListener listener) {

        // The form field named user_id carries the userName argument, not a numeric id.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", userName);
        builder.add("password", password);

        // Only these two fields are sent; device details are not added here, unlike checkUpdate
        // and logout.
        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The school code is normalized before use: lowercased, then "ceo" removed, then
        // underscores removed. "Demo_CEO" becomes "demo_ceo", then "demo_", then "demo". A null
        // schoolCode throws NullPointerException before the request starts.
        new ApiClient((Activity) context, callback).execute("users/change_password", schoolCode.toLowerCase().replace("ceo", "").replace("_", ""),
                formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Change session api
     *
     * @param context   Context
     * @param prefs     Current prefs
     * @param sessionId Session id
     * @param listener  Result listener
     */
    @Keep
    public static void changeSession(@NonNull Context context, @NonNull UserPreferences prefs, int sessionId, @NonNull ApiRequestListener listener) {

        // Empty body; the user id and the target session go in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The raw reply goes back unparsed. This method does not write the new session id
                // into prefs, so the caller must store it after a successful switch.
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Uses the sessionId argument rather than prefs.getSessionId(), and always the school code
        // stored in prefs, whatever the role.
        new ApiClient((Activity) context, callback).execute("v1/login/sessionChange?user_id=" + prefs.getUserId() + "&session_id=" + sessionId,
                prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Check fee payment api
     *
     * @param context Context
     */
    @Keep
    public static void checkFeePayment(@NonNull Context context) {
        FormBody formBody = new FormBody.Builder().build();
        // On a readable reply this writes the active flag and the inactive message into prefs,
        // then posts true to the application's syncStatus so observers re-check. All exceptions
        // are swallowed and nothing reports back.
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    UserPreferences prefs = UserPreferences.getInstance(context);
                    // The order matters on partial replies: if result.flag parses but message is
                    // missing, the flag is already written while the message keeps its old value,
                    // and syncStatus is not posted.
                    prefs.setAppActive(jsonObject.getJSONObject("result").getBoolean("flag"));
                    prefs.setAppInactiveMessage(jsonObject.getString("message"));
                    ((ESchoolApp) context.getApplicationContext()).syncStatus.postValue(true);
                } catch (Exception e) {
                }
            }

            // Transport errors are ignored; prefs keep their previous active state.
            @Override
            public void onError() {
            }

            @Override
            public void onComplete() {
            }
        };
        // This constructor takes no Activity, so the context is never cast here and any Context
        // works; it is used only for prefs and the application object.
        ApiClient client = new ApiClient(callback, true);
        int sessionId;
        String studentParam = "";
        UserPreferences prefs = UserPreferences.getInstance(context);
        // Role id 5 takes the session from StudentRepository's current record and adds student ids
        // to the query. Example: session 7, student session 31, class section 12 and student 88
        // give "&student_session_id=31&class_section_id=12&student_id=88". Other roles use the
        // session stored in prefs.
        if (prefs.getRoleId() == 5) {
            AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();
            sessionId = attendanceRecord.getSessionId();
            studentParam = "&student_session_id=" + attendanceRecord.getStudentSessionId() + "&class_section_id=" + attendanceRecord.getClassSectionId() + "&student_id=" + attendanceRecord.getStudentId();
        } else {
            sessionId = prefs.getSessionId();
        }

        // studentParam is empty for roles other than 5, so their query ends at session_id.
        client.execute("v1/AccountVerified/checkFeePayment?role_id=" + prefs.getRoleId() + "&user_id=" + prefs.getUserId() + "&session_id=" + sessionId + studentParam,
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);

    }

    /**
     * Check update api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void checkUpdate(@NonNull Context context, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {

        FormBody.Builder builder = new FormBody.Builder();
        // user_id is sent first, and ApiClient.addDeviceParams then adds device fields to the same
        // builder, so the body must be built only after both calls.
        builder.add("user_id", prefs.getUserId() + "");
        ApiClient.addDeviceParams(context, builder, prefs);
        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The raw reply goes back unparsed; the caller reads any update details from it.
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        new ApiClient((Activity) context, callback).execute("v1/versions/check_updates", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Deletes one activity by id using the signed-in user's user and role ids; the reply is passed
     * back raw.
     */
    public static void deleteActivity(Context context, UserPreferences prefs, int id, ApiRequestListener listener) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", "" + prefs.getUserId());
        builder.add("role_id", "" + prefs.getRoleId());
        // The activity id is sent as a form field rather than in the query.
        builder.add("activity_id", "" + id);
        FormBody formBody = builder.build();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Uses the role-based school code choice: role 100 reads from SchoolRepository, others
        // from prefs.
        new ApiClient((Activity) context, callback).execute("v1/activity/activityDelete",
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * The userId argument is sent as the document's id query value, so the caller passes the
     * document's id under that name.
     */
    @Keep
    public static void deleteDocuments(Context context, UserPreferences prefs, String userId, ApiRequestListener listener) {
        // Empty body; the id travels in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The reply goes back unparsed, so the caller checks the server's result.
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The id is appended unencoded to the query of the delete_document path.
        new ApiClient((Activity) context, callback).execute("verification_documents/delete_document?id=" + userId,
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Edit news or circular api
     *
     * @param almanac  Almanac item
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    public static void editAlmanac(@NonNull Almanac almanac, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        // Everything, including building the form, sits in one try, so an exception while reading
        // the almanac or its media (for example a null media list or a null extension) reaches the
        // listener as false instead of being thrown to the caller.
        try {
            String schoolCode = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", "" + prefs.getUserId());
            // sender_id comes from the almanac, while user_id is the signed-in user, so an item
            // can be edited by someone other than its sender.
            builder.add("sender_id", "" + almanac.senderId);
            builder.add("role_id", "" + prefs.getRoleId());
            builder.add("class_section_id", "" + almanac.getClassSectionId());
            builder.add("session_id", "" + almanac.sessionId);
            // Appending "" turns a null description, title or meeting field into the literal text
            // "null" rather than failing.
            builder.add("description", almanac.getDescription() + "");
            builder.add("title", almanac.title + "");
            builder.add("meeting_id", almanac.meetingId + "");
            builder.add("meeting_password", almanac.meetingPassword + "");
            builder.add("youtube_url", almanac.youtubeUrl + "");
            builder.add("id", almanac.getId() + "");
            // local_created is the device's current time at the moment of the edit, in yyyy-MM-dd
            // HH:mm:ss form. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            final String strDate = dateFormat.format(System.currentTimeMillis());
            builder.add("local_created", strDate + "");
            builder.add("type", almanac.getType() + "");
            // Each media item adds one group of bracketed keys indexed from 0 in list order, so
            // the server can pair the fields of each file by index.
            for (int i = 0; i < almanac.getMediaList().size(); i++) {
                LogMedia item = almanac.getMediaList().get(i);
                builder.add("files[" + i + "][media_type]", "" + item.getMediaType());
                // A null name, or the literal text "null" in any letter case, falls back to the
                // last path segment: "/storage/x/photo.jpg" gives "photo.jpg". A path with no
                // slash gives lastIndexOf -1, so the whole path is used.
                if (item.getMediaName() != null && !item.getMediaName().equalsIgnoreCase("null")) {
                    builder.add("files[" + i + "][media_name]", item.getMediaName());
                } else {
                    builder.add("files[" + i + "][media_name]", item.getFilePath().substring(item.getFilePath().lastIndexOf('/') + 1, item.getFilePath().length()));
                }
                // An empty or null thumbnail name is sent as an empty string rather than left out,
                // so every index has the same set of keys.
                builder.add("files[" + i + "][thumb_name]", TextUtils.isEmpty(item.getThumbName()) ? "" : item.getThumbName());
                // file_name carries getS3MediaUrl rather than the local path, which editDiary uses
                // for local items.
                builder.add("files[" + i + "][file_name]", item.getS3MediaUrl());
                // Dots are stripped from the extension, so ".jpg" and "jpg" both become "jpg". A
                // null extension throws and is caught by the outer catch.
                builder.add("files[" + i + "][ext]", item.getExtension().replace(".", ""));
                builder.add("files[" + i + "][m_type]", "" + item.getMType());
                // is_download is sent only by this edit path, not by postHomework or editDiary.
                builder.add("files[" + i + "][is_download]", "" + item.isDownload);
            }
            FormBody formBody = builder.build();

            // Success here needs only the server's flag; there is no activation call afterwards,
            // unlike postHomework.
            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        // The payload is always null, so the caller learns only whether the edit
                        // was accepted.
                        listener.result(jsonObject.getBoolean("success"), null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.result(false, null);
                    }
                }

                @Override
                public void onError() {
                    listener.result(false, null);
                }

                @Override
                public void onComplete() {

                }
            };
            // This constructor takes no Activity, so the method works without a screen context.
            new ApiClient(callback, true).execute("v1/activity/postActivity.json", schoolCode, formBody, false, ApiClient.RequestType.APP1);
        } catch (Exception e) {
            e.printStackTrace();
            listener.result(false, null);
        }
    }

    /**
     * Edit diary or circular api
     *
     * @param almanac  Almanac item
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    public static void editDiary(@NonNull Almanac almanac, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        // The school code is final because the success callback captures it and passes it to
        // activateHomeworkPost. Unlike postHomework there is no try here, so an exception while
        // building the form reaches the caller.
        final String schoolCode = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();
        FormBody.Builder builder = new FormBody.Builder();
        // activity_id from logId names the existing entry, and the reply to this add call carries
        // the id that must then be activated.
        builder.add("activity_id", almanac.logId + "");
        builder.add("sender_id", prefs.getUserId() + "");
        // session_id comes from prefs rather than from the almanac, unlike editAlmanac.
        builder.add("session_id", "" + prefs.getSessionId());
        builder.add("class_section_id", "" + almanac.getClassSectionId());
        builder.add("description", almanac.getDescription() + "");
        // local_created is the almanac's stored creation text, not the current time.
        builder.add("local_created", almanac.getLocalCreated());
        builder.add("type", almanac.getType() + "");
        for (int i = 0; i < almanac.getMediaList().size(); i++) {
            LogMedia item = almanac.getMediaList().get(i);
            builder.add("files[" + i + "][media_type]", "" + item.getMediaType());
            // Media stored locally send the file path as file_name; other media send getFileUrl.
            // In both cases an empty media name falls back to the last segment after the final
            // slash.
            if (item.storageLocation == StorageLocation.LOCAL) {
                builder.add("files[" + i + "][file_name]", item.getFilePath());
                if (TextUtils.isEmpty(item.getMediaName()))
                    builder.add("files[" + i + "][media_name]", item.getFilePath().substring(item.getFilePath().lastIndexOf('/') + 1, item.getFilePath().length()));
                else
                    builder.add("files[" + i + "][media_name]", item.getMediaName());
                // Both branches of the key condition give the same key. The value is the stored
                // extension with dots removed, or, when the extension is empty, the one
                // FileNameUtils derives from the path.
                builder.add(!TextUtils.isEmpty(item.getExtension()) ? ("files[" + i + "][ext]") : "files[" + i + "][ext]", !TextUtils.isEmpty(item.getExtension()) ? (item.getExtension().replace(".", "")) : FileNameUtils.getExtension(item.getFilePath()));
            } else {
                builder.add("files[" + i + "][file_name]", item.getFileUrl());
                if (TextUtils.isEmpty(item.getMediaName()))
                    builder.add("files[" + i + "][media_name]", item.getFileUrl().substring(item.getFileUrl().lastIndexOf('/') + 1, item.getFileUrl().length()));
                else
                    builder.add("files[" + i + "][media_name]", item.getMediaName());
                // Same extension rule as the local branch, but the fallback extension is read from
                // the file URL.
                builder.add(!TextUtils.isEmpty(item.getExtension()) ? ("files[" + i + "][ext]") : "files[" + i + "][ext]", !TextUtils.isEmpty(item.getExtension()) ? (item.getExtension().replace(".", "")) : FileNameUtils.getExtension(item.getFileUrl()));
            }
            // Thumbnail and m_type are added for both storage branches, after the branch-specific
            // fields.
            builder.add("files[" + i + "][thumb_name]", TextUtils.isEmpty(item.getThumbName()) ? "" : item.getThumbName());
            builder.add("files[" + i + "][m_type]", "" + item.getMType());
        }
        FormBody formBody = builder.build();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // A true success starts the second request with the id in result; the listener
                    // hears nothing until activateHomeworkPost finishes, and then receives that
                    // id.
                    if (jsonObject.getBoolean("success")) {
                        activateHomeworkPost(schoolCode, jsonObject.getInt("result"), listener);
                    } else
                        listener.result(false, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        // Posts to the same add endpoint as postHomework and sendNotification; the edit is told
        // apart only by the activity_id field.
        new ApiClient(callback, true).execute("v1/activity/add", schoolCode, formBody, false, ApiClient.RequestType.APP1);
    }

    @Keep
    public static void enquiryFullDetails(@NonNull Context context, String enquiryId, ApiRequestListener listener) {
        // Reads prefs for the user and role ids in the query and for the school code.
        UserPreferences prefs = UserPreferences.getInstance(context);
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // There are three outcomes with different payload types: a JSONObject on success,
                // the server's message String when success is false, and the internet error text
                // when parsing fails.
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success"))
                        listener.result(true, jsonObject.getJSONObject("result"));
                    else
                        listener.result(false, jsonObject.getString("message"));
                } catch (Exception e) {
                    // Any exception, including a missing result or message key, is treated as a
                    // connection problem in what the user sees.
                    listener.result(false, context.getString(R.string.internet_error));
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                listener.result(false, context.getString(R.string.internet_error));
            }

            @Override
            public void onComplete() {
            }
        };
        // Example with enquiry 9, user 42 and role 3:
        // "enquiry/enquiryFullDetails?enquiry_id=9&user_id=42&role_id=3".
        new ApiClient((Activity) context, callback).execute("enquiry/enquiryFullDetails?enquiry_id=" + enquiryId + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    @Keep
    public static void enquiryKeyData(@NonNull Context context, String key, ApiRequestListener listener) {
        // Same shape as enquiryFullDetails, but the key argument selects the data set.
        UserPreferences prefs = UserPreferences.getInstance(context);
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // On success the payload is the result JSONArray itself rather than its text,
                    // so callers cast it to JSONArray.
                    if (jsonObject.getBoolean("success"))
                        listener.result(true, jsonObject.getJSONArray("result"));
                    else
                        listener.result(false, jsonObject.getString("message"));
                } catch (Exception e) {
                    listener.result(false, context.getString(R.string.internet_error));
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                listener.result(false, context.getString(R.string.internet_error));
            }

            @Override
            public void onComplete() {
            }
        };
        // key is appended unencoded, so it must already be valid in a URL query.
        new ApiClient((Activity) context, callback).execute("enquiry/getEnquiryKeyData?key=" + key + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Filter paper list api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static ApiClient filterPaperList(Context context, UserPreferences prefs, ApiRequestListener listener) {

        // Empty body; user and role ids are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        // The client is kept in a local variable so it can be returned after execute, giving the
        // caller the same instance that sent the request.
        ApiClient client = new ApiClient((Activity) context, callback);
        client.execute("paper/papersList?user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId(), prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, true, ApiClient.RequestType.APP1);

        return client;
    }

    /**
     * Forgot password api
     *
     * @param context    Context
     * @param schoolCode School code
     * @param userName   User name
     * @param listener   Result listener
     */
    @Keep
    public static void forgotPassword(@NonNull Context context, String schoolCode, String userName, @NonNull ApiRequestListener listener) {

        // Only the user name is sent; the server works out the account from it.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_name", userName);

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        ApiClient client = new ApiClient((Activity) context, callback);
        // A custom error listener replaces the default message. It runs on the UI thread through
        // runOnUiThread, and an UnknownHostException gets a registration message while any other
        // exception gets the internet error text.
        client.setErrorListener(exception -> {
            ((Activity) context).runOnUiThread(() -> {
                if (exception instanceof UnknownHostException)
                    MessageUtils.showMessage(context, "School is not registered with Campusly.Please contact with  School.");
                else {
                    MessageUtils.showMessage(context, R.string.internet_error);
                }
            });
        });
        // The school code is normalized as in changePassword: "Demo_CEO" becomes "demo". A null
        // code throws before the request.
        client.execute("users/forgotPassword", schoolCode.toLowerCase().replace("ceo", "").replace("_", ""),
                formBody, false, ApiClient.RequestType.APP1);
    }


    /**
     * Get activities
     *
     * @param context          Context
     * @param prefs            Prefs
     * @param type             Activity type
     * @param syncDate         Last sync date
     * @param listener         Result listener
     * @param selectedDateRage Selected date range
     * @return Api client
     */
    @Keep
    public static ApiClient getActivity(Context context, UserPreferences prefs, int type, String syncDate, String selectedDateRage, ApiRequestListener listener) {

        // params starts with "?" and is appended directly to the endpoint. Type 0 leaves
        // activity_type out; the limit is always 15. Example with session 7, type 2, an empty sync
        // date, user 42 and role 3:
        // "?session_id=7&activity_type=2&last_sync_date=&limit=15&user_id=42&role_id=3".
        String params = "?session_id=" + prefs.getSessionId() + (type == 0 ? "" : ("&activity_type=" + type)) + "&last_sync_date=" + syncDate + "&limit=" + 15
                + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId();

        // Role id 5 narrows the feed to the current student's class section and student id from
        // StudentRepository.
        if (prefs.getRoleId() == 5) {
            AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();
            params += "&class_section_id=" + attendanceRecord.getClassSectionId() + "&student_id=" + attendanceRecord.getStudentId();
        }

        // TextUtils.isEmpty is true for both null and "", so either one leaves date_range out.
        if (!TextUtils.isEmpty(selectedDateRage))
            params += "&date_range=" + selectedDateRage;

        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        String schoolCode;
        String endPoint = "v1/activity.json";
        // Role id 100 switches both the school code and the endpoint; other roles use
        // v1/activity.json with the school code from prefs.
        if (prefs.getRoleId() == 100) {
            schoolCode = SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode;
            endPoint = "v1/activity/ceo_activity";
        } else schoolCode = prefs.getSchoolCode();
        ApiClient client = new ApiClient((Activity) context, callback);
        // Type 6 uses the events endpoint for every role, overriding the role 100 endpoint chosen
        // above.
        client.execute((type == 6 ? "v1/activity/events" : endPoint) + params, schoolCode, formBody, true, ApiClient.RequestType.APP1);

        // Returns the executed client so the caller holds the instance whose request is in flight.
        return client;
    }


    /**
     * Get activity feedback list
     *
     * @param context      Context
     * @param prefs        Current prefs
     * @param activityId   Activity id
     * @param selectedYear Selected session id
     * @param lastSyncDate Last sync date
     * @param listener     Result listener
     */
    @Keep
    public static void getActivityFeedbackList(Context context, UserPreferences prefs, int activityId, int selectedYear, String lastSyncDate, ApiRequestListener listener) {

        // The activity's feedback is requested through form fields, with selectedYear sent as
        // session_id.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("role_id", prefs.getRoleId() + "");
        builder.add("user_id", prefs.getUserId() + "");
        builder.add("session_id", "" + selectedYear);
        builder.add("activity_id", activityId + "");
        builder.add("limit", "100");

        // lastSyncDate must not be null, because isEmpty is called on it directly; an empty string
        // leaves the field out and fetches from the start.
        if (!lastSyncDate.isEmpty())
            builder.add("last_sync_date", lastSyncDate);

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        ApiClient client = new ApiClient((Activity) context, callback);
        // The limit of 100 set above caps one page of feedback.
        client.execute("feedback/activityFeedback", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Get activities
     *
     * @param context          Context
     * @param prefs            Prefs
     * @param type             Activity type
     * @param syncDate         Last sync date
     * @param listener         Result listener
     * @param selectedDateRage Selected date range
     * @return Api client
     */
    @Keep
    public static ApiClient getActivityV2(Context context, UserPreferences prefs, int type, String syncDate, String selectedDateRage, Specification specificationSelected, String themeId, String weakId, String dayId, String paperId, ApiRequestListener listener) {

        // Unlike getActivity there is no leading "?"; it is added when the path is joined. Type 11
        // raises the limit from 15 to 100, and type 0 leaves activity_type out.
        String params = "session_id=" + prefs.getSessionId() + (type == 0 ? "" : ("&activity_type=" + type)) + "&last_sync_date=" + syncDate + "&limit=" + (type == 11 ? 100 : 15)
                + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId();

        // Role id 5 always filters by the current student's class section and id. Other roles
        // filter by class only when a specification is selected, and a null specification sends no
        // class filter.
        if (prefs.getRoleId() == 5) {
            AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();
            params += "&class_section_id=" + attendanceRecord.getClassSectionId() + "&student_id=" + attendanceRecord.getStudentId();
        } else {
            if (specificationSelected != null)
                params += "&class_section_id=" + specificationSelected.getClassSectionId();
        }

        // Each optional filter is appended only when it is neither null nor empty, so a caller
        // clears a filter by passing null or "".
        if (!TextUtils.isEmpty(selectedDateRage))
            params += "&date_range=" + selectedDateRage;

        if (!TextUtils.isEmpty(themeId))
            params += "&theme_id=" + themeId;

        // The weakId argument is sent under the key week_id.
        if (!TextUtils.isEmpty(weakId))
            params += "&week_id=" + weakId;

        if (!TextUtils.isEmpty(dayId))
            params += "&day_id=" + dayId;

        if (!TextUtils.isEmpty(paperId))
            params += "&paper_id=" + paperId;

        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        // Here role id 100 changes only the school code, not the endpoint, unlike getActivity.
        String schoolCode = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();
        ApiClient client = new ApiClient((Activity) context, callback);
        // Example with session 7, type 11, an empty sync date, user 42, role 3 and theme 5:
        // "v1/activity/activityV2?session_id=7&activity_type=11&last_sync_date=&limit=100&user_id=42&role_id=3&theme_id=5".
        client.execute("v1/activity/activityV2?" + params, schoolCode, formBody, true, ApiClient.RequestType.APP1);

        return client;
    }

    /**
     * Get attendance api
     *
     * @param context    Context
     * @param prefs      Session prefs
     * @param timeSlotId Time slot id
     * @param listener   Result listener
     */
    @Keep
    public static void getAttendance(Context context, UserPreferences prefs, int timeSlotId, ApiRequestListener listener) {
        // The id placed in the path is the current student's student session id for role 5, and
        // the signed-in user id for every other role.
        int id = prefs.getRoleId() == 5 ? StudentRepository.getInstance(prefs).getCurrentStudent().getStudentSessionId() : prefs.getUserId();

        // A slot id of 0 or less leaves time_slot_id out; 4 gives "&time_slot_id=4".
        String timeSlot = timeSlotId > 0 ? ("&time_slot_id=" + timeSlotId) : "";
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        // Example for user 42, role 3, no slot and session 7:
        // "attendances/viewV2/42?role_id=3&session_id=7".
        new ApiClient((Activity) context, callback).execute("attendances/viewV2/" + id + "?role_id=" + prefs.getRoleId() + timeSlot + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get attendance count
     *
     * @param context  Context
     * @param prefs    Session prefs
     * @param type     Count type
     * @param date     Selected date
     * @param listener Result listener
     */
    @Keep
    public static void getAttendanceCount(Context context, UserPreferences prefs, int type, String date, ApiRequestListener listener) {
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        ApiClient client = new ApiClient((Activity) context, callback);

        // The query starts with "?session_id=". Type 2 adds "&type=2" before any date; other types
        // send only the date. An empty or null date is left out in both branches.
        StringBuilder builder = new StringBuilder();
        builder.append("?session_id=" + prefs.getSessionId());
        if (type == 2) {
            builder.append("&type=2");
            builder.append(TextUtils.isEmpty(date) ? "" : ("&date=" + date));
        } else {
            builder.append(TextUtils.isEmpty(date) ? "" : ("&date=" + date));
        }

        // Example with session 7, type 2 and date "d":
        // "principal/attendances/attendance_count?session_id=7&type=2&date=d".
        String endPoint = "principal/attendances/attendance_count" + builder.toString();
        client.execute(endPoint, prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get channels api
     *
     * @param context  Context
     * @param listener Result listener
     */
    @Keep
    public static void getChannels(@NonNull Context context, @NonNull ApiRequestListener listener) {

        // Empty body; user and session are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        UserPreferences prefs = UserPreferences.getInstance(context);
        // Role id 5 sends the current student's student id as user_id; other roles send the
        // signed-in user id.
        new ApiClient((Activity) context, callback).execute("eView?user_id=" + (prefs.getRoleId() == 5 ? StudentRepository.getInstance(prefs).getCurrentStudent().getStudentId() : prefs.getUserId()) + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);

    }

    /**
     * Get chat users api
     *
     * @param context     Context
     * @param prefs       Current prefs
     * @param classTypeId Class type id
     * @param role_type   Role type
     * @param listener    Result listener
     */
    @Keep
    public static void getChatUsers(Context context, UserPreferences prefs, int classTypeId, int role_type, int classSectionId, ApiRequestListener listener) {
        // The builder's text is placed right after "user_id=" in the final path, so it must begin
        // with the user id and continue with &-joined pairs.
        StringBuilder urlBuilder = new StringBuilder(prefs.getUserId());

        urlBuilder.append(prefs.getUserId());
        urlBuilder.append("&role_id=" + prefs.getRoleId());
        urlBuilder.append("&session_id=" + prefs.getSessionId());
        urlBuilder.append("&type=" + classTypeId);
        urlBuilder.append("&role_type=" + role_type);
        // A class section id of 0 or less is left out, so the server receives no class filter.
        if (classSectionId > 0) {
            urlBuilder.append("&class_section_id=" + classSectionId);
        }
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The endpoint already ends in "user_id=", and the builder supplies the value and the
        // remaining pairs.
        new ApiClient((Activity) context, callback).execute("feedback/feedbackUsers?user_id=" + urlBuilder.toString(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get class sections
     *
     * @param context   Context
     * @param schoolUrl School url
     * @param type      Module type
     * @param listener  Result listener
     */
    @Keep
    public static void getClassSections(@NonNull Context context, @NonNull String schoolUrl, int type, ApiRequestListener listener) {
        // Empty body; all parameters are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // Success is judged by a numeric code of 200 inside the JSON, not by a success
                    // flag. The result array is sent back re-serialized as a String, so callers
                    // parse it again.
                    if (jsonObject.getInt("code") == 200) {
                        listener.result(true, jsonObject.getJSONArray("result").toString());
                    } else listener.result(false, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On any other code, or on unreadable JSON, the raw response comes back with
                    // false.
                    listener.result(false, response);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        ApiClient client = new ApiClient((Activity) context, callback);
        UserPreferences prefs = UserPreferences.getInstance(context);
        StringBuilder builder = new StringBuilder("");
        builder.append("user_id=");
        builder.append(prefs.getUserId());
        builder.append("&role_id=");
        builder.append(prefs.getRoleId());
        builder.append("&session_id=");
        builder.append(prefs.getSessionId());
        // module_type is sent only for type 1; any other type sends no module filter.
        if (type == 1) {
            builder.append("&module_type=");
            builder.append(type);
        }
        // The caller's schoolUrl is used as given, with no role-based choice.
        client.execute("ClassSections.json?" + builder.toString(), schoolUrl,
                formBody, true, ApiClient.RequestType.APP1);

    }

    /**
     * Get content list
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void getContentList(Context context, UserPreferences prefs, ApiRequestListener listener) {
        // Empty body; only the session is sent, in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The content list is keyed only by session; no user or role id is sent.
        new ApiClient((Activity) context, callback).execute("eclasses/content_lists?session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Call an api at a direct url
     *
     * @param context  Context
     * @param baseUrl  Base url
     * @param listener Result listener
     * @return Api Client
     */
    @Keep
    public static ApiClient getDlpmApi(Context context, String baseUrl, ApiRequestListener listener) {
        // Nothing is posted; the request is a plain fetch of the caller's URL.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        ApiClient apiClient = new ApiClient((Activity) context, callback);
        // The caller's full URL goes in the path slot, the marker "DirectUrl" in the school slot
        // and TINYURL as the request type, unlike every other call here, which uses APP1.
        apiClient.execute(baseUrl, "DirectUrl", formBody, true, ApiClient.RequestType.TINYURL);
        // The client is returned so the caller keeps a handle on this request.
        return apiClient;
    }


    /**
     * Get documents
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param userId   User id
     * @param listener Result listener
     */
    @Keep
    public static void getDocuments(Context context, UserPreferences prefs, String userId, ApiRequestListener listener) {
        // Empty body; the user id and session are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // userId is the argument, not the signed-in user, so staff screens can list another user's
        // documents.
        new ApiClient((Activity) context, callback).execute("verification_documents?user_id=" + userId + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get enquiry chat
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param autoId   Enquiry id
     * @param listener Result listener
     */
    @Keep
    public static void getEnquiryChat(Context context, UserPreferences prefs, String autoId, ApiRequestListener listener) {

        // The fragment starts with "&" because it is inserted after enquiry_id in the path.
        StringBuilder builder = new StringBuilder();
        // Role id 5 sends the current student's student id, and other roles the signed-in user id.
        builder.append("&user_id=" + (prefs.getRoleId() == 5 ? StudentRepository.getInstance(prefs).getCurrentStudent().getStudentId() : prefs.getUserId()));

        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Example for enquiry 9, user 42 and session 7:
        // "enquiry/iTalkChat?enquiry_id=9&user_id=42&session_id=7".
        new ApiClient((Activity) context, callback).execute("enquiry/iTalkChat?enquiry_id=" + autoId + builder.toString() + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get enquiry list
     *
     * @param context    Context
     * @param leadsType  Leads type
     * @param prefs      Current prefs
     * @param syncDate   Last sync date
     * @param dateRange  Selected date range
     * @param purposeId  Purpose id
     * @param name       Enquiry student name
     * @param type       Enquiry type
     * @param sourceType Source type
     * @param listener   Result listener
     */
    @Keep
    public static void getEnquiryList(Context context, String leadsType, UserPreferences prefs, String syncDate, String dateRange, String purposeId, String name, String type, String sourceType, ApiRequestListener listener) {

        // The builder's text follows "user_id=" in the path, so it starts with the id: the current
        // student's id for role 5, otherwise the user id.
        StringBuilder builder = new StringBuilder();
        builder.append(prefs.getRoleId() == 5 ? StudentRepository.getInstance(prefs).getCurrentStudent().getStudentId() : prefs.getUserId());
        // The page size is fixed at 50, and every filter is appended even when empty, so the
        // server receives keys such as "&name=" with no value.
        builder.append("&limit=" + 50);
        builder.append("&role_id=" + prefs.getRoleId());
        builder.append("&leads_type=" + leadsType);
        builder.append("&date_range=" + dateRange);
        builder.append("&last_sync_date=" + syncDate);
        builder.append("&purpose=" + purposeId);
        // The name and other filters are appended unencoded; a space or & in a typed name changes
        // the query.
        builder.append("&name=" + name);
        builder.append("&type=" + type);
        builder.append("&source_type=" + sourceType);
        // class_section_id is always sent with an empty value.
        builder.append("&class_section_id=");

        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // session_id is appended after the builder's text, so it is always the last pair.
        new ApiClient((Activity) context, callback).execute("enquiry/enquiries?user_id=" + builder.toString() + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    @Keep
    public static void getEnquiryPurposeAndType(@NonNull Context context, @NonNull String schoolUrl, ApiRequestListener listener) {
        // Empty body; the school is chosen only by the caller's schoolUrl.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // A true success sends the result object back as JSON text; otherwise the raw
                    // response comes back with false.
                    if (jsonObject.getBoolean("success")) {
                        listener.result(true, jsonObject.getJSONObject("result").toString());
                    } else listener.result(false, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, response);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        ApiClient client = new ApiClient((Activity) context, callback);
        client.execute("enquiry/enquiryData.json", schoolUrl,
                formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get events request for approval
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param syncDate Last sync date
     * @param listener Api listener
     */
    @Keep
    public static void getEventRequestsForApproval(Context context, UserPreferences prefs, String syncDate, ApiRequestListener listener) {
        // The page size is 15, and the sync date passes through unencoded, as in the other
        // approval lists.
        String params = "?limit=" + 15 + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&last_sync_date=" + syncDate;
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The query already begins with "?", so session_id is joined with "&".
        new ApiClient((Activity) context, callback).execute("v1/event_request.json" + params + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get exam skills
     *
     * @param context  Context
     * @param student  Current student
     * @param prefs    Current prefs
     * @param listener Api listener
     * @param presentr Exam template presenter
     */
    @Keep
    public static void getExamSkills(Context context, ClassStudent student, UserPreferences prefs, StudentMarkPresenter presentr, ApiRequestListener listener) {

        // The marks context is sent as form fields: the class section and student session come
        // from the ClassStudent, and the session from prefs.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("session_id", prefs.getSessionId() + "");
        builder.add("class_section_id", student.getClassSectionId() + "");
        builder.add("student_session_id", student.getStudentSessionId() + "");
        builder.add("user_id", prefs.getUserId() + "");
        builder.add("role_id", prefs.getRoleId() + "");
        // template_id is added only when the presenter has a selection, meaning its index is not
        // -1. The index must then be within mTemplates, or get throws before anything is sent.
        if (presentr.mSelectedTemplateIndex != -1) {
            builder.add("template_id", presentr.mTemplates.get(presentr.mSelectedTemplateIndex).id);
        }
        FormBody formBody = builder.build();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };

        ApiClient client = new ApiClient((Activity) context, callback);
        // The skills are returned raw for the caller to parse.
        client.execute("examMarks/getStudentSkills", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Get exam schedule
     *
     * @param context        Context
     * @param prefs          Current prefs
     * @param session_id     Session id
     * @param specificatonId Class id
     * @param listener       Result listener
     */
    @Keep
    public static void getExaminatinSchedule(Context context, UserPreferences prefs, String session_id, String specificatonId, ApiRequestListener listener) {
        // Empty body; the role, session and class section are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The session comes from the session_id argument, not from prefs, so a past session's
        // schedule can be requested.
        String schoolCode = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();
        ApiClient client = new ApiClient((Activity) context, callback);
        // Example for role 3, session "7" and class "12":
        // "ExamSchedule/examScheduleListV2?role_id=3&session_id=7&class_section_id=12".
        client.execute("ExamSchedule/examScheduleListV2?role_id=" + prefs.getRoleId() + "&session_id=" + session_id + "&class_section_id=" + specificatonId,
                schoolCode, formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get expense for approve
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param syncDate Last sync date
     * @param listener Api listener
     */
    @Keep
    public static void getExpenseForApproval(Context context, UserPreferences prefs, String syncDate, ApiRequestListener listener) {
        // The page size is 15 and the query starts with "?"; the session is added at the end of
        // the path.
        String params = "?limit=" + 15 + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&last_sync_date=" + syncDate;
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        new ApiClient((Activity) context, callback).execute("v1/expense_request" + params + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get fee list api
     *
     * @param context          Context
     * @param schoolUrl        School url
     * @param studentSessionId Student session id
     * @param sessionId        Session id
     * @param listener         Result listener
     */
    @Keep
    public static void getFeeList(@NonNull Context context, @NonNull String schoolUrl, @NonNull int studentSessionId, int sessionId, @NonNull ApiRequestListener listener) {
        // Empty body; the student session and session are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The school is chosen only by the caller's schoolUrl, so the prefs and role logic is
        // bypassed.
        new ApiClient((Activity) context, callback).execute("user_fee_payment?" + "student_session_id=" + studentSessionId + "&session_id=" + sessionId, schoolUrl, formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get fee months
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void getFeeMonths(@NonNull Context context, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        // Empty body; only the session is sent.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Always uses the school code stored in prefs, even for role id 100.
        new ApiClient((Activity) context, callback).execute("feeCollections/getConfigMonth?session_id=" + prefs.getSessionId(), prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get student remarks api
     *
     * @param context          Context
     * @param studentSessionId Student session id
     * @param listener         Result listener
     */
    public static void getFeeRemarksList(Context context, String studentSessionId, ApiRequestListener listener) {
        // Empty body; the student session is in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        ApiClient client = new ApiClient((Activity) context, callback);

        UserPreferences prefs = UserPreferences.getInstance(context);
        // prefs is read only for the school code, which comes from prefs whatever the role.
        client.execute("feeCollections/getUserRemarks?student_session_id=" + studentSessionId, prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get feedback list api
     *
     * @param context        Context
     * @param prefs          Current prefs
     * @param userId         Selected user id
     * @param roleId         Selected role id
     * @param specificionsId Specifications id
     * @param syncDate       Last sync date
     * @param activityId     Activity id
     * @param listener       Result listener
     */
    @Keep
    public static void getFeedbackList(Context context, UserPreferences prefs, int userId, int roleId, int specificionsId, String syncDate, int activityId, ApiRequestListener listener) {
        // role_id and user_id name the other party in the conversation, while my_role_id and
        // my_user_id name the signed-in user.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("role_id", roleId + "");
        builder.add("user_id", userId + "");
        builder.add("my_role_id", prefs.getRoleId() + "");
        builder.add("my_user_id", prefs.getUserId() + "");
        builder.add("session_id", prefs.getSessionId() + "");
        builder.add("limit", "100");
        // An activityId of 0 leaves the field out, and a class section id of 0 or less is also
        // left out.
        if (activityId != 0) {
            builder.add("activity_id", activityId + "");
        }
        if (specificionsId > 0)
            builder.add("class_section_id", specificionsId + "");

        // syncDate must be non-null, because isEmpty is called on it; an empty string fetches from
        // the start.
        if (!syncDate.isEmpty())
            builder.add("last_sync_date", syncDate);

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        ApiClient client = new ApiClient((Activity) context, callback);
        // The feedback page is capped by the limit of 100 set above.
        client.execute("feedback/feedbackListV2", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Get file size limit api
     *
     * @param context Context
     * @param prefs   Current prefs
     */
    @Keep
    public static void getFileUploadLimit(@NonNull Context context, UserPreferences prefs) {
        // Nothing is returned to the caller; the reply only updates a static limit.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        // maxLimit is read as megabytes and turned into bytes: 5 gives 5 × 1024 ×
                        // 1024 = 5242880. The product is int arithmetic, so a value of 2048 or
                        // more overflows. A false success or unreadable JSON keeps the previous
                        // FILE_MAX_SIZE.
                        BaseActivity.FILE_MAX_SIZE = (jsonObject.getJSONObject("result").getInt("maxLimit") * 1024 * 1024);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Errors are ignored, so the old size limit stays in force.
            @Override
            public void onError() {

            }

            @Override
            public void onComplete() {

            }
        };
        new ApiClient((Activity) context, callback).execute("v1/activity/getFileUploadLimit?user_id=" + prefs.getUserId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Get fee heads list api
     *
     * @param context          Context
     * @param schoolUrl        School url
     * @param studentSessionId Student session id
     * @param sessionId        Session id
     * @param month            Fee month
     * @param listener         Result listener
     */
    @Keep
    public static void getHeadFeeList(@NonNull Context context, @NonNull String schoolUrl, @NonNull int studentSessionId, int sessionId, String month, @NonNull ApiRequestListener listener) {
        // Empty body; the student session, session and month are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // month is appended unencoded, so the caller passes it in the server's expected form.
        new ApiClient((Activity) context, callback).execute("userFeePayment/getFeeHeads?student_session_id=" + studentSessionId + "&session_id=" + sessionId + "&month=" + month, schoolUrl, formBody, true, ApiClient.RequestType.APP1);
    }

    @Keep
    public static void getHomeworks(Context context, int syncType, UserPreferences prefs, int classSecId, String syncDate, ApiRequestListener listener) {
        // The limit is 1000 rather than the 15 of getActivity, and the class section comes from
        // the caller. Example for type 2, an empty sync date, user 42, role 3, class 12 and
        // session 7:
        // "?activity_type=2&last_sync_date=&limit=1000&user_id=42&role_id=3&class_section_id=12&session_id=7".
        String params = "?activity_type=" + syncType + "&last_sync_date=" + syncDate + "&limit=" + 1000
                + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&class_section_id=" + classSecId + "&session_id=" + prefs.getSessionId();
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };

        String schoolCode;
        String endPoint = "v1/activity.json";
        // Role id 100 switches to the ceo_activity endpoint and the current school's code; there
        // is no events override for type 6 here.
        if (prefs.getRoleId() == 100) {
            schoolCode = SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode;
            endPoint = "v1/activity/ceo_activity";
        } else schoolCode = prefs.getSchoolCode();

        ApiClient client = new ApiClient((Activity) context, callback);
        client.execute(endPoint + params, schoolCode, formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get leaves api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void getLeaves(Context context, UserPreferences prefs, ApiRequestListener listener) {
        // Role id 5 sends the current student's student session id as user_id; other roles send
        // the signed-in user id.
        String userId = prefs.getRoleId() == 5 ? StudentRepository.getInstance(prefs).getCurrentStudent().getStudentSessionId() + "" : (prefs.getUserId()) + "";
        StringBuilder builder = new StringBuilder();
        builder.append("user_id=" + userId);
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Always uses the school code stored in prefs, for every role.
        new ApiClient((Activity) context, callback).execute("attendances/leave_list.json?" + builder.toString() + "&role_id=" + prefs.getRoleId() + "&session_id=" + prefs.getSessionId(), prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get leave for approve
     *
     * @param context  Context
     * @param executor Current executor
     * @param prefs    Current prefs
     * @param syncDate Last sync date
     * @param listener Api listener
     */
    @Keep
    public static void getLeavesForApproval(Context context, int executor, UserPreferences prefs, String syncDate, ApiRequestListener listener) {
        // An executor of 2 adds "&type=2"; any other value sends no type. The page size is 15.
        String params = "?limit=" + 15 + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&last_sync_date=" + syncDate + (executor == 2 ? "&type=2" : "");
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // session_id goes last, after the optional type.
        new ApiClient((Activity) context, callback).execute("v1/leaves" + params + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }


    /**
     * Get news api
     *
     * @param context         Context
     * @param prefs           Current prefs
     * @param moduleTypeId    Module type id
     * @param syncDate        Last sync date
     * @param specificationId Specification id
     * @param listener        Result listener
     */
    @Keep
    public static void getNewsLatter(Context context, UserPreferences prefs, int moduleTypeId, String syncDate, int specificationId, boolean isMyNews, ApiRequestListener listener) {
        StringBuilder builder = new StringBuilder();
        // The page size is fixed at 15; the query text is joined to "news.json?" further down.
        builder.append("role_id=" + prefs.getRoleId() + "&last_sync_date=" + syncDate + "&limit=" + 15
                + "&user_id=" + prefs.getUserId());

        // class_section_id is always sent, even when the id is 0.
        builder.append("&class_section_id=" + specificationId);
        builder.append("&activity_type=" + moduleTypeId);
        // "&MyCreated=1" is added only when isMyNews is true.
        if (isMyNews)
            builder.append("&MyCreated=1");

        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        // Always uses the school code stored in prefs, whatever the role.
        new ApiClient((Activity) context, callback).execute("news.json?" + builder.toString() + "&session_id=" + prefs.getSessionId(), prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get paper list
     *
     * @param context         Context
     * @param papers          Paper list
     * @param prefs           Current prefs
     * @param specificationId Specification id
     * @param listener        Result listener
     */
    @Keep
    public static void getPaperList(Context context, ArrayList<Paper> papers, UserPreferences prefs, int specificationId, ApiRequestListener listener) {
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The reply fills the caller's papers list and does not clear it first, so
                // repeated calls add duplicates unless the caller empties the list.
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // jsonObject is reused for each element, so after the loop it no
                            // longer points to the top-level reply.
                            jsonObject = jsonArray.getJSONObject(i);
                            Paper paper = new Paper();
                            paper.setId(jsonObject.getInt("id"));
                            paper.setName(jsonObject.getString("name"));
                            papers.add(paper);
                        }
                        // Even a true success reports false when no papers came back. The check is
                        // on the whole list, so earlier entries held by the caller also count.
                        if (papers.size() > 0) {
                            listener.result(true, "");
                        } else {
                            MessageUtils.showMessage(context, "Papers record not found");
                            listener.result(false, "");
                        }
                    } else {
                        // The listener is told first, then the server's message is shown.
                        listener.result(false, "");
                        MessageUtils.showMessage(context, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    // Unreadable JSON reports false with an empty string and shows the internet
                    // error text.
                    e.printStackTrace();
                    listener.result(false, "");
                    MessageUtils.showMessage(context, R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                // A transport error reports null without showing any message.
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        new ApiClient((Activity) context, callback).execute("ClassSections/classSectionPapers.json?class_section_id=" + specificationId + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get payment url api
     *
     * @param context          Context
     * @param prefs            Current prefs
     * @param studentSessionId Student session id
     * @param sessionId        Session id
     * @param monthlyFees      Set of selected monthly fees
     * @param feeHead          Selected fee head
     * @param listener         Result listener
     */
    @Keep
    public static void getPaymentUrl(@NonNull Context context, @NonNull UserPreferences prefs, int studentSessionId, int sessionId, Set<HashMap<String, String>> monthlyFees, String feeHead, @NonNull ApiRequestListener listener) {
        // The query text is appended after "UserFeePayment/getPaymentUrl?" and so carries no
        // leading "?".
        StringBuilder builder = new StringBuilder("student_session_id=" + studentSessionId + "&session_id=" + sessionId);
        builder.append("&user_id=" + prefs.getUserId());
        StringBuilder builder1 = new StringBuilder();
        int total = 0;
        // Each selected month adds its effective_total, read with Integer.parseInt, to the total
        // and its month to a comma list. Two entries of 500 for "Apr" and 700 for "May" give
        // total_amount=1200 and select_month=Apr,May, in the set's iteration order. A non-numeric
        // or missing total throws NumberFormatException before any request is sent.
        for (HashMap<String, String> map : monthlyFees) {
            total += Integer.parseInt(map.get("effective_total"));
            builder1.append(builder1.length() == 0 ? map.get("month") : ("," + map.get("month")));
        }
        builder.append("&total_amount=" + total);
        builder.append("&select_month=" + builder1.toString());
        // fee_head is added only when it is neither null nor empty.
        if (!TextUtils.isEmpty(feeHead))
            builder.append("&fee_head=" + feeHead);
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // On success the payload is the result string, which is the payment URL;
                    // otherwise the raw reply comes back with false.
                    if (jsonObject.getBoolean("success"))
                        listener.result(true, jsonObject.getString("result"));
                    else listener.result(false, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.result(false, response);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Always uses the school code stored in prefs.
        new ApiClient((Activity) context, callback).execute("UserFeePayment/getPaymentUrl?" + builder.toString(), prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    @Keep
    public static void getPendingHoomeworks(Context context, UserPreferences prefs, String lastSynDate, ApiRequestListener listener) {
        // Empty body; only the session is sent, in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        String schoolCode = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();
        ApiClient client = new ApiClient((Activity) context, callback);
        // The lastSynDate argument is not placed in the query.
        client.execute("v1/activity/pendingHomeworks?session_id=" + prefs.getSessionId(), schoolCode, formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get route stopage api
     *
     * @param context   Context
     * @param schoolUrl School code
     * @param routetId  Route id
     * @param listener  Result listener
     */
    @Keep
    public static void getRouteStopages(@NonNull Context context, @NonNull String schoolUrl, @NonNull int routetId, @NonNull ApiRequestListener listener) {
        // Empty body; the route id is part of the path.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The session comes straight from prefs for the given context, and the school from the
        // caller's schoolUrl. Example: route 4 and session 7 give
        // "routes/get_stopage/4.json?session_id=7".
        new ApiClient((Activity) context, callback).execute("routes/get_stopage/" + routetId + ".json?session_id=" + UserPreferences.getInstance(context).getSessionId(), schoolUrl, formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get school absent list
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param roleId   Selected role id
     * @param listener Result listener
     */
    @Keep
    public static void getSchoolAttendance(Context context, UserPreferences prefs, int roleId, ApiRequestListener listener) {
        // Empty body; the selected role and the session are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // roleId is the role being listed, not the signed-in user's role.
        new ApiClient((Activity) context, callback)
                .execute("v1/attendances/listv2.json" + "?role_id=" + roleId + "&session_id=" + prefs.getSessionId(),
                        prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get school expense list
     *
     * @param context      Context
     * @param prefs        Current prefs
     * @param selectedDate Selected date
     * @param syncDate     Last sync date
     * @param listener     Result listener
     */
    @Keep
    public static void getSchoolExpense(Context context, UserPreferences prefs, String selectedDate, String syncDate, ApiRequestListener listener) {
        // The page size is 30 here, not 15; the date and sync date are appended unencoded.
        String params = "?date=" + selectedDate + "&limit=" + 30 + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&last_sync_date=" + syncDate;
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // session_id is added after the query text, so it always comes last.
        new ApiClient((Activity) context, callback).execute("v1/Expense/listV2.json" + params + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get school collective fee api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void getSchoolFee(Context context, UserPreferences prefs, ApiRequestListener listener) {
        // Empty body; only the session is sent.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        new ApiClient((Activity) context, callback)
                .execute("v1/fees.json?session_id=" + prefs.getSessionId(),
                        prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get school income
     *
     * @param context          Context
     * @param prefs            Current prefs
     * @param viewType         View type
     * @param monthOrSessionId Session or month id
     * @param listener         Result listener
     */
    @Keep
    public static void getSchoolIncome(Context context, UserPreferences prefs, int viewType, String monthOrSessionId, ApiRequestListener listener) {
        // For view type 1 the value becomes a month filter: "0" drops it, so the query is
        // "type=1", and "3" gives "type=1&month_id=3". Any other view type sends the value as
        // date, so type 2 with "d" gives "type=2&date=d". For type 1 a null value throws on
        // equals.
        StringBuilder persistedParams = new StringBuilder();
        if (viewType == 1) {
            if (monthOrSessionId.equals("0"))
                monthOrSessionId = "";
            else
                monthOrSessionId = "&month_id=" + monthOrSessionId;
        } else
            persistedParams.append("&date=");

        // The value is appended after the branch, so the "&date=" key added in the else branch
        // comes first.
        persistedParams.append(monthOrSessionId);

        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        new ApiClient((Activity) context, callback).execute("v1/income/ceo_income.json?type=" + viewType + persistedParams.toString() + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get school information api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void getSchoolInfo(Context context, UserPreferences prefs, ApiRequestListener listener) {
        // Empty body; no user parameters are sent.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The school code alone selects the school's information.
        new ApiClient((Activity) context, callback).execute("schoolInfo.json", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get SMS templates api
     *
     * @param context   Context
     * @param templates List to add template string
     * @param prefs     Current prefs
     * @param listener  Result listener
     */
    @Keep
    public static void getSmsTemplates(Context context, ArrayList<String> templates, UserPreferences prefs, ApiRequestListener listener) {
        // Empty body; the user, role and session are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // Templates are appended to the caller's list without clearing it first. A
                    // false success or bad JSON reaches the listener as a failure.
                    if (jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            templates.add(jsonArray.getString(i));
                        }
                        listener.result(true, "");
                    } else
                        listener.result(false, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };

        // On success the payload is an empty string; the templates reach the caller only through
        // the list it passed in.
        new ApiClient((Activity) context, callback).execute("smsTemplate/getSmsTemplate?user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get source types
     *
     * @param context   Context
     * @param schoolUrl School url
     * @param listener  Result listener
     */
    @Keep
    public static void getSourceTypes(@NonNull Context context, @NonNull String schoolUrl, ApiRequestListener listener) {
        // Empty body; the school comes only from the caller's schoolUrl.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // A true success sends the result array back as JSON text; otherwise the raw
                    // response comes back with false.
                    if (jsonObject.getBoolean("success")) {
                        listener.result(true, jsonObject.getJSONArray("result").toString());
                    } else listener.result(false, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, response);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        new ApiClient((Activity) context, callback).execute("enquiry/getSourceTypes", schoolUrl,
                formBody, true, ApiClient.RequestType.APP1);
    }


    /**
     * Get staff and admin list
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void getStaffList(Context context, UserPreferences prefs, ApiRequestListener listener) {
        // Empty body; the user and session are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The list is returned raw for the caller to parse.
        new ApiClient((Activity) context, callback).execute("verification_documents/staff_list?user_id=" + prefs.getUserId() + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get student marks api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    public static void getStudentMarks(@NonNull Context context, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        // The current student is read with no role check, so StudentRepository must already have a
        // current record or this fails before any request.
        AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();

        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The session comes from the student record, not from prefs, and the school code always
        // from prefs.
        new ApiClient((Activity) context, callback).execute("exam_marks/get_student_marks" + "?student_session_id=" + attendanceRecord.getStudentSessionId() + "&session_id=" + attendanceRecord.getSessionId(), prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get students list
     *
     * @param context         Context
     * @param prefs           Current prefs
     * @param specificationId Class or subject id
     * @param listener        Result listener
     */
    @Keep
    public static void getStudentsList(Context context, UserPreferences prefs, String specificationId, ApiRequestListener listener) {
        // The query text follows "users/studentList.json?", so it has no leading "?".
        StringBuilder builder = new StringBuilder();
        builder.append("role_id=" + prefs.getRoleId() + "&class_section_id=" + specificationId);
        builder.append("&user_id=" + prefs.getUserId());
        // Role id 5 also sends the current student's id so the list can be narrowed to that
        // student.
        if (prefs.getRoleId() == 5) {
            builder.append("&student_id=" + StudentRepository.getInstance(prefs).getCurrentStudent().getStudentId());
        }
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // session_id from prefs goes last.
        new ApiClient((Activity) context, callback).execute("users/studentList.json?" + builder.toString() + "&session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get syllabus api
     *
     * @param context         Context
     * @param prefs           Current prefs
     * @param specificationId Specification id
     * @param listener        Result listener
     */
    @Keep
    public static void getSyllabus(Context context, UserPreferences prefs, int specificationId, ApiRequestListener listener) {
        // Everything goes in the query: user, role, class section and session.
        StringBuilder builder = new StringBuilder();
        builder.append("user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&class_section_id=" + specificationId + "&session_id=" + prefs.getSessionId());
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Role id 5 uses "syllabus.json" and every other role "syllabus/syllabus.json", both with
        // the school code stored in prefs.
        new ApiClient((Activity) context, callback).execute((prefs.getRoleId() == 5 ? "syllabus.json?" : "syllabus/syllabus.json?") + builder.toString(), prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get theme, week and day details api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void getThemeWeekDay(Context context, UserPreferences prefs, ApiRequestListener listener) {
        // Empty body; the user, role and session are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Always uses the school code stored in prefs.
        new ApiClient((Activity) context, callback).execute("v1/activity/getLmThemeDetails?user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&session_id=" + prefs.getSessionId(),
                prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);

    }

    /**
     * Get time table api
     *
     * @param context   Context
     * @param prefs     Current prefs
     * @param urlParams Api url params
     * @param listener  Result listener
     */
    @Keep
    public static void getTimeTableList(Context context, UserPreferences prefs, String urlParams, ApiRequestListener listener) {
        // Empty body; the caller supplies the filters.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // urlParams is placed straight after "?", so it must not start with "?" and must already
        // be &-joined. For example "class_section_id=12" with session 7 gives
        // "time_table/time_table_list?class_section_id=12&session_id=7".
        new ApiClient((Activity) context, callback).execute("time_table/time_table_list?" + urlParams + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get users list for news
     *
     * @param context         Context
     * @param notificationFor Recipients type
     * @param recipients      List of recipients
     * @param specificationId Class or subject id
     * @param prefs           Current prefs
     * @param listener        Api response listener
     */
    @Keep
    public static void getUserListForNotice(Context context, ArrayList<NoticeRecipient> recipients, int notificationFor, UserPreferences prefs, int specificationId, ApiRequestListener listener) {

        // The signed-in user, class section, target role and session go as form fields.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", prefs.getUserId() + "");
        builder.add("class_section_id", specificationId + "");
        // A notificationFor of 4 asks for role 4; every other value asks for role 6.
        builder.add("role_id", notificationFor == 4 ? "4" : "6");
        builder.add("session_id", prefs.getSessionId() + "");

        FormBody formBody = builder.build();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        // The list is cleared only on success, so a failure leaves the caller's
                        // old entries in place.
                        recipients.clear();
                        // Index 0 is always an entry with id 0 meaning everyone, and real users
                        // start at index 1 in the server's order.
                        recipients.add(new NoticeRecipient(0, notificationFor == 4 ? "Send to all Teachers" : "Send to all students"));

                        JSONArray jsonArray = jsonObject.getJSONArray("result");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            recipients.add(new NoticeRecipient(jsonObject.getInt("user_id"), jsonObject.getString("name")));
                        }

                        // When success is false or parsing fails, the listener hears a failure,
                        // as from onError.
                        listener.result(true, "");
                    } else
                        listener.result(false, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };

        // The recipients list is filled inside the callback, and the listener's payload is only a
        // status.
        new ApiClient((Activity) context, callback).execute("news/getUserList", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Get users fee list api
     *
     * @param context         Context
     * @param schoolUrl       School url
     * @param session_id      Session id
     * @param specificationId Specification id
     * @param selectedMonth   Selected fee month
     * @param listener        Result listener
     */
    @Keep
    public static void getUsersFeeList(@NonNull Context context, @NonNull String schoolUrl, @NonNull int session_id, int specificationId, String selectedMonth, @NonNull ApiRequestListener listener) {
        // Empty body; the session, class section and months are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // selectedMonth is appended unencoded, and the school comes only from the caller's
        // schoolUrl.
        new ApiClient((Activity) context, callback).execute("feeCollections/feePaidUnpaidReport?session_id=" + session_id + "&class_section_id=" + specificationId + "&months=" + selectedMonth, schoolUrl, formBody, true, ApiClient.RequestType.APP1);
    }

    @Keep
    public static void getVCAttendanceUrl(@NonNull Context context, @NonNull ApiRequestListener listener) {
        // Empty body; all parameters are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // The payload is the URL inside result when success is true, and an empty
                    // string otherwise. A true success with no url key falls into the catch and
                    // reports false.
                    boolean success = jsonObject.getBoolean("success");
                    listener.result(success, success ? jsonObject.getJSONObject("result").getString("url") : "");
                } catch (Exception e) {
                    listener.result(false, "");
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        ApiClient client = new ApiClient((Activity) context, callback);

        int sessionId;
        String classParams = "";
        UserPreferences prefs = UserPreferences.getInstance(context);
        // Role id 5 takes the session, student session and class section from the current student
        // record; other roles send only the session stored in prefs.
        if (prefs.getRoleId() == 5) {
            AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();
            sessionId = attendanceRecord.getSessionId();
            classParams = "&student_session_id=" + attendanceRecord.getStudentSessionId() + "&class_section_id=" + attendanceRecord.getClassSectionId();
        } else
            sessionId = prefs.getSessionId();

        // classParams is empty for roles other than 5, so their query ends at session_id.
        String endPoint = "WebView/vcAttendance?role_id=" + prefs.getRoleId() + "&user_id=" + prefs.getUserId() + "&session_id=" + sessionId + classParams;

        client.execute(endPoint, prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Get vehicles api
     *
     * @param context  Context
     * @param vehicles List to add vehicles
     * @param listener Result listener
     */
    @Keep
    public static void getVehicles(@NonNull Context context, ArrayList<Vehicle> vehicles, @NonNull ApiRequestListener listener) {
        // Empty body; only the session is in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // Each element becomes a Vehicle from id, vechicle_no, contact_person
                            // and contact_no, keys spelled as the reply uses them. A missing key
                            // throws and reports false after the earlier vehicles were already
                            // added.
                            Vehicle vehicle = new Vehicle(jsonObject.getInt("id"), jsonObject.getString("vechicle_no"), jsonObject.getString("contact_person"), jsonObject.getString("contact_no"));
                            // Vehicles are appended to the caller's list, which is never cleared
                            // here.
                            vehicles.add(vehicle);
                        }
                        listener.result(true, "");
                    } else {
                        listener.result(false, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.result(false, "");
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        ApiClient client = new ApiClient((Activity) context, callback);
        UserPreferences prefs = UserPreferences.getInstance(context);
        client.execute("vechicles/vehicles.json?session_id=" + prefs.getSessionId(),
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    @Keep
    public static void getVirtualClassConfig(@NonNull Context context, ApiRequestListener listener) {
        // When a key is already cached the method returns at once and never calls the listener, so
        // a caller must not wait for a result in that case.
        if (!TextUtils.isEmpty(BaseActivity.zoom_app_key))
            return;

        UserPreferences prefs = UserPreferences.getInstance(context);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", prefs.getUserId() + "");
        builder.add("role_id", prefs.getRoleId() + "");
        // Role id 5 sends the current student's class section and uses the student record's
        // session; other roles use the session stored in prefs.
        String sessionId;
        if (prefs.getRoleId() == 5) {
            AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();
            builder.add("class_section_id", attendanceRecord.getClassSectionId() + "");
            sessionId = attendanceRecord.getSessionId() + "";
        } else {
            sessionId = prefs.getSessionId() + "";
        }
        builder.add("session_id", sessionId);
        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    JSONObject resultObject = jsonObject.getJSONObject("result");
                    // The secret is written before the key is read. If sdk_key is missing, the
                    // secret is already replaced while the key stays empty, so the next call
                    // fetches again.
                    BaseActivity.zoom_app_secret = resultObject.getString("sdk_secret");
                    BaseActivity.zoom_app_key = resultObject.getString("sdk_key");
                    // Success needs both values to be non-empty; an empty key also leaves the
                    // cache unset, so the next call fetches again.
                    listener.result(!(TextUtils.isEmpty(BaseActivity.zoom_app_key) || TextUtils.isEmpty(BaseActivity.zoom_app_secret)), "");
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.result(false, "");
                }
            }

            @Override
            public void onError() {
                // Errors report false with an empty string, the same as a bad reply.
                listener.result(false, "");
            }

            @Override
            public void onComplete() {

            }
        };
        new ApiClient((Activity) context, callback).execute("v1/activity/getVirtualClassConfig", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Get visitors list
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Api listener
     */
    @Keep
    public static void getVisitorsList(Context context, UserPreferences prefs, ApiRequestListener listener) {
        // The visitor list is requested with the role, a user id and the session as form fields.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("role_id", prefs.getRoleId() + "");
        // Role id 5 sends the current student's id as user_id; other roles send the signed-in user
        // id.
        builder.add("user_id", prefs.getRoleId() == 5 ? (StudentRepository.getInstance(prefs).getCurrentStudent().getStudentId() + "") : (prefs.getUserId() + ""));
        builder.add("session_id", prefs.getSessionId() + "");

        FormBody formBody = builder.build();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        new ApiClient((Activity) context, callback).execute("visitors/getVisitorList.json", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }


    /**
     * Logout api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    @Keep
    public static void logout(Context context, UserPreferences prefs, ApiRequestListener listener) {
        // Logout sends the user id and the device fields, so the server can match the device being
        // signed out.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", prefs.getUserId() + "");
        // addDeviceParams adds to this builder before build, so the device fields are part of the
        // body.
        ApiClient.addDeviceParams(context, builder, prefs);
        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // The reply goes back raw. Prefs are not cleared here; that is left to the caller.
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        new ApiClient((Activity) context, callback).execute("users/logout",
                prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Online exam question list api
     *
     * @param context  Context
     * @param listener Result listener
     */
    @Keep
    public static void onlineExamQuestionList(@NonNull Context context, ApiRequestListener listener) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        // Empty body; everything is in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                // Errors carry the internet error text so the caller can show it directly.
                listener.result(false, context.getString(R.string.internet_error));
            }

            @Override
            public void onComplete() {
            }
        };
        // The current student record is read with no role check, so StudentRepository must already
        // hold a current student for this to work.
        AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();
        new ApiClient((Activity) context, callback).execute("QuestionBank/questionPaperList?role_id=" + prefs.getRoleId() + "&user_id=" + prefs.getUserId() + "&student_id=" + attendanceRecord.getStudentId() + "&class_section_id=" + attendanceRecord.getClassSectionId() + "&student_session_id=" + attendanceRecord.getStudentSessionId() + "&session_id=" + attendanceRecord
                        .getSessionId(),
                prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Post homework api
     *
     * @param almanac  Almanac item
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    public static void postHomework(@NonNull Almanac almanac, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        try {
            // All building and sending sits in one try, so an exception from the almanac or its
            // media reports false instead of being thrown.
            String schoolCode = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("sender_id", prefs.getUserId() + "");
            builder.add("class_section_id", "" + almanac.getClassSectionId());
            builder.add("session_id", "" + prefs.getSessionId());
            builder.add("description", almanac.getDescription() + "");
            builder.add("local_created", almanac.getLocalCreated());
            builder.add("type", almanac.getType() + "");
            // Each media item adds bracketed keys indexed from 0 in list order; unlike
            // editAlmanac, no is_download field is sent.
            for (int i = 0; i < almanac.getMediaList().size(); i++) {
                LogMedia item = almanac.getMediaList().get(i);
                builder.add("files[" + i + "][media_type]", "" + item.getMediaType());
                // A null name, or the literal text "null" in any letter case, falls back to the
                // last path segment: "/storage/x/clip.mp4" gives "clip.mp4".
                if (item.getMediaName() != null && !item.getMediaName().equalsIgnoreCase("null")) {
                    builder.add("files[" + i + "][media_name]", item.getMediaName());
                } else {
                    builder.add("files[" + i + "][media_name]", item.getFilePath().substring(item.getFilePath().lastIndexOf('/') + 1, item.getFilePath().length()));
                }

                builder.add("files[" + i + "][thumb_name]", TextUtils.isEmpty(item.getThumbName()) ? "" : item.getThumbName());
                builder.add("files[" + i + "][file_name]", item.getS3MediaUrl());
                // Dots are stripped from the extension, so ".pdf" becomes "pdf"; a null extension
                // throws and is caught by the outer catch.
                builder.add("files[" + i + "][ext]", item.getExtension().replace(".", ""));
                builder.add("files[" + i + "][m_type]", "" + item.getMType());
            }
            FormBody formBody = builder.build();

            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        // A true success carries the new activity id in result; the listener hears
                        // only from activateHomeworkPost, which sends that id back when it
                        // succeeds.
                        if (jsonObject.getBoolean("success")) {
                            activateHomeworkPost(schoolCode, jsonObject.getInt("result"), listener);
                        } else
                            listener.result(false, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.result(false, null);
                    }
                }

                @Override
                public void onError() {
                    listener.result(false, null);
                }

                @Override
                public void onComplete() {

                }
            };
            // This constructor takes no Activity, so the post can be sent without a screen
            // context.
            new ApiClient(callback, true).execute("v1/activity/add", schoolCode, formBody, false, ApiClient.RequestType.APP1);
        } catch (Exception e) {
            e.printStackTrace();
            listener.result(false, null);
        }
    }

    /**
     * Post news api
     *
     * @param almanac  Almanac item
     * @param prefs    Current prefs
     * @param listener Result listener
     */
    public static void postNewsLetter(@NonNull Almanac almanac, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        // All building and sending sits in one try, so an exception from the almanac reports
        // false.
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("sender_id", prefs.getUserId() + "");
            builder.add("session_id", "" + prefs.getSessionId());
            builder.add("class_section_id", "" + almanac.getClassSectionId());
            builder.add("notice_for", almanac.noticeFor + "");
            builder.add("notice_subject", almanac.title + "");
            builder.add("notice", almanac.getDescription() + "");
            builder.add("activity_type", almanac.type + "");
            // local_created is the almanac's stored text, not the current time.
            builder.add("local_created", almanac.getLocalCreated());

            // Only type 1 sends send_to. Empty ids or the exact text "[0]" in any letter case mean
            // send_to 1. Anything else means send_to 2 plus one indexed id per array element, so
            // "[12,15]" gives sent_to_user_ids[0]=12 and sent_to_user_ids[1]=15.
            if (almanac.type == 1) {
                if (!TextUtils.isEmpty(almanac.sentToUserIds) && !almanac.sentToUserIds.equalsIgnoreCase("[0]")) {
                    try {
                        // send_to 2 is added before the ids are parsed, so a parse failure, which
                        // is swallowed, still sends send_to 2 with whatever ids were added before
                        // the failure.
                        builder.add("send_to", "2");
                        JSONArray jsonArray = new JSONArray(almanac.sentToUserIds);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            builder.add("sent_to_user_ids[" + i + "]", jsonArray.getInt(i) + "");
                        }
                    } catch (Exception e) {
                    }

                } else {
                    builder.add("send_to", "1");
                }
            }

            for (int i = 0; i < almanac.getMediaList().size(); i++) {
                LogMedia item = almanac.getMediaList().get(i);
                builder.add("files[" + i + "][media_type]", "" + item.getMediaType());
                // Unlike postHomework, the media name is sent as stored with no fallback to the
                // path, and file_name carries the file path.
                builder.add("files[" + i + "][media_name]", item.getMediaName());
                builder.add("files[" + i + "][thumb_name]", TextUtils.isEmpty(item.getThumbName()) ? "" : item.getThumbName());
                builder.add("files[" + i + "][file_name]", item.getFilePath());
                builder.add("files[" + i + "][ext]", item.getExtension().replace(".", ""));
                builder.add("files[" + i + "][m_type]", "" + item.getMType());
            }
            FormBody formBody = builder.build();

            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        if (jsonObject.getBoolean("success")) {
                            JSONObject resultObject = jsonObject.getJSONObject("result");
                            // The payload is the new item's id from result.id; no activation call
                            // follows, unlike homework.
                            listener.result(true, resultObject.getInt("id"));
                        } else
                            listener.result(false, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.result(false, null);
                    }
                }

                @Override
                public void onError() {
                    listener.result(false, null);
                }

                @Override
                public void onComplete() {

                }
            };
            // Uses the role-based school code choice and a client built without an Activity.
            new ApiClient(callback, true).execute("news/addV2", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
        } catch (Exception e) {
            e.printStackTrace();
            listener.result(false, null);
        }
    }

    /**
     * Save activity feedback api
     *
     * @param context         Context
     * @param chatItem        Feedback item
     * @param specificationId Specifications id
     * @param prefs           Current prefs
     * @param listener        Result listener
     */
    public static void saveActivityFeedback(Context context, FeedbackData chatItem, int specificationId, UserPreferences prefs, @NonNull ApiRequestListener listener) {
        // The feedback text and ids go as form fields; session_id is taken from the item as it
        // stands, even when it is 0.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", "" + prefs.getUserId());
        builder.add("comments", "" + chatItem.description);
        builder.add("session_id", "" + chatItem.sessionId);
        builder.add("role_id", "" + prefs.getRoleId());
        builder.add("activity_id", "" + chatItem.activityId);
        builder.add("class_section_id", "" + specificationId);

        // Optional ids are sent only when positive, so 0 or a negative value leaves the field out.
        // A positive feedback_id makes the save refer to an existing thread.
        if (chatItem.feedbackId > 0)
            builder.add("feedback_id", "" + chatItem.feedbackId);

        if (chatItem.sentToUserId > 0)
            builder.add("sent_to_user_id", "" + chatItem.sentToUserId);

        if (chatItem.paperId > 0)
            builder.add("paper_id", "" + chatItem.paperId);

        // Media fields are sent together or not at all. The url, fileName and extension values
        // must be non-null when media is present.
        if (chatItem.media != null) {
            // m_type and media_type both carry the media type number.
            builder.add("file_path", chatItem.media.url);
            builder.add("name", chatItem.media.fileName);
            builder.add("media_type", "" + chatItem.media.type);
            builder.add("m_type", chatItem.media.type + "");
            builder.add("ext", chatItem.media.extension);
        }

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        jsonObject = jsonObject.getJSONObject("result");
                        // The server's feedback_id is written back into the caller's item, so
                        // saving the same item again sends feedback_id and continues that thread.
                        chatItem.feedbackId = jsonObject.getInt("feedback_id");
                        listener.result(true, null);
                    } else {
                        listener.result(false, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // The listener's payload is always null; the result is read from chatItem.
        new ApiClient((Activity) context, callback).execute("feedback/saveActivityFeedback", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Save declaration api
     *
     * @param context     Context
     * @param name        User name
     * @param address     User address
     * @param declaration User declaration
     * @param userId      User id
     * @param roleId      Role id
     * @param schoolCode  School code
     * @param listener    Result listener
     */
    public static void saveDeclaration(Context context, String name, String address, String key, String declaration, int userId, int roleId, String schoolCode, @NonNull ApiRequestListener listener) {
        // The declaration is sent for the userId and roleId arguments, and prefs supplies only the
        // device id and token.
        UserPreferences prefs = UserPreferences.getInstance(context);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", "" + userId);
        builder.add("role_id", "" + roleId);
        builder.add("device_id", "" + prefs.getDeviceId());

        JSONObject jsonObject;
        // A JSONException while building either object is swallowed, and the request is still sent
        // with whatever fields were added before it.
        try {
            jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("address", address);
            jsonObject.put("declaration", declaration);
            // i_confirm is always the text "true"; the declaration data travels as one JSON string
            // field.
            jsonObject.put("i_confirm", "true");

            builder.add("declaration_data", jsonObject.toString());


            // The device JSON reports the device type, ids, token and the Build model fields as
            // strings; appending "" turns a null into the text "null".
            JSONObject jsonObjectDevice = new JSONObject();
            jsonObjectDevice.put("device_type", "android");
            jsonObjectDevice.put("device_id", prefs.getDeviceId());
            jsonObjectDevice.put("device_token", prefs.getDeviceToken() + "");
            jsonObjectDevice.put("app_version", "1.8.44");
            jsonObjectDevice.put("version_code", "119");
            jsonObjectDevice.put("MODEL", Build.MODEL + "");
            jsonObjectDevice.put("MANUFACTURER", Build.MANUFACTURER + "");
            jsonObjectDevice.put("ID", Build.ID + "");
            jsonObjectDevice.put("PRODUCT", Build.PRODUCT + "");
            jsonObjectDevice.put("HARDWARE", Build.HARDWARE + "");
            jsonObjectDevice.put("DEVICE", Build.DEVICE + "");
            builder.add("device_data", jsonObjectDevice.toString() + "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject responseObject = new JSONObject((String) response);
                    // On a false success the server's message is shown as an alert and the
                    // listener gets false, so the caller need not show it again.
                    if (responseObject.getBoolean("success")) {
                        listener.result(true, null);
                    } else {
                        MessageUtils.showAlert(context, responseObject.getString("message"));
                        listener.result(false, null);
                    }
                } catch (JSONException e) {
                    // Unreadable JSON shows the internet error alert and reports false.
                    e.printStackTrace();
                    MessageUtils.showAlert(context, R.string.internet_error);
                    listener.result(false, null);
                }
            }

            @Override
            public void onError() {
                // Transport errors show the same alert as unreadable replies.
                MessageUtils.showAlert(context, R.string.internet_error);
                listener.result(false, null);
            }

            @Override
            public void onComplete() {

            }
        };
        // Uses the caller's school code as given, with no normalization.
        new ApiClient((Activity) context, callback).execute("v1/login/saveDeclaration", schoolCode, formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Save feedback api
     *
     * @param context         Context
     * @param chatItem        Feedback item
     * @param specificationId Specifications id
     * @param prefs           Current prefs
     * @param listener        Result listener
     */
    public static void saveFeedback(Context context, FeedbackData chatItem, int specificationId, UserPreferences prefs, @NonNull ApiRequestListener listener) {
        // Unlike saveActivityFeedback, a session of 0 falls back to prefs, and an activity id of 0
        // is left out.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", "" + prefs.getUserId());
        builder.add("comments", "" + chatItem.description);
        // Example: an item with session 0 while prefs hold 7 sends session_id=7; an item with
        // session 5 sends 5.
        builder.add("session_id", "" + (chatItem.sessionId == 0 ? prefs.getSessionId() : chatItem.sessionId));
        builder.add("role_id", "" + prefs.getRoleId());
        if (chatItem.activityId != 0)
            builder.add("activity_id", "" + chatItem.activityId);
        builder.add("class_section_id", "" + specificationId);

        if (chatItem.feedbackId > 0)
            builder.add("feedback_id", "" + chatItem.feedbackId);

        if (chatItem.sentToUserId > 0)
            builder.add("sent_to_user_id", "" + chatItem.sentToUserId);

        if (chatItem.paperId > 0)
            builder.add("paper_id", "" + chatItem.paperId);

        // Media fields are sent all together or not at all, the same as in saveActivityFeedback.
        if (chatItem.media != null) {
            builder.add("file_path", chatItem.media.url);
            builder.add("name", chatItem.media.fileName);
            builder.add("media_type", "" + chatItem.media.type);
            builder.add("m_type", chatItem.media.type + "");
            builder.add("ext", chatItem.media.extension);
        }

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        jsonObject = jsonObject.getJSONObject("result");
                        // The returned feedback_id is written into the caller's item so that later
                        // saves continue the same thread.
                        chatItem.feedbackId = jsonObject.getInt("feedback_id");
                        listener.result(true, null);
                    } else {
                        listener.result(false, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // This saves through the V2 feedback endpoint; the payload is always null.
        new ApiClient((Activity) context, callback).execute("feedback/saveFeedbackV2", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Search uploaded content api
     *
     * @param context  Context
     * @param listener Result listener
     */
    @Keep
    public static void searchUploadedContent(@NonNull Context context, @NonNull ApiRequestListener listener) {
        // Empty body; all parameters are in the query.
        FormBody formBody = new FormBody.Builder().build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // result.url is read even when success is false, so a false reply without that
                    // key falls into the catch and reports false with "".
                    listener.result(jsonObject.getBoolean("success"), jsonObject.getJSONObject("result").getString("url"));
                } catch (Exception e) {
                    listener.result(false, "");
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        UserPreferences prefs = UserPreferences.getInstance(context);
        int sessionId;
        String classParams = "";
        // Role id 5 takes the session, student session and class section from the current student;
        // other roles use the session stored in prefs.
        if (prefs.getRoleId() == 5) {
            AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();
            sessionId = attendanceRecord.getSessionId();
            classParams = "&student_session_id=" + attendanceRecord.getStudentSessionId() + "&class_section_id=" + attendanceRecord.getClassSectionId();
        } else
            sessionId = prefs.getSessionId();

        String endPoint = "WebView/searchUploadedContent?role_id=" + prefs.getRoleId() + "&user_id=" + prefs.getUserId() + "&session_id=" + sessionId + classParams;

        ApiClient client = new ApiClient((Activity) context, callback);
        // Uses the role-based school code choice.
        client.execute(endPoint, prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    /**
     * Send notification api
     *
     * @param almanac    Almanac item
     * @param prefs      Current prefs
     * @param schoolCode School code
     * @param listener   Result listener
     */
    public static void sendNotification(@NonNull Almanac almanac, @NonNull UserPreferences prefs, String schoolCode, @NonNull ApiRequestListener listener) {
        // All building and sending sits in one try, so an exception reports false instead of being
        // thrown.
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("sender_id", prefs.getUserId() + "");
            builder.add("description", almanac.getDescription() + "");
            builder.add("session_id", "" + prefs.getSessionId());
            builder.add("local_created", almanac.getLocalCreated());
            // No class section or files are sent, only the sender, text, session, creation time
            // and type.
            builder.add("type", almanac.getType() + "");

            FormBody formBody = builder.build();

            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        if (jsonObject.getBoolean("success")) {
                            // A true success passes the returned id to activateHomeworkPost using
                            // the caller's schoolCode, and the listener hears only the result of
                            // that call.
                            activateHomeworkPost(schoolCode, jsonObject.getInt("result"), listener);
                        } else
                            listener.result(false, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.result(false, null);
                    }
                }

                @Override
                public void onError() {
                    listener.result(false, null);
                }

                @Override
                public void onComplete() {

                }
            };
            // The school code is the argument, not derived from prefs or the role.
            new ApiClient(callback, true).execute("v1/activity/add", schoolCode, formBody, false, ApiClient.RequestType.APP1);
        } catch (Exception e) {
            e.printStackTrace();
            listener.result(false, null);
        }
    }

    /**
     * Update enquiry api
     *
     * @param context  Context
     * @param listener Result listener
     * @param builder  Form builder
     */
    @Keep
    public static void updateEnquiry(@NonNull Context context, FormBody.Builder builder, @NonNull ApiRequestListener listener) {
        // All enquiry fields come from the caller's builder; prefs decides only the school code.
        UserPreferences prefs = UserPreferences.getInstance(context);

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    // The server message is shown before success is checked, so the user sees it
                    // either way. A missing message key throws first and shows the internet error
                    // instead.
                    MessageUtils.showMessage(context, jsonObject.getString("message"));
                    if (jsonObject.getBoolean("success")) {
                        // On success the payload is the result object as JSON text; a false
                        // success gives "".
                        listener.result(true, jsonObject.getJSONObject("result").toString());
                    } else {
                        listener.result(false, "");
                    }

                } catch (Exception e) {
                    listener.result(false, "");
                    e.printStackTrace();
                    MessageUtils.showMessage(context, R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                // Transport errors show the internet error text and report null.
                MessageUtils.showMessage(context, R.string.internet_error);
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        ApiClient apiClient = new ApiClient((Activity) context, callback);
        apiClient.execute("enquiry/enquiryUpdate", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);

    }

    /**
     * Update exam skills
     *
     * @param context  Context
     * @param skills   List of exam skills
     * @param student  Current student
     * @param listener Api listener
     */
    @Keep
    public static void updateExamSkills(Activity context, ArrayList<ExamSkill> skills, ClassStudent student, ApiRequestListener listener) {
        // The context is already typed Activity, so no cast is needed when the client is built.
        UserPreferences prefs = UserPreferences.getInstance(context);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("role_id", prefs.getRoleId() + "");
        builder.add("user_id", prefs.getUserId() + "");
        builder.add("session_id", prefs.getSessionId() + "");
        builder.add("class_section_id", student.getClassSectionId() + "");
        builder.add("student_session_id", student.getStudentSessionId() + "");

        // Each skill adds an indexed pair of id and obtained grade in list order; an empty list
        // sends only the student fields.
        for (int i = 0; i < skills.size(); i++) {
            ExamSkill examSkill = skills.get(i);
            builder.add("skills_info[" + i + "][id]", examSkill.id + "");
            builder.add("skills_info[" + i + "][obtained_grade]", examSkill.obtainedGrade + "");
        }

        FormBody formBody = builder.build();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        ApiClient client = new ApiClient(context, callback);
        // The reply comes back raw for the caller to check.
        client.execute("examMarks/addStudentSkills", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);

    }

    /**
     * Update profile pic api
     *
     * @param context  Context
     * @param prefs    Current prefs
     * @param url      Profile pic url
     * @param listener Result listener
     */
    @Keep
    public static void updateProfilePic(Context context, UserPreferences prefs, String url, ApiRequestListener listener) {
        // The new picture's URL goes with the user and role ids as form fields.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", prefs.getUserId() + "");
        builder.add("role_id", prefs.getRoleId() + "");
        // Role id 5 also sends the current student's id so the picture can go to that student.
        if (prefs.getRoleId() == 5)
            builder.add("student_id", StudentRepository.getInstance(prefs).getCurrentStudent().getStudentId() + "");
        builder.add("image_url", url);

        FormBody formBody = builder.build();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Always uses the school code stored in prefs.
        new ApiClient((Activity) context, callback).execute("users/updateProfilePic", prefs.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Update api for posts read status
     *
     * @param context Context
     * @param prefs   Current prefs
     * @param id      Activity id
     */
    @Keep
    public static void updateReadStatus(Context context, UserPreferences prefs, int id) {

        // Marks one activity read for the signed-in user in the current session.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", prefs.getUserId() + "");
        builder.add("activity_id", id + "");
        builder.add("session_id", prefs.getSessionId() + "");

        FormBody formBody = builder.build();
        // All callbacks are empty, so nothing reports back and failures are silent.
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onComplete() {
            }
        };

        ApiClient client = new ApiClient((Activity) context, callback);
        // setDiscardResponse(true) is set before execute, so it applies to this request.
        client.setDiscardResponse(true);
        client.execute("activity/read_status", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);

    }

    /**
     * Update student details api
     *
     * @param context  Context
     * @param fields   List of student fields
     * @param listener Result listener
     */
    @Keep
    public static void updateStudentDetail(Activity context, ArrayList<StudentKeyValue> fields, ApiRequestListener listener) {
        // Fields are sent under UserDetail[...] keys for the signed-in user.
        UserPreferences prefs = UserPreferences.getInstance(context);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("UserDetail[role_id]", prefs.getRoleId() + "");
        builder.add("UserDetail[user_id]", prefs.getUserId() + "");
        builder.add("session_id", prefs.getSessionId() + "");
        JSONArray jsonArray = new JSONArray();

        // Each field adds an indexed name and value in list order, so UserDetail[Fields][0][name]
        // pairs with UserDetail[Fields][0][value].
        for (int i = 0; i < fields.size(); i++) {
            StudentKeyValue field = fields.get(i);
            builder.add("UserDetail[Fields][" + i + "][name]", field.key);
            builder.add("UserDetail[Fields][" + i + "][value]", field.value);
        }

        FormBody formBody = builder.build();

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };

        ApiClient client = new ApiClient((Activity) context, callback);
        // The reply comes back raw for the caller to check.
        client.execute("users/studentUpdate.json", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);

    }

    /**
     * Upload media to amazon s3
     *
     * @param logMedia          Log media item
     * @param schoolCode        Sub folder name under the school folder
     * @param uploadingListener Result listener
     */
    @Keep
    public static void uploadMediaToS3(Context context, LogMedia logMedia, String schoolCode, UploadingListener uploadingListener) {
        // TransferUtility comes from S3Helper for this context; cancel and resume below use the
        // same instance.
        TransferUtility transferUtility = S3Helper.getTransferUtility(context);

        UserPreferences prefs = UserPreferences.getInstance(context);
        // The top-level folder is the role-based school code, and the schoolCode argument becomes
        // the sub-folder under it.
        String url = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();

        String keyName = url + "/" + schoolCode;
        // m_type 4 goes to Files, 2 to Audios, 3 to Videos, and any other value to Images. Example
        // with school "abc", sub-folder "Homework", m_type 3, user 42, time 1000 ms and extension
        // "mp4": "abc/Homework/Videos/VID_42_1000.mp4".
        if (logMedia.getMType() == 4)
            keyName += "/Files/FILE_";
        else if (logMedia.getMType() == 2)
            keyName += "/Audios/AUD_";
        else if (logMedia.getMType() == 3)
            keyName += "/Videos/VID_";
        else
            keyName += "/Images/IMG_";

        keyName += prefs.getUserId() + "";
        // The current millisecond keeps keys from the same user distinct across uploads.
        keyName += "_" + System.currentTimeMillis();
        // extension is joined after a literal dot, so it must be stored without a leading dot or the key
        // ends in "..ext".
        keyName += "." + logMedia.extension;

        TransferObserver freshObserver;

        // A new upload is started unless an earlier transfer can be resumed
        if (logMedia.getTransferId() < 1) {
            // Only a transferId below 1 builds a new key and reads the file from path. That
            // file must still exist when the upload is first started.
            File file1 = new File(logMedia.path);
            // The upload starts here, under the bucket named in S3Helper.
            freshObserver = transferUtility.upload(S3Helper.bucket, keyName, file1);
            // The public URL is computed from the bucket and key right away, before the upload
            // finishes, and storing the transfer id lets a later call resume instead of starting
            // over.
            logMedia.url = S3Helper.getS3Client(context).getResourceUrl(S3Helper.bucket, keyName);
            logMedia.transferId = freshObserver.getId();
        } else {
            // The resumed branch restarts the stored transfer when a failure or a cancel on
            // network loss has stopped it, and leaves keyName and logMedia.url unchanged. The key
            // computed above is discarded in that case.
            freshObserver = transferUtility.resume(logMedia.transferId);
        }

        // The listener is attached after start or resume, so it reports state changes that happen
        // from this point on.
        freshObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Logger.log(id + "TransferState, " + state);
                // status values passed to the listener: 1 means done, -1 means failed or canceled,
                // and 0 is used only for progress.
                int status = 0;
                // These three waiting or paused states cancel the transfer through
                // transferUtility.cancel. This runs before the listener null check, so it happens
                // even when no one is listening.
                if (TransferState.WAITING_FOR_NETWORK == state ||
                        TransferState.PAUSED == state ||
                        TransferState.PENDING_NETWORK_DISCONNECT == state) {
                    transferUtility.cancel(id);
                }
                if (uploadingListener == null)
                    return;

                // Any state other than completed, failed or canceled is not passed on.
                if (TransferState.COMPLETED == state) {
                    status = 1;
                } else if (TransferState.FAILED == state || TransferState.CANCELED == state) {
                    status = -1;
                } else {
                    return;
                }

                uploadingListener.result(status, 0);
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                // A total below 1 is skipped, which avoids dividing by zero before the size is
                // known.
                if (total < 1)
                    return;

                // Percent is computed in float and truncated. 512 of 2048 bytes gives 25, and 1 of
                // 3 gives 33.
                if (uploadingListener == null)
                    return;

                uploadingListener.result(0, (int) (current * 100.0F / total));
            }

            @Override
            public void onError(int id, Exception ex) {
                if (uploadingListener == null)
                    return;

                // Errors report status -1 with progress 0, the same as a failed state.
                uploadingListener.result(-1, 0);
            }
        });
    }

    /**
     * Upload file to amazon s3
     *
     * @param context   Context
     * @param file      File
     * @param classCall Whether the file goes to the visitors folder
     * @param listener  Result listener
     */

    @Keep
    public static void uploadToS3(Context context, File file, boolean classCall, ApiRequestListener listener) {
        // Unlike uploadMediaToS3 there is no resume: every call starts a new transfer.
        TransferUtility transferUtility = S3Helper.getTransferUtility(context);

        UserPreferences prefs = UserPreferences.getInstance(context);
        String schoolUrl = prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode();

        // classCall true puts the file under Visitors, otherwise under Users. Example with school
        // "abc" and file "p.jpg": "abc/Users/Images/p.jpg".
        String path = schoolUrl +
                (classCall ? "/Visitors/" : "/Users/");

        // The key uses the file's own name with no timestamp, so two uploads of the same name
        // under the same school go to the same key.
        TransferObserver observer = transferUtility.upload(S3Helper.bucket, path + "Images/" + file.getName(), file);

        // The URL is computed before the upload finishes and is given to the listener only on
        // completion.
        String url = S3Helper.getS3Client(context).getResourceUrl(S3Helper.bucket, path + "Images/" + file.getName());

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Logger.log(id + "TransferState, " + state);

                // The same three waiting or paused states cancel the transfer, before the listener
                // null check.
                if (TransferState.WAITING_FOR_NETWORK == state ||
                        TransferState.PAUSED == state ||
                        TransferState.PENDING_NETWORK_DISCONNECT == state) {
                    transferUtility.cancel(id);
                }

                if (listener == null)
                    return;

                // Completion sends the URL; failure or cancel sends "". Other states send nothing.
                if (TransferState.COMPLETED == state) {
                    listener.result(true, url);
                } else if (TransferState.FAILED == state || TransferState.CANCELED == state) {
                    listener.result(false, "");
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
            }

            @Override
            public void onError(int id, Exception ex) {
                if (listener == null)
                    return;

                // Errors report false with an empty string.
                listener.result(false, "");
            }
        });
    }

    /**
     * Activate homework
     *
     * @param schoolCode School url
     * @param activityId Activity id
     * @param listener   Result listener
     */
    private static void activateHomeworkPost(String schoolCode, int activityId, ApiRequestListener listener) {

        // Second step after an add succeeds: only the activity id is sent to the callback
        // endpoint.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("activity_id", activityId + "");

        FormBody formBody = builder.build();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        // On success the payload is the activity id as an Integer, which is what
                        // postHomework, editDiary and sendNotification callers receive.
                        listener.result(true, activityId);
                    } else {
                        listener.result(false, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onError() {
                listener.result(false, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // Built without an Activity, because it runs from inside other callbacks that have no
        // screen context.
        ApiClient client = new ApiClient(callback, true);
        client.execute("v1/activity/activity_callback_url", schoolCode, formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Send virtual class attendance
     *
     * @param context Context
     * @param prefs   Current prefs
     * @param almanac Almanac item
     */
    @Keep
    public static void vcAttendance(Context context, UserPreferences prefs, Almanac almanac) {
        // Sends the signed-in user and the almanac's logId as activity_id to record virtual class
        // attendance.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", prefs.getUserId() + "");
        builder.add("activity_id", almanac.logId + "");
        // Role id 5 takes the session, student session and class section from the current student;
        // other roles send the almanac's class section and the session stored in prefs.
        if (prefs.getRoleId() == 5) {
            AttendanceRecord attendanceRecord = StudentRepository.getInstance(prefs).getCurrentStudent();
            builder.add("session_id", attendanceRecord.getSessionId() + "");
            builder.add("student_session_id", attendanceRecord.getStudentSessionId() + "");
            builder.add("class_section_id", attendanceRecord.getClassSectionId() + "");
        } else {
            builder.add("class_section_id", almanac.getClassSectionId() + "");
            builder.add("session_id", prefs.getSessionId() + "");
        }

        FormBody formBody = builder.build();
        // All callbacks are empty, so the attendance post reports nothing back.
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onComplete() {
            }
        };
        ApiClient client = new ApiClient((Activity) context, callback);
        // setDiscardResponse(true) is set before execute so it applies to this request.
        client.setDiscardResponse(true);
        client.execute("activity/vcAttendance", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);

    }

    /**
     * Result listener for api
     */
    @Keep
    public interface ApiRequestListener {
        /**
         * The payload type depends on the method: a raw reply String, a JSONObject or JSONArray,
         * an Integer id, a message String, "" or null. Each caller must cast to what its method
         * sends.
         */
        void result(boolean success, Object result);
    }

    /**
     * File uploading listener
     */
    @Keep
    public interface UploadingListener {
        /**
         * status is 1 when done, -1 on failure or cancel, and 0 for progress, with progress then 0
         * to 100; in the other cases progress is 0.
         */
        void result(int status, int progress);
    }

}
