/*
 * Lists a user's schedule, one row per day, lets each day be edited in TimePickerActivity, and
 * keeps the edits in a working list across state saves. onCreate loads the user by id, or creates
 * a new one with editing turned on, and fills in default schedules when none exist. When the
 * fragment is recreated, onCreate instead restores the list and the editing flag from the saved
 * JSON. A row tap sends that day's fields to the picker. onActivityResult builds a new schedule
 * from the returned extras and puts it in place of the row with the same day. mEnableUI is read by
 * the adapter on every redraw to decide whether rows and switches respond.
 */
package com.calnerio.scadaalarm.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.util.DateUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ScheduleListFragment extends ListFragment {
    private final static String TAG = ScheduleListFragment.class.getSimpleName();
    private static final String ARG_USER_ID = "arg_user_id";
    private static final String ENABLE_UI = "enable_ui";
    private static final String SCHEDULES = "schedules";
    private ScheduleArrayAdapter mAdapter;
    /**
     * Gson needs this token to build Schedule objects, because the element type of
     * ArrayList<User.Schedule> is erased at runtime.
     */
    private static final Type USER_SCHEDULE_ARRAY_LIST_TYPE = new TypeToken<ArrayList<User.Schedule>>(){}.getType();
    private ArrayList<User.Schedule> mSchedules;
    private User mUser;
    private boolean mEnableUI;

    public static ScheduleListFragment newInstance(String userId) {
        ScheduleListFragment fragment = new ScheduleListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with editing off and an empty list. The adapter then gets a non-null list even
        // with no arguments or when no user is found.
        mEnableUI = false;
        mSchedules = new ArrayList<>();

        if (getArguments() != null) {
            String userId = getArguments().getString(ARG_USER_ID);

            //If we're creating a new user, then make one.
            if(userId == null) {
                mUser = new User(null);
                mEnableUI = true;
            } else {
                // The following null checks cover a lookup that returns null; the list then stays
                // empty.
                mUser = ContentFactory.getUserContent().getObjectById(userId);
            }

            if(mUser != null && mUser.getScheduleList() == null) {
                mUser.setDefaultSchedules();
            }
        }

        if(savedInstanceState == null) {
            if(mUser != null && mUser.getScheduleList() != null) {
                // The cast requires the user's schedule list to be an ArrayList, because the
                // adapter and Gson work with ArrayList.
                mSchedules =  (ArrayList<User.Schedule>) mUser.getScheduleList();
            }
        } else {
            Log.d(TAG, "Using JSON saved schedule list.");
            //try to recover UI data ...
            mEnableUI = savedInstanceState.getBoolean(ENABLE_UI);

            String jsonSched = savedInstanceState.getString(SCHEDULES);
            Gson gson = new Gson();
            // Gson builds new Schedule objects. After recreation, edits live only in this list,
            // which callers read through getSchedules.
            mSchedules = gson.fromJson(jsonSched, USER_SCHEDULE_ARRAY_LIST_TYPE);
        }

        mAdapter = new ScheduleArrayAdapter(getActivity(), mSchedules);
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Applied here because the list view now exists. enableUI also stores the flag and redraws
        // the rows.
        enableUI(mEnableUI);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //also save UI data
        outState.putBoolean(ENABLE_UI, mEnableUI);

        Gson gson = new Gson();
        // Saves the whole working list, including edits not yet written back to the user, so a
        // rotation does not lose them.
        String jsonSched = gson.toJson(mSchedules);
        outState.putString(SCHEDULES, jsonSched);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        User.Schedule schedule = mSchedules.get(position);

        Intent intent = new Intent(getActivity(), TimePickerActivity.class);
        // The request is started on the host activity rather than on this fragment. The fragment
        // tag is sent along so the result can be routed back to this fragment's onActivityResult.
        intent.putExtra(MyActivityBase.EXTRA_START_ACTIVITY_FOR_RESULTS_CALLING_FRAGMENT_TAG, getTag());
        intent.putExtra(TimePickerActivity.EXTRA_START_HOUR, schedule.getStartHour());
        intent.putExtra(TimePickerActivity.EXTRA_START_MINUTE, schedule.getStartMinute());
        intent.putExtra(TimePickerActivity.EXTRA_END_HOUR, schedule.getEndHour());
        intent.putExtra(TimePickerActivity.EXTRA_END_MINUTE, schedule.getEndMinute());
        intent.putExtra(TimePickerActivity.EXTRA_DOW, schedule.getDayOfWeek());
        intent.putExtra(TimePickerActivity.EXTRA_IS_24_HOURS_ENABLED, schedule.isOnCallAllDay());
        intent.putExtra(TimePickerActivity.EXTRA_ENABLED, schedule.isEnabled());

        // The request code must match the case in onActivityResult.
        getActivity().startActivityForResult(intent, TimePickerActivity.PICK_START_AND_STOP_TIMES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Missing extras fall back to 0 for ints and false for booleans when the new schedule is
        // built.
        switch (requestCode) {
            case TimePickerActivity.PICK_START_AND_STOP_TIMES:
                User.Schedule schedule = User.newScheduleInstance();
                schedule.setDayOfWeek(data.getIntExtra(TimePickerActivity.EXTRA_DOW, 0));
                schedule.setStartHour(data.getIntExtra(TimePickerActivity.EXTRA_START_HOUR, 0));
                schedule.setStartMinute(data.getIntExtra(TimePickerActivity.EXTRA_START_MINUTE, 0));
                schedule.setEndHour(data.getIntExtra(TimePickerActivity.EXTRA_END_HOUR, 0));
                schedule.setEndMinute(data.getIntExtra(TimePickerActivity.EXTRA_END_MINUTE, 0));
                schedule.setOnCallAllDay(data.getBooleanExtra(TimePickerActivity.EXTRA_IS_24_HOURS_ENABLED, false));
                schedule.setEnabled(data.getBooleanExtra(TimePickerActivity.EXTRA_ENABLED, false));

                int index = 0;
                for(int i=0; i<mSchedules.size(); i++) {
                    User.Schedule s = mSchedules.get(i);
                    // Day of week is compared with equals, so it is compared by value as an
                    // object. For example, a returned day equal to the day at position 3 replaces
                    // position 3.
                    if(s.getDayOfWeek().equals(schedule.getDayOfWeek())) {
                        index = i;
                        break;
                    }
                }
                // The row gets a new object rather than an edited one. notifyDataSetChanged
                // rebinds it, so its switch tag points at the new schedule.
                mSchedules.set(index, schedule);
                mAdapter.notifyDataSetChanged();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Enables or disables editing of the schedule list.
     * @param enable A Boolean, if true the UI will be enabled, false disabled.
     */
    public void enableUI(boolean enable) {
        mEnableUI = enable;
        // Needed because the adapter reads mEnableUI only when rows are bound or checked for
        // enablement.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the schedule list.
     */
    public void initUI() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the live list that the adapter shows, including any switch or picker edits.
     */
    public List<User.Schedule> getSchedules() {
        return mSchedules;
    }

    private class ScheduleArrayAdapter extends ArrayAdapter<User.Schedule> {
        public ScheduleArrayAdapter(Context context, ArrayList<User.Schedule> scheduleList) {
            // Resource id 0 is passed because getView always inflates row_schedule itself and
            // never uses the base class's default row view.
            super(context, 0, scheduleList);
        }

        @Override
        public boolean isEnabled(int position) {
            // While editing is off, no row is clickable, so onListItemClick is not reached.
            return mEnableUI;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mEnableUI;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            User.Schedule schedule = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_schedule, parent, false);
            }
            // Lookup view for data population
            TextView tvDayOfWeek = (TextView) convertView.findViewById(R.id.tvDOW);
            TextView tvSchedule = (TextView) convertView.findViewById(R.id.tvSchedule);
            Switch swEnabled = (Switch) convertView.findViewById(R.id.switchEnableSched);

            // Populate the data into the template view using the data object
            String dayName = DateUtil.getDayOfWeekName(schedule.getDayOfWeek());
            tvDayOfWeek.setText(dayName);

            tvSchedule.setText(schedule.getHumanReadable());
            swEnabled.setClickable(mEnableUI);
            // A recycled row's listener would write this day's state into its old schedule.
            swEnabled.setOnCheckedChangeListener(null);
            swEnabled.setChecked(schedule.isEnabled());
            // The listener reads the schedule from the tag, so it updates whatever schedule the
            // row shows now, not the one it showed when it was created.
            swEnabled.setTag(schedule);

            // With editing off, no listener is attached and the switch is not clickable, so the
            // data cannot change from here.
            if(mEnableUI) {
                swEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        User.Schedule schedule = (User.Schedule) buttonView.getTag();
                        schedule.setEnabled(isChecked);
                        // Redraws the list after the schedule's enabled flag changes.
                        notifyDataSetChanged();
                    }
                });
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
