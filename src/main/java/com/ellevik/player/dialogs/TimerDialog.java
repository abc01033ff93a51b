/*
 * Lets the user start, watch or stop the playback service's sleep timer. onCreate reads the
 * remaining time and end mode from the service, and onCreateDialog relies on that reading. A
 * nonzero time shows a countdown, refreshed through a Handler every 100 ms, with a stop action;
 * zero shows a 24-hour picker read as a duration in hours and minutes, with a start action. The
 * end mode checkbox and the enabled flag are saved across recreation, and toggling the checkbox
 * while the timer runs sends the new mode to the service at once. The positive action sends either
 * zero or the picked duration in milliseconds, then dismisses.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.themes.Themer;

import java.util.concurrent.TimeUnit;

public class TimerDialog extends DialogFragment implements
		View.OnClickListener, TimePicker.OnTimeChangedListener,
		CompoundButton.OnCheckedChangeListener, MaterialDialog.Callback {
	private TextView mSaveButton;
	private TextView mCancelButton;
	private TimePicker mTime;
	/**
	 * Remaining or chosen sleep duration in milliseconds; it is read from the service only on
	 * first creation.
	 */
	private int mSleepTime = 0;
	private boolean mUntillEnd = false;
	private TextView mMessage;
	private CheckBox mToEnd;
	private TextView mTimeLeft;
	private String mDisplayTime;
	private Handler mTimeLeftRefresher;
	/**
	 * True when a timer was running at first display; it selects countdown or picker and decides
	 * whether the positive action stops or starts.
	 */
	private boolean mEnabled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTimeLeftRefresher = new Handler();
		// On recreation mSleepTime stays 0, so the restored mEnabled flag, not the time, decides
		// which mode is shown.
		if (savedInstanceState != null) {
			mUntillEnd = savedInstanceState.getBoolean("timer_mode");
			mEnabled = savedInstanceState.getBoolean("timer_enabled");
		} else {
			if (MusicUtils.sService != null) {
				try {
					mSleepTime = MusicUtils.sService.getSleepTime();
					mUntillEnd = MusicUtils.sService.getTimerEndmode();
				} catch (RemoteException ex) {
				}
			}

		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		View view = LayoutInflater.from(theme.makeThemedContext(getActivity())).inflate(R.layout.sleep_timepicker, null);
		mTimeLeft = (TextView) view.findViewById(R.id.slep_time_left);
		mTimeLeft.setTextColor(theme.getColor("text_list_secondary"));
		mTime = (TimePicker) view.findViewById(R.id.timePickerSleep);
		mTime.setIs24HourView(true);
		if (savedInstanceState == null) {
			if (mSleepTime != 0) {
				mEnabled = true;
			} else {
				// An idle timer starts the picker at 00:00, which keeps the start action disabled
				// until a nonzero duration is picked.
				mTime.setCurrentHour(0);
				mTime.setCurrentMinute(0);
				mEnabled = false;
			}
		}
		mToEnd = (CheckBox) view.findViewById(R.id.checkBoxSlepOpt);
		theme.ThemeCheckBox(mToEnd, getActivity().getResources().getDrawable(R.drawable.theme_btn_check));
		mToEnd.setChecked(mUntillEnd);
		mToEnd.setOnCheckedChangeListener(this);

		mMessage = (TextView) view.findViewById(R.id.slep_message);
		mMessage.setTextColor(theme.getColor("text_list_secondary"));
		mSaveButton = (Button)view.findViewById(R.id.set);
		// The inflated button only carries its label and enabled state into the builder; it stays
		// hidden and is replaced by the dialog's own action button below.
		mSaveButton.setText(mEnabled ? R.string.timer_stop : R.string.timer_start);
		mSaveButton.setVisibility(View.GONE);
		if (mEnabled) {
			mTime.setOnTimeChangedListener(null);
			mTime.setVisibility(View.GONE);
			mTimeLeft.setVisibility(View.VISIBLE);
			// Starts the refresh loop at once; onTimeLeftChanged reposts itself while time
			// remains.
			mTimeLeftRefresher.post(mRefreshRunnable);
			mMessage.setText(R.string.time_left);
			mSaveButton.setEnabled(true);
		} else {
			mTimeLeft.setVisibility(View.GONE);
			mTime.setVisibility(View.VISIBLE);
			mMessage.setText(R.string.time_left_toset);
			mSaveButton.setEnabled(false);
			mTime.setOnTimeChangedListener(this);
		}
		mCancelButton = (Button)view.findViewById(R.id.cancel);
		mCancelButton.setVisibility(View.GONE);
		MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
		.title(R.string.sleep_timer)
		.customView(view)
		.positiveText(mSaveButton.getText())
		.negativeText(mCancelButton.getText())
		.titleColor(theme.getColor("text_color_primary"))
        .theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
        .positiveColor(theme.getColor("tint"))
        .negativeColor(theme.getColor("tint"))
        .callback(this);
		
		MaterialDialog d = adb.build();
		
		// From here on mSaveButton refers to the dialog's positive button, so onTimeChanged
		// enables and disables the button the user actually sees.
		TextView sb = (TextView) d.getActionButton(DialogAction.POSITIVE);
		mCancelButton = (TextView) d.getActionButton(DialogAction.NEGATIVE);
		sb.setEnabled(mSaveButton.isEnabled());
		mSaveButton = sb;
		
		return d;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("timer_mode", mUntillEnd);
		outState.putBoolean("timer_enabled", mEnabled);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes every pending refresh so the self-reposting runnable stops once the fragment is
		// gone.
		mTimeLeftRefresher.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onClick(View v) {
		// Handles clicks from views with the cancel and set ids; set stops or starts the timer the
		// same way onPositive does.
		switch (v.getId()) {
		case R.id.cancel:
			dismiss();
			break;
		case R.id.set:
			if (mEnabled) {
				try {
					MusicUtils.sService.SetSleepTimer(0, mUntillEnd);
				} catch (RemoteException e) {
				}
			} else {
				// Example: 1 h 30 min gives 90 minutes, stored as 90 * 60 * 1000 = 5,400,000 ms.
				int nummins = mTime.getCurrentHour() * 60
						+ mTime.getCurrentMinute();
				mSleepTime = nummins * 60 * 1000;
				try {
					MusicUtils.sService.SetSleepTimer(mSleepTime, mUntillEnd);
				} catch (RemoteException e) {
				}
			}
			dismiss();
			break;
		}

	}

	/**
	 * Asks the service for the remaining milliseconds; a RemoteException leaves the value at 0, so
	 * the zero text is shown.
	 */
	private void onTimeLeftChanged() {
		int millisLeft = 0;
		try {
			millisLeft = MusicUtils.sService.getSleepTime();
		} catch (RemoteException e) {
		}
		if (millisLeft > 0) {
			// Each field subtracts the whole larger units: for 3,725,000 ms, hours are 1, minutes
			// 62 - 60 = 2, seconds 3725 - 3720 = 5, shown as 01:02:05.
			mDisplayTime = String.format("%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(millisLeft),
					TimeUnit.MILLISECONDS.toMinutes(millisLeft)
							- TimeUnit.HOURS
									.toMinutes(TimeUnit.MILLISECONDS
											.toHours(millisLeft)),
					TimeUnit.MILLISECONDS.toSeconds(millisLeft)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes(millisLeft)));
			mTimeLeft.setText(mDisplayTime);
			mTimeLeftRefresher.postDelayed(mRefreshRunnable, 100);
		} else {
			mTimeLeft.setText("0 : 0 : 0");
			// With end mode on, polling continues while zero time remains; otherwise the loop ends
			// here.
			if (mUntillEnd)
				mTimeLeftRefresher.postDelayed(mRefreshRunnable, 100);
		}
	}

	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			onTimeLeftChanged();
		}
	};

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// A 00:00 duration cannot be started, so the positive button is enabled only when the hour
		// or the minute is nonzero.
		mSaveButton.setEnabled(hourOfDay != 0 || minute != 0);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mUntillEnd = isChecked;
		// Only a running timer is updated live; for an idle one the mode goes with the start
		// request in onPositive.
		if (mEnabled && MusicUtils.sService != null) {
			try {
				MusicUtils.sService.setTimerEndmode(mUntillEnd);
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		// Running: stop with 0. Idle: start with the picked duration. With no service bound
		// neither is sent.
		if (mEnabled) {
			try {
				if (MusicUtils.sService != null)
					MusicUtils.sService.SetSleepTimer(0, mUntillEnd);
			} catch (RemoteException e) {
			}
		} else {
			int nummins = mTime.getCurrentHour() * 60
					+ mTime.getCurrentMinute();
			mSleepTime = nummins * 60 * 1000;
			try {
				if (MusicUtils.sService != null)
					MusicUtils.sService.SetSleepTimer(mSleepTime, mUntillEnd);
			} catch (RemoteException e) {
			}
		}
		dismiss();
	}

	@Override
	public void onNegative(MaterialDialog dialog) {
		dismiss();
		
	}
}
