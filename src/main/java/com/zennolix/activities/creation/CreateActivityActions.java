/*
 * Callbacks a host screen implements: the entries to show, the compose actions (send, camera,
 * gallery, file), retrying a post, and opening an entry's media.
 */
package com.zennolix.activities.creation;

import android.view.View;

import com.zennolix.activities.BaseActivity;
import com.zennolix.models.Almanac;

import java.util.ArrayList;

public interface CreateActivityActions {
    public ArrayList<Almanac> getAlmanacs();
    public void sendButtonPressed(View view);
    public void openGallery(View view);

    void openCamera(View view);

    void resendActivity(int position);

    BaseActivity getHostActivity();

    void showMediaGallery(Almanac log);

    void attachFile(View view);
}
