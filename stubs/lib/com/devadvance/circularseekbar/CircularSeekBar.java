/*
 * Stand-in for the CircularSeekBar widget, which no package registry serves: only the members this
 * app calls, written from its callers, on the framework's (straight) seek bar.
 */
package com.devadvance.circularseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CircularSeekBar extends SeekBar {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(final OnCircularSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(CircularSeekBar.this, progress, fromUser);
            }

            // Touch start and stop end here, where the library's listener also has
            // onStartTrackingTouch and onStopTrackingTouch to hear them.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
