/*
 * Screen that shows a thread of entries fetched from the server and lets the user post new entries
 * with text and media. onCreate registers a local broadcast receiver, picks the request type from
 * the launching intent, builds the views and adapter, then loads the first page. Scrolling to the
 * top fetches older pages, keyed by the createdAt of the entry at index 0. A post is stored in
 * AlmanacDatabase and handed to PostingService, and upload broadcasts are matched back to list
 * rows by logId through UploadingResult; picked media goes first to AddMoreImage, whose OK result
 * triggers the post.
 */
package com.zennolix.activities.creation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.adapters.HomeworkAdapter;
import com.zennolix.common.AlmanacParser;
import com.zennolix.customViews.MyEditText;
import com.zennolix.fragments.diary.FragmentDiary;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.PostingService;
import com.zennolix.networkOperations.NetworkUtils;

import app.almanac.db.AlmanacDatabase;

import app.core.utils.MessageUtils;
import app.core.utils.ViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateHomework extends BaseActivity implements CreateActivityActions {

    /**
     * Its id goes with every fetch and post, and its toString is the toolbar title unless the
     * request type is 9.
     */
    private Specification specification;

    private RecyclerView recyclerView;

    HomeworkAdapter adapter;

    /**
     * Backing list shared with the adapter through getAlmanacs and with the delete listeners; new
     * posts are appended at the end, and reaching index 0 triggers paging.
     */
    public   ArrayList<Almanac> almanacs = new ArrayList<>();

    private ProgressBar progressBar;

    /**
     * Reset when each fetch response arrives; the scroll listener waits more than 100 ms after it
     * before paging again.
     */
    long lastRequestTime = System.currentTimeMillis();

    /**
     * Runs the delayed list insert in postHomework.
     */
    Handler handler = new Handler();

    private MyEditText messageInput;

    /**
     * 3 by default, and 9 when the launching intent carries the FragmentDiary extra; sent with
     * every fetch, stored on each new entry, and passed to the database load.
     */
    int requestType =3;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives while this screen
     * exists.
     */
    private UploadingResult uploadReceiver;

    private ImageView sendButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_homework);

        requestType = (getIntent().hasExtra(FragmentDiary.class.getName()))? 9 : 3;

        uploadReceiver = new UploadingResult();
        // Broadcasts with this action update rows through UploadingResult, which checks the same
        // action string again.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter("com.zennolix.activities.creation"));

        // For type 9 an empty Specification is used; type 3 relies on the launching intent
        // carrying a "specification" parcelable.
        specification = requestType== 9? new Specification() :  getIntent().getParcelableExtra("specification");

        setGUI();
        setupToolbar();

        // Must run after setGUI, which assigns messageInput; restores the draft saved by
        // onSaveInstanceState.
        if(savedInstanceState!=null){
            messageInput.setText(savedInstanceState.getString("description"));
        }

        setAdapter();

        if(almanacs.size()<1)
            loadHomeworks(false);

        scrollToBottom();
    }

    public void setupToolbar() {

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(requestType== 9? "Create Diary" : specification.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(sizes.scaleWidth(20));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow behaves like the back key.
                onBackPressed();
            }
        });
    }

    public void setGUI(){
        this.recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.mProgressBar);
        sendButton = findViewById(R.id.send);
        // Send starts disabled; the TextWatcher enables it only while the input holds a
        // non-whitespace character.
        sendButton.setClickable(false);
        ImageView ivCamera =findViewById(R.id.camera);
        ImageView ivGallery =findViewById(R.id.gallery);


        ((ImageView)findViewById(R.id.ivAttach)).setImageDrawable(ViewUtils.getTintedDrawable(mContext, R.drawable.ic_attach, R.color.colorPrimary));
        sendButton.setImageDrawable(ViewUtils.getTintedDrawable(mContext,R.drawable.ic_menu_send,android.R.color.white));
        ivCamera.setImageDrawable(ViewUtils.getTintedDrawable(mContext,R.drawable.ic_menu_camera,R.color.colorPrimary));
        ivGallery.setImageDrawable(ViewUtils.getTintedDrawable(mContext,R.drawable.ic_menu_gallery,R.color.colorPrimary));

        messageInput = (MyEditText)findViewById(R.id.msg);

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "   " has length 3 but trims to 0, so the button stays unclickable at
                // half alpha.
                if(s.length()>0 && s.toString().trim().length()>0) {
                    sendButton.setAlpha(1.0f);
                    sendButton.setClickable(true);
                }
                else {
                    sendButton.setClickable(false);
                    sendButton.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setAdapter(){
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HomeworkAdapter(this);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the latest entry visible when the list shrinks (e.g. keyboard shown)
                if (bottom < oldBottom) {
                    // Posted with a delay so the scroll runs after this layout pass rather than
                    // inside it.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToBottom();
                        }
                    }, 100);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging needs all of these: the first item is fully visible, more than one page
                // exists, the progress bar is hidden (no fetch in flight), and over 100 ms have
                // passed since the last response. Example: a response at t=1000 ms blocks paging
                // until t=1101.
                int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                if(firstVisibleItem == 0) {
                    if(totalPages>1 && progressBar.getVisibility()== View.GONE && Math.abs(System.currentTimeMillis()-lastRequestTime)>100) {
                        if (NetworkUtils.isConnected(mContext))
                            loadHomeworks(true);
                        else
                            MessageUtils.showToast(mContext, R.string.internet);
                    }
                }
            }
        });

        // Row actions from the adapter go to DeleteRequestListener, which asks for confirmation
        // before deleting.
        adapter.setListener(new DeleteRequestListener(this));
    }

    private int totalPages =0;
    /**
     * Fetches one page. With isPaging false the list is replaced and scrolled to the end; with
     * true the page is added to the existing list, using the createdAt of the entry at index 0 as
     * the cursor.
     */
    public void loadHomeworks(boolean isPaging) {
        // Also acts as the in-flight flag that the scroll listener checks before paging.
        progressBar.setVisibility(View.VISIBLE);

        // Paging reads index 0, so it needs a non-empty list; the first load sends an empty date.
        String date = isPaging? almanacs.get(0).createdAt : "";

        ApiRequest.getHomeworks(mContext, requestType, userInfo, specification.getId(), date, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                if(success) {
                    try {
                        JSONObject response = new JSONObject((String)result);
                        if(response.getBoolean("success")){
                            JSONObject data = response.getJSONObject("result");
                            totalPages = data.getInt("no_of_pages");
                            JSONArray activities = data.getJSONArray("activity_lists");
                            if(!isPaging)
                                almanacs.clear();

                            // Both calls work on the same list the adapter shows, so a single
                            // notify below covers their changes.
                            AlmanacParser.addAlmanacs(almanacs, activities, data, true);
                            AlmanacDatabase.getInstance(mContext).loadAlmanacs(almanacs, userInfo.getUserId(), specification.getId(), requestType);

                            if(isPaging){
                                // Keeps the view near the rows the user was reading. Example: 8
                                // child views laid out and 20 new entries give position 7 + 20 =
                                // 27.
                                int toStartFrom =recyclerView.getChildCount()-1;
                                adapter.notifyDataSetChanged();
                                scrollToPosition(toStartFrom+activities.length());
                            }
                            else {
                                adapter.notifyDataSetChanged();
                                scrollToBottom();
                            }
                        }
                        else {
                            // A server reply with success false shows the server's message and
                            // leaves the list unchanged.
                            MessageUtils.showToast(mContext,response.getJSONObject("messages").getString("message"));
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; the progress bar is still hidden below.
                        e.printStackTrace();
                    }
                }
                // Runs for every outcome, so the progress bar clears and the 100 ms paging gate
                // restarts even after a failure.
                lastRequestTime = System.currentTimeMillis();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void scrollToBottom(){
        // Guards the empty list, where size()-1 would be -1.
        if(almanacs.size()>0)
            recyclerView.scrollToPosition(almanacs.size()-1);
    }

    public void scrollToPosition(int position){
        if(almanacs.size()>0)
            recyclerView.scrollToPosition(position);
    }

    /**
     * True when every attachment's local file is still on disk; an empty list gives true, so
     * entries without media always pass.
     */
    private boolean allMediaExist(ArrayList<LogMedia> medias){
        for (LogMedia logMedia:medias)
            if(!new File(logMedia.getImagePath()).exists())
                return false;

        return true;
    }

    /**
     * Media for the next post. Picker callbacks fill it, AddMoreImage's result replaces it, and it
     * is cleared once a post is queued or the picker is cancelled.
     */
    private ArrayList<LogMedia> attachedMedia = new ArrayList<>();
    /**
     * Builds the entry with status -1 and "Sending...", stores it in AlmanacDatabase, then starts
     * PostingService with the entry serialized in the intent.
     */
    public void postHomework(){

        final Almanac almanac = new Almanac();
        almanac.setStatusText("Sending...");
        almanac.setStatus(-1);
        // Empty input becomes a single space; otherwise the text is trimmed. Example: "  hi "
        // becomes "hi".
        almanac.setMessage((messageInput.length()>0)? messageInput.getText().toString().trim(): " ");
        // Copies the attachments into the entry's own list, so clearing attachedMedia later does
        // not empty the entry.
        almanac.getMedia().addAll(attachedMedia);
        // Local time, formatted with an English locale so the digits stay ASCII.
        almanac.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
        almanac.setRequestType(requestType);
        almanac.setSpecificationId(specification.getId());

        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);

        AlmanacDatabase.getInstance(mContext).insertAlmanac(userInfo.getUserId(), almanac);

        Intent uploadInt = new Intent(mContext, PostingService.class);
        uploadInt.putExtras(bundle);
        startService(uploadInt);

        // The same entry object joins the list 100 ms later with status 0, after which the draft
        // and attachments are reset for the next post.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                almanac.setStatus(0);
                almanacs.add(almanac);
                adapter.notifyItemInserted(almanacs.size()-1);

                scrollToBottom();
                messageInput.setText("");
                attachedMedia.clear();
            }
        }, 100);
    }

    @Override
    public void sendButtonPressed(View v) {
        // Offline taps only show a toast; nothing is stored or queued.
        if(NetworkUtils.isConnected(mContext)) {
            // Blocks repeated taps from posting twice; the button re-enables after 200 ms if the
            // input is then non-blank.
            v.setClickable(false);
            postHomework();
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setClickable(messageInput.getText().toString().trim().length()>0);

                }
            },200);

        }
        else
            MessageUtils.showToast(mContext, R.string.internet);
    }

    @Override
    public void openCamera(View view) {
        // When the check returns true, the picture intent starts at once; otherwise it starts from
        // the callback, and only if isAllowed.
        if(checkCameraPermissions(new PermissionCallback() {
            @Override
            public void onResult(boolean isAllowed) {
                if(isAllowed)
                    takePictureIntent();
            }
        }))
            takePictureIntent();
    }

    @Override
    public void openGallery(View v) {
        // Same permission pattern as openCamera, passing attachedMedia to the gallery request.
        if(checkReadWritePermissions(new PermissionCallback() {
            @Override
            public void onResult(boolean isAllowed) {
                if(isAllowed)
                    requestGallery(attachedMedia);
            }
        }))
            requestGallery(attachedMedia);
    }

    @Override
    public void attachFile(View v) {
        // Same permission pattern as openCamera, passing attachedMedia to the file picker.
        if(checkReadWritePermissions(new PermissionCallback() {
            @Override
            public void onResult(boolean isAllowed) {
                if(isAllowed)
                    requestFileAttach(attachedMedia);
            }
        }))
            requestFileAttach(attachedMedia);
    }

    @Override
    public ArrayList<Almanac> getAlmanacs() {
        return this.almanacs;
    }

    @Override
    public BaseActivity getHostActivity() {
        return this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored into messageInput by onCreate.
        outState.putString("description", messageInput.getText().toString());

    }

    @Override
    protected void onDestroy() {

        // Unregistered first so that no upload broadcast reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);

        // The list is only kept while some entry is still unsent
        boolean noneUnsent = true;
        // Example: statuses 1, -1, 0 stop at the -1 and the list is kept; statuses 1, 0 end the
        // loop and the list is cleared.
        for(int i=0; i < almanacs.size(); i++){
            if(almanacs.get(i).getStatus()== -1){
                noneUnsent = false;
                break;
            }
        }

        if(noneUnsent){
            almanacs.clear();
        }

        super.onDestroy();
    }

    /**
     * Searches from the end, where new posts sit, and returns the last match; returns -1 when no
     * entry has that logId.
     */
    public static int indexOfAlmanacById(ArrayList<Almanac> almanacs, int logId){
        for(int i=almanacs.size()-1; i>=0;i--){
            if(almanacs.get(i).getLogId()==logId)
                return i;
        }
        return -1;
    }

    /**
     * Applies upload broadcasts to the matching row. A percentage updates the status text, an
     * S3_BUCKET_ID fills one media item's upload details, and any other broadcast carries the
     * final result.
     */
    public class UploadingResult extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.zennolix.activities.creation")){
                int logId = intent.getExtras().getInt("log_id");
                int position = indexOfAlmanacById(almanacs, logId);

                // Broadcasts for logIds not in this list are ignored.
                if(position>-1){
                    if(intent.hasExtra("percentage"))
                        almanacs.get(position).setStatusText("Sending..."+intent.getIntExtra("percentage",0)+"%");

                    else if(intent.hasExtra("S3_BUCKET_ID")){
                        // Index of the media item within the entry, defaulting to 0.
                        int mediaPosition = intent.getIntExtra("position", 0);
                        almanacs.get(position).setStatus(0);
                        LogMedia logMedia = almanacs.get(position).getMedia().get(mediaPosition);
                        logMedia.setS3BucketId(intent.getIntExtra("S3_BUCKET_ID",0));
                        logMedia.setS3MediaUrl(intent.getStringExtra("s3_media_url"));
                        logMedia.setThumbPath(intent.getStringExtra("THUMB"));
                        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

                    }
                    else{
                        // Result 1 marks the entry sent with status 1. Any other value marks it
                        // failed with -1, which also makes onDestroy keep the list.
                        if(intent.getExtras().getInt("result")==1) {
                            almanacs.get(position).setStatusText("1 second ago");
                            almanacs.get(position).setStatus(1);
                        }
                        else {
                            almanacs.get(position).setStatusText("Failed");
                            almanacs.get(position).setStatus(-1);
                        }
                    }
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Re-sends an entry in place. Every attached file must still exist locally; then the same
     * entry object goes back to PostingService, and the row shows "Sending..." with status 0.
     */
    @Override
    public void resendActivity(int position) {
        final Almanac almanac = almanacs.get(position);

        if(!allMediaExist(almanac.getMedia())){
            MessageUtils.showToast(this, R.string.attachment_file_are_missing);
            return;
        }

        if(NetworkUtils.isConnected(mContext)){
            Bundle bundle = new Bundle();
            bundle.putSerializable("almanac", almanac);
            Intent uploadInt = new Intent(mContext, PostingService.class);
            uploadInt.putExtras(bundle);
            startService(uploadInt);
            almanac.setStatus(0);
            almanac.setStatusText("Sending...");
            adapter.notifyItemChanged(position);
        }else
            MessageUtils.showToast(mContext, R.string.internet);
    }

    @Override
    public void showMediaGallery(Almanac log) {
        // Entries without media open nothing.
        if (log.getMedia().size()<1)
            return;

        Bundle bundle = new Bundle();
        // Each media item becomes a map of strings; media_type is turned into its text form.
        ArrayList<HashMap<String, String>> images = new ArrayList<>();
        for (int i =0; i< log.getMedia().size(); i++){
            LogMedia media = log.getMedia().get(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("image_name", media.getImagePath());
            map.put("thumb_name", media.getThumbPath());
            map.put("media_type", ""+media.getMediaType());
            map.put("mime_type", media.getMimeType());
            images.add(map);
        }
        bundle.putSerializable("gallery", images);

        startActivity(new Intent(mContext, ShowImages.class).putExtras(bundle));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK from AddMoreImage replaces the attachments and the draft with what that screen
        // returns, then posts at once; cancel drops the picked media.
        if(requestCode==ACTION_ADD_MORE && resultCode==RESULT_OK){
            attachedMedia = (ArrayList<LogMedia>) data.getSerializableExtra("images");
            messageInput.setText(data.getStringExtra("description"));
            postHomework();
        }else if ((requestCode==ACTION_ADD_MORE && resultCode==RESULT_CANCELED)){
            attachedMedia.clear();
        }
    }

    /**
     * Each single picked image is added to the current attachments, then the whole set goes to
     * AddMoreImage with the draft text for review.
     */
    @Override
    public void onSelectedImageResult(LogMedia logMedia) {
        attachedMedia.add(logMedia);
        Bundle bundle = new Bundle();
        bundle.putSerializable("images", attachedMedia);
        // The empty-string concatenation turns the Editable into a plain String extra.
        bundle.putString("description", ""+messageInput.getText());

        Intent addMoreImage = new Intent(mContext, AddMoreImage.class);
        addMoreImage.putExtras(bundle);
        startActivityForResult(addMoreImage, ACTION_ADD_MORE);
    }

    /**
     * A multi-pick replaces the attachments instead of adding to them, then opens AddMoreImage the
     * same way.
     */
    @Override
    public void onSelectedMedia(ArrayList<LogMedia> logMedias) {

        attachedMedia.clear();
        attachedMedia.addAll(logMedias);

        Bundle bundle = new Bundle();
        bundle.putSerializable("images", attachedMedia);
        bundle.putString("description",""+ messageInput.getText());

        Intent addMore = new Intent(mContext, AddMoreImage.class);
        addMore.putExtras(bundle);

        startActivityForResult(addMore, ACTION_ADD_MORE);
    }
}
