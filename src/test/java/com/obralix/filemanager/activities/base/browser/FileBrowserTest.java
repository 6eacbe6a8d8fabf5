/*
 * Drives the folder-browsing fragment through a real MainActivity under Robolectric: folder
 * navigation, the back key, refresh broadcasts, layout switching, the item popup menu, clipboard
 * paste, recycle-bin restore, favorites picking, opening files by type and the SD-card folder
 * grant. Before each test, setUp builds a fresh activity and a folder "browse" on external
 * storage. That folder holds a.txt (10 bytes), b.txt (20 bytes) and an empty folder sub. The open
 * helper hands a FileInfo to the activity and idles the main looper until the adapter stops
 * loading. The menu helper reaches private fields through the reflective field helper to pop the
 * item menu and fire one action. Results are read back from the adapter, started intents and
 * services, dialogs and shared preferences.
 */
package com.obralix.filemanager.activities.base.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.activities.main.favorite.loader.FavoriteFileLoader;
import com.obralix.filemanager.activities.main.favorites.ui.FavoritePickFragment;
import com.obralix.filemanager.activities.main.files.loader.GeneralFileLoader;
import com.obralix.filemanager.adapter.FileListAdapter;
import com.obralix.filemanager.controller.FileMenuController;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.actionfile.FileCopyMove;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.recyclebin.RecycleBinLoader;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileBrowserFragment as MainActivity opens it: browsing, the item menu and the action mode.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * Built afresh by setUp before each test.
     */
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so its fragment manager and
        // container view exist before any location is opened.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = new File(Environment.getExternalStorageDirectory(), "browse");
        // b.txt is written first and is the larger file. The orders the tests expect (a before b
        // by name, b before a by size) therefore come from sorting, not from creation order.
        LoaderTest.write(new File(dir, "b.txt"), 20);
        LoaderTest.write(new File(dir, "a.txt"), 10);
        // An empty subfolder: the tests expect folders listed before files, and an empty listing
        // with the empty view shown after entering it.
        new File(dir, "sub").mkdirs();
    }

    /**
     * Opens info in the activity's container and returns the fragment found there. While the
     * adapter still reports loading, it idles the main looper up to 100 times. If loading never
     * ends, the fragment is returned anyway and later assertions fail.
     */
    private FileBrowserFragment open(FileInfo info) {
        activity.openFileInfo(info);
        idle();
        // The cast requires openFileInfo to have put a FileBrowserFragment, or a subclass, into
        // R.id.container.
        FileBrowserFragment fragment = (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (int i = 0; i < 100 && fragment.adapter.isLoading(); i++) idle();
        return fragment;
    }

    /**
     * Names of the adapter's current items in adapter order, which is what every ordering
     * assertion compares against.
     */
    private static List<String> names(FileBrowserFragment fragment) {
        List<String> names = new ArrayList<>();
        for (FileInfo info : fragment.adapter.getFiles()) names.add(info.getName());
        return names;
    }

    /**
     * Runs main-looper tasks due within the next second of looper time, so posted UI work and
     * loader callbacks complete.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Reads a possibly private field by name, looking in the owner's own class first and then in
     * each superclass in turn.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // Gives up only once the class directly below Object has been searched without a
                // match; otherwise the loop moves up one superclass.
                if (type.getSuperclass() == Object.class) throw e;
            }
        }
    }

    /**
     * Opens the item menu for files and picks one action, as a tap on it does.
     */
    private void menu(FileBrowserFragment fragment, List<FileInfo> files, int action) throws Exception {
        // Uses the fragment's own controller so the action runs with the fragment's current
        // location type. The tests pass an empty files list to reach sort, select all and paste.
        FileMenuController controller = (FileMenuController) field(fragment, "moreOptionsHelper");
        // showFor builds the popup for the current type and files; the popup must exist before its
        // menu can be read on the next line.
        controller.showFor(fragment.recyclerView, fragment.navigation.getCurrentType(), files);
        ((PopupMenu) field(controller, "popupMenu")).getMenu().performIdentifierAction(action, 0);
        // Lets any dialog, list change or service start posted by the action happen before the
        // caller inspects it.
        idle();
    }

    /**
     * Covers entering a folder, coming back with the back key, the count of scroll listeners left
     * on the list, and a reload after the refresh broadcast.
     */
    @Test
    public void browsesFoldersWithBackRefreshAndOneScrollListener() throws Exception {
        FileBrowserFragment fragment = open(GeneralFileLoader.createPathInfo(activity, dir.getPath()));
        // Folders come before files, and files sort by name by default, giving sub, a.txt, b.txt.
        assertEquals(Arrays.asList("sub", "a.txt", "b.txt"), names(fragment));

        // Position 0 is sub, so this click navigates into it.
        fragment.onItemClick(new View(activity), 0);
        idle();
        assertEquals(new File(dir, "sub").getPath(), fragment.navigation.getCurrentFile().getPath());
        assertTrue(names(fragment).isEmpty());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());

        // Back moves the navigation up one level to dir instead of leaving the activity.
        activity.onBackPressed();
        idle();
        assertEquals(dir.getPath(), fragment.navigation.getCurrentFile().getPath());
        // mScrollListeners is the RecyclerView's internal listener list. Exactly one entry after
        // going into a folder and back means the reloads did not stack up extra listeners.
        @SuppressWarnings("unchecked")
        List<RecyclerView.OnScrollListener> listeners = (List<RecyclerView.OnScrollListener>) field(fragment.recyclerView, "mScrollListeners");
        assertEquals(1, listeners.size());

        // c.txt is written without the fragment knowing; it only shows up once the broadcast below
        // makes the fragment reload.
        LoaderTest.write(new File(dir, "c.txt"), 1);
        activity.sendBroadcast(new Intent("REFRESH_DATA_FRAGMENT"));
        idle();
        assertEquals(Arrays.asList("sub", "a.txt", "b.txt", "c.txt"), names(fragment));
    }

    /**
     * Follows a new text file from the create button: a chooser, a name dialog, the editor started
     * for a result with the target path, the editor saving, and the list reloading when the result
     * comes back.
     */
    @Test
    public void newFileFromTheFabIsWrittenByTheEditorAndListedWhenItReturns() throws Exception {
        File sub = new File(dir, "sub");
        FileBrowserFragment fragment = open(GeneralFileLoader.createPathInfo(activity, sub.getPath()));
        fragment.getView().findViewById(R.id.button_new).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Idling lets the dialog opened by item 1 of the chooser show. The path asserted below
        // shows this choice ends in a .txt file.
        idle();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("memo");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The typed name "memo" gains a .txt extension, so the editor is asked to write
        // sub/memo.txt.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new File(sub, "memo.txt").getPath(), intent.getStringExtra("PATH_TEXT"));

        // The editor is built from the very intent the fragment started, so it works on the same
        // path.
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        EditText content = editor.findViewById(R.id.text_editor_content);
        // The content view only becomes visible after the editor has loaded the file. Polls up to
        // 100 times, sleeping 20 ms before each looper run, so background loading can finish.
        for (int i = 0; i < 100 && content.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        content.setText("one\ntwo");
        shadowOf(editor).clickMenuItem(R.id.text_editor_save);
        // Saving writes the text to disk as UTF-8 before any result reaches the fragment.
        assertEquals("one\ntwo", new String(Files.readAllBytes(new File(sub, "memo.txt").toPath()), "UTF-8"));
        // Delivers the editor's result code to the activity as if the editor had finished; the
        // fragment then reloads sub, which now lists memo.txt.
        shadowOf(activity).receiveResult(intent, shadowOf(editor).getResultCode(), new Intent());
        idle();
        assertEquals(Collections.singletonList("memo.txt"), names(fragment));
    }

    @Test
    public void gridAndListSwapTheLayout() {
        FileBrowserFragment fragment = open(GeneralFileLoader.createPathInfo(activity, dir.getPath()));
        assertTrue(fragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_list));
        assertFalse(fragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void sortFromTheMenuReordersTheFolder() throws Exception {
        FileBrowserFragment fragment = open(GeneralFileLoader.createPathInfo(activity, dir.getPath()));
        menu(fragment, new ArrayList<>(), R.id.action_sort_file);
        MaterialDialog sort = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) sort.getCustomView().findViewById(R.id.rd_Size)).setChecked(true);
        // The positive button applies the sort of the checked radio button and reloads the
        // listing.
        sort.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("sub", "b.txt", "a.txt"), names(fragment));
    }

    @Test
    public void selectAllFromTheMenuSelectsEveryItem() throws Exception {
        FileBrowserFragment fragment = open(GeneralFileLoader.createPathInfo(activity, dir.getPath()));
        fragment.onLongClick(new View(activity), 1);
        assertEquals(1, fragment.adapter.getSelectedCount());
        menu(fragment, new ArrayList<>(), R.id.action_select_all);
        FileListAdapter adapter = fragment.adapter;
        assertTrue(adapter.isAllSelected());
        assertEquals(3, adapter.getSelectedCount());
    }

    @Test
    public void copyToClipboardThenPasteCopiesIntoTheOpenFolder() throws Exception {
        FileBrowserFragment fragment = open(GeneralFileLoader.createPathInfo(activity, dir.getPath()));
        // Position 1 is a.txt, since the folder sub takes position 0.
        FileInfo a = fragment.adapter.getItem(1);
        menu(fragment, Collections.singletonList(a), R.id.action_copy_clipboard);
        // openLocation changes folder inside the same fragment, and the clipboard set just before
        // is still used by the paste.
        fragment.openLocation(GeneralFileLoader.createPathInfo(activity, new File(dir, "sub").getPath()));
        idle();
        menu(fragment, new ArrayList<>(), R.id.action_paste_here);
        // The copy request travels to a started service under the FILE_COPY extra; the test only
        // inspects the request.
        FileCopyMove copy = (FileCopyMove) shadowOf(activity).getNextStartedService().getSerializableExtra("FILE_COPY");
        assertEquals(dir.getPath(), copy.from);
        assertEquals(new File(dir, "sub").getPath(), copy.to);
        assertEquals(a.getPath(), copy.listFiles.get(0).getPath());
    }

    @Test
    public void recycleBinRestoreFromTheMenuStartsTheRestore() throws Exception {
        new FileDeleter(activity).deleteFiles(new ArrayList<>(Collections.singletonList(new FileInfo(new File(dir, "a.txt").getPath(), "a.txt"))));
        // Clears the services started by the delete, so getNextStartedService below returns the
        // one started by restore.
        shadowOf(activity.getApplication()).clearStartedServices();
        FileBrowserFragment fragment = open(RecycleBinLoader.createRootInfo(activity));
        assertEquals(Collections.singletonList("a.txt"), names(fragment));
        menu(fragment, fragment.adapter.getFiles(), R.id.action_restore);
        FileCopyMove restore = (FileCopyMove) shadowOf(activity).getNextStartedService().getSerializableExtra("FILE_COPY");
        // isRestoring, together with a target list naming dir, shows the file goes back to the
        // folder it was deleted from.
        assertTrue(restore.isRestoring);
        assertEquals(dir.getPath(), restore.listPathTarget.get(0));
    }

    @Test
    public void favoritesFabOpensThePickerWhichAddsABookmark() throws Exception {
        FileBrowserFragment favorites = open(FavoriteFileLoader.createRootInfo(activity));
        assertTrue(names(favorites).isEmpty());
        ((FloatingActionButton) favorites.getView().findViewById(R.id.button_new)).performClick();
        idle();
        // The container now holds the picker, which is a FileBrowserFragment subclass.
        FileBrowserFragment picker = (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(picker instanceof FavoritePickFragment);
        picker.openLocation(GeneralFileLoader.createPathInfo(activity, dir.getPath()));
        idle();
        // Position 1 in dir is a.txt, the file being bookmarked.
        menu(picker, Collections.singletonList(picker.adapter.getItem(1)), R.id.action_book_mark_item);
        idle();
        FileBrowserFragment back = (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The bookmark list fills asynchronously; this idles up to 50 times until an entry shows.
        for (int i = 0; i < 50 && names(back).isEmpty(); i++) idle();
        assertFalse(back instanceof FavoritePickFragment);
        assertEquals(Collections.singletonList("a.txt"), names(back));
    }

    @Test
    public void tapOpensFilesByTypeAndArchivesAskToExtract() throws Exception {
        LoaderTest.write(new File(dir, "pack.zip"), 1);
        FileBrowserFragment fragment = open(GeneralFileLoader.createPathInfo(activity, dir.getPath()));
        // Positions come from the current listing, since the added pack.zip changes where the
        // other files sit.
        fragment.onItemClick(new View(activity), names(fragment).indexOf("a.txt"));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("ACTION_EDIT_LOCAL_FILE", editor.getAction());
        assertEquals(new File(dir, "a.txt").getPath(), editor.getStringExtra("PATH_TEXT"));

        fragment.onItemClick(new View(activity), names(fragment).indexOf("pack.zip"));
        MaterialDialog extract = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.btn_extract_file), extract.getContentView().getText().toString());
    }

    /**
     * The system folder picker's grant: a writable SD-card root is kept as TREE_URI.
     */
    public static class SdCardDocuments extends android.content.ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns one row for any uri. The mime_type column holds the directory MIME type and
         * every other requested column holds the create-supported flag, so a caller reading either
         * sees a directory it may create files in.
         */
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = "mime_type".equals(projection[i]) ? android.provider.DocumentsContract.Document.MIME_TYPE_DIR
                        : android.provider.DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * The remaining operations return null or 0.
         */
        public String getType(android.net.Uri uri) {
            return null;
        }

        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
            return null;
        }

        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void sdCardPickerResultIsKeptAsTheTreeUri() throws Exception {
        Robolectric.setupContentProvider(SdCardDocuments.class, "com.android.externalstorage.documents");
        FileBrowserFragment fragment = open(GeneralFileLoader.createPathInfo(activity, dir.getPath()));
        android.net.Uri tree = android.net.Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // Calls onActivityResult directly with request code 1006 and RESULT_OK, as the system
        // would when the picker returns.
        fragment.onActivityResult(1006, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("TREE_URI", ""));
    }
}
