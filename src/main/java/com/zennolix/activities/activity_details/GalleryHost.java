package com.zennolix.activities.activity_details;

import com.zennolix.activities.BaseActivity;
import com.zennolix.models.LogMedia;

import java.util.List;

/**
 * Host of GalleryAdapter: the media of one post, the activity that asks for storage permission
 * before a file opens, and the full-screen gallery at a position.
 */
public interface GalleryHost {
    List<LogMedia> getMediaList();

    BaseActivity getActivity();

    void showGalleryAt(int position);
}
