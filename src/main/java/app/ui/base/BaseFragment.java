package app.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.core.utils.MessageUtils;
import app.prefs.UserPreferences;

import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mContext is null until onCreate runs, so subclasses must not use it in field initialisers or
 * constructors.
 */
public abstract class BaseFragment extends Fragment {
    public Context mContext;

    public HomeScreen getHomeActivity() {
        return (HomeScreen) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    /**
     * Hook for subclasses that runs only while the app is active. Subclasses bind their views
     * here, not in onViewCreated.
     */
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UserPreferences userPreferences = UserPreferences.getInstance(mContext);

        // When the app is inactive, the layout must contain tvNoRecord as a TextView. Otherwise
        // the lookup fails, the exception is printed, and the view stays empty.
        if (userPreferences.isAppActive()) {
            onViewAdded(view, savedInstanceState);
        } else {
            try {
                view.setVisibility(View.VISIBLE);
                TextView notifyMessage = (TextView) view.findViewById(R.id.tvNoRecord);

                notifyMessage.setText(userPreferences.getAppInactiveMessage());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /** Reads the "result" of a reply whose "success" is true. */
    protected interface ReplyReader {
        void read(JSONObject reply) throws JSONException;
    }

    /**
     * Reads a reply of the school's server: one whose "success" is true goes to the reader;
     * otherwise the server's "message" is shown, or the internet error when the reply can't be
     * read. Messages show in a snackbar on snackbarView, or in a toast when it is null.
     */
    protected void readReply(Object response, @Nullable View snackbarView, ReplyReader reader) {
        String message;
        try {
            JSONObject json = new JSONObject((String) response);
            if (json.getBoolean("success")) {
                reader.read(json);
                return;
            }
            message = json.getString("message");
        } catch (Exception e) {
            e.printStackTrace();
            message = getString(R.string.internet_error);
        }
        if (snackbarView != null)
            MessageUtils.showMessage(snackbarView, message);
        else
            MessageUtils.showMessage(mContext, message);
    }
}
