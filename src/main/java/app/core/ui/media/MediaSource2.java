package app.core.ui.media;

import java.util.HashMap;
import java.util.List;

/**
 * Source of GalleryAdapter2's media mode: the media rows ("title", "image_name") and the tap on
 * one of them.
 */
public interface MediaSource2 {
    List<HashMap<String, String>> getMediaList();

    void onMediaSelected(HashMap<String, String> media);
}
