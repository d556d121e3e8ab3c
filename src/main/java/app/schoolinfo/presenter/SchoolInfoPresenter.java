/*
 * Operations the school info screen needs from its presenter: loading, carousel auto-scroll and
 * release.
 */
package app.schoolinfo.presenter;

public interface SchoolInfoPresenter
{
    void startAutoScroll();

    void loadSchoolInfo();

    void onDestroy();
}
