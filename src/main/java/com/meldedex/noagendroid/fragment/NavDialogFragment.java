/*
 * Dialog with a circular seek bar and a time label for moving through the current track. onResume
 * binds PlayerHater, sizes the bar from the track length and starts a 100 ms polling task, and
 * onPause stops that task before releasing the binding. Each tick copies the player's position
 * into the bar and the label unless a finger is on the bar. While a finger is down the drag owns
 * the bar, and lifting it seeks the player. onCreateDialog must run before onResume, because
 * onResume uses the views it builds.
 */
package com.meldedex.noagendroid.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldedex.noagendroid.R;
import com.meldedex.noagendroid.util.Helper;
import com.devadvance.circularseekbar.CircularSeekBar;

import org.prx.playerhater.PlayerHater;

public class NavDialogFragment extends DialogFragment {

	private PlayerHater player;		
	private Handler osHandler = Helper.getHandler();
	private AlertDialog alertDialog;
	private CircularSeekBar seekBar;
	private TextView timeDisplay;
	
	/**
	 * Toggled by tapping the label; in remaining mode the label shows the duration minus the
	 * position, with a leading minus.
	 */
	private boolean showTimeRemaining = false;
	
	/**
	 * True between ACTION_DOWN and ACTION_UP on the bar, so polling does not pull the thumb away
	 * in the middle of a drag.
	 */
	private boolean touchOn = false;
	

	private class SeekBarListener implements CircularSeekBar.OnCircularSeekBarChangeListener {

		@Override
		public void onProgressChanged(CircularSeekBar sb, int progress, boolean fromUser) {
			// Shows the dragged position as elapsed time, whichever display mode is set.
			timeDisplay.setText(Helper.millisToShortHMS( seekBar.getProgress() ));
		}
	}
	
	private class SeekBarTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch ( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					touchOn = true;
					break;
				case MotionEvent.ACTION_UP:
					touchOn = false;
					// The player seeks once, on release, rather than on every progress change.
					player.seekTo(seekBar.getProgress());
					break;
				default:
					break;
			}
			
			// Not consuming the event lets the seek bar go on handling the drag itself.
			return false;
		}
		
	}
	
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}	
	
	/**
	 * Reposts itself every 100 ms until onPause removes it; onResume starts it.
	 */
	private Runnable updateTimeTask = new Runnable() {

		@Override
		public void run() {
			if ( !touchOn ) {
				updateTimeDisplay();
			}
			osHandler.postDelayed(this, 100);
		}
    
   }; 
	
	@Override
	public void onResume() {
    	
    	super.onResume();
    	
    	player = PlayerHater.bind(getActivity());
        player.setTransportControlFlags(
        		RemoteControlClient.FLAG_KEY_MEDIA_PLAY 
        		| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE 
        		| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
        int rawLength = player.getDuration();
        // Max is in ms: a 3,600,000 ms track gives 3,590,000, so the last 10 s can't be seeked
        // into. A track of 10 s or less, or of unknown length, gives 0.
        seekBar.setMax(Math.max(rawLength - 10000, 0)); // Leave off the last 10 seconds.
        timeDisplay.setText(Helper.millisToShortHMS(0L));
        osHandler.postDelayed(updateTimeTask, 100);
	}
	
	@Override
	public void onPause() {
    	
    	super.onPause();
    	// Removing the task before release keeps queued ticks from reaching a released player.
    	osHandler.removeCallbacks(updateTimeTask);

    	player.release();
	}	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder;
		View rootView;
		
		builder = new AlertDialog.Builder(getActivity());
	    
	    rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_nav, null);
	    
	    seekBar = (CircularSeekBar) rootView.findViewById(R.id.fragment_nav_seekbar);
	    seekBar.setOnSeekBarChangeListener(new SeekBarListener());
	    seekBar.setOnTouchListener(new SeekBarTouchListener());
	    
	    timeDisplay = (TextView) rootView.findViewById(R.id.fragment_nav_timedisplay);
	    
		Button button = (Button) rootView.findViewById(R.id.fragment_nav_button);
	    button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getDialog().cancel();
			}
		});

		// Tapping the time display flips between elapsed and remaining, applied on the next tick.
		timeDisplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showTimeRemaining = !showTimeRemaining;
			}
		});
				
	    builder.setView(rootView);
	      
	    alertDialog = builder.create();
	    
	    return alertDialog;
		
	}
	
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		
		int ft = super.show(transaction, tag);
		
		// The dialog is created only once the transaction runs, and it has no positive button of
		// its own, so there may be no button to style.
		Button negBtn = getAlertDialog() == null ? null : getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		if (negBtn != null) {
			negBtn.setBackgroundResource(R.drawable.btn_default_holo_dark);
		}

		return ft;
	}	


	
	private void updateTimeDisplay() {

		long currentDuration = player.getCurrentPosition();

		// A position of 0 or below, as before playback starts, leaves the bar and the label as
		// they were, such as the 0 set in onResume.
		if ( currentDuration > 0 ) {
			
			// Position is in ms, like the bar's max, and the long is narrowed to int for the bar.
			seekBar.setProgress((int) currentDuration);
			
			if ( showTimeRemaining ) {
				long totalDuration = player.getDuration();
				// For a 3,600,000 ms track at 600,000 ms, this formats 3,000,000 ms with a leading
				// minus.
				timeDisplay.setText("-" + Helper.millisToShortHMS(totalDuration - currentDuration));
			}
			else {
				timeDisplay.setText(Helper.millisToShortHMS(currentDuration));
			}
		}
	}
	
}
