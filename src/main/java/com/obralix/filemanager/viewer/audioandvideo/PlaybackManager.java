package com.obralix.filemanager.viewer.audioandvideo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.FileQueue;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.PlayBackService;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Static facade over the bound PlayBackService. Every accessor returns a fixed default when no
 * service is connected.
 */
public class PlaybackManager {

  /**
   * Wraps a service connection and keeps
   * the reference to the PlayBackService
   */
  public static final class ServiceConnectionWrapper implements ServiceConnection {
    private final ServiceConnection delegate;

    public ServiceConnectionWrapper(ServiceConnection delegate) {
      this.delegate = delegate;
    }

    @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      service = ((PlayBackService.LocalBinder) iBinder).getService();
      if(delegate != null)
        delegate.onServiceConnected(componentName, iBinder);
    }

    @Override public void onServiceDisconnected(ComponentName componentName) {
      if (delegate != null)
        delegate.onServiceDisconnected(componentName);

      // Cleared after the delegate runs, so the delegate still sees the old service during its
      // callback.
      service = null;
    }
  }

  public static final String TAG = "l";

  /**
   * Connection map for holding multiple contexts
   * that might be bound to the service
   */
  private static final WeakHashMap<Context, ServiceConnectionWrapper> connections = new WeakHashMap<>();

  /**
   * Reference to the actual PlayBackService
   */
  public static PlayBackService service;

  /** Holds the context wrapper bound to the service */
  public static final class ServiceBinding {
    public ContextWrapper wrapper;
    public ServiceBinding(ContextWrapper wrapper) {
      this.wrapper = wrapper;
    }
  }

  /**
   * Starts and binds to the service
   * @param context Context binding to service
   * @param serviceConnection Connection notified about the service state, may be null
   * @return The binding, or null if binding failed
   */

  public static ServiceBinding bind(Context context, ServiceConnection serviceConnection) {
    ContextWrapper wrapper;
    // Bind through the parent activity if there is one
    if (context instanceof Activity) {
      Activity activity;
      // A child activity binds through its parent so the binding belongs to the outer activity.
      if((activity = ((Activity)context).getParent()) == null) activity = (Activity)context;
      wrapper = new ContextWrapper(activity);
      // Starting the service before binding lets it keep running after every client has unbound.
      wrapper.startService(new Intent(wrapper, PlayBackService.class));
    } else {
      wrapper = new ContextWrapper(context);
      wrapper.startService(new Intent(wrapper, PlayBackService.class));
    }

    // Wrap the service connection
    ServiceConnectionWrapper connection = new ServiceConnectionWrapper(serviceConnection);
    boolean connected = wrapper.bindService(
      new Intent().setClass(wrapper, PlayBackService.class),
      connection, Context.BIND_AUTO_CREATE);

    if (connected) {
      // Only successful bindings are recorded; on failure nothing is stored and the caller gets
      // null.
      connections.put(wrapper, connection);
      return new ServiceBinding(wrapper);
    }

    return null;
  }

  public static void addBookMark(FileInfo fileInfo) {
    if (null == fileInfo) return;
    BaseApplication.getInstance().getManager().addBookMark(fileInfo);
  }

  public static void unbind(ServiceBinding binding) {
    if (null == binding) return;
    ContextWrapper wrapper = binding.wrapper;
    // Unknown or already-unbound bindings are ignored, so a second unbind has no effect.
    ServiceConnectionWrapper connection = connections.remove(wrapper);

    if(connection == null) return;
    wrapper.unbindService(connection);

    // If we have no more connections to the service
    // set reference to null
    if (connections.isEmpty()) {
      service = null;
    }
  }

  /**
   * Returns the player layout
   */
  public static RelativeLayout getPlayerLayout() {
    if (null != service) return service.getContentWrap();
    return null;
  }

  /**
   * Whether playback is current active
   */
  public static boolean isPlaybackActive() {
    if (null != service) return service.isPlayerAttached();
    return false;
  }

  /**
   * Returns the current playback file
   */
  public static FileInfo getCurrentFile() {
    if (null != service) return service.getCurrentFile();
    return null;
  }

  /**
   * Returns the original playback queue
   */
  public static FileQueue<FileInfo> getQueue() {
    if (null != service) return service.getOriginalQueue();
    // Returns a new empty queue, not a shared instance, when there is no service.
    return new FileQueue<>();
  }

  /**
   * Returns the current playlist
   */
  public static FileQueue<FileInfo> getPlaylist() {
    if (null != service) return service.getPlayQueue();
    return new FileQueue<>();
  }

  /**
   * Plays the file in the playback queue at the specified index
   * @param index Index offset
   */
  public static void playAt(int index, FileInfo file) {
    if (null != service) service.playAt(index, file);
  }

  /**
   * Returns the window manager for the service
   */
  public static WindowManager getWindowManager() {
    if (null != service) return service.getWindowManager();
    return null;
  }

  /**
   * Returns the current repeat mode
   */
  public static int getRepeatMode() {
    if (null != service) return service.getRepeatMode();
    return 0;
  }

  /**
   * Hides the action bar of the player
   */
  public static void hideActionBar() {
    if (null != service) service.hideActionBar();
  }

  /**
   * Returns the index of the current item in the queue
   */
  public static int getCurrentIndex() {
    if (null != service) return service.getQueueIndex();
    // -1 means no service is connected, not an empty queue.
    return -1;
  }

  /**
   * Removes the given file from the play queue
   *
   * @param fileInfo The media file
   */
  public static void removeFromQueue(FileInfo fileInfo) {
    if (null == service) return;
    service.removeFromQueue(fileInfo);
  }

  /**
   * Returns whether the service reports playing
   */

  public static boolean isPlaying() {
    if (null != service) return service.isPlaying();
    return false;
  }

  /**
   * Returns the player view
   */

  public static View getPlayerView() {
    if (null != service) return service.getPlayerView();
    return null;
  }

  /**
   * Returns the current shuffle mode
   */

  public static int getShuffleMode() {
    if (null != service) return service.getShuffleMode();
    return 0;
  }

  /**
   * Plays the list of tracks, starting from the given index
   * @param files The list of item to play
   */
  public static void playList(Context context, List<FileInfo> files, int index) {
    if (null == service) {
      // Not bound yet: bind, hand the list over once connected, then drop this binding.
      final ServiceBinding[] binding = new ServiceBinding[1];
      binding[0] = bind(context, new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
          service.startPlayback(context, files, index);
          unbind(binding[0]);
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
        }
      });
      return;
    }
    service.startPlayback(context, files, index);
  }

  /**
   * Returns the current playback mode
   * for mini player
   */
  public static PlayBackService.DisplayMode getPlayMode() {
    if (null != service) return service.getDisplayMode();
    // With no service, NORMAL is reported.
    return PlayBackService.DisplayMode.NORMAL;
  }

  /**
   * Sets the current playback mode
   * for the mini player
   *
   * @param playMode The size of the video content
   */
  public static void setPlayMode(PlayBackService.DisplayMode playMode) {
    if (null != service) service.setDisplayMode(playMode);
  }

  /**
   * Attach the activity to the service
   */
  public static void attachActivity(YTPlayerActivity activity) {
    if (null != service) service.attachActivity(activity);
  }

  /**
   * Refreshes the player controls
   */
  public static void refresh() {
    if (null != service) service.refreshControls();
  }

  /**
   * Dismisses the player
   */
  public static void dismissPlayer() {
    if (null != service) service.dismissPlayer();
  }

  /**
   * Toggles play / pause
   */
  public static void togglePlayPause() {
    if (null != service) service.togglePlayPause();
  }

  /**
   * Skips to the provided seek position in milliseconds
   * @param position The seek position in milliseconds
   */
  public static void seekTo(int position) {
    if (null != service) service.seekToPosition(position);
  }

  /**
   * Returns the track position in milliseconds
   */
  public static long getSeekPosition() {
    if (null != service) return service.getCurrentPosition();
    return 0L;
  }

  /**
   * Returns the track duration in milliseconds
   */
  public static long getDurationMs() {
    if (null != service) return service.getDuration();
    return 0L;
  }
}
