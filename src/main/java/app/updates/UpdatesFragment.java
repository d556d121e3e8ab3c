/*
 * Shows a swipe-refreshable list of student records, each a list of key/value fields, and lets the
 * user pick a class section, edit a record and change its photo. It serves as the UpdatesView for
 * an UpdatesPresenter created in onViewAdded. The presenter reads the id to load from
 * getDisplayCount, refills the shared sections list in place, and the adapter draws that list.
 * Role id 5 refreshes at once; other roles must first resolve selectedSpecification before
 * showFilter starts the first refresh. Chosen or captured photos come back through
 * onActivityResult, are rescaled and saved, then uploaded for the open EditFieldsDialog.
 */
package app.updates;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.UpdatesAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Specification;
import com.zennolix.models.StudentKeyValue;
import com.zennolix.networkOperations.ApiRequest;

import app.image.ImageUtils;
import app.prefs.UserPreferences;
import app.storage.StoragePaths;
import app.ui.base.BaseFragment;
import app.core.utils.ImageLoader;
import app.core.utils.MessageUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UpdatesFragment extends BaseFragment
    implements UpdatesView, SwipeRefreshLayout.OnRefreshListener {
  /**
   * Shared by every instance through the static initializer below; maps server field keys to
   * display labels and is read through getLabel.
   */
  public static HashMap<String, String> fieldLabels = new HashMap<>();

  static {
    fieldLabels.put("roll_no", "Roll No.");
    fieldLabels.put("first_name", "First Name");
    fieldLabels.put("last_name", "Last Name");
    fieldLabels.put("f_first_name", "Father First Name");
    fieldLabels.put("f_last_name", "Father Last Name");
    fieldLabels.put("m_first_name", "Mother First Name");
    fieldLabels.put("m_last_name", "Mother Last Name");
    fieldLabels.put("mobile_no", "Mobile No.");
    fieldLabels.put("DOB", "DOB");
    fieldLabels.put("contact_address", "Contact Address");
    fieldLabels.put("permanent_address", "Permanent Address");
    fieldLabels.put("registration_number", "Registration No.");
    fieldLabels.put("gender", "Gender");
    fieldLabels.put("application_downloaded", "Application Downloaded");
  }

  private View rootView;
  private RecyclerView recyclerView;
  private UpdatesAdapter adapter;
  private SwipeRefreshLayout swipeRefresh;
  private UpdatesPresenter presenter;
  private LinearLayout emptyView;
  private ArrayList<ArrayList<StudentKeyValue>> sections = new ArrayList<>();
  private EditFieldsDialog editDialog;
  private TextView filterText;
  private BottomSheetDialog bottomSheet;
  private Dialog photoDialog;
  private int selectedIndex = 0;
  private ArrayList<Specification> specifications;
  private Specification selectedSpecification;

  /**
   * Starts a still-shot capture saved under StoragePaths.captureDir, with retry off and autoSubmit
   * on. Request code 91 is the one onActivityResult matches for the camera branch.
   */
  private void launchCamera() {
    com.afollestad.materialcamera.MaterialCamera camera = new com.afollestad.materialcamera.MaterialCamera(getActivity());
    camera.allowRetry(false);
    camera.autoSubmit(true);
    camera.saveDir(StoragePaths.captureDir);
    camera.stillShot();
    camera.start(91);
  }

  /**
   * Keys missing from fieldLabels fall back to the key with underscores turned into spaces, e.g.
   * "blood_group" gives "blood group".
   */
  public static String getLabel(String key) {
    String name = fieldLabels.get(key);
    if (name == null) name = key.replace("_", " ");
    return name;
  }

  /**
   * Runs a 700 ms circular reveal whose centre is horizontally in the middle of imgSource and 100
   * px below its bottom edge. The radius is the view's diagonal, e.g. 500 for a 300x400 view, so
   * from any centre inside the view the circle covers it fully. With start true the circle grows
   * from 0 and the view is made visible. Otherwise it shrinks to 0, and only when it ends is the
   * view hidden and photoDialog dismissed.
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void animateReveal(final View view, final boolean start, final ImageView imgSource) {

    int endRadius = (int) Math.hypot(view.getWidth(), view.getHeight());
    int cx = (int) (imgSource.getX() + (imgSource.getWidth() / 2));
    int cy = (int) imgSource.getY() + imgSource.getHeight() + 100;

    android.animation.Animator animation;
    if (start) {
      animation = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, endRadius);
      view.setVisibility(View.VISIBLE);
    } else {
      animation = ViewAnimationUtils.createCircularReveal(view, cx, cy, endRadius, 0);
      animation.addListener(
          new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
              super.onAnimationEnd(animation);
              view.setVisibility(View.INVISIBLE);
              // Dismissal waits for the shrink to finish so the closing animation is seen; the
              // null and isShowing check stops a second dismiss.
              if (photoDialog != null && photoDialog.isShowing()) photoDialog.dismiss();
            }
          });
    }
    animation.setDuration(700);
    animation.start();
  }

  /**
   * Opens the picker for one image at most, with folders shown and videos, documents and the
   * in-picker camera off. Request code 92 is matched in onActivityResult, which reads the choice
   * from the SELECTED_PHOTOS extra.
   */
  private void launchFilePicker() {
    com.zennolix.filepicker.FilePickerBuilder filePicker = com.zennolix.filepicker.FilePickerBuilder.getInstance();
    filePicker.setTheme(R.style.AcitionBarAppTheme);
    filePicker.setMaxCount(1);
    filePicker.setVideosEnabled(false);
    filePicker.enableCamera(false);
    filePicker.setDocsEnabled(false);
    filePicker.setFolderEnabled(true);
    filePicker.setImagesEnabled(true);
    filePicker.launch(getActivity(), 92);
  }

  /**
   * Puts selectedSpecification's text on the filter label, makes a tap on the label open the
   * section picker, and runs the first refresh. selectedSpecification must be set before this is
   * called, since toString is called on it.
   */
  private void showFilter() {
    filterText.setVisibility(View.VISIBLE);
    filterText.setText(selectedSpecification.toString());
    filterText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSpecificationPicker();
      }
    });
    onRefresh();
  }

  /**
   * Does nothing unless the file exists and an edit dialog is open to take the result. Home
   * activity events stay disabled and the dialog shows progress until the upload callback. That
   * callback re-enables events, deletes the local file whether or not the upload worked, and on
   * success hands the returned URL string to the dialog.
   */
  private void uploadPhoto(final File file) {
    if (!file.exists() || editDialog == null) return;
    getHomeActivity().disableEvents();
    editDialog.setImageFile(file);
    editDialog.setProgressVisibility(View.VISIBLE);
    ApiRequest.uploadToS3(
        mContext,
        file,
        false,
        new ApiRequest.ApiRequestListener() {
          @Override
          public void result(boolean success, Object obj) {
            getHomeActivity().enableEvents();
            editDialog.setProgressVisibility(View.GONE);
            if (file.exists()) file.delete();
            if (success) editDialog.setImageUrl((String) obj);
          }
        });
  }

  /**
   * Builds a new untitled dialog on each call, first dismissing any that is showing. The layout is
   * at least 75% of the screen width, e.g. 810 px on a 1080 px screen. The profile frame is made
   * square at the size_240 dimension, and its bottom margin is copied from its top margin. On
   * Lollipop and later, showing, Back and the close icon run the circular reveal in and out; older
   * versions just show and dismiss.
   */
  @Override
  public void showProfileDialog(String photoUrl, final ImageView imgSource) {
    if (photoDialog != null && photoDialog.isShowing()) photoDialog.dismiss();

    final View dialogLayout =
        View.inflate(mContext, R.layout.dialog_change_profile_image, null);
    double width = getResources().getDisplayMetrics().widthPixels * 0.75;
    dialogLayout.setMinimumWidth((int) width);

    photoDialog = new Dialog(mContext);
    photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    photoDialog.setContentView(dialogLayout);
    photoDialog.setCanceledOnTouchOutside(false);

    FrameLayout frameLayout = photoDialog.findViewById(R.id.flProfile);
    FrameLayout.LayoutParams profileParam =
        (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
    profileParam.width = profileParam.height =
        getResources().getDimensionPixelSize(R.dimen.size_240);
    profileParam.bottomMargin = profileParam.topMargin;

    ImageView image = photoDialog.findViewById(R.id.profilePic);
    ImageLoader.loadImage(image, photoUrl, profileParam.width);

    // The user name and edit icon from the shared layout are hidden, so this dialog only displays
    // the photo.
    photoDialog.findViewById(R.id.tvUserName).setVisibility(View.GONE);
    photoDialog.findViewById(R.id.ivEditImage).setVisibility(View.GONE);

    photoDialog.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
              animateReveal(dialogLayout, true, imgSource);
          }
        });
    photoDialog.setOnKeyListener(
        new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean isConsumed = false;
            // Only Back is consumed; any other key returns false and the dialog handles it as
            // usual.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                animateReveal(dialogLayout, false, imgSource);
              else if (photoDialog != null && photoDialog.isShowing()) photoDialog.dismiss();
              isConsumed = true;
            }
            return isConsumed;
          }
        });

    View view = photoDialog.findViewById(R.id.ivClose);
    view.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Dimming and disabling the close icon stops further taps from starting another shrink
            // while one is running.
            v.setAlpha(0.5f);
            v.setClickable(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
              animateReveal(dialogLayout, false, imgSource);
            else if (photoDialog != null && photoDialog.isShowing()) photoDialog.dismiss();
          }
        });

    // A transparent window background leaves only the layout visible, so the reveal's circular
    // clip is not framed by the default dialog background.
    photoDialog
        .getWindow()
        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    photoDialog.show();
  }

  /**
   * Creates a new EditFieldsDialog for the record at position and passes the fields under the
   * "Fields" key. It is kept in editDialog so uploadPhoto can send it the image. When the dialog
   * reports a result, the returned list replaces sections[position] and only that row is redrawn;
   * position must still be valid in sections at that time.
   */
  @Override
  public void openEditDialog(ArrayList<StudentKeyValue> fields, final int position) {
    editDialog = new EditFieldsDialog();
    editDialog.setView(this);
    editDialog.setResultListener(
        new EditFieldsDialog.ResultListener() {
          @Override
          public void onResult(ArrayList<StudentKeyValue> fields) {
            sections.set(position, fields);
            adapter.notifyItemChanged(position);
          }
        });
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("Fields", fields);
    editDialog.setArguments(bundle);
    editDialog.show(getActivity().getSupportFragmentManager(), EditFieldsDialog.class.getName());
  }

  /**
   * Gives the id the presenter sends when loading students. For role id 5 it is the section id of
   * the repository's current student; otherwise it is the id of selectedSpecification, which must
   * already be chosen.
   */
  @Override
  public int getDisplayCount() {
    if (getHomeActivity().userInfo.getRoleId() == 5)
      return StudentRepository.getInstance(getHomeActivity().userInfo)
          .getCurrentStudent()
          .getSectionId();
    else return selectedSpecification.getId();
  }

  /**
   * Returns the field itself, so the presenter clears and refills the same list the adapter reads.
   */
  @Override
  public ArrayList<ArrayList<StudentKeyValue>> getSections() {
    return sections;
  }

  @Override
  public HomeScreen getHomeScreen() {
    return getHomeActivity();
  }

  @Override
  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  @Override
  public View getRootView() {
    return rootView;
  }

  @Override
  public SwipeRefreshLayout getSwipeRefreshLayout() {
    return swipeRefresh;
  }

  /**
   * Handles the two photo sources started from showPhotoOptions: 92 for the file picker and 91 for
   * the camera. Both decode the image scaled for 400x400, correct its orientation, and save it at
   * quality 100 as IMG_<millis>.jpg before calling uploadPhoto. If saving fails, nothing is
   * uploaded.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A result code of -1 is Activity.RESULT_OK. Any failure in this branch, including an empty
    // selection list, is caught and only printed.
    if (requestCode == 92 && resultCode == -1 && data != null) {
      try {
        ArrayList<Uri> imgList = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
        File file =
            new File(com.zennolix.filepicker.utils.FileUtils.FilePathResolver.resolve(getActivity(), imgList.get(0)));
        Bitmap bitmap = ImageUtils.decodeScaledBitmap(file, 400, 400);
        bitmap = ImageLoader.correctOrientation(file.getAbsolutePath(), bitmap);

        // save bitmap file in local storage
        File dirGiver = new File(StoragePaths.sentDir);
        // mkdirs creates the whole missing directory chain, so the first save works even when no
        // folder exists yet.
        if (!dirGiver.exists()) dirGiver.mkdirs();
        // The millisecond timestamp keeps successive saves from overwriting one another.
        File newImg = new File(dirGiver, "IMG_" + System.currentTimeMillis() + ".jpg");
        boolean isSaved = ImageUtils.saveBitmapWithQuality(bitmap, newImg, 100);
        if (!isSaved) return;
        uploadPhoto(newImg);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else if (requestCode == 91 && resultCode == Activity.RESULT_OK) {
      File file = new File(data.getData().getPath());
      Bitmap bitmap = ImageUtils.decodeScaledBitmap(file, 400, 400);
      bitmap = ImageLoader.correctOrientation(file.getAbsolutePath(), bitmap);
      File dirGiver = new File(StoragePaths.captureDir);
      if (!dirGiver.exists()) dirGiver.mkdirs();
      File newImg = new File(dirGiver, "IMG_" + System.currentTimeMillis() + ".jpg");

      boolean isSaved = ImageUtils.saveBitmapWithQuality(bitmap, newImg, 100);
      if (!isSaved) return;
      uploadPhoto(newImg);
      // The raw capture is removed once a rescaled copy is saved; the copy is deleted later by the
      // upload callback.
      if (file.exists()) file.delete();
    }
  }

  // Called to have the fragment instantiate its user interface view.
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Uses the empty layout while UserPreferences reports the app as not active, and the updates
    // list layout otherwise.
    int res_id =
        !UserPreferences.getInstance(mContext).isAppActive()
            ? R.layout.empty_layout
            : R.layout.fragment_almanac_updates;

    return inflater.inflate(res_id, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Detaching clears the presenter's view, so a network callback that arrives after this returns
    // early instead of touching destroyed widgets. Detaching again here and in onDestroyView only
    // sets the same field to null.
    if (presenter != null) presenter.detach();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (presenter != null) presenter.detach();
  }

  @Override
  public void onRefresh() {
    presenter.refresh();
  }

  /**
   * Wires up the presenter, widgets and adapter, then picks how to load by role. Role id 5 hides
   * the filter and refreshes at once. Role id 4 reads sections from the stored specification and
   * shows a message if there are none. Any other role uses the cached ClassSectionRepository and,
   * if it holds no sections, fetches them from the server. A failed fetch disables
   * swipe-to-refresh.
   */
  @Override
  public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
    rootView = view;
    view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_more_light));
    presenter = new UpdatesPresenter(this);
    setGUI(view);
    setAdapter();

    UserPreferences preferences = getHomeActivity().userInfo;
    if (preferences.getRoleId() == 5) {
      filterText.setVisibility(View.GONE);
      onRefresh();
    } else {
      if (preferences.getRoleId() != 4) {
        ClassSectionRepository repository = ClassSectionRepository.getInstance("[]", true);
        specifications = repository.getSpecifications();

        if (specifications.size() < 1) {
          swipeRefresh.setEnabled(true);
          ApiRequest.getClassSections(
              mContext,
              preferences.getSchoolCode(),
              1000,
              new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean success, Object obj) {
                  if (success) {
                    // The cached repository is cleared before it is rebuilt from the response
                    // string, so the sections read next come from the new data.
                    ClassSectionRepository.clear();
                    ClassSectionRepository instance =
                        ClassSectionRepository.getInstance((String) obj, true);

                    specifications = instance.getSpecifications();
                    selectedSpecification = instance.getCurrentSpecification();

                    showFilter();
                  } else swipeRefresh.setEnabled(false);
                }
              });
          // Returns early because showFilter, and with it the first refresh, runs inside the
          // callback once sections arrive.
          return;
        } else selectedSpecification = repository.getCurrentSpecification();
      } else if (preferences.getRoleId() == 4) {
        ClassSectionRepository instance =
            ClassSectionRepository.getInstance(preferences.getSpecification());

        specifications = instance.getSpecifications();
        if (specifications.size() < 1) {
          MessageUtils.showMessage(rootView, R.string.class_section_list_not_found);
          return;
        } else selectedSpecification = instance.getCurrentSpecification();
      } else return;

      showFilter();
    }
  }

  /**
   * Offers Capture at index 0 and Gallery otherwise. Each launch happens either at once, when the
   * permission check returns true, or later from the permission callback when the status is
   * granted.
   */
  @Override
  public void showPhotoOptions() {
    MaterialDialog.Builder dialog = new MaterialDialog.Builder(mContext);
    dialog.title(R.string.select_option);
    dialog.items(new String[] {"Capture", "Gallery"});
    dialog.itemsColor(Color.BLACK);

    dialog.itemsCallback(
        new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(
              MaterialDialog dialog, View itemView, int which, CharSequence text) {

            BaseActivity activity = getHomeScreen();
            if (which == 0) {
              if (activity.checkCameraPermissions(
                  new BaseActivity.PermissionCallback() {
                    @Override
                    public void onResult(boolean status) {
                      if (status) launchCamera();
                    }
                  }))
                launchCamera();
            } else {
              if (activity.checkReadWritePermissions(
                  new BaseActivity.PermissionCallback() {
                    @Override
                    public void onResult(boolean status) {
                      if (status) launchFilePicker();
                    }
                  }))
                launchFilePicker();
            }
          }
        });
    dialog.show();
  }

  /**
   * Must run after setGUI, which finds recyclerView; the adapter is given this fragment as its
   * UpdatesView.
   */
  public void setAdapter() {
    adapter = new UpdatesAdapter(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(getHomeScreen()));
    recyclerView.setAdapter(adapter);
  }

  // GUI elements
  public void setGUI(View view) {
    recyclerView = view.findViewById(R.id.updates);
    swipeRefresh = view.findViewById(R.id.swiperefersh);
    emptyView = view.findViewById(R.id.llEmptyView);
    swipeRefresh.setOnRefreshListener(this);

    TextView tvNoRecord = view.findViewById(R.id.tvNoRecord);
    tvNoRecord.setText(R.string.student_record_not_found);

    filterText = view.findViewById(R.id.tvFilter);
    filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.filter_icon, 0);
  }

  @Override
  public void setNoRecordVisibility(int visibility) {
    emptyView.setVisibility(visibility);
  }

  /**
   * Opens a bottom sheet listing specifications, and ignores the call if one is already showing.
   * selectedIndex is recomputed from selectedSpecification each time and is -1 if it is not in the
   * list. Tapping the row already selected only closes the sheet. Tapping another one updates
   * selectedSpecification and the label, empties sections and redraws so old rows disappear, then
   * refreshes.
   */
  public void showSpecificationPicker() {
    if ((bottomSheet != null) && bottomSheet.isShowing()) return;
    selectedIndex = specifications.indexOf(selectedSpecification);

    View layout = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);

    ListView listView = layout.findViewById(R.id.mBottomList);
    listView.setAdapter(
        new ArrayAdapter<Specification>(mContext, R.layout.bottomsheet_list_row, specifications));

    MyTextView tv = layout.findViewById(R.id.cancel);
    tv.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if ((bottomSheet != null) && bottomSheet.isShowing()) bottomSheet.dismiss();
          }
        });

    listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (bottomSheet != null && bottomSheet.isShowing()) bottomSheet.dismiss();

            if (selectedIndex == position) return;
            selectedIndex = position;

            selectedSpecification = specifications.get(selectedIndex);
            filterText.setText(selectedSpecification.toString());
            sections.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            onRefresh();
          }
        });

    bottomSheet = new BottomSheetDialog(mContext);
    bottomSheet.setContentView(layout);
    bottomSheet.show();
  }

  /**
   * Called by the presenter after each successful load; switches editing in the adapter and
   * redraws every row.
   */
  @Override
  public void setUpdateMode(boolean isUpdate) {
    adapter.setUpdateEnabled(isUpdate);
    adapter.notifyDataSetChanged();
  }
}
