/*
 * Operations the home-screen menu asks of its presenter: a fragment for each menu category,
 * logout, session change, and release when the screen is destroyed.
 */
package com.zennolix.activities.homescreen.t;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zennolix.models.Category;
import com.zennolix.models.School2;

public interface MenuPresenter {

    void logout(View logout);

    Fragment getFragment(Category category);

    void onDestroy();

    void changeSession(School2 school, View changeSession);
}
