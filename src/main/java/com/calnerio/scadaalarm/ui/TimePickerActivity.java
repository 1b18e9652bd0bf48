/*
 * Lets the user edit a start time and an end time for one day of the week, then returns them to
 * the launching screen. onCreate reads the initial times, the all-day flag, the enabled flag and
 * the day index from the launch intent, and wires two buttons that show one picker at a time. The
 * switch and the pickers keep each other in step: checking the switch sets both pickers to 00:00,
 * and any time change re-checks the switch only when both pickers read 00:00. onPause writes the
 * current picks back into the launch intent. Leaving through Up or Back calls sendResults, which
 * sets a RESULT_OK intent carrying the same extra keys.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.util.DateUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerActivity extends AppCompatActivity {

    private static final String TAG = "TimePickerActivity";
    /**
     * The EXTRA_ keys serve both as launch extras and as keys in the result intent built by
     * sendResults.
     */
    public static final String EXTRA_START_HOUR = "EXTRA_START_HOUR";
    public static final String EXTRA_START_MINUTE = "EXTRA_START_MINUTE";
    public static final String EXTRA_END_HOUR = "EXTRA_END_HOUR";
    public static final String EXTRA_END_MINUTE = "EXTRA_END_MINUTE";
    public static final String EXTRA_IS_24_HOURS_ENABLED = "EXTRA_IS_24_HOURS_ENABLED";
    public static final String EXTRA_ENABLED = "EXTRA_ENABLED";
    public static final String EXTRA_DOW = "EXTRA_DOW";
    public static final int PICK_START_AND_STOP_TIMES = 1111;
    /**
     * Shared by every instance. Only its hour and minute are changed, so the date part stays at
     * the moment the class was loaded.
     */
    private static final GregorianCalendar TIME = new GregorianCalendar();
    /**
     * Uses the default locale's short time style; for example, 17:00 formats as "5:00 PM" in a US
     * locale.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
    private TimePicker mTimePickerStart;
    private TimePicker mTimePickerEnd;
    private Button mBtnStartTime;
    private Button mBtnEndTime;
    private TextView mTvStart;
    private TextView mTvEnd;
    private Switch mSwitchAllDay;
    /**
     * Read from the intent and returned unchanged; nothing in this activity edits it.
     */
    private boolean mScheduleEnabled;
    /**
     * Day index from the intent, default 0. It sets the bar title through
     * DateUtil.getDayOfWeekName and is echoed back in the result.
     */
    private int mDOW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        setContentView(R.layout.activity_time_picker);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        // Non-null here because the toolbar was just installed as the support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup all day switch handler
        mSwitchAllDay = (Switch) findViewById(R.id.switch_all_day);
        // The initial state is set before the listener is attached, so the 00:00 reset below does
        // not run at startup.
        mSwitchAllDay.setChecked(intent.getBooleanExtra(EXTRA_IS_24_HOURS_ENABLED, false));
        mSwitchAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Setting hours to 00:00 as a 24 hour schedule
                    mTimePickerStart.setCurrentHour(1);
                    // Each picker passes through 1:01 before reaching 00:00, so its value changes
                    // even when it already read 00:00. Unchecking the switch leaves the times as
                    // they are.
                    mTimePickerStart.setCurrentMinute(1);
                    mTimePickerEnd.setCurrentHour(1);
                    mTimePickerEnd.setCurrentMinute(1);
                    mTimePickerStart.setCurrentHour(0);
                    mTimePickerStart.setCurrentMinute(0);
                    mTimePickerEnd.setCurrentHour(0);
                    mTimePickerEnd.setCurrentMinute(0);
                }
            }
        });

        mScheduleEnabled = intent.getBooleanExtra(EXTRA_ENABLED, false);
        mDOW = intent.getIntExtra(EXTRA_DOW, 0);
        String title = DateUtil.getDayOfWeekName(mDOW);
        getSupportActionBar().setTitle(title);

        mTvStart = (TextView) findViewById(R.id.tvStart);
        mTvEnd = (TextView) findViewById(R.id.tvEnd);

        mBtnStartTime = (Button) findViewById(R.id.btn_start_time);
        mBtnStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one picker is visible at a time, and the underline marks which label it
                // belongs to.
                mTimePickerStart.setVisibility(View.VISIBLE);
                mTimePickerEnd.setVisibility(View.INVISIBLE);
                makeUnderline(mTvStart);
                clearUnderline(mTvEnd);
            }
        });

        mBtnEndTime = (Button) findViewById(R.id.btn_stop_time);
        mBtnEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimePickerStart.setVisibility(View.INVISIBLE);
                mTimePickerEnd.setVisibility(View.VISIBLE);
                makeUnderline(mTvEnd);
                clearUnderline(mTvStart);
            }
        });

        mTimePickerStart = (TimePicker) findViewById(R.id.timePickerStart);
        mTimePickerStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                setButtonTitle(mBtnStartTime, hourOfDay, minute);
                // The switch mirrors whether both pickers read 00:00. For example, start 0:00 with
                // end 0:15 unchecks it.
                if (mTimePickerStart.getCurrentHour() == 0 && mTimePickerStart.getCurrentMinute() == 0 && mTimePickerEnd.getCurrentHour() == 0 && mTimePickerEnd.getCurrentMinute() == 0) {
                    mSwitchAllDay.setChecked(true);
                } else {
                    mSwitchAllDay.setChecked(false);
                }
            }
        });

        mTimePickerEnd = (TimePicker) findViewById(R.id.timePickerEnd);
        mTimePickerEnd.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                setButtonTitle(mBtnEndTime, hourOfDay, minute);
                // Same check as the start picker, so a change on either side keeps the switch in
                // step.
                if (mTimePickerStart.getCurrentHour() == 0 && mTimePickerStart.getCurrentMinute() == 0 && mTimePickerEnd.getCurrentHour() == 0 && mTimePickerEnd.getCurrentMinute() == 0) {
                    mSwitchAllDay.setChecked(true);
                } else {
                    mSwitchAllDay.setChecked(false);
                }
            }
        });

        // Initial times from the intent
        mTimePickerStart.setCurrentHour(intent.getIntExtra(EXTRA_START_HOUR, 8));
        // Defaults are 8:00 to 17:00 when the extras are absent. These are set after both pickers
        // are assigned, so any change callback they trigger finds neither picker null.
        mTimePickerStart.setCurrentMinute(intent.getIntExtra(EXTRA_START_MINUTE, 0));
        mTimePickerEnd.setCurrentHour(intent.getIntExtra(EXTRA_END_HOUR, 17));
        mTimePickerEnd.setCurrentMinute(intent.getIntExtra(EXTRA_END_MINUTE, 0));
        // The underline starts on whichever picker the layout shows initially.
        if (mTimePickerStart.getVisibility() == View.VISIBLE) {
            makeUnderline(mTvStart);
            clearUnderline(mTvEnd);
        } else {
            makeUnderline(mTvEnd);
            clearUnderline(mTvStart);
        }
    }

    /**
     * Add underline through the textview text
     *
     * @param tv
     */
    private void makeUnderline(TextView tv) {
        String text = tv.getText().toString();
        SpannableString underLineText = new SpannableString(tv.getText());
        // The span covers the whole text, from 0 to its length.
        underLineText.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(underLineText);
    }

    /**
     * Clear underline of the text of the textview
     *
     * @param tv
     */
    private void clearUnderline(TextView tv) {
        String text = tv.getText().toString();
        // Setting the text back as a plain String drops every span, including the underline.
        tv.setText(text);
    }

    /**
     * Set title to the button being used for time selection
     *
     * @param btn, button to set a title for
     */
    private void setButtonTitle(Button btn, int hourOfDay, int minute) {
        // Only the hour and minute fields change; the formatter then renders just the time
        // portion.
        TIME.set(Calendar.HOUR_OF_DAY, hourOfDay);
        TIME.set(Calendar.MINUTE, minute);
        btn.setText(DATE_FORMAT.format(TIME.getTime()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        final Intent intent = getIntent();
        // Later reads of getIntent() see the edited times and switch state instead of the caller's
        // originals. The day index and the enabled flag are not rewritten.
        intent.putExtra(EXTRA_START_HOUR, mTimePickerStart.getCurrentHour());
        intent.putExtra(EXTRA_START_MINUTE, mTimePickerStart.getCurrentMinute());
        intent.putExtra(EXTRA_END_HOUR, mTimePickerEnd.getCurrentHour());
        intent.putExtra(EXTRA_END_MINUTE, mTimePickerEnd.getCurrentMinute());
        intent.putExtra(EXTRA_IS_24_HOURS_ENABLED, mSwitchAllDay.isChecked());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The result must be set before finish, or the caller would not receive it.
                sendResults();
                this.finish();
                result = true;
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed, which finishes the activity, so the result is already
        // in place.
        sendResults();
        super.onBackPressed();
    }

    @NonNull
    private void sendResults() {
        // Return results to the original Fragment used.
        final String callingFragTag = getIntent().getStringExtra(MyActivityBase.EXTRA_START_ACTIVITY_FOR_RESULTS_CALLING_FRAGMENT_TAG);
        final Intent intent = new Intent();
        intent.putExtra(MyActivityBase.EXTRA_START_ACTIVITY_FOR_RESULTS_CALLING_FRAGMENT_TAG, callingFragTag);
        intent.putExtra(EXTRA_START_HOUR, mTimePickerStart.getCurrentHour());
        intent.putExtra(EXTRA_START_MINUTE, mTimePickerStart.getCurrentMinute());
        intent.putExtra(EXTRA_END_HOUR, mTimePickerEnd.getCurrentHour());
        intent.putExtra(EXTRA_END_MINUTE, mTimePickerEnd.getCurrentMinute());
        intent.putExtra(EXTRA_DOW, mDOW);
        intent.putExtra(EXTRA_IS_24_HOURS_ENABLED, mSwitchAllDay.isChecked());
        intent.putExtra(EXTRA_ENABLED, mScheduleEnabled);
        // RESULT_OK is set on both exit paths, whether or not anything was changed.
        setResult(RESULT_OK, intent);
    }
}
