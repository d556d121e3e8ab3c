/*
 * Turns each entry of the host's almanac list into a RecyclerView row. Event rows show a day
 * circle, a month-year label and up to five media thumbnails. Activity rows show a title, an HTML
 * body with an attachment marker, a tinted letter circle, a date, and edit, delete and approval
 * controls. getItemViewType and onCreateViewHolder pick the layout, and onBindViewHolder fills it,
 * reading the entry from host.getAlmanacList() on each call. Links in a body go to openAttachment,
 * deletion runs through DeleteClickListener and the listeners it chains, and approval runs through
 * showApprovalDialog to the ApprovalListener given at construction.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zennolix.CEOLogin.approvals.mvp.ApprovalListener;
import com.zennolix.R;
import com.zennolix.activities.creation.AddMoreImage;
import com.zennolix.activities.show_images.ShowAttachments;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;
import com.zennolix.pdf.PDFViewer;
import com.zennolix.player.AudioPlayer;
import com.zennolix.player.AudioPlayerDialog;
import com.zennolix.player.PlayerActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.fenrotra.activity.presenter.AlmanacView;
import app.core.utils.ViewUtils;
import app.core.utils.Logger;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Binds the host's almanac list into two row kinds: entries with type 6 become event rows
 * (view type 1) and everything else becomes activity rows (view type 2). The list is read from the
 * host on every call, so the adapter keeps no copy of it.
 */
public class AlmanacAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies the list, the screen used to open dialogs and activities, and the detail and
     * empty-state callbacks; it is package-private because the delete listeners in this package
     * read it through the adapter.
     */
    AlmanacView host;
    /**
     * When true, every activity row shows its delete icon, and DeleteClickListener allows deletion
     * whatever the entry's own isDelete value; it is package-private so that listener can read it.
     */
    boolean deletable;
    /**
     * Only rows bound after a change pick up the new value, since the edit icon's visibility is
     * set in onBindViewHolder.
     */
    private boolean editable;
    /**
     * Shared by all binds rather than tied to position, so a row's circle colour depends on how
     * many activity rows were bound before it, and rebinding the same row after scrolling can give
     * it a different colour.
     */
    private int tintIndex = 0;
    /**
     * Null with the one-argument constructor, which keeps the approve and reject row hidden on
     * every activity row.
     */
    private ApprovalListener approvalListener;
    /**
     * Both colours are resolved only in the two-argument constructor and stay 0 otherwise; they
     * are used only when approvalListener is set.
     */
    private int rejectColor;
    private int approveColor;

    /**
     * Builds an adapter with no approval listener, so approval controls are never shown.
     */
    public AlmanacAdapter2(AlmanacView host) {
        this.host = host;
    }

    /**
     * Resolves the reject and approve colours at construction, so host.getHomeScreen() must
     * already return a usable screen when this runs.
     */
    public AlmanacAdapter2(AlmanacView host, ApprovalListener approvalListener) {
        this.host = host;
        this.approvalListener = approvalListener;
        this.rejectColor = ContextCompat.getColor(host.getHomeScreen(), R.color.absent);
        this.approveColor = ContextCompat.getColor(host.getHomeScreen(), R.color.present);
    }

    /**
     * Opens a dialog that cannot be cancelled by tapping outside, with an optional reason of up to
     * 250 characters. The positive button sends status 1 to approve or 2 to reject, with the
     * reason, the row's progress bar and the position captured at bind time, to the approval
     * listener. The negative button sends nothing.
     */
    private void showApprovalDialog(final ProgressBar progressBar, final int position, final boolean approve) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(host.getHomeScreen());
        builder.cancelable(false);
        builder.inputRange(0, 250);
        builder.inputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // The true argument allows an empty reason; the callback is left empty because the text is
        // read from the edit field in onPositive instead.
        builder.input("Enter reason", "", true, new
                MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                    }
                });

        builder.negativeText(R.string.cancel);
        builder.positiveText(approve ? R.string.approve : R.string.reject);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                EditText rollNo = dialog.getInputEditText();
                Logger.log(rollNo.getText().toString());
                if (approve) {
                    // An empty field sends an empty string as the reason.
                    approvalListener.updateApprovalStatus(progressBar, position, 1, rollNo.length() < 1 ? "" : rollNo.getText().toString());
                } else {
                    approvalListener.updateApprovalStatus(progressBar, position, 2, rollNo.length() < 1 ? "" : rollNo.getText().toString());
                }
            }
        });

        builder.show();
    }

    /**
     * Parses a year-month-day date and returns its two-digit day, so a date whose day is 4 gives
     * 04. Empty or unparsable input gives an empty string, leaving the day circle blank.
     */
    private String formatDay(String date) {
        try {
            if (TextUtils.isEmpty(date)) return "";
            Date orderDefaultFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date);
            return new SimpleDateFormat("dd", Locale.ENGLISH).format(orderDefaultFormat);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the same parsing as formatDay but returns the short English month name and the year
     * joined by a hyphen, following the MMM-yyyy pattern. Empty or unparsable input gives an empty
     * string.
     */
    private String formatMonthYear(String date) {
        try {
            if (TextUtils.isEmpty(date)) return "";
            Date orderDefaultFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date);
            return new SimpleDateFormat("MMM-yyyy", Locale.ENGLISH).format(orderDefaultFormat);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Converts a timestamp in yyyy-MM-dd HH:mm:ss form to the day, the full English month name,
     * the year and a 12-hour time with an AM or PM marker. Empty or unparsable input gives an
     * empty string, which onBindViewHolder uses to hide the date line.
     */
    public static String formatDateTime(String dateTime) {
        try {
            if (TextUtils.isEmpty(dateTime)) return "";
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime);
            return new SimpleDateFormat("dd MMMM yyyy hh:mm a", Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The first matching check wins, so AudioPlayerDialog only gets URLs that
     * AudioPlayer.isSupportedUrl rejects. Returns false when no viewer matches.
     */
    private boolean openAttachment(TextView view, String url) {
        if (AudioPlayer.isSupportedUrl(url)) {
            AudioPlayer.play(host.getHomeScreen(), url);
            return true;
        }
        if (PlayerActivity.isSupportedVideo(url)) {
            PlayerActivity.launchWithPath(host.getHomeScreen(), url);
            return true;
        }
        if (AudioPlayerDialog.isAudioFile(url)) {
            new AudioPlayerDialog(host.getHomeScreen(), url).show();
            return true;
        }
        if (PDFViewer.isPdfName(url)) {
            PDFViewer.launchWithUrl(host.getHomeScreen(), url);
            return true;
        }
        // A false result tells the link movement method that the click was not handled, leaving
        // the link to its default handling.
        return false;
    }

    // Cycles the indicator circle through ten tint colours.
    private void applyTint(AlmanacViewHolder holder, Context context) {
        // Wraps the shared counter back to 0 after ten uses, so the colour sequence repeats every
        // ten activity rows bound.
        if (tintIndex == 10) tintIndex = 0;
        ColorStateList list;
        if (tintIndex == 0)
            list = ContextCompat.getColorStateList(context, R.color.colorPrimary);
        else if (tintIndex == 1) list = ContextCompat.getColorStateList(context, R.color.orange);
        else if (tintIndex == 2)
            list = ContextCompat.getColorStateList(context, android.R.color.holo_blue_dark);
        else if (tintIndex == 3)
            list = ContextCompat.getColorStateList(context, android.R.color.holo_green_light);
        else if (tintIndex == 4)
            list = ContextCompat.getColorStateList(context, android.R.color.holo_orange_light);
        else if (tintIndex == 5)
            list = ContextCompat.getColorStateList(context, android.R.color.holo_blue_bright);
        else if (tintIndex == 6)
            list = ContextCompat.getColorStateList(context, android.R.color.holo_orange_dark);
        else if (tintIndex == 7)
            list = ContextCompat.getColorStateList(context, android.R.color.holo_green_dark);
        else if (tintIndex == 8)
            list = ContextCompat.getColorStateList(context, android.R.color.holo_purple);
        else if (tintIndex == 9)
            list = ContextCompat.getColorStateList(context, R.color.present);
        else list = ContextCompat.getColorStateList(context, R.color.absent);

        holder.circleView.setSupportBackgroundTintList(list);

        // Advances after each use so the next activity row bound gets the next colour.
        tintIndex++;
    }

    /**
     * Makes the slot visible and loads the image circle-cropped at the view's current size. Type 1
     * and type 3 use the thumbnail URL first and fall back to the file URL, with type 3 decoding
     * the file as a bitmap. Any other type shows the attachment icon.
     */
    private void loadMedia(ImageView imageView, LogMedia media) {
        imageView.setVisibility(View.VISIBLE);
        if (media.type == 1) {
            if (TextUtils.isEmpty(media.getThumbnailUrl())) {
                // With both URLs empty, the method returns with the slot visible and any image a
                // recycled view already held still shown.
                if (TextUtils.isEmpty(media.getFileUrl())) return;
                Glide.with(imageView)
                        .load(media.getFileUrl())
                        .apply(new RequestOptions().centerCrop().circleCrop().override(imageView.getWidth(), imageView.getHeight()))
                        .into(imageView);
            } else {
                Glide.with(imageView)
                        .load(media.getThumbnailUrl())
                        .apply(new RequestOptions().centerCrop().circleCrop().placeholder(R.drawable.attachment).override(imageView.getWidth(), imageView.getHeight()))
                        .into(imageView);
            }
        } else if (media.type == 3) {
            if (!TextUtils.isEmpty(media.getThumbnailUrl())) {
                Glide.with(imageView)
                        .load(media.getThumbnailUrl())
                        .apply(new RequestOptions().centerCrop().circleCrop().placeholder(R.drawable.attachment).override(imageView.getWidth(), imageView.getHeight()))
                        .into(imageView);
            } else if (!TextUtils.isEmpty(media.getFileUrl())) {
                // asBitmap asks Glide for a single still bitmap from the file URL rather than a
                // general drawable.
                Glide.with(imageView)
                        .asBitmap()
                        .load(media.getFileUrl())
                        .apply(new RequestOptions().centerCrop().circleCrop().placeholder(R.drawable.attachment).override(imageView.getWidth(), imageView.getHeight()))
                        .into(imageView);
            }
        } else imageView.setImageResource(R.drawable.attachment);
    }

    /**
     * Only rows bound afterwards reflect the change; rows already on screen keep their icon state
     * until rebound.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Read by onBindViewHolder for the icon and by DeleteClickListener for the permission check,
     * so a change affects taps on rows already shown before they are rebound.
     */
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    @Override
    public int getItemCount() {
        // A null host gives an empty list, so the adapter can exist before its data does.
        if (host == null) return 0;
        return host.getAlmanacList().size();
    }

    @Override
    public int getItemViewType(int position) {
        Almanac almanac = host.getAlmanacList().get(position);
        // The same type 6 test is used in onBindViewHolder to choose the holder cast, so the
        // two must stay in step.
        return almanac.type == 6 ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Matches the null guard in getItemCount.
        if (host == null) return;

        // Kept final so the click listeners below act on this entry, while the position they use
        // stays the one from this bind.
        final Almanac almanac = host.getAlmanacList().get(position);

        if (almanac.type == 6) {
            EventViewHolder viewHolder = (EventViewHolder) holder;
            viewHolder.titleText.setText(almanac.description);
            viewHolder.dateText.setText(almanac.eventStartDate);
            viewHolder.dayText.setText(formatDay(almanac.eventDate));
            viewHolder.monthText.setText(formatMonthYear(almanac.eventDate));
            // Alternates the background by position, so position 0 is white, 1 is the light grey,
            // 2 is white again.
            viewHolder.itemView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.parseColor("#FFF9F9F9"));
            // The day circle is tinted with the entry's own colour value.
            ViewUtils.setBackground(viewHolder.dayText, ViewUtils.createTintedDrawable(R.drawable.circle, almanac.color, viewHolder.itemView.getContext()));

            if (almanac.getMedia().size() > 0) {
                viewHolder.imageRow.setVisibility(View.VISIBLE);

                // All five slots are hidden first so a recycled holder never keeps images from an
                // earlier entry; loadMedia makes each slot it fills visible again.
                viewHolder.image1.setVisibility(View.GONE);
                viewHolder.image2.setVisibility(View.GONE);
                viewHolder.image3.setVisibility(View.GONE);
                viewHolder.image4.setVisibility(View.GONE);
                viewHolder.image5.setVisibility(View.GONE);

                // Only the first five media items get a slot, so with seven items the last two are
                // not shown. Smaller counts fill slots from image1 onward, so three items fill
                // image1 to image3.
                if (almanac.getMedia().size() >= 5) {
                    loadMedia(viewHolder.image1, almanac.getMedia().get(0));
                    loadMedia(viewHolder.image2, almanac.getMedia().get(1));
                    loadMedia(viewHolder.image3, almanac.getMedia().get(2));
                    loadMedia(viewHolder.image4, almanac.getMedia().get(3));
                    loadMedia(viewHolder.image5, almanac.getMedia().get(4));
                } else if (almanac.getMedia().size() == 4) {
                    loadMedia(viewHolder.image1, almanac.getMedia().get(0));
                    loadMedia(viewHolder.image2, almanac.getMedia().get(1));
                    loadMedia(viewHolder.image3, almanac.getMedia().get(2));
                    loadMedia(viewHolder.image4, almanac.getMedia().get(3));
                    viewHolder.image5.setVisibility(View.GONE);
                } else if (almanac.getMedia().size() == 3) {
                    loadMedia(viewHolder.image1, almanac.getMedia().get(0));
                    loadMedia(viewHolder.image2, almanac.getMedia().get(1));
                    loadMedia(viewHolder.image3, almanac.getMedia().get(2));
                    viewHolder.image4.setVisibility(View.GONE);
                    viewHolder.image5.setVisibility(View.GONE);
                } else if (almanac.getMedia().size() == 2) {
                    loadMedia(viewHolder.image1, almanac.getMedia().get(0));
                    loadMedia(viewHolder.image2, almanac.getMedia().get(1));
                    viewHolder.image3.setVisibility(View.GONE);
                    viewHolder.image4.setVisibility(View.GONE);
                    viewHolder.image5.setVisibility(View.GONE);
                } else {
                    loadMedia(viewHolder.image1, almanac.getMedia().get(0));
                    viewHolder.image2.setVisibility(View.GONE);
                    viewHolder.image3.setVisibility(View.GONE);
                    viewHolder.image4.setVisibility(View.GONE);
                    viewHolder.image5.setVisibility(View.GONE);
                }
            } else {
                viewHolder.imageRow.setVisibility(View.GONE);
            }

            // A tap opens ShowAttachments with the entry's images only when the entry has media;
            // otherwise it does nothing.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (almanac.getMedia().size() > 0) {
                        host.getHomeScreen().startActivity(new Intent(host.getHomeScreen(), ShowAttachments.class).putExtra("images", almanac.images));
                    }
                }
            });
        } else {
            AlmanacViewHolder viewHolder = (AlmanacViewHolder) holder;
            String htmlString = "";
            // With a title, the title is shown and the description becomes the HTML body, with
            // each newline turned into a br tag. With no title but a description, the description
            // becomes the title and the body is the category and poster line.
            if (!TextUtils.isEmpty(almanac.title)) {
                viewHolder.titleView.setText(almanac.title);
                if (!TextUtils.isEmpty(almanac.getDescription()))
                    htmlString = almanac.getDescription().replaceAll("\n", "<br>");
            } else {
                if (!TextUtils.isEmpty(almanac.getDescription())) {
                    viewHolder.titleView.setText(almanac.getDescription());
                    htmlString = almanac.getCategory() + " posted by " + almanac.getPostedBy();
                } else {
                    if (!TextUtils.isEmpty(almanac.getDescription()))
                        htmlString = almanac.getDescription().replaceAll("\n", "<br>");
                    // Here both title and description are empty. Role IDs 4 and 5 get only the
                    // category and poster. Other roles also get the upper-cased class name and
                    // section when className is set and is not the text null, so className ten and
                    // sectionName B add for TEN-B.
                    if (host.getHomeScreen().userInfo.getRoleId() == 4
                            || host.getHomeScreen().userInfo.getRoleId() == 5) {
                        viewHolder.titleView.setText(almanac.getCategory() + " posted by " + almanac.getPostedBy());
                    } else {
                        if (!TextUtils.isEmpty(almanac.className) && !almanac.className.equalsIgnoreCase("null"))
                            viewHolder.titleView.setText(almanac.getCategory() + " posted by " + almanac.getPostedBy() + " for " +
                                    almanac.className.toUpperCase() + "-" +
                                    almanac.sectionName
                            );
                        else
                            viewHolder.titleView.setText(almanac.getCategory() + " posted by " + almanac.getPostedBy());
                    }
                }
            }

            Spanned htmlText;
            // FROM_HTML_MODE_COMPACT exists only from API 24 (N); older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                htmlText = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT);
            } else {
                htmlText = Html.fromHtml(htmlString);
            }
            // With media, three spaces are appended and an attachment icon span is placed over
            // them, followed by the count text.
            if (almanac.getMedia().size() > 0) {
                // The count comes from images, while the branch itself is chosen from getMedia().
                int attachCount = almanac.images.size();
                SpannableStringBuilder spanable = new SpannableStringBuilder(htmlText);
                // The newline is added only when there is a body, so an empty body starts directly
                // with the icon.
                if (htmlString.length() > 0) spanable.append("\n");
                spanable.append("   ");

                Drawable drawable = ContextCompat.getDrawable(viewHolder.titleView.getContext(), R.drawable.attachment);
                // ImageSpan draws using the drawable's bounds, so they are set to its intrinsic
                // size first.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);

                // The span covers exactly the three spaces just appended. For a parsed body of
                // length 10, the newline brings the length to 11 and the spaces to 14, so the span
                // runs from 11 to 14.
                spanable.setSpan(imageSpan, spanable.length() - 3, spanable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // Uses the singular only for a single attachment, giving 1 Attachment but 3
                // Attachments.
                spanable.append(attachCount + (attachCount > 1 ? " Attachments" : " Attachment"));
                viewHolder.subTitleView.setText(spanable);
            } else {
                viewHolder.subTitleView.setText(htmlText);
            }

            // 15 is Linkify.ALL, so web URLs, email addresses, phone numbers and map addresses all
            // become links. This runs after setText, so it works on the text just set.
            BetterLinkMovementMethod linkFinder = BetterLinkMovementMethod.linkify(15, viewHolder.subTitleView);
            // Each tapped link's URL is passed to openAttachment, whose result tells the movement
            // method whether the tap was handled.
            linkFinder.setOnLinkClickListener((view, string) -> openAttachment(view, string));
            // Returning false leaves long presses unconsumed.
            linkFinder.setOnLinkLongClickListener((view, string) -> {
                return false;
            });
            viewHolder.agoView.setText(almanac.getTimeAgo());
            // Shows the category's first character, so getCategory() must return a non-empty
            // string here.
            viewHolder.circleView.setText(almanac.getCategory().charAt(0) + "");

            Context context = viewHolder.titleView.getContext();

            // Read status 0 gets the darker grey; any other value gets the lighter grey.
            viewHolder.titleView.setTextColor(ContextCompat.getColor(context, almanac.getReadStatus() == 0 ? R.color.dark_gray : R.color.gray_767676));

            applyTint(viewHolder, context);

            // formatDateTime returns an empty string for an empty or unparsable createdAt, and the
            // date line is then hidden.
            String showdate = formatDateTime(almanac.createdAt);
            if (TextUtils.isEmpty(showdate)) viewHolder.dateView.setVisibility(View.GONE);
            else {
                viewHolder.dateView.setVisibility(View.VISIBLE);
                viewHolder.dateView.setText(showdate);
            }

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.callActivityDetail(almanac);
                }
            });

            // The delete icon shows when the adapter is deletable, or when the entry's isDelete is
            // 1 and the user's role ID is not 5. Resetting the translation undoes the slide-out
            // that the delete animation can leave on a recycled holder.
            if (deletable || (almanac.isDelete == 1 && host.getHomeScreen().userInfo.getRoleId() != 5)) {
                viewHolder.itemView.setTranslationX(0);
                viewHolder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.deleteIcon.setVisibility(View.GONE);
            }

            if (editable) {
                viewHolder.editIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.editIcon.setVisibility(View.GONE);
            }

            // A new listener is made on each bind so that it holds this entry, holder and
            // position. The delete chain later removes that index from the host list.
            viewHolder.deleteIcon.setOnClickListener(new DeleteClickListener(this, almanac, context, viewHolder, position));

            viewHolder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dims the icon briefly, then blocks further taps for 200 ms so that a quick
                    // double tap does not open the editor twice.
                    view.setAlpha(.5f);
                    view.animate().alpha(1f).setDuration(70).start();
                    view.setClickable(false);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setClickable(true);
                        }
                    }, 200);

                    // Opens AddMoreImage with request code 2000, so the result is delivered to the
                    // host screen's activity and not to this adapter.
                    host.getHomeScreen().startActivityForResult(new Intent(host.getHomeScreen(), AddMoreImage.class)
                            .putExtra("images", almanac.images)
                            .putExtra("description", almanac.description)
                            .putExtra("log_id", almanac.logId)
                            , 2000);
                }
            });

            // The row needs a listener and a status of 1, 2 or 3. Status 2 shows only a plain
            // Rejected label in the reject colour, status 1 shows only an Approved label in the
            // approve colour, and status 3 shows both as buttons filled with those colours.
            if (approvalListener != null && (almanac.approvalStatus == 1 ||
                    almanac.approvalStatus == 2 || almanac.approvalStatus == 3)) {
                viewHolder.approveRejectRow.setVisibility(View.VISIBLE);
                if (almanac.approvalStatus == 2) {
                    viewHolder.rejectView.setVisibility(View.VISIBLE);
                    viewHolder.approveView.setVisibility(View.GONE);
                    viewHolder.rejectView.setText("Rejected");
                    viewHolder.rejectView.setTextColor(rejectColor);
                    viewHolder.rejectView.setBackgroundColor(Color.TRANSPARENT);
                } else if (almanac.approvalStatus == 1) {
                    viewHolder.rejectView.setVisibility(View.GONE);
                    viewHolder.approveView.setVisibility(View.VISIBLE);
                    viewHolder.approveView.setText("Approved");
                    viewHolder.approveView.setTextColor(approveColor);
                    viewHolder.approveView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    viewHolder.rejectView.setVisibility(View.VISIBLE);
                    viewHolder.approveView.setVisibility(View.VISIBLE);
                    viewHolder.rejectView.setText(R.string.reject);
                    viewHolder.rejectView.setTextColor(Color.WHITE);
                    viewHolder.rejectView.setBackgroundColor(rejectColor);
                    viewHolder.approveView.setText(R.string.approve);
                    viewHolder.approveView.setTextColor(Color.WHITE);
                    viewHolder.approveView.setBackgroundColor(approveColor);
                }
                // Only status 3 opens the dialog; on other statuses the tap does nothing.
                viewHolder.approveView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (almanac.approvalStatus == 3) {
                            view.setClickable(false);
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view.setClickable(true);
                                }
                            }, 150);

                            showApprovalDialog(viewHolder.progressBar, position, true);
                        }
                    }
                });

                viewHolder.rejectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike approve, taps are blocked for 150 ms before the status is
                        // checked, so this happens for any status.
                        view.setClickable(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setClickable(true);
                            }
                        }, 150);

                        if (almanac.approvalStatus == 3) {
                            showApprovalDialog(viewHolder.progressBar, position, false);
                        }
                    }
                });
            } else {
                viewHolder.approveRejectRow.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 comes from getItemViewType for type 6.
        if (viewType == 1) {
            // Inflated with the parent for its layout params but not attached, since RecyclerView
            // adds rows itself.
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mevent_items_row, parent, false);
            return new EventViewHolder(rootView);
        } else {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.malmanac_items_row, parent, false);
            return new AlmanacViewHolder(rootView);
        }
    }

    /**
     * Holds the activity-row views, found once per holder. The progress bar is shown by the delete
     * chain and passed to the approval listener.
     */
    public static class AlmanacViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        MyTextView titleView, subTitleView, agoView, circleView, dateView, approveView, rejectView;
        ImageView deleteIcon, editIcon;
        public ProgressBar progressBar;
        LinearLayout approveRejectRow;

        public AlmanacViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            titleView = itemView.findViewById(R.id.title);
            subTitleView = itemView.findViewById(R.id.subTitle);
            agoView = itemView.findViewById(R.id.ago);
            circleView = itemView.findViewById(R.id.indiCircle);
            dateView = itemView.findViewById(R.id.date);
            deleteIcon = itemView.findViewById(R.id.ivDelete);
            editIcon = itemView.findViewById(R.id.ivEdit);
            progressBar = itemView.findViewById(R.id.mProgressBar);
            approveView = itemView.findViewById(R.id.tvApprove);
            approveRejectRow = itemView.findViewById(R.id.llApproveReject);
            rejectView = itemView.findViewById(R.id.tvReject);
            // One tinted circle drawable is used as the background of both the delete and edit
            // icons.
            Drawable drawable = ViewUtils.getTintedDrawable(itemView.getContext(), R.drawable.circle, R.color.orange);
            ViewUtils.setBackground(deleteIcon, drawable);
            ViewUtils.setBackground(editIcon, drawable);
        }
    }

    /**
     * Holds the event-row views; all five thumbnail slots get the same light grey tinted circle as
     * their background.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {

        private MyTextView dayText, monthText, titleText, dateText;
        private LinearLayout imageRow;
        private ImageView image1, image2, image3, image4, image5;

        public EventViewHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.tvDayInMonth);
            monthText = itemView.findViewById(R.id.tvMonth);
            titleText = itemView.findViewById(R.id.tvTitle);
            MyTextView agoText = itemView.findViewById(R.id.tvAgo);
            dateText = itemView.findViewById(R.id.tvDate);
            MyTextView attachmentCount = itemView.findViewById(R.id.tvAttachment);
            imageRow = itemView.findViewById(R.id.llImg);
            image1 = itemView.findViewById(R.id.img1);
            image2 = itemView.findViewById(R.id.img2);
            image3 = itemView.findViewById(R.id.img3);
            image4 = itemView.findViewById(R.id.img4);
            image5 = itemView.findViewById(R.id.img5);
            Drawable drawable = ViewUtils.getTintedDrawable(itemView.getContext(), R.drawable.circle, R.color.gray_more_light);
            ViewUtils.setBackground(image1, drawable);
            ViewUtils.setBackground(image2, drawable);
            ViewUtils.setBackground(image3, drawable);
            ViewUtils.setBackground(image4, drawable);
            ViewUtils.setBackground(image5, drawable);
        }
    }

}
