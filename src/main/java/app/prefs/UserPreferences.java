/*
 * Stores the signed-in user's profile, school, session and device data in one private
 * SharedPreferences file and reads each value back with a fixed default. A single instance is
 * shared through getInstance. Each getter and setter pair must use the same key string, and the
 * keys mix several naming styles. Every setter writes with apply, so later reads see the value at
 * once while the disk write happens in the background. clearSession and logoutIfForced reset the
 * session keys as a group.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.CacheCleaner;

public class UserPreferences {

    /**
     * Opened once, in the constructor, from the context given to the first getInstance call; keys
     * are case-sensitive.
     */
    private SharedPreferences prefs;
    private static UserPreferences myPrefs;

    private UserPreferences(Context context) {
        this.prefs = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, so the context
     * passed on later calls is ignored.
     */
    public static UserPreferences getInstance(Context context) {
        if (myPrefs == null) {
            myPrefs = new UserPreferences(context);
        }
        return myPrefs;
    }


    public int getSelectedIndex() {
        return prefs.getInt("selectedIndex", 0);
    }

    public int getSessionId() {
        return prefs.getInt("session_id", 0);
    }
    public String getSessions() {
        return prefs.getString("sessions", "");
    }

    public String getSpecification() {
        return prefs.getString("specification", "");
    }
    public String getStudentList() {
        return prefs.getString("studentlist", "");
    }

    public String getTimeSlots() {
        return prefs.getString("time_slots", "");
    }
    public int getUserId() {
        return prefs.getInt("user_id", 0);
    }
    public String getUsername() {
        return prefs.getString("username", "");
    }

    public void setAppActive(boolean appActive) {
        prefs.edit().putBoolean("isAppActive", appActive).apply();
    }

    /**
     * Defaults to true, so a user counts as active until false is stored.
     */
    public boolean isAppActive() {
        return prefs.getBoolean("isAppActive", true);
    }

    public void setAttendanceType(int attendanceType) {
        prefs.edit().putInt("attendance_type", attendanceType).apply();
    }

    public void setAvatar(String avatar) {
        prefs.edit().putString("avatar", avatar).apply();
    }

    public void setDesignation(String designation) {
        prefs.edit().putString("designation",designation).apply();
    }

    public void setDeviceId(String deviceId) {
        prefs.edit().putString("DeviceID", deviceId).apply();
    }

    public void setDeviceToken(String deviceToken) {
        prefs.edit().putString("DeviceToken", deviceToken).apply();
    }

    public void setMenus(String menus) {
        prefs.edit().putString("menus", menus).apply();
    }

    public void setName(String userName) {
        prefs.edit().putString("name", userName).apply();
    }

    public void setRoleId(int roleId) {
        prefs.edit().putInt("role_id", roleId).apply();
    }

    public void setRouteCode(String routeCode) {
        prefs.edit().putString("route_code",routeCode).apply();
    }

    public void setRouteId(int routeId) {
        prefs.edit().putInt("route_id", routeId).apply();
    }

    public void setSchoolCode(String schoolCode) {
        prefs.edit().putString("school_code", schoolCode).apply();
    }

    public void setSchoolList(String schoolName) {
        prefs.edit().putString("schoolList", schoolName).apply();
    }

    public void setSchoolLocation(String location) {
        prefs.edit().putString("SchoolLocation", location).apply();
    }

    public void setSchoolName(String schoolName) {
        prefs.edit().putString("school_name", schoolName).apply();
    }

    public void setSelectedIndex(int selectedIndex) {
        prefs.edit().putInt("selectedIndex", selectedIndex).apply();
    }

    public void setSessions(String sessions) {
         prefs.edit().putString("sessions", sessions).apply();
    }

    /**
     * Returns the built-in page only when the key is absent; after clearSession it returns an
     * empty string, because clearSession stores "" rather than removing the key.
     */
    public String getAboutUsUrl() {
        return prefs.getString("about_us_url", "http://school.example/about-us.html");
    }

    public void setSessionId(int sessionId) {
        prefs.edit().putInt("session_id", sessionId).apply();
    }

    public void setAboutUsUrl(String aboutUsUrl) {
        prefs.edit().putString("about_us_url", aboutUsUrl).apply();
    }
    public void setSpecification(String specification) {
        prefs.edit().putString("specification", specification).apply();
    }

    public String getAppInactiveMessage() {
        return prefs.getString("appInactiveMessage", "All Feature are disabled for you.");
    }

    public void setStudentList(String studentList) {
        prefs.edit().putString("studentlist", studentList).apply();
    }

    public void setAppInactiveMessage(String appInactiveMessage) {
        prefs.edit().putString("appInactiveMessage", appInactiveMessage).apply();
    }

    public void setTimeSlots(String timeSlots) {
        prefs.edit().putString("time_slots", timeSlots).apply();
    }

    /**
     * force_logout defaults to true, so the first call on a fresh preferences file clears the
     * session and stores false; later calls do nothing, since no method here sets the flag back to
     * true.
     */
    public void logoutIfForced() {
        if (prefs.getBoolean("force_logout", true)) {
            prefs.edit().putBoolean("force_logout", false).apply();
            clearSession();
        }
    }

    public void setUserId(int userId) {
        prefs.edit().putInt("user_id", userId).apply();
    }

    /**
     * Calls CacheCleaner.clear(), then resets each session key with its own apply. Username,
     * password, avatar, device id and token, school code, the inactive message and the per-session
     * declaration flags are left in place. sessions becomes "[]" rather than the getter default
     * "", and about_us_url becomes "" (see getAboutUsUrl).
     */
    public void clearSession() {
        CacheCleaner.clear();
        prefs.edit().putInt("user_id", 0).apply();
        prefs.edit().putInt("role_id", 0).apply();
        prefs.edit().putString("studentlist", "").apply();
        prefs.edit().putString("specification", "").apply();
        prefs.edit().putString("name", "").apply();
        prefs.edit().putString("SchoolLocation", "").apply();
        prefs.edit().putInt("session_id", 0).apply();
        prefs.edit().putString("school_name", "").apply();
        prefs.edit().putString("schoolList", "").apply();
        prefs.edit().putInt("route_id", 0).apply();
        prefs.edit().putInt("selectedIndex", 0).apply();
        // Reset to 1, matching the default in getAttendanceType, not 0 like the other int keys.
        prefs.edit().putInt("attendance_type", 1).apply();
        prefs.edit().putString("time_slots", "").apply();
        prefs.edit().putString("menus", "").apply();
        prefs.edit().putString("designation", "").apply();
        prefs.edit().putString("route_code", "").apply();
        prefs.edit().putString("about_us_url", "").apply();
        prefs.edit().putString("sessions", "[]").apply();
        prefs.edit().putBoolean("isAppActive", true).apply();
        prefs.edit().putString("dlpmCode", "").apply();
    }

    public void setUsername(String username) {
        prefs.edit().putString("username", username).apply();
    }

    /**
     * The session id is appended to the key, so each session keeps its own flag: session 7 uses
     * "is_declaration7".
     */
    public void setDeclaration(boolean isDeclaration, int sessionId) {
        prefs.edit().putBoolean("is_declaration"+sessionId, isDeclaration).apply();
    }

    public void setPassword(String password) {
        prefs.edit().putString("password", password).apply();
    }

    /**
     * The argument is used as the session id suffix, matching setDeclaration; a session that was
     * never set reads as true.
     */
    public boolean isDeclaration(int isDeclaration) {
        return prefs.getBoolean("is_declaration"+isDeclaration, true);
    }

    public String getDlpmCode() {
        return prefs.getString("dlpmCode", "");
    }

    public void setDlpmCode(String dlpmCode) {
        prefs.edit().putString("dlpmCode", dlpmCode).apply();
    }

    public int getAttendanceType() {
        return prefs.getInt("attendance_type", 1);
    }

    public String getAvatar() {
        return prefs.getString("avatar", "");
    }

    public String getDesignation() {
        return prefs.getString("designation", "");
    }

    public String getDeviceId() {
        return prefs.getString("DeviceID", "");
    }

    public String getDeviceToken() {
        // Returns a placeholder string instead of an empty one when no token is stored, so an
        // empty check does not detect a missing token.
        return prefs.getString("DeviceToken", "can_not_device_token");
    }

    public String getMenus() {
        return prefs.getString("menus", "");
    }

    public String getName() {
        return prefs.getString("name", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public int getRoleId() {
        return prefs.getInt("role_id", 0);
    }

    public String getRouteCode() {
        return prefs.getString("route_code","");
    }

    public int getRouteId() {
        return prefs.getInt("route_id", 0);
    }

    public String getSchoolCode() {
        return prefs.getString("school_code", "");
    }

    public String getSchoolList() {
        return prefs.getString("schoolList", "");
    }

    public String getSchoolLocation() {
        return prefs.getString("SchoolLocation", "");
    }

    public String getSchoolName() {
        return prefs.getString("school_name", "");
    }
}
