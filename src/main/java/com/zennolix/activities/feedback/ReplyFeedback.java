package com.zennolix.activities.feedback;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.models.ChatUser;
import com.zennolix.models.User;

/**
 * Feedback conversation with one person ("ChatUser"): the feedback thread with that person as the
 * recipient of what is sent. Returns RESULT_OK so the list it came from reloads.
 */
public class ReplyFeedback extends BaseActivity {

    private ChatUser chatUser;
    private FeedbackFragment2 thread;
    private boolean recipientSet = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        chatUser = (ChatUser) getIntent().getSerializableExtra("ChatUser");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(chatUser.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        if (savedInstanceState == null) {
            thread = new FeedbackFragment2();
            Bundle args = new Bundle();
            args.putInt("class_section_id", chatUser.classSectionId);
            thread.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.flFragmentHost, thread).commit();
        } else {
            thread = (FeedbackFragment2) getSupportFragmentManager().findFragmentById(R.id.flFragmentHost);
        }
        setResult(RESULT_OK);
    }

    /**
     * The thread's views exist from here on, so the recipient can be shown in it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!recipientSet && thread != null && thread.getView() != null) {
            thread.setSelectedUser(new User(chatUser.userId, chatUser.name));
            recipientSet = true;
        }
    }
}
