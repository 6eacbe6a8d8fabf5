/*
 * Test helpers for Robolectric media tests. service() builds a PlayBackService and registers its
 * binder, so binding to that service reaches this same instance. deliver() and idle() push queued
 * start intents and posted main-thread work through it. folder() and names() make FileInfo lists
 * of empty files for the viewers.
 */
package com.obralix.filemanager.viewer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.PlayBackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric stands in for the device: its MediaPlayer shadow plays every file for 60 s, and the
 * started-service intents are handed to the one service instance, as the system would.
 */
public final class MediaTestSupport {
    private MediaTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static PlayBackService service() {
        // Give each data source a 60000 ms duration and a 0 ms preparation delay, so preparing
        // finishes as soon as the main looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayBackService service = Robolectric.buildService(PlayBackService.class).create().get();
        // Bind requests for PlayBackService now connect to this instance's binder, so the commands
        // and the binding share one service state.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlayBackService.class), service.onBind(null));
        return service;
    }

    /** Delivers the intents sent to the service so far, then runs the main looper. */
    static void deliver(PlayBackService service) {
        // Idle first so that work already posted can queue its start intents before the queue is
        // read.
        idle();
        Intent intent;
        // A delivered command can start further intents, so the queue is read until it is empty,
        // with an idle after each intent.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Only intents that carry an action reach onStartCommand; an intent without one is
            // dropped.
            if (intent.getAction() != null) service.onStartCommand(intent, 0, 0);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<FileInfo> folder(String... names) throws IOException {
        File dir = new File(app().getCacheDir(), "media");
        // mkdirs returns false when the folder already exists; the result is ignored so that later
        // calls reuse it.
        dir.mkdirs();
        List<FileInfo> files = new ArrayList<>();
        for (String name : names) {
            File file = new File(dir, name);
            // Opening and closing the stream creates an empty file, or cuts an existing file of
            // that name to zero bytes.
            new FileOutputStream(file).close();
            files.add(new FileInfo(file.getAbsolutePath(), name));
        }
        return files;
    }

    static List<String> names(List<FileInfo> files) {
        List<String> names = new ArrayList<>();
        for (FileInfo file : files) names.add(file.getName());
        return names;
    }
}
