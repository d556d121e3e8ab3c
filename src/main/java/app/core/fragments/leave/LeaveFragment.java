package app.core.fragments.leave;

import app.ui.base.ContentUpdateFragment;

/**
 * Menu target the first commit names but holds no screen for; shows the content-update page until
 * its screen is written.
 */
public class LeaveFragment extends ContentUpdateFragment {
}
