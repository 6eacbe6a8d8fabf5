/*
 * Runs the home screen: it shows storage bars for internal storage and the SD card, a count per
 * file category and a grouped recent-files list, and sends each tap to the matching browse screen
 * or activity. On each resume it steps through a chain of permission requests. The order is
 * storage, then overlay, then SD card tree access, then the pro prompt, and each call makes at
 * most one request. Permission results, activity results and onAdFinished all call back into the
 * chain. HomeDataLoader reports counts back through updateCounts, keyed by a type string. A
 * broadcast receiver registered from onResume to onPause reloads the counts or opens an extracted
 * folder. File actions arrive through the MainView callbacks and are passed on to
 * FileActionHelper, FileUtils, FileShareUtils and the bookmark store.
 */
package com.obralix.filemanager.activities.main.home.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.obralix.filemanager.activities.base.ActivityLauncher;
import com.obralix.filemanager.activities.cloud.CloudActivity;
import com.obralix.filemanager.activities.main.CleanerView;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.activities.main.MainView;
import com.obralix.filemanager.activities.main.apps.loader.ApkFileLoader;
import com.obralix.filemanager.activities.main.audio.loader.AudioFileLoader;
import com.obralix.filemanager.activities.main.compress.loader.CompressFileLoader;
import com.obralix.filemanager.activities.main.document.loader.DocumentFileLoader;
import com.obralix.filemanager.activities.main.favorite.loader.FavoriteFileLoader;
import com.obralix.filemanager.activities.main.home.HomeDataLoader;
import com.obralix.filemanager.activities.main.image.loader.ImageFileLoader;
import com.obralix.filemanager.activities.main.files.loader.GeneralFileLoader;
import com.obralix.filemanager.activities.main.intro.IntroductionView;
import com.obralix.filemanager.activities.main.recent.loader.RecentFileLoader;
import com.obralix.filemanager.activities.main.video.loader.VideoFileLoader;
import com.obralix.filemanager.activities.search.SearchActivity;
import com.obralix.filemanager.activities.setting.SettingActivity;
import com.obralix.filemanager.activities.storage.StorageActivity;
import com.obralix.filemanager.adapter.RecentFilesAdapter;
import com.obralix.filemanager.ads.admob.OpenAppAd;
import com.obralix.filemanager.controller.FileActionHelper;
import com.obralix.filemanager.controller.FileMenuController;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.recyclebin.RecycleBinLoader;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.filemanager.listeners.FileInfoClickListener;
import com.obralix.filemanager.models.GroupRecentFiles;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.api.CleanerObject;
import com.obralix.filemanager.storage.BookMarkManager;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileShareUtils;
import com.obralix.filemanager.util.FileShortcutUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanager.webserver.AndroidWebServiceActivity;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener, MainView, CleanerView, OpenAppAd.Callback, FileInfoClickListener {
	/**
	 * Key under which this fragment adds and removes its ad callback on MainActivity; onStart and
	 * onStop must use the same value or the callback is never removed.
	 */
	private static final String TAG = "a";
	private View rootView;
	/**
	 * These sizes are whatever FileUtils.toGb returns and are shown with a GB suffix;
	 * loadStorageInfo writes them and updateStorageProgress reads them.
	 */
	private double sdcardTotalSpace;
	private double sdcardFreeSpace;
	private double internalTotalSpace;
	private double internalFreeSpace;
	/**
	 * Used-space percentages from FileUtils.getUsedPercent, truncated by an int cast; the bars are
	 * set to 100 minus these, so they show the free share.
	 */
	private int internalUsedPercent;
	private int sdcardUsedPercent;
	private LinearLayout sdcardLayout, internalLayout, storeLayout, cloudLayout, pcLayout, settingLayout;
	private View compressButton, downloadButton, imageButton, audioButton, videoButton, documentButton, appButton
			, favoriteButton, recycleBinButton;

	private TextView tvTotalFileRecent, imageCountText, audioCountText, videoCountText, tvCountApp, tvCountRecycleBin, tvCountDocument, tvCountDownload
			, tvCountCompress, tvCountFavorites, sdcardStorageText;
	private TextView internalStorageText;
	private ProgressBar internalProgressBar, sdcardProgressBar;

	private NestedScrollView homeScrollView;
	private RecyclerView recentFilesRecycler;
	private RecentFilesAdapter recentFilesAdapter;
	private TextView tvViewAll;
	private MainActivity mainActivity;
	private FileActionHelper fileOperationHelper;
	private FileMenuController popupMenuHelper;
	private BookMarkManager bookmarkStore;
	/**
	 * True from the moment the denied dialog is shown until Grant is pressed; while it is true
	 * checkPermissions returns at once, so a resume behind the dialog does not fire a second
	 * request.
	 */
	private boolean permissionDialogShowing = false;
	private boolean storagePermissionGranted = false;
	/**
	 * onCreateView sets this to true when there is no SD card, which skips the SD step of
	 * checkPermissions; otherwise it is set when the request goes out, so SD access is asked at
	 * most once per created view.
	 */
	private boolean sdcardPermissionAsked;
	/**
	 * Limits the overlay request to one try per fragment instance; nothing in this class sets it
	 * back to false.
	 */
	private boolean overlayPermissionAsked = false;
	/**
	 * True while the overlay request is out; the result with code 1002 in onActivityResult clears
	 * it, and only then can checkPermissions move on.
	 */
	private boolean overlayRequestPending = false;
	private HomeDataLoader homeDataLoader;

	private IntroductionView sdcardPermissionRequest = null;

	private boolean permissionFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the fragment's onCreateOptionsMenu is called and the search and warning items
		// are added.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// mainActivity is cached here and used by almost every method, so the host must be
		// MainActivity or this cast throws ClassCastException. The SD flag set just below starts
		// true when no card is present.
		mainActivity = ((MainActivity) getActivity());
		// Check if SDCard storage is available
		sdcardPermissionAsked = !FileUtils.hasSdCard(mainActivity);

		fileOperationHelper = new FileActionHelper(this);
		popupMenuHelper = new FileMenuController(mainActivity, this);
		bookmarkStore = ((BaseApplication) mainActivity.getApplication()).getManager();

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		// The loader reports every count back to updateCounts on this fragment; it has to exist
		// before onResume calls refreshHomeData.
		homeDataLoader = new HomeDataLoader(mainActivity);
		homeDataLoader.setCountListener(this);
		// bindViews must run first, because setupClickListeners dereferences the view fields it
		// fills.
		bindViews();
		setupClickListeners();
		return rootView;
	}

	@Override
	public void onAdFinished() {
		Logger.debug("");
		checkPermissions();
	}

	/**
	 * Each call asks for one thing at most. Example: storage is granted and overlay is missing, so
	 * both overlay flags are set and overlay is requested. The 1002 result clears the pending flag
	 * and calls here again. That call reaches the SD step, or the pro prompt when there is no SD
	 * card.
	 */
	private void checkPermissions() {
		// Nothing is requested while a loaded-but-not-ready interstitial exists, while the denied
		// dialog is open, or while an overlay request awaits its result. onAdFinished retries once
		// the ad is gone.
		if ((mainActivity.interstitialAds != null && !mainActivity.interstitialAds.isLoaded()) || permissionDialogShowing || overlayRequestPending)
			return;

		if (!AppSettings.getInstance().hasStoragePermission(mainActivity)) {
			Logger.debug("request storage permission");
			AppSettings.getInstance().requestStoragePermission(this);
		} else if (!AppSettings.getInstance().hasOverlayPermission(mainActivity) && !overlayPermissionAsked) {
			Logger.debug("request overlay permission");
			// Both flags are set before the request: the asked flag limits it to one try, and the
			// pending flag holds back the chain until onActivityResult sees code 1002.
			overlayPermissionAsked = true;
			overlayRequestPending = true;
			AppSettings.getInstance().requestOverlayPermission(this);
		} else if (FileUtils.hasSdCard(mainActivity) && !FileDeleter.hasSdcardAccess(mainActivity) && !sdcardPermissionAsked) {
			Logger.debug("request SDCARD permission");
			// Set before the SD request is made, so a resume while the picker is open does not ask
			// again.
			sdcardPermissionAsked = true;
			ViewUtils.requestSdcardAccess(mainActivity, this, sdcardPermissionRequest);
		} else {
			Logger.debug("check and show get Pro Version!");
			mainActivity.maybeShowProPrompt();
		}
	}

	/**
	 * Sets the title, starts the observer service when allowed, starts a count reload through the
	 * loader and recomputes the storage bars. It runs on every resume and again after storage
	 * permission is granted.
	 */
	private void refreshHomeData() {
		if (mainActivity.getSupportActionBar() != null) {
			mainActivity.getSupportActionBar().setTitle(R.string.title_file_manager);
		}

		// The observer service only runs when the app has overlay permission
		if (AppSettings.getInstance().hasOverlayPermission(mainActivity)) {
			mainActivity.startObserverServiceIfNeeded();
		}

		getStorageLocations();
		homeDataLoader.loadCounts();
		loadStorageInfo();
	}


	@Override
	public void onStart() {
		// Registering here and removing in onStop under the same TAG keeps ad callbacks limited to
		// the time the fragment is started.
		super.onStart();
		if (getActivity() != null) {
			((MainActivity) getActivity()).addAdCallback(TAG, this);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("");
		// Permissions are checked before the refresh, but the refresh runs whether or not they are
		// granted.
		checkPermissions();
		refreshHomeData();
		try {
			// Only broadcasts from senders that hold the given permission string reach
			// refreshReceiver; onPause undoes this registration.
			mainActivity.registerReceiver(refreshReceiver, new IntentFilter("REFRESH_DATA_FRAGMENT"),
					"com.obralix.filemanagerpro.v2.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		} catch (Exception ex) {}

	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example when registration in onResume failed; the catch keeps
			// onPause from crashing.
			mainActivity.unregisterReceiver(refreshReceiver);
		} catch (Exception ex) {}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			((MainActivity) getActivity()).removeAdCallback(TAG);
		}
	}

	/**
	 * A broadcast with a FILE_EXTRACT extra opens that path as a folder; any other intent,
	 * including a null one, reloads the counts.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getStringExtra("FILE_EXTRACT") != null) {
					String path = intent.getStringExtra("FILE_EXTRACT");
					openFolderByPath(path);
				} else {
					reloadData();
				}
			} else {
				reloadData();
			}
		}
	};

	/**
	 * Paths that don't exist are ignored without notice. Example: FILE_EXTRACT set to
	 * /sdcard/Download/out opens that folder if it exists, marked with type folder for
	 * MainActivity.openFileInfo.
	 */
	private void openFolderByPath(String path) {
		File file = new File(path);
		if (!file.exists()) return;

		FileInfo fileInfo = new FileInfo(file.getAbsolutePath(), file.getName());
		fileInfo.setType("folder");
		mainActivity.openFileInfo(fileInfo);
	}

	/**
	 * Builds a new root list on each call: internal storage first, then the SD card only when one
	 * is detected. onOptionsItemSelected passes it to the search screen.
	 */
	private List<FileInfo> getStorageLocations() {
		List<FileInfo> dataList = new ArrayList<>();
		dataList.clear();

		// Internal memory
		String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		dataList.add(new FileInfo(internalPath, mainActivity.getString(R.string.txt_internal_storage)));

		// External memory
		if (FileUtils.hasSdCard(mainActivity)) {
			String sdcardPath = FileUtils.getSdCardPath(mainActivity);
			dataList.add(new FileInfo(sdcardPath, mainActivity.getString(R.string.txt_sdcard)));
		}

		return dataList;
	}

	/**
	 * Every tile goes through onClick, which switches on the view id, so a new tile needs both a
	 * listener here and a case there.
	 */
	private void setupClickListeners() {
		imageButton.setOnClickListener(this);
		audioButton.setOnClickListener(this);
		videoButton.setOnClickListener(this);
		documentButton.setOnClickListener(this);
		appButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		compressButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		recycleBinButton.setOnClickListener(this);
		sdcardLayout.setOnClickListener(this);
		internalLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		storeLayout.setOnClickListener(this);
		cloudLayout.setOnClickListener(this);
		pcLayout.setOnClickListener(this);
		tvViewAll.setOnClickListener(this);
	}

	/**
	 * Runs once per created view; every view field stays null until it runs, so
	 * updateStorageProgress and updateCounts depend on onCreateView having completed.
	 */
	private void bindViews() {
		mainActivity.setTransitioning(false);

		homeScrollView = rootView.findViewById(R.id.scrollHome);
		// Starts the scroll view at the top each time the view is created.
		homeScrollView.fullScroll(View.FOCUS_UP);
		recentFilesRecycler = rootView.findViewById(R.id.rv_recent_file);

		rootView.findViewById(R.id.title_internal_home).setSelected(true);
		sdcardLayout = rootView.findViewById(R.id.ll_sdcard_home);
		internalLayout = rootView.findViewById(R.id.ll_internal_home);
		settingLayout = rootView.findViewById(R.id.ll_setting_home);
		storeLayout = rootView.findViewById(R.id.ll_store_home);
		cloudLayout = rootView.findViewById(R.id.ll_clound_home);
		pcLayout = rootView.findViewById(R.id.ll_pc_home);
		imageButton = rootView.findViewById(R.id.btn_image_home);
		audioButton = rootView.findViewById(R.id.btn_audio_home);
		videoButton = rootView.findViewById(R.id.btn_video_home);
		documentButton = rootView.findViewById(R.id.btn_document_home);
		appButton = rootView.findViewById(R.id.btn_app_home);

		downloadButton = rootView.findViewById(R.id.btn_download_home);
		compressButton = rootView.findViewById(R.id.btn_compress_home);
		favoriteButton = rootView.findViewById(R.id.btn_favorite_home);
		recycleBinButton = rootView.findViewById(R.id.btn_recyclebin_home);

		tvViewAll = rootView.findViewById(R.id.tv_view_all);

		sdcardProgressBar = rootView.findViewById(R.id.progressbar_sdcard);
		internalProgressBar = rootView.findViewById(R.id.progresbar_internal);

		sdcardStorageText = rootView.findViewById(R.id.tv_sdcard);
		internalStorageText = rootView.findViewById(R.id.tv_internal_storage);

		tvTotalFileRecent = rootView.findViewById(R.id.tv_total_file_recent);

		imageCountText = rootView.findViewById(R.id.tv_count_image);
		audioCountText = rootView.findViewById(R.id.tv_count_audio);
		videoCountText = rootView.findViewById(R.id.tv_count_video);
		tvCountApp = rootView.findViewById(R.id.tv_count_app);
		tvCountRecycleBin = rootView.findViewById(R.id.tv_count_recyclebin);
		tvCountDocument = rootView.findViewById(R.id.tv_count_document);
		tvCountDownload = rootView.findViewById(R.id.tv_count_download);
		tvCountCompress = rootView.findViewById(R.id.tv_count_compress);
		tvCountFavorites = rootView.findViewById(R.id.tv_count_favorites);
	}


	/**
	 * A new adapter and layout manager are built each time the recent-file groups arrive; the old
	 * adapter is not updated. Change animations are turned off. Nested scrolling is off so the
	 * outer NestedScrollView does the scrolling. Auto-measure lets the list size itself to all of
	 * its rows.
	 */
	private void setupRecentFiles(List<GroupRecentFiles> groups) {
		LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
		RecyclerView.ItemAnimator itemAnimator = recentFilesRecycler.getItemAnimator();
		if (itemAnimator instanceof DefaultItemAnimator) {
			((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		}
		recentFilesAdapter = new RecentFilesAdapter(mainActivity, groups, this);
		layoutManager.setAutoMeasureEnabled(true);
		recentFilesRecycler.setLayoutManager(layoutManager);
		recentFilesRecycler.setAdapter(recentFilesAdapter);
		recentFilesRecycler.setNestedScrollingEnabled(false);
	}

	/**
	 * Example: internal total 64.00 and free 16.00 give the text 48.00GB/64.00GB; if
	 * getUsedPercent returns 75, the bar is set to 25. The SD tile is hidden when its total is 0
	 * or less, which loadStorageInfo forces when there is no SD path.
	 */
	@SuppressLint("SetTextI18n")
	private void updateStorageProgress() {
		sdcardProgressBar.setProgress(100 - sdcardUsedPercent);
		internalProgressBar.setProgress(100 - internalUsedPercent);
		DecimalFormat formatter = new DecimalFormat("#0.00");
		String internalUsed = "" + formatter.format(internalTotalSpace - internalFreeSpace);
		String sdcardUsed = "" + formatter.format(sdcardTotalSpace - sdcardFreeSpace);
		sdcardStorageText.setText(sdcardUsed + "GB/" + formatter.format(sdcardTotalSpace) + "GB");
		internalStorageText.setText(internalUsed + "GB/" + formatter.format(internalTotalSpace) + "GB");
		if (sdcardTotalSpace <= 0) {
			sdcardLayout.setVisibility(View.GONE);
		} else {
			sdcardLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads total and free space for the SD path and for the primary external storage directory,
	 * converts them with FileUtils.toGb, works out the used percentages and then pushes everything
	 * to the views. It runs on the main thread, called from refreshHomeData.
	 */
	private void loadStorageInfo() {
		String sdcardPath = FileUtils.getSdCardPath(mainActivity);
		// Without an SD path the SD fields go back to 0, which hides the SD card tile.
		if (sdcardPath != null) {
			sdcardTotalSpace = FileUtils.toGb(FileUtils.getTotalSpace(sdcardPath));
			sdcardFreeSpace = FileUtils.toGb(FileUtils.getFreeSpace(sdcardPath));
		} else {
			sdcardTotalSpace = 0;
			sdcardFreeSpace = 0;
		}
		internalTotalSpace = FileUtils.toGb(FileUtils.getTotalSpace(Environment.getExternalStorageDirectory().getAbsolutePath()));
		internalFreeSpace = FileUtils.toGb(FileUtils.getFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath()));
		// The int cast truncates, so 74.9 becomes 74.
		internalUsedPercent = (int) FileUtils.getUsedPercent(internalTotalSpace, internalFreeSpace);
		sdcardUsedPercent = (int) FileUtils.getUsedPercent(sdcardTotalSpace, sdcardFreeSpace);

		updateStorageProgress();
	}

	@Override
	public void onClick(View view) {
		if (getActivity() == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.ll_sdcard_home: {
				FileInfo fileInfo = GeneralFileLoader.createSdCardInfo(mainActivity);

				mainActivity.openFileInfo(fileInfo);
				break;
			}
			case R.id.btn_document_home: {
				mainActivity.openFileInfo(DocumentFileLoader.createRootInfo(getActivity()));
				break;
			}
			case R.id.btn_download_home: {
				mainActivity.openFileInfo(GeneralFileLoader.createDownloadsInfo());
				break;
			}
			case R.id.btn_compress_home: {
				FileInfo fileInfo = CompressFileLoader.createRootInfo(getActivity());
				mainActivity.openFileInfo(fileInfo);
				break;
			}

			case R.id.btn_favorite_home: {
				FileInfo fileInfo = FavoriteFileLoader.createRootInfo(getActivity());
				mainActivity.openFileInfo(fileInfo);
				break;
			}

			case R.id.btn_image_home: {
				FileInfo fileInfo = ImageFileLoader.createRootInfo(getActivity());
				mainActivity.openFileInfo(fileInfo);
				break;
			}

			case R.id.btn_video_home: {
				FileInfo fileInfo = VideoFileLoader.createRootInfo(getActivity());
				mainActivity.openFileInfo(fileInfo);
				break;
			}

			case R.id.btn_audio_home: {
				FileInfo fileInfo = AudioFileLoader.createRootInfo(getActivity());
				mainActivity.openFileInfo(fileInfo);
				break;
			}

			case R.id.btn_app_home: {
				FileInfo fileInfo = ApkFileLoader.createRootInfo(getActivity());
				mainActivity.openFileInfo(fileInfo);
				break;
			}

			case R.id.btn_recyclebin_home: {
				FileInfo fileInfo = RecycleBinLoader.createRootInfo(getActivity());
				mainActivity.openFileInfo(fileInfo);
				break;
			}

			case R.id.ll_internal_home: {
				FileInfo fileInfo = GeneralFileLoader.createInternalInfo(getActivity());
				mainActivity.openFileInfo(fileInfo);
				break;
			}

			case R.id.ll_setting_home: {
				mainActivity.openActivity(SettingActivity.class);
				break;
			}

			case R.id.ll_pc_home: {
				Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
				Intent intent = new Intent(mainActivity, AndroidWebServiceActivity.class);
				startActivity(intent);
				break;
			}

			case R.id.ll_store_home: {
				Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);

				Intent intent = new Intent(mainActivity, StorageActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.ll_clound_home: {
				Prefs.put(getContext(), "KEY_APP_IS_UNLOCKED", true);
				Intent intent = new Intent(getActivity(), CloudActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses a CloudActivity already in the task and closes
				// the activities above it, rather than stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}

			case R.id.tv_view_all: {
				mainActivity.openFileInfo(RecentFileLoader.createRootInfo());
				break;
			}


		}
	}

	/**
	 * Archives open the extract dialog rather than a viewer. Other files open within the whole
	 * recent list. Their position comes from indexOf, which compares with FileInfo.equals and
	 * gives -1 when the item is no longer in the loader's list. Any exception is only logged.
	 */
	private void openRecentItem(FileInfo fileInfo) {
		try {
			if (FileUtils.isArchive(fileInfo.getPath())) {
				onExtract(fileInfo);
			} else {
				List<FileInfo> recentFiles = homeDataLoader.getRecentFileInfos();
				int position = recentFiles.indexOf(fileInfo);
				Prefs.put(mainActivity, "KEY_APP_IS_UNLOCKED", true);
				FileUtils.openFileInList(mainActivity, "file_recent", recentFiles, position, false);

			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onFileInfoClick(View view, FileInfo item) {
		int viewId = view.getId();

		switch (viewId) {
			case R.id.ll_child_recent: {
				openRecentItem(item);
				break;
			}

			case R.id.iv_popup_list_recent: {
				popupMenuHelper.showFor(view, "file", Collections.singletonList(item));
				break;
			}
		}
	}

	/**
	 * Reloads only what the loader provides, meaning the counts, the recent list and the folder
	 * list; the storage bars are not recomputed. Before onCreateView has created the loader it
	 * does nothing.
	 */
	public void reloadData() {
		if (homeDataLoader != null) {
			homeDataLoader.loadCounts();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.info("onRequestPermissionsResult : " + requestCode);
		if (requestCode == 1003) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				storagePermissionGranted = true;
				refreshHomeData();
				checkPermissions();
			} else {
				// Permission denied
				showPermissionDeniedDialog();
				ToastUtils.show(mainActivity, mainActivity.getString(R.string.lbl_alert_storage_permission_denied));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * The dialog can't be cancelled, so the user must pick Exit, which finishes the activity, or
	 * Grant, which asks again. The showing flag is set before show() so that checkPermissions
	 * stays quiet while the dialog is up.
	 */
	private void showPermissionDeniedDialog() {
		if (getActivity() == null) return;
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.permission_storage_denied_message);
		dialog.setNegativeButton(R.string.button_exit_app, this::onExitClick);
		dialog.setPositiveButton(R.string.button_grant, this::onGrantClick);
		dialog.setCancelable(false);
		try {
			permissionDialogShowing = true;
			dialog.show();
		} catch (Exception e) {
		}
	}

	private void onExitClick(DialogInterface dialog, int which) {
		getActivity().finish();
	}

	private void onGrantClick(DialogInterface dialog, int which) {
		// The flag is cleared after the request so later checkPermissions calls can run again; the
		// answer comes back through onRequestPermissionsResult with code 1003.
		AppSettings.getInstance().requestStoragePermission(this);
		permissionDialogShowing = false;
	}

	@Override
	public void onDestroyView() {
		// The loader is cancelled before the views are torn down; the next onCreateView creates a
		// new one.
		if (homeDataLoader != null) {
			homeDataLoader.cancel();
		}
		super.onDestroyView();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_main, menu);

		// Hide more_selected menu
		MenuItem moreMenuItem = menu.findItem(R.id.more_selected);
		moreMenuItem.setVisible(false);
		mainActivity.warningMenuItem = menu.findItem(R.id.menu_warning);
		mainActivity.warningMenuItem.setVisible(BaseApplication.getInstance().isLocked);
		if (!BaseApplication.getInstance().isLocked)
			mainActivity.startObserverServiceIfNeeded();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_search) {
			SearchActivity.start(mainActivity, null, "all", homeDataLoader.getFolderList(), getStorageLocations(), true);

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				Logger.info("Handle treeUri : " + treeUri.toString());
				if (FileDeleter.isValidRootUri(treeUri.toString()) && FileUtils.canAccessTreeUri(getActivity(), treeUri)) {
					getContext().grantUriPermission(getContext().getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					// takePersistableUriPermission keeps the read and write grant after the app
					// restarts, so the TREE_URI saved below stays usable.
					getContext().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Prefs.put(getContext(), "TREE_URI", treeUri.toString());

					if (fileOperationHelper != null) {
						// Calls FileActionHelper.executePendingOperation once the tree URI has
						// been granted and saved.
						fileOperationHelper.executePendingOperation(getContext());
					}
				} else {
					ToastUtils.show(getContext(), getContext().getString(R.string.txt_alert_choose_root_sdcard));
				}
			}

			// Shows the ringtone hint toast on Marshmallow or later, whatever the resultCode is.
			if (requestCode == 1023 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ToastUtils.show(mainActivity, getString(R.string.msg_set_permission_ring_tone));
			}

			if (requestCode == 1002) {
				// Cleared before checkPermissions is called, because that method returns early
				// while the flag is true.
				overlayRequestPending = false;
				Logger.debug("REQUEST_CODE_GRANT_OVERLAY_PERMISSIONS Result!");
				if (AppSettings.getInstance().hasOverlayPermission(mainActivity)) {
					mainActivity.startObserverServiceIfNeeded();
				}
				checkPermissions();
			}
		}
	}

	@Override
	public void onDeleteFiles(List<FileInfo> fileInfoList) {
		fileOperationHelper.showRecycleBinDeleteDialog(mainActivity, fileInfoList, "file");
	}

	@Override
	public void onOpenWith(FileInfo fileInfo) {
		// Null items are ignored; otherwise only the path is passed on.
		if (fileInfo != null)
			fileOperationHelper.openFile(mainActivity, fileInfo.getPath());
	}

	public void openWithApp(FileInfo fileInfo) {
		File file = new File(fileInfo.getPath());
		FileUtils.openFileWithApp(file, mainActivity, true);
	}

	@Override
	public void onOpen(View view, FileInfo fileInfo) {
		String filePath = fileInfo.getPath();
		if (filePath == null || filePath.isEmpty()) {
			return;
		}
		List<FileInfo> recentFiles = homeDataLoader.getRecentFileInfos();
		int position = recentFiles.indexOf(fileInfo);
		Prefs.put(mainActivity, "KEY_APP_IS_UNLOCKED", true);
		FileUtils.openFileInList(mainActivity, "file_recent", recentFiles, position, false);
	}

	@Override
	public void onOpenContainer(FileInfo fileInfo) {
		try {
			File folder = new File(fileInfo.getPath());
			FileInfo parentInfo = new FileInfo();
			parentInfo.setName(folder.getParentFile().getName());
			parentInfo.setPath(folder.getParentFile().getAbsolutePath());
			parentInfo.isDirectory = true;
			parentInfo.setType("folder");
			mainActivity.openFileInfo(parentInfo);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onShowProperties(FileInfo fileInfo) {
		fileOperationHelper.showFileProperties(fileInfo, "file", mainActivity);
	}

	@Override
	public void onCopyToClipboard(List<FileInfo> fileInfos) {
		FileShareUtils.setClipboard(mainActivity, fileInfos, null);
	}

	@Override
	public void onMoveFiles(List<FileInfo> sourceFiles) {
		fileOperationHelper.showCopyMoveDialog(mainActivity, sourceFiles, true, "file");
	}

	@Override
	public void onCopyFiles(List<FileInfo> sourceFiles) {
		fileOperationHelper.showCopyMoveDialog(mainActivity, sourceFiles, false, "file");
	}

	@Override
	public void onShareFiles(List<FileInfo> files) {
		ArrayList<String> paths = new ArrayList<>();
		for (FileInfo item : files) {
			paths.add(item.getPath());
		}
		if (!paths.isEmpty()) {
			FileUtils.shareFilePaths(mainActivity, paths);
		}
	}

	@Override
	public void onRename(FileInfo fileInfo) {
		fileOperationHelper.showRenameDialog(mainActivity, fileInfo.getPath());
	}

	@Override
	public void showEmptyView() {
		onRequestPermission();
	}

	@Override
	public void onExtract(FileInfo item) {
		fileOperationHelper.showExtractDialog(mainActivity, item.getPath());
	}

	@Override
	public void onOpenSettings() {

		Prefs.put(mainActivity, "KEY_APP_IS_UNLOCKED", true);
		mainActivity.startActivity(new Intent(mainActivity, SettingActivity.class));
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	public void onSetWallpaper(final FileInfo item) {
		AsyncTask<Void, Boolean, Boolean> task = new AsyncTask<Void, Boolean, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				return setWallpaper();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				showResult(result);
			}

			protected Boolean setWallpaper() {
				return FileActionHelper.setAsWallpaper(mainActivity, item);
			}

			protected void showResult(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					ToastUtils.show(mainActivity, mainActivity.getString(R.string.lbl_set_wallpaper_successfully));
				} else {
					ToastUtils.show(mainActivity, mainActivity.getString(R.string.lbl_set_wallpaper_failed));
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	public void onSetRingtone(FileInfo item) {
		// The ringtone is set only when canSetRingtone returns true; otherwise nothing happens.
		if (FileShortcutUtils.canSetRingtone(mainActivity, item.getPath())) {
			FileShortcutUtils.setAsRingtone(mainActivity, item.getPath(), fileOperationHelper);
		}
	}

	@Override
	public void onBookmark(FileInfo item) {
		// Counts are reloaded after each change to the bookmark store, and so is removal below.
		bookmarkStore.addBookMark(item);
		reloadData();
	}

	@Override
	public void onRemoveBookmarks(List<FileInfo> items) {
		bookmarkStore.removeBookMarks(items);
		reloadData();
	}

	@Override
	public boolean isBookmarked(FileInfo item) {
		return bookmarkStore.isBookMarked(item.getPath());
	}

	@Override
	public void onRequestPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (getContext() == null) return;
			String uriTree = Prefs.getString(getContext(), "TREE_URI", "");
			if (!uriTree.isEmpty()) {
				if (fileOperationHelper != null) {
					fileOperationHelper.executePendingOperation(getContext());
				}
			} else {
				ViewUtils.requestSdcardAccess(mainActivity, this, sdcardPermissionRequest);
			}
		}
	}

	@Override
	public boolean isSelectionMode() {
		return false;
	}

	@Override
	public void onUnselectAll() {

	}

	@Override
	public void onSelectAll() {

	}

	@Override
	public void onRestore(List<FileInfo> fileInfoList) {

	}

	@Override
	public void updateCounts(HomeDataLoader.HomeCountUpdate updateEvent) {
		switch (updateEvent.type) {
			case "image":
				imageCountText.setText(String.valueOf(updateEvent.count));
				break;
			case "audio":
				audioCountText.setText(String.valueOf(updateEvent.count));
				break;
			case "video":
				videoCountText.setText(String.valueOf(updateEvent.count));
				break;
			case "document":
				tvCountDocument.setText(String.valueOf(updateEvent.count));
				break;
			case "app":
				tvCountApp.setText(String.valueOf(updateEvent.count));
				break;
			case "file_download":
				tvCountDownload.setText(String.valueOf(updateEvent.count));
				break;
			case "compress":
				tvCountCompress.setText(String.valueOf(updateEvent.count));
				break;
			case "favorite":
				tvCountFavorites.setText(String.valueOf(updateEvent.count));
				break;
			case "recycler_bin":
				tvCountRecycleBin.setText(String.valueOf(updateEvent.count));
				break;
			case "file_recent":
				List<String> listGroupKey = homeDataLoader.getGroupKeys();
				HashMap<String, List<FileInfo>> groupMap = homeDataLoader.getGroupMap();
				List<GroupRecentFiles> list = new ArrayList<>();
				try {
					for (int i = 0; i < listGroupKey.size(); i++) {
						String group = listGroupKey.get(i);
						// HashMap.get returns null for a key missing from the map, so that group
						// is built with a null list. If the loop throws, the groups built so far
						// are still shown.
						GroupRecentFiles groupRecentFile = new GroupRecentFiles(group, groupMap.get(group));
						list.add(groupRecentFile);
					}
				} catch (Exception e) {
					Logger.error(e);
				}
				setupRecentFiles(list);
				break;
			case "folder":
				mainActivity.setSelectedFiles(homeDataLoader.getFolderList(), "folder", "root");
				break;
		}
	}

	@Override
	public void onCompress(List<FileInfo> fileInfoList) {

	}

	@Override
	public void onAdStep() {

	}

	@Override
	public void hideCleaner() {

	}

	@Override
	public void onSort(View view) {

	}

	@Override
	public boolean hasFiles() {
		return false;
	}

	@Override
	public void showCleanerResult(CleanerObject cleanerObject) {
		ActivityLauncher.launchCleaner(mainActivity, cleanerObject.cleaner);
	}

	@Override
	public void onSelectItem(FileInfo fileInfo) {
	}

	public void onAdClicked() {

	}

	@Override
	public void onPaste(List<FileInfo> fileInfoList) {

	}
}
