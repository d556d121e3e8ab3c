/*
 * Methods the presenter calls to drive the add-visitor screen's loading states, class and contact
 * pickers, upload progress and form reset.
 */
package com.zennolix.fragments.visitor;

import com.zennolix.activities.BaseActivity;
import com.zennolix.models.Specification;
import com.zennolix.models.User;

import java.util.ArrayList;

interface VisitorView {
    //common
    void setLoading(int pbState);
    BaseActivity getBaseActivity();

    //add
    void clearForm();
    void showContactMenu(ArrayList<User> users);
    void showClassSectionSheet(ArrayList<Specification> sectionList);

    void showUploadProgress(int pbState);

}
