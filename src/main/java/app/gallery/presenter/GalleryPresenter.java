/*
 * Requests the gallery screen makes of its presenter.
 */
package app.gallery.presenter;

public interface GalleryPresenter {
    void loadGalleryList(String eventId);

    void loadEventList();

    void onDestroy();
}
