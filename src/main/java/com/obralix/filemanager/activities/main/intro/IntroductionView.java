package com.obralix.filemanager.activities.main.intro;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.obralix.filemanagerpro.v2.R;

/**
 * Full-screen note shown before the system folder picker: it asks the user to pick the root of
 * the SD card there. Its button reports done(); the caller then opens the picker.
 */
public class IntroductionView extends FrameLayout {
    private IntroductionListener introductionListener;

    public IntroductionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_introduction, this, true);
        // Taps on the overlay stay here and do not reach the screen below.
        setClickable(true);
        findViewById(R.id.btn_intro_done).setOnClickListener(v -> {
            if (introductionListener != null) {
                introductionListener.done();
            }
        });
    }

    public void reset() {
        setVisibility(VISIBLE);
    }

    public void setIntroductionListener(IntroductionListener listener) {
        this.introductionListener = listener;
    }

    public interface IntroductionListener {
        void done();
    }
}
