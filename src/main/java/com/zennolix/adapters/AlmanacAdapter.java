/*
 * Renders announcement rows from the host's item list: both getItemCount and onBindViewHolder read
 * host.getAlmanacItems(), so a null host shows an empty list and binds nothing. Each bind builds a
 * bold title followed by the HTML-rendered description, and a grey author line with the target
 * audience and an attachment count. It also sets the indicator circle's letter and cycling tint.
 * Links in the title go through openLink to the audio, video or PDF viewers, and a tap on the row
 * is handed back to host.onAlmanacItemClick.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AnnouncementItem;
import com.zennolix.pdf.PDFViewer;
import com.zennolix.player.PlayerActivity;
import com.zennolix.player.AudioPlayerDialog;
import com.zennolix.player.AudioPlayer;

import app.common.home.view.AlmanacHost;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class AlmanacAdapter extends RecyclerView.Adapter<AlmanacAdapter.AlmanacViewHolder> {

    /**
     * Shared by all rows and advanced once per bind, so a row's tint depends on how many binds
     * came before it, not on its position; a row scrolled back into view can come back in a
     * different colour.
     */
    private int colorIndex;
    /**
     * Supplies the item list, the home screen used to launch viewers, the user's role and the row
     * click handling.
     */
    AlmanacHost host;

    public AlmanacAdapter(AlmanacHost host) {
        colorIndex = 0;
        this.host = host;
    }

    /**
     * Handlers are tried in a fixed order (streaming audio URL, video, audio file, PDF) and the
     * first match wins. Returning true marks the click as handled; false leaves it to
     * BetterLinkMovementMethod's default link handling.
     */
    private boolean openLink(TextView view, String url){
        if(AudioPlayer.isSupportedUrl(url)) {
            AudioPlayer.play(host.getHomeScreen(), url);
            return true;
        } else if(PlayerActivity.isSupportedVideo(url)){
            PlayerActivity.launchWithPath(host.getHomeScreen(), url);
            return true;
        } else if(AudioPlayerDialog.isAudioFile(url)){
            new AudioPlayerDialog(host.getHomeScreen(), url).show();
            return true;
        } else if(PDFViewer.isPdfName(url)){
            PDFViewer.launchWithUrl(host.getHomeScreen(), url);
            return true;
        }
        return false;
    }

    // Cycles the indicator circle through ten tint colours, one per bound row
    private void applyTint(AlmanacViewHolder viewHolder, Context context) {
        // Wrapping at 10 keeps the index in 0..9: the eleventh bind sees 10, resets to 0 and gets
        // colorPrimary again.
        if(colorIndex == 10)
            colorIndex = 0;
        if(colorIndex == 0){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, R.color.colorPrimary));
        } else if(colorIndex == 1){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, R.color.orange));
        } else if(colorIndex == 2){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, android.R.color.holo_blue_dark));
        } else if(colorIndex == 3){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, android.R.color.holo_green_light));
        } else if(colorIndex == 4){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, android.R.color.holo_orange_light));
        } else if(colorIndex == 5){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, android.R.color.holo_blue_bright));
        }  else if(colorIndex == 6){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, android.R.color.holo_orange_dark));
        }  else if(colorIndex == 7){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, android.R.color.holo_green_dark));
        }  else if(colorIndex == 8){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, android.R.color.holo_purple));
        }  else if(colorIndex == 9){
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, R.color.present));
        }  else {
            viewHolder.indicatorView.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, R.color.absent));
        }
        // Advanced after the tint is applied, so the next bind gets the next colour in the cycle.
        colorIndex++;
    }

    @Override
    public void onBindViewHolder(AlmanacViewHolder viewHolder, int position) {
        // Without a host there is nothing to read from, so the holder is left as it is.
        if(host == null)
            return;

        final AnnouncementItem item = host.getAlmanacItems().get(position);

        SpannableString spannableString;

        spannableString = new SpannableString(item.title);

        // The end of the span is exclusive, so the description appended after the title is not
        // made bold.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannableString);

        String descNewline = item.description;
        // A null or empty description becomes "". This keeps replaceAll off null and skips the
        // separator newline below.
        if(TextUtils.isEmpty(item.description))
            descNewline = "";
        else
            descNewline = item.description.replaceAll("\n", "<br>");

        Spanned s;
        // API 24 and above take a mode flag; COMPACT separates block elements with single
        // newlines. Older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            s = Html.fromHtml(descNewline, Html.FROM_HTML_MODE_COMPACT);
        } else
            s = Html.fromHtml(descNewline);

        // The newline and the description are added only when the description text is non-empty.
        if (descNewline.length() > 0) {
            spannableStringBuilder.append("\n");
            spannableStringBuilder.append(s);
        }

        viewHolder.titleView.setText(spannableStringBuilder);

        // A new builder is used for the subtitle so that none of the title spans carry over.
        spannableStringBuilder = new SpannableStringBuilder();

        // The grey colour covers only the trimmed author name. Its span end is exclusive, so "
        // posted …" and everything after it keep the default colour.
        spannableString = new SpannableString(item.authorName.trim());
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#737373")), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString);

        spannableStringBuilder.append(" posted ");

        // The literal string "null" is treated the same as a missing postedIn.
        if (!TextUtils.isEmpty(item.postedIn) && !item.postedIn.equalsIgnoreCase("null"))
            spannableStringBuilder.append("in " + item.postedIn);

        // The audience suffix is added only for role IDs other than 4 and 5 and for audience types
        // other than 1. Explicit audience text wins, then type 5 gives "Parents", and anything
        // else gives "Teachers". For example, role 3, type 2 and an empty audience give " for
        // Teachers".
        if(host.getHomeScreen().userInfo.getRoleId() != 5
                && host.getHomeScreen().userInfo.getRoleId() != 4
                && item.audienceType != 1){
            if (!TextUtils.isEmpty(item.audience)){
                spannableStringBuilder.append(" for " + item.audience);
            } else if(item.audienceType == 5){
                spannableStringBuilder.append(" for Parents");
            } else
                spannableStringBuilder.append(" for Teachers");
        }

        if(item.attachments.size() > 0) {
            int size = item.attachments.size();

            // The three spaces are placeholder characters. The ImageSpan set over the last three
            // positions draws the attachment icon in their place.
            spannableStringBuilder.append("\n");
            spannableStringBuilder.append("   ");

            Drawable drawable = ContextCompat.getDrawable(viewHolder.titleView.getContext(), R.drawable.attachment);
            // Without bounds the drawable would have zero size and the span would draw nothing.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            spannableStringBuilder.setSpan(imageSpan, spannableStringBuilder.length() - 3, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // Pluralised by count: 1 gives "1 Attachment", 3 gives "3 Attachments".
            spannableStringBuilder.append(size + (size > 1 ? " Attachments" : " Attachment"));
        }

        viewHolder.subtitleView.setText(spannableStringBuilder);

        // Mask 15 combines web, email, phone and map detection. The method adds link spans to the
        // already styled title and installs itself as the movement method.
        BetterLinkMovementMethod linkFinder = BetterLinkMovementMethod.linkify(15, viewHolder.titleView);

        linkFinder.setOnLinkClickListener((v, link) -> {
            return openLink(v, link);
        });

        // Returning false leaves long presses to the default handling.
        linkFinder.setOnLinkLongClickListener((v, link) -> {
            return false;
        });

        viewHolder.agoView.setText(item.timeAgo);

        // The circle shows the title's first character, or "N" when the title is empty.
        if(item.title.length() > 0)
            viewHolder.indicatorView.setText(item.title.charAt(0) + "");
        else
            viewHolder.indicatorView.setText("N");

        Context context = viewHolder.titleView.getContext();
        viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));

        applyTint(viewHolder, context);

        // An empty formatted date hides the row's date view. Visibility is set in both branches
        // because a recycled holder keeps the previous row's state.
        String dateText = AlmanacAdapter2.formatDateTime(item.date);
        if (TextUtils.isEmpty(dateText)) {
            viewHolder.dateView.setVisibility(View.GONE);
        } else {
            viewHolder.dateView.setVisibility(View.VISIBLE);
            viewHolder.dateView.setText(dateText);
        }

        // The listener captures this bind's item, so a recycled holder is re-pointed at its
        // current item on each bind.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onAlmanacItemClick(item);
            }
        });
    }

    @Override
    public AlmanacViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.malmanac_items_row, parent, false);
        AlmanacViewHolder rcv = new AlmanacViewHolder(view);
        return rcv;
    }

    @Override
    public int getItemCount() {
        if(host == null)
            return 0;

        return host.getAlmanacItems().size();
    }

    protected static class AlmanacViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView titleView, subtitleView, agoView, dateView, indicatorView;

        protected View rootView;

        public AlmanacViewHolder(View view) {
            super(view);

            rootView = view;

            titleView = (MyTextView) view.findViewById(R.id.title);
            subtitleView = (MyTextView) view.findViewById(R.id.subTitle);
            agoView = (MyTextView) view.findViewById(R.id.ago);
            dateView = (MyTextView) view.findViewById(R.id.date);
            indicatorView = (MyTextView) view.findViewById(R.id.indiCircle);

            // Lets the title and subtitle show all of their spanned lines instead of being cut at
            // a smaller line limit.
            subtitleView.setMaxLines(1000);
            titleView.setMaxLines(1000);
        }
    }
}
