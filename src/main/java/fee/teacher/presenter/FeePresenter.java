/*
 * Contract for loading fee summaries and per-head fee lists, and for detaching the view.
 */
package fee.teacher.presenter;

import com.zennolix.networkOperations.ApiRequest;

public interface FeePresenter {
    void loadFees();

    void loadHeadFees(String selectedMonth, ApiRequest.ApiRequestListener listener);

    void onDestroy();

}
