package com.obralix.filemanager.passcode;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obralix.filemanager.passcode.setup.PasswordStorage;
import com.obralix.lock.themes.custom.pattern.PatternView;
import com.utility.Prefs;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Draws patterns with the finger, as a user would, and reads what the app started. */
final class LockTestSupport {
    private LockTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags over the given dots (0-8, row by row) and lifts the finger. */
    static void draw(PatternView view, int... dots) {
        float side = Math.min(view.getWidth() - view.getPaddingLeft() - view.getPaddingRight(),
                view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = view.getPaddingLeft() + (dots[i] % 3 + 0.5f) * side;
            float y = view.getPaddingTop() + (dots[i] / 3 + 0.5f) * side;
            touch(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == dots.length - 1) touch(view, down, MotionEvent.ACTION_UP, x, y);
        }
        idle();
    }

    private static void touch(PatternView view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A lock as the setup leaves it; the pattern is taken from a drawing on view. */
    static void enableLock(String pattern, String email) {
        PasswordStorage storage = new PasswordStorage(app());
        storage.setLockType(0);
        storage.setPassword(pattern);
        Prefs.put(app(), "ENABLE_PASSWORD", true);
        Prefs.put(app(), "EMAIL_RESTORE", email);
    }

    /** The pattern JSON of the dots, as PatternView delivers it. */
    static String pattern(int... dots) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < dots.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"row\":").append(dots[i] / 3).append(",\"column\":").append(dots[i] % 3).append("}");
        }
        return json.append("]").toString();
    }

    /** The first activity started since the last call whose class is cls, or null. */
    static Intent started(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }
}
