/*
 * Callbacks the menu presenter uses to reach the home screen: the activity, the two category lists
 * it fills, and UI steps during setup and logout.
 */
package com.zennolix.activities.homescreen.t;

import android.view.View;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Category;

import java.util.ArrayList;

public interface MenuView {
    HomeScreen getActivity();
    void hideLoading();
    void refreshMenu();
    void onMenuReady();
    void onLogout();
    void showMenu();
    void hideProgress();
    void setGUI();
    void selectMenu(int menuId);
    void logout(View logout);
    /**
     * Receives only server categories; getMenuItems also gets the fixed About Us, Change Password
     * and Logout entries.
     */
    ArrayList<Category> getAllCategories();
    ArrayList<Category> getMenuItems();
}
