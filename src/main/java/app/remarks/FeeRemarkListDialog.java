/*
 * Fetches the fee remarks for the student session id in its arguments and lists each as a row
 * showing the remark text and date. The reply string is parsed as JSON: a true "success" yields a
 * "result" array of objects with "remarks" and "date"; false shows the server's "message"; a
 * failed request shows an internet error. onDestroyView and onDismiss both set the dismissed flag.
 * Together with the removing and detached checks, it makes a late reply return without touching
 * the views. The inflater kept from onCreateView builds the rows.
 */
package app.remarks;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeRemarkListDialog extends DialogFragment {

    /**
     * Kept so the adapter, created later inside the network callback, can inflate rows.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // The title bar goes before the view is set as the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fee_remark_list_alert, container, false);
        return view;
    }

    // Set once the dialog goes away so late network results are ignored
    boolean dismissed = false;

    @Override
    public void onDestroyView() {
        // Both teardown paths set the flag, so a pending callback is ignored whichever one runs
        // first.
        dismissed = true;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        if(window != null) {
            window.getAttributes().width = getResources().getDisplayMetrics().widthPixels;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Bundle arguments = getArguments();
        MyTextView tvName = view.findViewById(R.id.tvName);
        tvName.setText(arguments.getString("student_name"));

        view.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        ListView listView = view.findViewById(R.id.mRecyclerView);
        ProgressBar progressBar = view.findViewById(R.id.mProgressBar);
        // One request is made each time the view is created; the reply arrives in the listener
        // below.
        ApiRequest.getFeeRemarksList(getContext(), arguments.getString("student_session_id"), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                // The reply can arrive after the dialog is closed. Returning here avoids updating
                // views and using a context that no longer belong to a shown dialog.
                if(dismissed || isRemoving() || isDetached())
                    return;
                // The progress bar is hidden for every reply that passes the guard, including
                // errors.
                progressBar.setVisibility(View.GONE);
                if(success) {
                    try {
                        // A reply string that is not valid JSON throws JSONException and ends in
                        // the catch block, which shows the not-found text.
                        JSONObject jsonObject = new JSONObject((String) result);
                        if (jsonObject.getBoolean("success")) {
                            ArrayList<HashMap<String,String>> remarks = new ArrayList<>();
                            JSONArray resultArray = jsonObject.getJSONArray("result");
                            // getString throws if an entry lacks "remarks" or "date". For example,
                            // if the second of three entries has no "date", no adapter is set and
                            // the not-found text appears instead of a partial list.
                            for (int i=0; i<resultArray.length(); i++) {
                                HashMap<String,String> hashMap = new HashMap<>();
                                JSONObject remarkInfo = resultArray.getJSONObject(i);
                                hashMap.put("remarks", remarkInfo.getString("remarks"));
                                hashMap.put("date", remarkInfo.getString("date"));
                                remarks.add(hashMap);
                            }
                            // An empty "result" array shows the not-found text and leaves the list
                            // without an adapter.
                            if(remarks.size() == 0)
                                view.findViewById(R.id.tvNotFound).setVisibility(View.VISIBLE);
                            else {
                                // getView is overridden and never calls super, so the layout and
                                // tvItem arguments only satisfy the constructor and the rows are
                                // bound below.
                                listView.setAdapter(new ArrayAdapter<HashMap<String,String>>(getContext(), R.layout.remarks_list_item_row, R.id.tvItem, remarks) {
                                    @Override
                                    public @NonNull View getView(int position, @Nullable View rowView, @NonNull ViewGroup parent) {
                                        RemarkViewHolder remarkViewHolder;
                                        // A new row is inflated and its two TextViews are cached
                                        // in a tag holder. A recycled row reuses its holder, so
                                        // findViewById runs once per row view.
                                        if (rowView == null) {
                                            remarkViewHolder = new RemarkViewHolder();
                                            rowView = inflater.inflate(R.layout.remarks_list_item_row, parent, false);
                                            remarkViewHolder.dateText = rowView.findViewById(R.id.tvDate);
                                            remarkViewHolder.itemText = rowView.findViewById(R.id.tvItem);
                                            rowView.setTag(remarkViewHolder);
                                        } else
                                            remarkViewHolder = (RemarkViewHolder) rowView.getTag();

                                        // Reads from the same list passed to the adapter, so
                                        // position indexes match.
                                        HashMap<String,String> hashMap = remarks.get(position);
                                        remarkViewHolder.itemText.setText(hashMap.get("remarks"));
                                        remarkViewHolder.dateText.setText(hashMap.get("date"));
                                        return rowView;
                                    }

                                    class RemarkViewHolder {
                                        TextView itemText, dateText;
                                    }
                                });
                            }
                        } else
                            MessageUtils.showMessage(getContext(), jsonObject.getString("message"));
                    } catch (JSONException e) {
                        // The list stays empty and the not-found text is shown.
                        e.printStackTrace();
                        view.findViewById(R.id.tvNotFound).setVisibility(View.VISIBLE);
                    }
                }
                else
                    MessageUtils.showError(getContext(), R.string.internet_error);
            }
        });
    }
}
