/*
 * Registers a visitor by collecting name, mobile, address, purpose, a contact role, class section
 * and person, a camera photo and an optional document image, then uploading the images and passing
 * the form to VisitorPresenter to save. Class sections and contact users are fetched through the
 * presenter, which calls back into the VisitorView methods here to show a bottom sheet or a popup
 * menu. Choices are kept as view tags (role on contactToView, class id on classSectionView) and in
 * selectedUserId. Saving runs in a fixed order: photo upload, then the optional document upload,
 * then presenter.saveVisitor. Events stay disabled and upload progress stays visible until a
 * failure or the presenter's completion callback.
 */
package com.zennolix.fragments.visitor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Specification;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.storage.StoragePaths;
import app.image.ImageUtils;
import app.core.utils.ImageLoader;
import app.core.utils.MessageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements VisitorView so the presenter can drive this screen, and acts as the click listener
 * for the role, class, person, photo, document and save views.
 */
public class AddVisitorDetail extends BaseActivity implements VisitorView, View.OnClickListener {
    private ProgressBar loadingBar, uploadingBar;
    private LinearLayout fieldsLayout;
    private MyEditText name, mobile, address, purpose, contactPerson, cardId;
    private MyTextView contactToView, classSectionView, studentStaffView, tvPhoto, tvDocument, tvSave;
    private PopupMenu contactMenu;
    private BottomSheetDialog classSectionSheet;
    /**
     * Latest capture for each slot. It first points at the raw camera file, and onActivityResult
     * replaces it with the resized copy. It is null until a capture starts and again after
     * clearForm.
     */
    private File photoFile, documentFile;

    private VisitorPresenter presenter;

    /**
     * Id of the user picked from the contact menu; 0 means nothing picked or the "Other" entry,
     * which the presenter adds with id 0.
     */
    private int selectedUserId = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_visitor);

        // The presenter keeps this activity as its view until onDestroy detaches it.
        presenter = new VisitorPresenter(this);

        setGUI();

        // Loads class sections without opening the sheet, so a later tap on the class field can
        // show them from the repository cache.
        if (NetworkUtils.isOnline(mContext)) {
            presenter.loadClassSections(false);
        } else
            MessageUtils.showMessage(mContext, R.string.internet);
    }

    @Override
    protected void onDestroy() {
        // Detaching before super makes pending presenter callbacks see a null view and return, so
        // they do not update a destroyed activity.
        presenter.detach();
        super.onDestroy();
    }

    /**
     * Clears the field's error after 5 seconds and then gives it focus again; postDelayed runs the
     * runnable on the UI thread.
     */
    private void clearEditErrorLater(final MyEditText editText) {
        (editText).postDelayed(new Runnable() {
            public void run() {
                (editText).setError(null);
                editText.requestFocus();
            }
        }, 5000);
    }

    /**
     * Same 5 second delay as for edit fields, but focus is left where it is.
     */
    private void clearTextErrorLater(final MyTextView editText) {
        (editText).postDelayed(new Runnable() {
            public void run() {
                (editText).setError(null);
            }
        }, 5000);
    }

    public void setGUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // View elevation exists only from Lollipop on; the value is scaled through
        // sizes.scaleWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(sizes.scaleWidth(20));
        toolbar.setTitle(R.string.add_visitor);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loadingBar = findViewById(R.id.loading);
        uploadingBar = findViewById(R.id.pbUploading);
        fieldsLayout = findViewById(R.id.llFields);
        name = findViewById(R.id.name);
        mobile = findViewById(R.id.mobile);
        address = findViewById(R.id.address);
        purpose = findViewById(R.id.purpose);
        contactPerson = findViewById(R.id.contactPerson);
        cardId = findViewById(R.id.cardId);
        contactToView = findViewById(R.id.tvContactTo);
        classSectionView = findViewById(R.id.tvClassSection);
        studentStaffView = findViewById(R.id.tvStudentStaff);
        tvPhoto = findViewById(R.id.tvTakePhoto);
        tvDocument = findViewById(R.id.tvDocument);
        tvSave = findViewById(R.id.tvSave);

        // Tags start at 0 so the (int) casts in onClick and uploadDocumentAndSave never unbox
        // null, and 0 is what gets sent when nothing was picked.
        contactToView.setTag(0);
        studentStaffView.setTag(0);
        classSectionView.setTag(0);

        contactToView.setOnClickListener(this);
        classSectionView.setOnClickListener(this);
        studentStaffView.setOnClickListener(this);
        tvPhoto.setOnClickListener(this);
        tvDocument.setOnClickListener(this);
        tvSave.setOnClickListener(this);
    }

    /**
     * Both request codes capture into a new timestamped file, held in photoFile for the visitor
     * photo and in documentFile for the document, and onActivityResult reads that path back.
     * Nothing is launched when no camera app can handle the intent.
     */
    public void openCamera(boolean isPhotoSelected) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File imageDir = new File(StoragePaths.captureDir);
            imageDir.mkdirs();
            // A millisecond timestamp in the name keeps successive captures from overwriting each
            // other.
            File captureFile = new File(imageDir, "IMG_" + System.currentTimeMillis() + ".jpg");
            if (isPhotoSelected)
                photoFile = captureFile;
            else
                documentFile = captureFile;

            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                uri = FileProvider.getUriForFile(mContext, "com.zennolix.udtprovider", captureFile);
            } else
                uri = Uri.fromFile(captureFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The request code tells onActivityResult which file to process: ACTION_REQUEST_CAMERA
            // for the photo, 1111 for the document.
            startActivityForResult(takePictureIntent, isPhotoSelected ? ACTION_REQUEST_CAMERA : 1111);
        }
    }

    @Override
    public void clearForm() {
        // Called by the presenter after the server reports success; it empties the fields and
        // drops the file references, but the image files stay on disk.
        name.setText("");
        mobile.setText("");
        address.setText("");
        purpose.setText("");
        contactPerson.setText("");
        contactToView.setText("");
        classSectionView.setText("");
        studentStaffView.setText("");
        tvPhoto.setText("");

        // cardId is not reset here.
        contactToView.setTag(0);
        classSectionView.setTag(0);
        selectedUserId = 0;
        tvDocument.setText("");
        photoFile = null;
        documentFile = null;
    }

    // show hide progress and layouts
    @Override
    public void setLoading(int pbState) {
        // Any state other than VISIBLE, such as GONE or INVISIBLE, hides the bar and restores full
        // opacity.
        if (pbState == View.VISIBLE) {
            fieldsLayout.setAlpha(0.5f);
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            fieldsLayout.setAlpha(1f);
            loadingBar.setVisibility(View.GONE);
        }
    }

    // show contact menu
    @Override
    public void showContactMenu(final ArrayList<User> users) {
        // An older menu is dismissed first so repeated loads don't stack popups; the new one is
        // anchored to studentStaffView.
        if (contactMenu != null)
            contactMenu.dismiss();
        contactMenu = new PopupMenu(mContext, studentStaffView);
        // Items carry only the display name, so a selection is mapped back to a user by name.
        for (User user : users) contactMenu.getMenu().add(user.name);
        contactMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                studentStaffView.setText(item.getTitle());

                // The first user whose name equals the chosen title sets the id, so with duplicate
                // names the earliest one is used; if nothing matches, selectedUserId keeps its old
                // value.
                for (User user : users) {
                    if (user.name.equals(item.getTitle())) {
                        selectedUserId = user.id;
                        break;
                    }
                }

                // The presenter's "Other" entry shows the free-text contact person field; picking
                // a real user hides it again.
                if (studentStaffView.getText().toString().equals("Other")) {
                    contactPerson.setVisibility(View.VISIBLE);
                    contactPerson.requestFocus();
                } else
                    contactPerson.setVisibility(View.GONE);
                return true;
            }
        });
        contactMenu.show();
    }

    // bottom sheet for class selection
    @Override
    public void showClassSectionSheet(final ArrayList<Specification> specifications) {
        // Returns early while a sheet is already open, so repeated taps don't stack dialogs.
        if (classSectionSheet != null && classSectionSheet.isShowing())
            return;

        View sheetView = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = sheetView.findViewById(R.id.mBottomList);
        ArrayList<Specification> listToUse = specifications;

        // For any role except student, an "all class" entry with id 0 is put in front of a new
        // list, and the repository list is left unchanged. For example, with 3 sections a
        // non-student sees 4 rows, and position 0 gives id 0.
        if (!contactToView.getText().toString().equals(getString(R.string.student))) {
            listToUse = new ArrayList<>();
            Specification spec = new Specification();
            spec.id = 0;
            spec.name = getString(R.string.all_class);
            listToUse.add(spec);
            listToUse.addAll(specifications);
        }
        // Each row's text comes from Specification.toString(), as ArrayAdapter uses for plain list
        // items.
        ArrayAdapter<Specification> arrayAdapter = new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, listToUse);
        listView.setAdapter(arrayAdapter);
        MyTextView cancel = sheetView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (classSectionSheet != null && classSectionSheet.isShowing())
                    classSectionSheet.dismiss();
            }
        });
        // Effectively final copy so the anonymous listener can read the list it was shown.
        final ArrayList<Specification> finalListToUse = listToUse;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (classSectionSheet != null && classSectionSheet.isShowing())
                    classSectionSheet.dismiss();
                // If reading the row throws, the error is only logged and the previous class
                // choice stays.
                try {
                    Specification sectionToUse = finalListToUse.get(position);
                    classSectionView.setText(sectionToUse.name);
                    // This tag is the class section id that later goes to loadUserList and
                    // saveVisitor.
                    classSectionView.setTag(sectionToUse.id);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        classSectionSheet = new BottomSheetDialog(mContext);
        classSectionSheet.setContentView(sheetView);
        classSectionSheet.show();
    }

    // show uploading progress
    @Override
    public void showUploadProgress(int pbState) {
        // Dims the save button and the fields during uploads; any other state restores both.
        if (pbState == View.VISIBLE) {
            tvSave.setAlpha(0.8f);
            fieldsLayout.setAlpha(0.5f);
            uploadingBar.setVisibility(View.VISIBLE);
        } else {
            tvSave.setAlpha(1f);
            fieldsLayout.setAlpha(1f);
            uploadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture is processed; after a cancel, photoFile still names the new
        // path, and save checks it with exists().
        if (requestCode == ACTION_REQUEST_CAMERA && resultCode == AppCompatActivity.RESULT_OK) {
            // Target size of the decoded image
            int targetW = 600;
            int targetH = 600;

            // Decodes the capture scaled toward 600x600, then passes it through correctOrientation
            // together with the original file's path.
            Bitmap rotatedBitmap = ImageLoader.correctOrientation(photoFile.getAbsolutePath(),
                    ImageUtils.decodeScaledBitmap(photoFile, targetW, targetH));

            File imageDir = new File(StoragePaths.captureDir);
            imageDir.mkdirs();

            // The new name is the user's name with spaces turned into underscores plus a
            // millisecond timestamp; for example, "A B" gives A_B_<millis>.jpg.
            File finalFile = new File(imageDir, userInfo.getName().replace(" ", "_") + "_" + System.currentTimeMillis() + ".jpg");
            // Saved as JPEG at quality 85. Only after a successful save is the raw capture deleted
            // and replaced; otherwise the raw file stays in use.
            if (ImageUtils.saveBitmapWithQuality(rotatedBitmap, finalFile, 85)) {
                if (photoFile != null && photoFile.exists())
                    photoFile.delete();
                photoFile = finalFile;
                tvPhoto.setText(finalFile.getName());
            }
        } else if (requestCode == 1111 && resultCode == AppCompatActivity.RESULT_OK) {
            // Target size of the decoded image
            int targetW = 600;
            int targetH = 600;

            // Same decode, rotate, save and replace steps as the photo branch, applied to
            // documentFile and tvDocument.
            Bitmap rotatedBitmap = ImageLoader.correctOrientation(documentFile.getAbsolutePath(),
                    ImageUtils.decodeScaledBitmap(documentFile, targetW, targetH));

            File imageDir = new File(StoragePaths.captureDir);
            imageDir.mkdirs();

            File finalFile = new File(imageDir, userInfo.getName().replace(" ", "_") + "_" + System.currentTimeMillis() + ".jpg");
            if (ImageUtils.saveBitmapWithQuality(rotatedBitmap, finalFile, 85)) {
                if (documentFile != null && documentFile.exists())
                    documentFile.delete();
                documentFile = finalFile;
                tvDocument.setText(finalFile.getName());
            }
        }
    }

    // uploads the document if there is one, then saves the visitor
    private void uploadDocumentAndSave(final String uploadedPhotoUrl) {
        // if we have document file then upload it too
        if (documentFile != null && documentFile.exists()) {
            // Runs only after the photo upload has succeeded; the string result becomes the
            // documents value, and without a document an empty string is sent instead.
            ApiRequest.uploadToS3(mContext, documentFile, true, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean isSuccess, Object postResult) {
                    if (isSuccess) {
                        // The typed contactPerson is sent when it is visible (Official role or
                        // "Other" picked); otherwise the chosen name in studentStaffView is sent.
                        presenter.saveVisitor(name.getText().toString().trim(),
                                mobile.getText().toString(), address.getText().toString(), purpose.getText().toString(),
                                (int) contactToView.getTag(), selectedUserId, contactPerson.getVisibility() == View.VISIBLE ? contactPerson : studentStaffView,
                                uploadedPhotoUrl, (String) postResult, (int) classSectionView.getTag(), cardId.getText().toString());
                    } else {
                        // The UI is unlocked here because saveVisitor, whose completion callback
                        // would do it, is never reached.
                        enableEvents();
                        showUploadProgress(View.GONE);
                        MessageUtils.showMessage(mContext, R.string.data_saving_failed);
                    }
                }
            });
        } else
            presenter.saveVisitor(name.getText().toString().trim(),
                    mobile.getText().toString(), address.getText().toString(), purpose.getText().toString(),
                    (int) contactToView.getTag(), selectedUserId, contactPerson.getVisibility() == View.VISIBLE ? contactPerson : studentStaffView,
                    uploadedPhotoUrl, "", (int) classSectionView.getTag(), cardId.getText().toString());
    }

    // handle click
    @Override
    public void onClick(View view) {
        // Blocks the tapped view for 150 ms to absorb double taps; the switch below still runs for
        // this tap.
        view.setClickable(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, 150);
        switch (view.getId()) {
            case R.id.tvContactTo:
                if (contactMenu != null)
                    contactMenu.dismiss();
                contactMenu = new PopupMenu(mContext, view, Gravity.BOTTOM);
                contactMenu.getMenu().add(getString(R.string.student));
                contactMenu.getMenu().add("Staff");
                contactMenu.getMenu().add("Official");
                contactMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Changing the role clears the person choice and the typed contact, and
                        // shows both pickers again before the branch below adjusts them.
                        studentStaffView.setTag(0);
                        selectedUserId = 0;
                        studentStaffView.setText("");
                        studentStaffView.setAlpha(1);
                        contactPerson.setText("");
                        contactPerson.setVisibility(View.GONE);
                        studentStaffView.setVisibility(View.VISIBLE);
                        classSectionView.setVisibility(View.VISIBLE);
                        contactToView.setText(item.getTitle());
                        if (item.getTitle().equals(getString(R.string.student))) {
                            studentStaffView.setHint(getString(R.string.select_student));
                            // This role tag (6, 16 or -16) is passed to loadUserList and sent as
                            // to_role_id.
                            contactToView.setTag(6);
                        } else if (item.getTitle().equals("Staff")) {
                            studentStaffView.setHint("Select Staff");
                            contactToView.setTag(16);
                        } else {
                            // Official hides the person and class pickers and asks for a typed
                            // contact person instead.
                            studentStaffView.setVisibility(View.GONE);
                            classSectionView.setVisibility(View.GONE);
                            contactPerson.setVisibility(View.VISIBLE);
                            contactPerson.requestFocus();
                            contactToView.setTag(-16);
                        }
                        return true;
                    }
                });
                contactMenu.show();
                break;
            case R.id.tvClassSection:
                // A length under 2 counts empty or one-character text as no role chosen.
                if (contactToView.length() < 2) {
                    contactToView.setError(getString(R.string.contact_to_required));
                    clearTextErrorLater(contactToView);
                } else if (NetworkUtils.isOnline(mContext))
                    presenter.loadClassSections(true);
                else
                    MessageUtils.showMessage(mContext, R.string.internet);
                break;
            case R.id.tvStudentStaff:
                // The person list needs both a role and a class, because loadUserList sends both
                // tags.
                if (contactToView.length() < 2) {
                    contactToView.setError(getString(R.string.contact_to_required));
                    clearTextErrorLater(contactToView);
                } else if (classSectionView.length() < 2) {
                    classSectionView.setError(getString(R.string.class_section_required));
                    clearTextErrorLater(classSectionView);
                } else if (NetworkUtils.isOnline(mContext))
                    presenter.loadUserList((int) contactToView.getTag(), (int) classSectionView.getTag());
                else
                    MessageUtils.showMessage(mContext, R.string.internet);
                break;
            case R.id.tvTakePhoto:
                // A true return opens the camera at once; otherwise the callback opens it only if
                // permission is granted.
                if (checkCameraWithWritePermissions(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onResult(boolean isGranted) {
                        if (isGranted)
                            openCamera(true);
                    }
                }))
                    openCamera(true);
                break;
            case R.id.tvDocument:
                if (checkCameraWithWritePermissions(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onResult(boolean isGranted) {
                        if (isGranted)
                            openCamera(false);
                    }
                }))
                    openCamera(false);
                break;
            case R.id.tvSave:
                // The checks run in order and stop at the first failure, showing a single error
                // that clears after 5 seconds.
                if (name.length() < 1 || name.getText().toString().trim().length() < 1) {
                    name.setError("Visitor name required");
                    clearEditErrorLater(name);
                } else if (mobile.length() != 10) {
                    mobile.setError("Mobile No not valid");
                    clearEditErrorLater(mobile);
                } else if (address.length() < 1 || address.getText().toString().trim().length() < 1) {
                    address.setError("Address required");
                    clearEditErrorLater(address);
                } else if (!contactToView.getText().toString().equals("Official") && (studentStaffView.length() < 1 || studentStaffView.getText().toString().trim().length() < 1)) {
                    studentStaffView.setError("Please Select Staff/Student person");
                    clearTextErrorLater(studentStaffView);
                } else {
                    // A typed contact person is required when the person is "Other" or the role is
                    // Official.
                    if ((studentStaffView.getText().toString().trim().equals("Other") || contactToView.getText().toString().equals("Official")) && (contactPerson.length() < 1 || contactPerson.getText().toString().trim().length() < 1)) {
                        contactPerson.setError("Please enter contact person name");
                        clearEditErrorLater(contactPerson);
                    } else if (purpose.length() < 1 || purpose.getText().toString().trim().length() < 1) {
                        purpose.setError("Visiting purpose required");
                        clearEditErrorLater(purpose);
                    } else if (photoFile == null || !photoFile.exists()) {
                        tvPhoto.setError("Visitor's Photo required");
                        clearTextErrorLater(tvPhoto);
                    } else if (NetworkUtils.isOnline(mContext)) {
                        // Events stay disabled until an upload fails or the presenter's completion
                        // callback re-enables them.
                        disableEvents();
                        showUploadProgress(View.VISIBLE);
                        // The photo is uploaded first, and its string result is passed on as the
                        // photo URL.
                        ApiRequest.uploadToS3(mContext, photoFile, true, new ApiRequest.ApiRequestListener() {
                            @Override
                            public void result(boolean isSuccess, Object postResult) {
                                if (isSuccess)
                                    uploadDocumentAndSave((String) postResult);
                                else {
                                    enableEvents();
                                    showUploadProgress(View.GONE);
                                    MessageUtils.showMessage(mContext, R.string.data_saving_failed);
                                }
                            }
                        });
                    } else
                        MessageUtils.showMessage(mContext, R.string.internet);
                }
                break;
        }
    }

    @Override
    public BaseActivity getBaseActivity() {
        // Lets the presenter reach the base activity's event locking, userInfo and context.
        return this;
    }
}
