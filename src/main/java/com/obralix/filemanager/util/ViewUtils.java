/*
 * Collects UI helpers for the file browser. They cover grid column counts by orientation and
 * content type, view-mode and sort settings kept in Prefs, a sort dialog that writes those
 * settings and asks the caller to reload, an introduction overlay that leads to the system folder
 * picker, and switches for app bar scrolling. The sort dialog, getSortType and isAscending share
 * the "KEY_SORT_TYPE" and "KEY_ASCENDING" keys, so a choice the dialog saves is what later reads
 * return.
 */
package com.obralix.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utils.Logger;
import com.utility.Prefs;
import com.obralix.filemanager.activities.base.browser.NavigationListener;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.activities.main.intro.IntroductionView;
import com.obralix.filemanagerpro.v2.R;

public class ViewUtils {

    /**
     * Trả về potrait hoặc landscape của device
     */
    public static int getOrientation(Context context) {
        // A null context yields 0, which matches neither Configuration.ORIENTATION_PORTRAIT (1)
        // nor ORIENTATION_LANDSCAPE (2), so callers that compare against those constants see
        // neither.
        if (context == null) {
            return 0;
        }
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Chooses the column count from integer resources in four cases: media or other content, in
     * portrait or not. For example, "video" in portrait reads number_column_media, while "pdf" in
     * landscape reads number_column_file_landscape. Type matching is case-sensitive.
     */
    public static int getColumnCount(Context context, String type) {
        // A null type returns one column before the context is touched.
        if(type == null)
            return 1;

        Logger.debug("ViewUtils Orientation : " + (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape"));

        // Any orientation other than portrait, including undefined, uses the landscape resources.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (type.equals("image") || type.equals("video") || type.equals("audio")) {
                return context.getResources().getInteger(R.integer.number_column_media);
            } else {
                return context.getResources().getInteger(R.integer.number_column_file);
            }
        } else {
            if (type.equals("image") || type.equals("video") || type.equals("audio")) {
                return context.getResources().getInteger(R.integer.number_column_media_landscape);
            } else {
                return context.getResources().getInteger(R.integer.number_column_file_landscape);
            }
        }
    }



    /**
     * Comparing from the constant side makes a null type return false instead of throwing.
     */
    public static boolean isMediaType(String type) {
        if("image".equals(type) || "audio".equals(type) || "video".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * return true if current view is grid view, other wise return list view
     */
    public static boolean isGridView(@NonNull Context context) {
        try {
            // Grid is the default both when the key has never been written and when reading it
            // throws.
            return Prefs.getBoolean(context, "GRID_VIEW", true);
        } catch (Exception e) {
            // set default is grid view
            return true;
        }
    }

    /**
     * Writes the same "GRID_VIEW" key that isGridView reads, so the next read reflects this
     * choice.
     */
    public static void setGridView(Context context, boolean isGridView) {
        Prefs.putBoolean(context, "GRID_VIEW", isGridView);
    }

    /**
     * return true if current view is grid view, other wise return list view Only applies to Audio/Video/Image
     */
    public static boolean isGroupMediaView(@NonNull Context context) {
        // Defaults to true when the key is missing or the read fails, the same way isGridView
        // does.
        try {
            return Prefs.getBoolean(context, "GROUP_MEDIA_VIEW", true);
        } catch (Exception e) {
            return true;
        }
    }

    public static void setGroupMediaView(@NonNull Context context, boolean isGroupMediaView) {
        Prefs.putBoolean(context, "GROUP_MEDIA_VIEW", isGroupMediaView);
    }

    /**
     * Returns the type saved by showSortDialog, or "NAME" when none is saved or the read throws;
     * in the second case the error is logged.
     */
    public static String getSortType(@NonNull Context context) {
        try {
            return Prefs.getString(context, "KEY_SORT_TYPE", "NAME");
        } catch (Exception e) {
            Logger.error(e);
            return "NAME";
        }
    }

    /**
     * Ascending is the default until one of the sort dialog's buttons is confirmed.
     */
    public static boolean isAscending(@NonNull Context context) {
        return Prefs.getBoolean(context, "KEY_ASCENDING", true);
    }

    /**
     * Inflates the sort layout, preselects the saved sort type and shows a dialog whose two
     * buttons both save the checked type. The positive button saves descending order and the
     * negative button ascending, and then reloadSort.reload() is called.
     */
    public static void showSortDialog(Activity context, NavigationListener reloadSort) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_sort_file, null);
        // add a radio button list
        final RadioGroup rdGroupSort = view.findViewById(R.id.rd_group_sort);
        final RadioButton rdName = view.findViewById(R.id.rd_Name);
        final RadioButton rdType = view.findViewById(R.id.rd_Type);
        final RadioButton rdSize = view.findViewById(R.id.rd_Size);
        final RadioButton rdDate = view.findViewById(R.id.rd_Modified);
        String savedSortType = Prefs.getString(context, "KEY_SORT_TYPE", "NAME");
        // Matching is case-insensitive, so a stored "size" still checks the Size button.
        if (savedSortType.equalsIgnoreCase("NAME")) {
            rdName.setChecked(true);
        } else if (savedSortType.equalsIgnoreCase("TYPE")) {
            rdType.setChecked(true);
        } else if (savedSortType.equalsIgnoreCase("SIZE")) {
            rdSize.setChecked(true);
        } else if (savedSortType.equalsIgnoreCase("DATE")) {
            rdDate.setChecked(true);
        } else {
            // An unrecognised stored value leaves every button unchecked, so confirming without
            // picking one saves nothing.
            rdName.setChecked(false);
            rdType.setChecked(false);
            rdSize.setChecked(false);
            rdDate.setChecked(false);
        }

        // The second argument to customView wraps the content in a scroll view.
        MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                .customView(view, true)
                .positiveText(R.string.txt_descending)
                .negativeText(R.string.txt_ascending)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Returns -1 when no button in the group is checked. The switch then falls
                        // to "NAME", but the null check below stops that value from being saved.
                        int selectedId = rdGroupSort.getCheckedRadioButtonId();

                        String sortType;
                        switch (selectedId) {
                            case  R.id.rd_Name:
                                sortType = "NAME";
                                break;
                            case R.id.rd_Type:
                                sortType = "TYPE";
                                break;
                            case R.id.rd_Size:
                                sortType = "SIZE";
                                break;
                            case R.id.rd_Modified:
                                sortType = "DATE";
                                break;
                            default:
                                sortType = "NAME";
                                break;
                        }

                        // User cannot check cancel selectedId, so we can check selectedId like this
                        RadioButton btnSelected = (RadioButton) dialog.findViewById(selectedId);
                        // Both keys are written only when a checked button exists. reload runs
                        // after them, so the caller re-sorts with the new values.
                        if (btnSelected != null) {
                            // The positive button is labelled descending, so it stores ascending
                            // as false.
                            Prefs.putBoolean(context, "KEY_ASCENDING", false);
                            Prefs.putString(context, "KEY_SORT_TYPE", sortType);

                            reloadSort.reload();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Uses the same mapping as the positive handler; the two differ only in
                        // the value written to "KEY_ASCENDING".
                        int selectedId = rdGroupSort.getCheckedRadioButtonId();

                        String sortType;
                        switch (selectedId) {
                            case  R.id.rd_Name:
                                sortType = "NAME";
                                break;
                            case R.id.rd_Type:
                                sortType = "TYPE";
                                break;
                            case R.id.rd_Size:
                                sortType = "SIZE";
                                break;
                            case R.id.rd_Modified:
                                sortType = "DATE";
                                break;
                            default:
                                sortType = "NAME";
                                break;
                        }

                        RadioButton btnSelected = (RadioButton) dialog.findViewById(selectedId);
                        // User cannot check cancel selectedId, so we can check selectedId like this
                        if (btnSelected != null) {
                            Prefs.putBoolean(context, "KEY_ASCENDING", true);
                            Prefs.putString(context, "KEY_SORT_TYPE", sortType);
                            reloadSort.reload();
                        }
                    }
                })
                .build();

        final Window dialogwindow = materialDialog.getWindow();
        // Wrapping width and height makes the dialog only as large as its content rather than the
        // default width; this is set before show.
        dialogwindow.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        materialDialog.show();
    }

    /**
     * Shows the introduction overlay and blocks Back until the user finishes it. A null view is
     * created and added full-screen to the activity's content. An existing view is detached from
     * its parent, reset and added again.
     */
    public static void requestSdcardAccess(final MainActivity activity, final Fragment fragment, IntroductionView introductionView) {
        ViewGroup introductionParent;
        // A view can have only one parent, and addContentView throws IllegalStateException for a
        // view that is still attached, so a reused overlay is detached first.
        if (introductionView != null && introductionView.getParent() != null) {
            introductionParent = (ViewGroup) introductionView.getParent();
            introductionParent.removeView(introductionView);
        }

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A reused view is reset before it is shown again.
        if (introductionView == null) {
            introductionView = new IntroductionView(activity);
        } else {
            introductionView.reset();
        }
        activity.addContentView(introductionView, params);

        // The parameter is reassigned above, so the anonymous listener needs this final copy to
        // refer to the view that was actually added.
        final IntroductionView finalIntroductionView = introductionView;
        introductionView.setIntroductionListener(new IntroductionView.IntroductionListener() {
            @Override
            public void done() {
                // Back is released before the overlay is removed and the picker launched, so Back
                // works again even if launching fails.
                activity.isBackBlocked = false;
                ViewGroup introductionParent = (ViewGroup) finalIntroductionView.getParent();
                introductionParent.removeView(finalIntroductionView);

                try {
                    // ACTION_OPEN_DOCUMENT_TREE opens the system folder picker. Starting it from
                    // the fragment sends the result, with request code 1006, to that fragment's
                    // onActivityResult. Exceptions, such as no activity being able to handle the
                    // intent, are dropped, and the overlay stays removed.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    fragment.startActivityForResult(intent, 1006);
                } catch (Exception e) {
                }
            }
        });

        // Set last, after the overlay and listener are in place; done() clears it again.
        activity.isBackBlocked = true;
    }

    /**
     * Pins the toolbar. Clearing its scroll flags stops it scrolling away, and removing the
     * behavior detaches the app bar from the CoordinatorLayout's scroll events. The casts need the
     * toolbar inside an AppBarLayout and the app bar inside a CoordinatorLayout; otherwise they
     * throw ClassCastException.
     */
    public static void disableAppBarScroll(AppBarLayout appBarLayout, View toolbar) {
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        p.setScrollFlags(0);
        // Setting the params back makes the view apply the changed flags and request a new layout.
        toolbar.setLayoutParams(p);

        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarLayoutParams.setBehavior(null);
        appBarLayout.setLayoutParams(appBarLayoutParams);
    }

    public static void enableAppBarScroll(AppBarLayout appBarLayout, View toolbar) {
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Reverses disableAppBarScroll. SCROLL lets the toolbar move off screen with the content,
        // and ENTER_ALWAYS brings it back on any downward scroll, not just at the top of the list.
        p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        toolbar.setLayoutParams(p);

        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // A new default Behavior is attached because disableAppBarScroll set it to null; without
        // one, the app bar ignores scrolling in the CoordinatorLayout.
        appBarLayoutParams.setBehavior(new AppBarLayout.Behavior());
        appBarLayout.setLayoutParams(appBarLayoutParams);
    }
}
