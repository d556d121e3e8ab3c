/*
 * Builds a student's fee screen: a swipeable summary pager, a fee-structure table whose rows can
 * be ticked for payment, and a payment history table with receipt links. A presenter created in
 * onViewCreated loads data and reports back through the FeeView setters. The setters only store
 * values in fields. The presenter then calls updateSummary, setBalanceColumnVisible and
 * setAdapter, which build rows and pages from that stored state, so the setters must run before
 * them. The fee and payment lists are handed out by reference through getFeeList and
 * getPaymentList, and the row builders read whatever those lists hold. paymentStatus chooses
 * between per-row checkboxes that feed selectedItems and a single URL-based pay button. Both pay
 * paths, and the head-wise component dialog, open the payment screen with request code 123, and a
 * successful result reloads everything through onRefresh.
 */
package fees.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.payment.MakePayment;
import com.zennolix.activities.webview.UDTWebview;
import com.zennolix.adapters.FeeAdapter2;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.FeeComponent;
import com.zennolix.networkOperations.NetworkUtils;

import app.ui.base.BaseFragment;
import fee.teacher.presenter.FeePresenter;
import fee.teacher.presenter.FeePresenterImpl;
import fee.teacher.presenter.FeeView;
import app.charts.ChartUtils;
import app.core.utils.MessageUtils;
import app.ui.utils.PageChangeListener;
import app.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Serves as both the presenter's view and the pull-to-refresh listener. All screen state sits in
 * the fields below, which the presenter fills and the row and page builders read.
 */
public class FeeFragment extends BaseFragment implements FeeView, SwipeRefreshLayout.OnRefreshListener {

  /**
   * Holds the mRV view, not the fragment's root. It anchors snackbars and the lookups of
   * dividerSelect, tvSelectTopay, balDivider and tvBalance, so those ids must live inside it.
   */
  private View contentView;
    private String paymentUrl;
    private Dialog dialog;
    private MyTextView payButton;
    private LinearLayout feeStructureContainer, paymentContainer;
    private LayoutInflater inflater;
    private FeePresenter presenter;
    /**
     * A paymentStatus of 1 turns on per-row checkboxes, and 2 shows the pay button when an http
     * URL is set. A sessionType of 1 turns on the previous-dues check and adds sessionId and
     * studentSessionId to payment intents.
     */
    private int paymentStatus, sessionType, sessionId, studentSessionId;
  /**
   * Fee rows are read by the keys is_previous_balance, month, amount, paid, fine, effective_total
   * (an integer string) and is_head_wise. Payment rows use month, amount, balance, receipt_date,
   * receipt_number and receipt_url. A missing flag key makes the equals calls on it throw.
   */
  private ArrayList<HashMap<String, String>> feeStructure = new ArrayList<>(), paymentList = new ArrayList<>();
    /**
     * Holds the rows ticked for payment. HashSet compares the maps by content, so a map must not
     * change while it is in the set. The whole set is sent as total_fees_str and is cleared on
     * each refresh.
     */
    private HashSet<HashMap<String, String>> selectedItems = new HashSet<>();
    /**
     * Filled by setters. paidAmount and unpaidAmount are read when FeePagerAdapter is built, while
     * totalAmount is read only when page 0 is drawn.
     */
    private double totalAmount = 0D, paidAmount = 0D, unpaidAmount = 0D;
    private String chartCenterText = "";
    private LinearLayout emptyView;
    private MyTextView noRecordText;
    private ImageView firstBullet, secondBullet, thirdBullet;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;
    /**
     * Set through setLoading. While it is true, onRefresh only stops the spinner, so a second load
     * never overlaps the first.
     */
    private boolean loading = false;

  @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept because updateSummary, setBalanceColumnVisible and the pager adapter inflate rows
        // later, outside this callback.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_fee, container, false);
    }

  @Override
    public void onDestroyView() {
        // presenter is created in onViewCreated. The open head-wise dialog is closed here so it
        // does not outlive the view.
        presenter.onDestroy();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroyView();
    }

  @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view.findViewById(R.id.mRV);
        presenter = new FeePresenterImpl(this);
        // setGUI must run before loadFees, because the presenter's callbacks write into the views
        // it looks up.
        setGUI(view);
        setPullToRefreshListener();
        // Without a network no load starts and the empty view shows instead; pull-to-refresh can
        // try again later.
        if (NetworkUtils.isNetworkAvailable(mContext))
            presenter.loadFees();
        else {
            setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showSnackbar(contentView, R.string.internet);
        }
    }

  @Override
    public View getRootView() {
        return contentView;
    }

  @Override
    public HomeScreen getHomeActivity() {
        return (HomeScreen) getActivity();
    }

  @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

  @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return refreshLayout;
    }

  @Override
    public void setAdapter() {
        // Page 0 is active when the adapter is set, so its bullet is lit first.
        highlightBullet(0);
        // A new adapter is built on each call, and its constructor reads paidAmount and
        // unpaidAmount at that moment. Each call also adds one more page listener; every listener
        // does the same highlight.
        viewPager.setAdapter(new FeePagerAdapter());
        viewPager.addOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlightBullet(position);
            }
        });
    }

  @Override
    public ArrayList<HashMap<String, String>> getFeeList() {
        return feeStructure;
    }

  @Override
    public void setSessions(String balAmount) {
        // This value becomes the pie chart's center text and is used nowhere else.
        this.chartCenterText = balAmount;
    }

  @Override
    public void setTotalBalance(double totalAmount) {
        this.totalAmount = totalAmount;
    }

  @Override
    public void setTotalPaid(double paidAmount) {
        this.paidAmount = paidAmount;
    }

  @Override
    public void setTotalUnpaid(double unpaidAmount) {
        this.unpaidAmount = unpaidAmount;
    }

  @Override
    public void setSchoolPaymentStatus(int status) {
        paymentStatus = status;
    }

  @Override
    public void updateSummary() {
        // Status 1 shows the select-column header. Status 2 shows the pay button at once, but only
        // if paymentUrl is non-empty and contains "http", so setSchoolPaymentUrl must run first.
        // Any other status shows neither.
        if (paymentStatus == 1) {
            contentView.findViewById(R.id.dividerSelect).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.tvSelectTopay).setVisibility(View.VISIBLE);
        } else if (paymentStatus == 2 && !TextUtils.isEmpty(paymentUrl) && paymentUrl.contains("http")) {
            payButton.setVisibility(View.VISIBLE);
        }
        // Old rows are removed first so that a reload does not stack duplicates.
        feeStructureContainer.removeAllViews();
        for (int i = 0; i < feeStructure.size(); i++) {
            // The row is inflated with a null parent, so the container's default layout params
            // apply when it is added.
            View row = inflater.inflate(R.layout.mfee_structure_row, null);
            TextView tvMonth = row.findViewById(R.id.month), tvAmount = row.findViewById(R.id.amount), tvFine = row.findViewById(R.id.fine), tvPaid = row.findViewById(R.id.tvPaid);
            row.findViewById(R.id.dividerFine).setVisibility(View.VISIBLE);
            tvFine.setVisibility(View.VISIBLE);
            final CheckBox checkBox = row.findViewById(R.id.cbSelect);
            // Each row's listeners capture their own final map, so a tap acts on that row's data
            // only.
            final HashMap<String, String> feeMap = feeStructure.get(i);
      // For example, month "April" with is_previous_balance "1" shows "Previous April". Any value
      // other than "0" adds the prefix.
      tvMonth.setText(feeMap.get("is_previous_balance").equals("0") ? feeMap.get("month") : "Previous " + feeMap.get("month"));
            tvAmount.setText(feeMap.get("amount"));
      // The fine column shows paid over fine: paid "500" and fine "50" give "500/50".
      tvFine.setText(feeMap.get("paid") + "/" + feeMap.get("fine"));
            if (paymentStatus == 1) {
                row.findViewById(R.id.selectDivider).setVisibility(View.VISIBLE);
                row.findViewById(R.id.flSelect).setVisibility(View.VISIBLE);
                // A row whose effective_total is above zero still owes money and gets a checkbox.
                // Zero or less shows the paid marker instead. parseInt throws on a missing or
                // non-integer value.
                if (Integer.parseInt(feeMap.get("effective_total")) > 0) {
                    checkBox.setVisibility(View.VISIBLE);
                    tvPaid.setVisibility(View.GONE);
                } else {
                    checkBox.setVisibility(View.GONE);
                    tvPaid.setVisibility(View.VISIBLE);
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Previous dues have to be selected before regular months
                        if (isChecked && hasPreviousBalance() && feeMap.get("is_previous_balance").equals("0")) {
                            // Unchecking here fires this listener again with isChecked false.
                            // That call only removes a map that was never added, so the map
                            // never enters selectedItems.
                            checkBox.setChecked(false);
                            MessageUtils.showSnackbar(contentView, R.string.please_pay_previous_dues);
                            return;
                        }
                        // tempSet is the same set object as selectedItems, not a copy, so changes
                        // land directly in the selection.
                        HashSet<HashMap<String, String>> tempSet = selectedItems;
                        if (isChecked)
                            tempSet.add(feeMap);
                        else
                            tempSet.remove(feeMap);
                        // The pay button is shown only while at least one row is ticked.
                        payButton.setVisibility(selectedItems.size() > 0 ? View.VISIBLE : View.GONE);
                    }
                });
                // This applies only under status 1. The underline marks the month as tappable, and
                // a tap anywhere on the row opens the component dialog for that month.
                if (feeMap.get("is_head_wise").equals("1")) {
                    tvMonth.setPaintFlags(tvMonth.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtils.hideKeyboard(v);
                            if (NetworkUtils.isNetworkAvailable(mContext))
                                showHeadWiseDialog(feeMap);
                            else
                                MessageUtils.showSnackbar(getRootView(), R.string.internet);
                        }
                    });
                }
            }
            feeStructureContainer.addView(row);
        }
    }

  @Override
    public void setBalanceColumnVisible(int sessionType) {
        // The parameter shadows the sessionType field, so the argument decides this call. A value
        // of 0 hides the balance header here and each row's balance cell below.
        if (sessionType == 0) {
            contentView.findViewById(R.id.balDivider).setVisibility(View.GONE);
            contentView.findViewById(R.id.tvBalance).setVisibility(View.GONE);
        }
        // Cleared on each call for the same reason as the fee table: a reload must not append to
        // old rows.
        paymentContainer.removeAllViews();
        for (int i = 0; i < paymentList.size(); i++) {
            View row = inflater.inflate(R.layout.m_my_payment_row, null);
            TextView tvReceipt = row.findViewById(R.id.receiptDate), tvMonth = row.findViewById(R.id.month), tvAmount = row.findViewById(R.id.amount), tvBalance = row.findViewById(R.id.tvBal);
            HashMap<String, String> payment = paymentList.get(i);
            tvMonth.setText(payment.get("month"));
            tvAmount.setText(payment.get("amount"));

            CharSequence text;
            // Without a receipt_url the cell is plain "date / number". With one, only the number
            // part is styled blue, underlined and bold to mark it as a link.
            if (TextUtils.isEmpty(payment.get("receipt_url")))
                text = payment.get("receipt_date") + " / " + payment.get("receipt_number");
            else {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(payment.get("receipt_date"));
                stringBuilder.append(" / ");
                SpannableString spannableString = new SpannableString(payment.get("receipt_number"));
                spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append(spannableString);
                text = stringBuilder;
            }
            tvReceipt.setText(text);
            if (sessionType == 0) {
                tvBalance.setVisibility(View.GONE);
                row.findViewById(R.id.divBal).setVisibility(View.GONE);
            } else
                tvBalance.setText(payment.get("balance"));
            // Every receipt cell gets this listener, but openReceipt does nothing when receipt_url
            // is empty.
            tvReceipt.setOnClickListener(view -> openReceipt(payment, view));
            paymentContainer.addView(row);
        }
    }

  @Override
    public void setSelectedMonthIndex(int sessionType) {
        // Stores its argument as sessionType. That field drives the previous-dues check and the
        // session ids placed in payment intents.
        this.sessionType = sessionType;
    }

  @Override
    public ArrayList<HashMap<String, String>> getPaymentList() {
        return paymentList;
    }

  @Override
    public void setPrevSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

  @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

  @Override
    public void setPrevStudentId(int studentSessionId) {
        this.studentSessionId = studentSessionId;
    }

  @Override
    public void setSchoolPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

  @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

  private void dismissDialog(ImageView ivBack, View view) {
        // The back icon is made unclickable so that a second tap during dismissal does nothing
        // more.
        ivBack.setClickable(false);
        dialog.dismiss();
    }

  private void showHeadWiseDialog(HashMap<String, String> feeMap) {
        // Each call replaces the dialog field, which showComponents and onDestroyView check.
        dialog = new Dialog(mContext, R.style.AppTheme1);
        dialog.setContentView(R.layout.dialog_head_up);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tvMonth = dialog.findViewById(R.id.tvMonth);
        // The progress bar stays visible until the presenter's callback reaches showComponents.
        ProgressBar loading = dialog.findViewById(R.id.mProgressBar);
        ImageView ivBack = dialog.findViewById(R.id.ivBack);
        ivBack.setImageDrawable(ViewUtils.getTintedDrawable(mContext, R.drawable.ic_back_new, android.R.color.black));
        ivBack.setOnClickListener(view -> dismissDialog(ivBack, view));
        tvMonth.setText(feeMap.get("month"));
      // On success the callback carries a FeeComponent list; on failure it carries a message
      // string, which showComponents shows.
      presenter.loadHeadFees(feeMap.get("month"), (isSuccess, data) -> showComponents(loading, feeMap, isSuccess, data));
        // Touching outside does not close the dialog; only the back icon or a successful pay tap
        // does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

  private void openReceipt(HashMap<String, String> payment, View view) {
        if (!TextUtils.isEmpty(payment.get("receipt_url"))) {
            ViewUtils.hideKeyboard(view);
            try {
                // Prefer Chrome, else any browser; the in-app web view is the last resort
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment.get("receipt_url"))).setPackage("com.android.chrome"),
                        resolveInfo = intent.resolveActivity(mContext.getPackageManager()) == null ? new Intent(Intent.ACTION_VIEW, Uri.parse(payment.get("receipt_url"))) : intent;
                // When resolveActivity finds no app for the explicit package, the plain
                // ACTION_VIEW intent is used instead. If startActivity still throws, for example
                // when no app handles the URL, the catch opens the in-app web view.
                startActivity(resolveInfo);
            } catch (Exception ex) {
                startActivity(new Intent(mContext, UDTWebview.class).putExtra("is_receipt", true).putExtra("service_url", payment.get("receipt_url")));
            }
        }
    }

  private void showComponents(ProgressBar loading, HashMap<String, String> feeMap, boolean isSuccess, Object data) {
        // The load can finish after the dialog was closed. Results are then dropped, because no
        // dialog is showing.
        if (dialog != null && dialog.isShowing()) {
            loading.setVisibility(View.GONE);
            if (isSuccess) {
                // An unchecked cast: on success, data must be an ArrayList of FeeComponent.
                ArrayList<FeeComponent> components = (ArrayList<FeeComponent>) data;
                RecyclerView recyclerView = dialog.findViewById(R.id.mComponentView);
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                recyclerView.setAdapter(new FeeAdapter2(components));
                dialog.findViewById(R.id.btnPayFee).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At least one component must be selected. That guarantees componentIds
                        // ends with a comma, which the deleteCharAt further down removes.
                        if (hasSelectedComponent(components)) {
                            if (NetworkUtils.isNetworkAvailable(mContext)) {
                                dialog.dismiss();
                                Intent intent = new Intent(mContext, MakePayment.class);
                                intent.putExtra("school_payment_status", paymentStatus);
                                if (sessionType == 1) {
                                    intent.putExtra("student_session_id", studentSessionId);
                                    intent.putExtra("session_id", sessionId);
                                }
                                // Comma-separated ids of the selected components and their summed amount
                                StringBuilder componentIds = new StringBuilder();
                                // The compound += converts each component amount into this int.
                                // For example, selected components with ids 4 and 9 and amounts
                                // 300 and 200 build "4,9," and 500.
                                int amount = 0;
                                for (FeeComponent component : components) {
                                    if (component.selected) {
                                        componentIds.append(component.componentId).append(',');
                                        amount += component.amount;
                                    }
                                }
                                // Status 1 sends a one-row set: a copy of the month's map with
                                // effective_total replaced by the selected sum, so the payment
                                // screen sees only the chosen components. The row's own map stays
                                // unchanged, which matters because selectedItems compares maps by
                                // content.
                                if (paymentStatus == 1) {
                                    HashMap<String, String> stringHashMap = new HashMap<>();
                                    stringHashMap.putAll(feeMap);
                                    stringHashMap.remove("effective_total");
                                    stringHashMap.put("effective_total", String.valueOf(amount));
                                    HashSet<HashMap<String, String>> tempSet = new HashSet<>();
                                    tempSet.add(stringHashMap);
                                    intent.putExtra("total_fees_str", tempSet);
                                } else
                                    intent.putExtra("school_payment_url", paymentUrl);
                                // Drops the trailing comma, turning "4,9," into "4,9".
                                componentIds.deleteCharAt(componentIds.length() - 1);
                                intent.putExtra("components", componentIds.toString());
                                // Uses the same request code 123 as the pay button, so a
                                // successful payment reloads the fees here too.
                                startActivityForResult(intent, 123);
                            } else
                                MessageUtils.showToast(mContext, R.string.internet);
                        } else
                            MessageUtils.showToastText(mContext, "Please select fee component");
                    }
                });
            } else
                MessageUtils.showSnackbarText(getRootView(), (String) data);
        }
    }

  private boolean hasSelectedComponent(ArrayList<FeeComponent> components) {
        for (FeeComponent component : components)
            if (component.selected)
                return true;
        return false;
    }

  @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for 123 triggers a reload; a cancelled payment keeps the current screen
        // and selection.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK)
            onRefresh();
    }

  public void setGUI(View view) {
        // Every view the presenter callbacks touch is looked up here, so this must run before
        // loadFees.
        refreshLayout = view.findViewById(R.id.swiperefersh);
        viewPager = view.findViewById(R.id.viewpager);
        firstBullet = view.findViewById(R.id.bullet1);
        secondBullet = view.findViewById(R.id.bullet2);
        thirdBullet = view.findViewById(R.id.bullet3);
        emptyView = view.findViewById(R.id.llEmptyView);
        noRecordText = view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.fees_not_configured);
        feeStructureContainer = view.findViewById(R.id.feeStructureContainer);
        paymentContainer = view.findViewById(R.id.myPaymentContainer);
        payButton = view.findViewById(R.id.btnPayFee);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The click is disabled first, whichever branch runs below.
                v.setClickable(false);
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    Intent intent = new Intent(mContext, MakePayment.class);
                    intent.putExtra("school_payment_status", paymentStatus);
                    // Status 1 sends the whole selectedItems set, which a HashSet of HashMaps
                    // allows as a Serializable extra. Any other status sends the payment URL
                    // instead.
                    if (paymentStatus == 1)
                        intent.putExtra("total_fees_str", selectedItems);
                    else
                        intent.putExtra("school_payment_url", paymentUrl);
                    if (sessionType == 1) {
                        intent.putExtra("student_session_id", studentSessionId);
                        intent.putExtra("session_id", sessionId);
                    }
                    // The scale-up animation starts at the button's x and y, sized at half the
                    // screen's width and height.
                    ActivityCompat.startActivityForResult(getActivity(), intent, 123, ActivityOptionsCompat.makeScaleUpAnimation(v, (int) v.getX(), (int) v.getY(), displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2).toBundle());
                } else
                    MessageUtils.showToast(mContext, R.string.internet);
                // Re-enable the button after a short delay to block double taps
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 300);
            }
        });
    }

  /**
   * Returns true only when sessionType is 1 and some previous-balance row is not yet in
   * selectedItems. For example, with two previous rows and one ticked, it still returns true and a
   * regular month stays blocked.
   */
  private boolean hasPreviousBalance() {
        if (sessionType == 1) {
            for (HashMap<String, String> feeMap : feeStructure)
                if (feeMap.get("is_previous_balance").equals("1") && !selectedItems.contains(feeMap))
                    return true;
        }
        return false;
    }

  public void setPullToRefreshListener() {
        refreshLayout.setOnRefreshListener(this);
    }

  @Override
    public void onRefresh() {
        // While a load is running, the spinner is stopped and nothing else happens.
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                // The selection is reset because reloaded rows come back with their boxes
                // unticked. Under status 1 the pay button hides with it, while the status 2 button
                // stays visible.
                selectedItems.clear();
                if (paymentStatus == 1)
                    payButton.setVisibility(View.GONE);
                presenter.loadFees();
            } else {
                refreshLayout.setRefreshing(false);
                MessageUtils.showSnackbar(contentView, R.string.internet);
                // The empty view appears only when nothing has loaded yet, so an offline refresh
                // keeps any earlier data on screen.
                if (feeStructure.size() < 1 && paymentList.size() < 1)
                    setNoRecordVisibility(View.VISIBLE);
            }
        } else
            refreshLayout.setRefreshing(false);
    }

  private class FeePagerAdapter extends PagerAdapter {

    /**
     * Both entry lists are filled once in the constructor and reused whenever a page is
     * instantiated.
     */
    private ArrayList<PieEntry> pieEntries = new ArrayList<>();
        private ArrayList<BarEntry> barEntries = new ArrayList<>();
        /**
         * Indexed by the bar entries' x values 0 to 3.
         */
        private String[] mLabels = {"APR", "JUL", "OCT", "JAN"};

    FeePagerAdapter() {
        // This local shadows the field. The pie uses paid + unpaid, while page 0 shows the
        // totalAmount field set by setTotalBalance.
        double totalAmount = paidAmount + unpaidAmount;
            // For example, paid 750 and unpaid 250 make a total of 1000, giving entries of 75 and
            // 25. The labels append the raw double, as in "750.0".
            pieEntries.add(new PieEntry(calculatePercent(totalAmount, paidAmount), getString(R.string.paid) + " " + paidAmount));
            pieEntries.add(new PieEntry(calculatePercent(totalAmount, unpaidAmount), getString(R.string.unpaid) + " " + unpaidAmount));

            // The bar entries are fixed stacked pairs, not taken from fee data. Each pair splits
            // 100 between the two colors from getChartColors.
            barEntries.add(new BarEntry(0, new float[]{100, 0}));
            barEntries.add(new BarEntry(1, new float[]{100, 0}));
            barEntries.add(new BarEntry(2, new float[]{60, 40}));
            barEntries.add(new BarEntry(3, new float[]{0, 100}));
        }

    private int[] getChartColors() {
            return new int[]{ContextCompat.getColor(mContext, R.color.present), ContextCompat.getColor(mContext, R.color.absent)};
        }

    @Override
        public int getCount() {
            // Two pages: position 0 shows the total amount and position 1 the pie chart. The
            // bar-chart branch runs only for positions above 1.
            return 2;
        }

    @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.mfee_graphs_row, container, false);
            TextView tvTotal = view.findViewById(R.id.total), tvAmount = view.findViewById(R.id.amount);
            PieChart pieChart = view.findViewById(R.id.pieChart);
            BarChart barChart = view.findViewById(R.id.barChart);
            if (position == 0) {
                barChart.setVisibility(View.GONE);
                pieChart.setVisibility(View.GONE);
                // totalAmount is a double, so it prints with a decimal, as in "1000.0" after the
                // currency string.
                tvAmount.setText(getString(R.string.rs) + " " + totalAmount);
            } else {
                tvTotal.setVisibility(View.GONE);
                tvAmount.setVisibility(View.GONE);
                if (position == 1) {
                    barChart.setVisibility(View.GONE);
                    pieChart.setVisibility(View.VISIBLE);
                    pieChart.setCenterText(chartCenterText);
                    ChartUtils.setupPieChart(pieChart);
                    ChartUtils.setPieData(pieChart, pieEntries);
                } else {
                    pieChart.setVisibility(View.GONE);
                    barChart.setVisibility(View.VISIBLE);
                    ChartUtils.setupBarChart(barChart);
                    BarDataSet barDataSet = new BarDataSet(barEntries, "");
                    // Colors apply to the stacked values in order: the first value uses the
                    // present color and the second the absent color.
                    barDataSet.setColors(getChartColors());
                    barDataSet.setDrawValues(false);
                    ArrayList iBarDataSets = new ArrayList<>();
                    iBarDataSets.add(barDataSet);
                    BarData barData = new BarData(iBarDataSets);
                    barData.setDrawValues(false);
                    barChart.getXAxis().setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getAxisLabel(float v, AxisBase axis) {
                            // The float x value is cast to an index, so x 2.0 selects "OCT".
                            return mLabels[(int) v];
                        }
                    });
                    barChart.setData(barData);
                    barChart.invalidate();
                }
            }
            container.addView(view);
            return view;
        }

    @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the inflated page layout's root to be a FrameLayout.
            container.removeView((FrameLayout) object);
        }
    }

  public void highlightBullet(int position) {
        // All three bullets get the inactive tint first, then the chosen one is tinted orange. A
        // position outside 0 to 2 leaves all three inactive.
        Drawable drawable = ViewUtils.getTintedDrawable(mContext, R.drawable.circle, R.color.indicate_bullet_inactive_clr);
        firstBullet.setImageDrawable(drawable);
        secondBullet.setImageDrawable(drawable);
        thirdBullet.setImageDrawable(drawable);
        Drawable greenDrawable = ViewUtils.getTintedDrawable(mContext, R.drawable.circle, R.color.orange);
        switch (position) {
            case 0:
                firstBullet.setImageDrawable(greenDrawable);
                break;
            case 1:
                secondBullet.setImageDrawable(greenDrawable);
                break;
            case 2:
                thirdBullet.setImageDrawable(greenDrawable);
                break;
        }
    }

  public int calculatePercent(double totalAmount, double amount) {
        // The result truncates toward zero: 1 of 3 gives 33. With both values 0, 0/0 is NaN, which
        // casts to 0; a nonzero amount over a zero total gives Infinity, which casts to
        // Integer.MAX_VALUE.
        return (int) (amount * 100D / totalAmount);
    }

}
