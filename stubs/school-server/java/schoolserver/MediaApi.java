package schoolserver;

import static schoolserver.SchoolServer.byId;
import static schoolserver.SchoolServer.contains;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The media area of the school server's stand-in: the gallery (albums and their photos), the
 * school information page and the live streaming channels. Its state lives in the server's data
 * under "media", one entry per school code, seeded from media-data.json.
 */
class MediaApi {

    static void register(SchoolServer server) {
        media(server);
        server.register("gallery", call -> albums(server, call));
        server.register("schoolInfo.json", call -> schoolInfo(server, call));
        server.register("eView", call -> channels(server, call));
        // The album id is part of the path, so each stored album has its own endpoint.
        try {
            for (java.util.Iterator<String> codes = media(server).keys(); codes.hasNext(); ) {
                JSONArray albums = media(server).getJSONObject(codes.next()).getJSONArray("albums");
                for (int i = 0; i < albums.length(); i++) {
                    int eventId = albums.getJSONObject(i).getInt("event_id");
                    server.register("gallery/gallery_list/" + eventId, call -> albumMedia(server, call, eventId));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The media state of every school; loaded again after the server's reset. */
    private static JSONObject media(SchoolServer server) {
        JSONObject data = server.data();
        JSONObject media = data.optJSONObject("media");
        if (media == null) {
            media = SchoolServer.readJson("media-data.json");
            try {
                data.put("media", media);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return media;
    }

    /** The media state of the call's school; a school without one has no albums, info or channels. */
    private static JSONObject schoolMedia(SchoolServer server, SchoolServer.Call call) throws JSONException {
        JSONObject media = media(server).optJSONObject(call.school.getString("code"));
        return media == null ? new JSONObject().put("albums", new JSONArray()).put("channels", new JSONArray()) : media;
    }

    /** The albums of the session, each with its cover and the number of its photos. */
    private static JSONObject albums(SchoolServer server, SchoolServer.Call call) throws SchoolServer.Refusal, JSONException {
        int sessionId = call.needInt("session_id");
        JSONArray albums = schoolMedia(server, call).getJSONArray("albums");
        JSONArray list = new JSONArray();
        for (int i = 0; i < albums.length(); i++) {
            JSONObject album = albums.getJSONObject(i);
            if (album.getInt("session_id") != sessionId)
                continue;
            list.put(new JSONObject().put("event_id", album.getInt("event_id"))
                    .put("title", album.getString("title"))
                    .put("image_name", album.getString("image_name"))
                    .put("photo_count", album.getJSONArray("media").length())
                    .put("created_date", album.getString("created_date")));
        }
        return SchoolServer.ok(new JSONObject().put("gallery", list));
    }

    private static JSONObject albumMedia(SchoolServer server, SchoolServer.Call call, int eventId) throws SchoolServer.Refusal, JSONException {
        int sessionId = call.needInt("session_id");
        JSONArray albums = schoolMedia(server, call).getJSONArray("albums");
        JSONObject album = null;
        for (int i = 0; i < albums.length(); i++)
            if (albums.getJSONObject(i).getInt("event_id") == eventId && albums.getJSONObject(i).getInt("session_id") == sessionId)
                album = albums.getJSONObject(i);
        if (album == null)
            throw new SchoolServer.Refusal("Album not found.");
        JSONArray media = album.getJSONArray("media");
        if (media.length() == 0)
            throw new SchoolServer.Refusal("No photos have been added to this album yet.");
        return SchoolServer.ok(new JSONObject().put("gallery", media));
    }

    /** A school without information is answered with the text under "messages", as the screen reads it. */
    private static JSONObject schoolInfo(SchoolServer server, SchoolServer.Call call) throws JSONException {
        JSONObject info = schoolMedia(server, call).optJSONObject("school_info");
        if (info == null)
            return new JSONObject().put("success", false).put("messages", "School information has not been added yet.");
        return SchoolServer.ok(new JSONObject().put("about_us", info.getString("about_us"))
                .put("school_images", info.getJSONArray("school_images")));
    }

    /**
     * The channels of the viewer's class sections in the session, with the minutes left today.
     * user_id is a student's id (parents send their child's) or a staff user's id.
     */
    private static JSONObject channels(SchoolServer server, SchoolServer.Call call) throws SchoolServer.Refusal, JSONException {
        String viewer = call.need("user_id");
        int viewerId = call.needInt("user_id");
        int sessionId = call.needInt("session_id");
        JSONObject media = schoolMedia(server, call);
        if (!media.optBoolean("live_streaming"))
            throw new SchoolServer.Refusal("Live streaming is not enabled for your school.");

        JSONArray sections = new JSONArray();
        JSONObject student = byId(call.school.getJSONArray("students"), viewerId);
        if (student != null) {
            JSONArray enrolments = student.getJSONArray("enrolments");
            for (int i = 0; i < enrolments.length(); i++)
                if (enrolments.getJSONObject(i).getInt("session_id") == sessionId)
                    sections.put(enrolments.getJSONObject(i).getInt("class_section_id"));
        } else {
            JSONArray ids = SchoolServer.userById(call.school, viewerId).optJSONArray("class_section_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject cs = byId(call.school.getJSONArray("class_sections"), ids.getInt(i));
                if (cs != null && cs.getInt("session_id") == sessionId)
                    sections.put(cs.getInt("id"));
            }
        }

        JSONArray list = new JSONArray();
        JSONArray channels = media.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            JSONArray channelSections = channel.getJSONArray("class_section_ids");
            boolean visible = false;
            for (int j = 0; j < channelSections.length(); j++)
                visible |= contains(sections, channelSections.getInt(j));
            if (!visible)
                continue;
            int left = channel.getInt("daily_minutes") - channel.getJSONObject("used_minutes").optInt(viewer.trim());
            list.put(new JSONObject().put("api_url", channel.getString("api_url"))
                    .put("title", channel.getString("title"))
                    .put("plan", channel.getString("plan"))
                    .put("time_left", Math.max(0, left)));
        }
        return SchoolServer.ok(list);
    }
}
