/*
 * Holds one user's account details, alarm delivery choices, permission level and call priority,
 * together with a weekly on-call schedule. The schedule is a map from Calendar DAY_OF_WEEK values
 * to Schedule objects. Each Schedule turns its hours and minutes into concrete Calendar instants
 * on its own weekday, and isOnCall and getNextOnCallTime compare those instants with the current
 * time. When no map is set, isOnCall installs an all-day schedule for every day first. Most
 * accessors are synchronized on the user, and most string setters store "" in place of null.
 */
package com.calnerio.scadaalarm.model;

import android.util.Log;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.util.DateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User extends Model {
    private static final String TAG = "User";

    /**
     * Used only to format the times in the isOnCall debug log.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("E M-dd-yyyy hh:mm a");

    private String email;
    private String password;
    private String phone;
    private Boolean receiveEmailAlarms;
    private Boolean receiveTextAlarms;
    private String username;
    private String firstName;
    private String lastName;
    private String mobileProvider;

    private Boolean validated;
    private Boolean emailVerified;
    private String clientId;
    private String appId;

    private Integer permission;
    /**
     * Keyed by each Schedule's dayOfWeek, a Calendar DAY_OF_WEEK value from 1 (Sunday) to 7
     * (Saturday). A null map means no schedule has been set.
     */
    private Map<Integer, Schedule> scheduleMap;
    private Integer priority;

    public static final int PRIORITY_CALL_FIRST     = 1;
    public static final int PRIORITY_CALL_SECOND    = 2;
    public static final int PRIORITY_CALL_THIRD     = 3;
    public static final int PRIORITY_CALL_FOURTH    = 4;
    public static final int PRIORITY_CALL_FIFTH     = 5;
    /**
     * isOnCall always returns false for this value, whatever the schedule says.
     */
    public static final int PRIORITY_DO_NOT_CALL    = 99;

    public static final Integer USER_PERMISSION_UNDEFINED = 0;
    public static final Integer USER_PERMISSION_ADMIN = 1;
    public static final Integer USER_PERMISSION_STANDARD = 2;

    /**
     * One weekday's on-call window. When enabled is false the user is off call that day. When
     * onCallAllDay is true the hour and minute fields are ignored by isOnCall.
     */
    public static class Schedule {
        private Integer startHour;
        private Integer startMinute;
        private Integer endHour;
        private Integer endMinute;
        private boolean enabled;
        private boolean onCallAllDay;
        private Integer dayOfWeek;

        public synchronized Integer getStartHour() {
            return startHour;
        }

        public synchronized void setStartHour(Integer startHour) {
            this.startHour = startHour;
        }

        public synchronized Integer getStartMinute() {
            return startMinute;
        }

        public synchronized void setStartMinute(Integer startMinute) {
            this.startMinute = startMinute;
        }

        public synchronized Integer getEndHour() {
            return endHour;
        }

        public synchronized void setEndHour(Integer endHour) {
            this.endHour = endHour;
        }

        public synchronized Integer getEndMinute() {
            return endMinute;
        }

        public synchronized void setEndMinute(Integer endMinute) {
            this.endMinute = endMinute;
        }

        public synchronized boolean isEnabled() {
            return enabled;
        }

        /**
         * Takes a Boolean but stores a primitive, so passing null throws a NullPointerException on
         * unboxing.
         */
        public synchronized void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public synchronized boolean isOnCallAllDay() {
            return onCallAllDay;
        }

        public synchronized void setOnCallAllDay(boolean onCallAllDay) {
            this.onCallAllDay = onCallAllDay;
        }

        public synchronized Integer getDayOfWeek() {
            return dayOfWeek;
        }

        public synchronized void setDayOfWeek(Integer dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        /**
         * Picks one of three texts: a "not on call" resource when disabled, an "all day" resource
         * when onCallAllDay is set, and otherwise both times in the locale's short style. For
         * example, 8:30 to 17:00 gives "8:30 AM - 5:00 PM" in a US locale.
         */
        public String getHumanReadable() {
            String timeStr;

            if (!isEnabled()) {
                timeStr = Application.getContext().getResources().getString(R.string.not_on_call);
            } else if (isOnCallAllDay()) {
                timeStr = Application.getContext().getResources().getString(R.string.on_call_all_day);
            } else {
                DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                // Only the hour and minute are set on today's calendar, because only the time part
                // is formatted.
                GregorianCalendar startTime = new GregorianCalendar();
                startTime.set(GregorianCalendar.HOUR_OF_DAY, getStartHour());
                startTime.set(GregorianCalendar.MINUTE, getStartMinute());
                GregorianCalendar endTime = new GregorianCalendar();
                endTime.set(GregorianCalendar.HOUR_OF_DAY, getEndHour());
                endTime.set(GregorianCalendar.MINUTE, getEndMinute());
                timeStr = String.format("%s - %s", df.format(startTime.getTime()), df.format(endTime.getTime()));
            }
            return timeStr;
        }

        public Schedule copy() {
            // Copies each field into a new Schedule, so later changes to the copy do not reach
            // this one.
            Schedule schedule = new Schedule();
            schedule.setStartHour(getStartHour());
            schedule.setStartMinute(getStartMinute());
            schedule.setEndHour(getEndHour());
            schedule.setEndMinute(getEndMinute());
            schedule.setEnabled(isEnabled());
            schedule.setOnCallAllDay(isOnCallAllDay());
            schedule.setDayOfWeek(getDayOfWeek());
            return schedule;
        }

        /**
         * Returns the next date that falls on this schedule's weekday, today included, at the
         * start hour and minute. For example, on a Wednesday (4) a Monday (2) schedule gives 2 - 4
         * = -2, then +7 = 5 days ahead. On the same weekday the result is today, even if that time
         * has already passed.
         */
        public Calendar getStartTime() {
            Calendar time = GregorianCalendar.getInstance();
            time.setTime(new Date());
            time.set(GregorianCalendar.HOUR_OF_DAY, getStartHour());
            time.set(GregorianCalendar.MINUTE, getStartMinute());
            time.set(GregorianCalendar.SECOND, 0);
            time.set(GregorianCalendar.MILLISECOND, 0);

            int delta_days = getDayOfWeek() - time.get(GregorianCalendar.DAY_OF_WEEK);
            if (delta_days < 0) {
                delta_days += 7;
            }
            time.add(GregorianCalendar.DAY_OF_YEAR, delta_days);
            return time;
        }

        public Calendar getEndTime() {
            Calendar time = GregorianCalendar.getInstance();
            time.setTime(new Date());
            time.set(GregorianCalendar.HOUR_OF_DAY, getEndHour());
            time.set(GregorianCalendar.MINUTE, getEndMinute());
            time.set(GregorianCalendar.SECOND, 0);
            time.set(GregorianCalendar.MILLISECOND, 0);

            // Example: a Monday schedule from 22:00 to 00:00, checked on a Monday, gets delta 0,
            // which the midnight rule below raises to 1. The end is then Tuesday 00:00, so the
            // window runs 22:00 to midnight instead of ending before it starts.
            int delta_days = getDayOfWeek() - time.get(GregorianCalendar.DAY_OF_WEEK);
            if (delta_days < 0) {
                delta_days += 7;
            }
            // an end time of 00:00 means midnight at the end of the day
            if (getEndHour() == 0 && getEndMinute() == 0) {
                delta_days++;
            }
            time.add(GregorianCalendar.DAY_OF_YEAR, delta_days);
            return time;
        }
    }

    public static Schedule newScheduleInstance() {
        return new Schedule();
    }

    /**
     * Shallow copy: the map is new but the Schedule objects are shared with this user. Empty when
     * no map is set.
     */
    public synchronized Map<Integer, Schedule> getScheduleMap() {
        Map<Integer, Schedule> copy = new HashMap<Integer, Schedule>();
        if (scheduleMap != null) {
            copy.putAll(scheduleMap);
        }
        return copy;
    }


    /**
     * Stores the caller's map itself and not a copy, so later changes made through that map also
     * change this user. Null clears the schedule.
     */
    public synchronized void setScheduleMap(Map<Integer, Schedule> scheduleMap) {
        if (scheduleMap != null) {
            this.scheduleMap = scheduleMap;
        } else {
            this.scheduleMap = null;
        }
    }

    /**
     * Returns null when no map is set or when the day has no entry.
     */
    public synchronized Schedule getScheduleForDay(int dayOfWeek) {
        Schedule schedule = null;
        if (scheduleMap != null) {
            schedule = scheduleMap.get(dayOfWeek);
        }
        return schedule;
    }

    /**
     * Creates the map on first use and replaces any schedule already stored for the same weekday;
     * the argument must not be null.
     */
    public synchronized void setScheduleForDay(Schedule schedule) {
        if (scheduleMap == null) {
            scheduleMap = new HashMap<Integer, Schedule>();
        }
        scheduleMap.put(schedule.getDayOfWeek(), schedule);
    }

    /**
     * Returns copies in the order given by DateUtil.getDaysOfWeek, or null when no map is set.
     * Every one of those days must have an entry, because a missing one is dereferenced by copy().
     */
    public synchronized List<Schedule> getScheduleList() {
        List<Schedule> schedules = null;
        if (scheduleMap != null) {
            schedules = new ArrayList<Schedule>();
            for (Integer dow : DateUtil.getDaysOfWeek()) {
                Schedule original = scheduleMap.get(dow);
                schedules.add(original.copy());
            }
        }
        return schedules;
    }

    /**
     * Merges rather than replaces: days in the list overwrite their entries, days not in the list
     * keep theirs, and if a day appears twice the later schedule wins. Only a null list clears the
     * whole map.
     */
    public synchronized void setScheduleList(List<Schedule> schedules) {
        if (schedules == null) {
            scheduleMap = null;
        } else {
            if (scheduleMap == null) {
                scheduleMap = new HashMap<Integer, Schedule>();
            }
            for (Schedule thisSchedule : schedules) {
                scheduleMap.put(thisSchedule.getDayOfWeek(), thisSchedule);
            }
        }
    }

    /**
     * The defaults apply only to a new user (null objectId): both alarm channels off, standard
     * permission and first call priority. A user built from an existing id starts with these
     * fields null.
     */
    public User(String objectId) {
        super(objectId);
        if (objectId == null) {
            // user defaults:
            receiveEmailAlarms = false;
            receiveTextAlarms = false;
            permission = User.USER_PERMISSION_STANDARD;
            priority = PRIORITY_CALL_FIRST;
        }
    }

    public synchronized String getFirstName() {
        return firstName;
    }

    public synchronized void setFirstName(String firstName) {
        if (firstName != null) {
            this.firstName = firstName;
        } else {
            this.firstName = "";
        }
    }

    public synchronized String getLastName() {
        return lastName;
    }

    public synchronized void setLastName(String lastName) {
        if (lastName != null) {
            this.lastName = lastName;
        } else {
            this.lastName = "";
        }
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized void setEmail(String email) {
        if (email != null) {
            this.email = email;
        } else {
            this.email = "";
        }
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String password) {
        if (password != null) {
            this.password = password;
        } else {
            this.password = "";
        }
    }

    public synchronized String getPhone() {
        return phone;
    }

    public synchronized void setPhone(String phone) {
        if (phone != null) {
            // Strips spaces, dashes and parentheses. For example, " (555) 123-4567 " becomes
            // "5551234567".
            this.phone = phone.trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        } else {
            this.phone = "";
        }
    }

    public synchronized Boolean getReceiveEmailAlarms() {
        return receiveEmailAlarms;
    }

    public synchronized void setReceiveEmailAlarms(Boolean receiveEmailAlarms) {
        this.receiveEmailAlarms = receiveEmailAlarms;
    }

    public synchronized Boolean getReceiveTextAlarms() {
        return receiveTextAlarms;
    }

    public synchronized void setReceiveTextAlarms(Boolean receiveTextAlarms) {
        this.receiveTextAlarms = receiveTextAlarms;
    }

    public synchronized String getUsername() {
        return username;
    }

    public synchronized void setUsername(String username) {
        if (username != null) {
            this.username = username;
        } else {
            this.username = "";
        }
    }

    @Override
    public synchronized String getName() {
        // Formats as "First Last (username)"; a field that was never set prints as "null".
        return String.format("%s %s (%s)", getFirstName(), getLastName(), getUsername());
    }

    public synchronized String getMobileProvider() {
        return mobileProvider;
    }

    public synchronized void setMobileProvider(String mobileProvider) {
        if (mobileProvider != null) {
            this.mobileProvider = mobileProvider;
        } else {
            this.mobileProvider = "";
        }
    }

    public synchronized Integer getPermission() {
        return permission;
    }

    public synchronized void setPermission(Integer permission) {
        // Null or the undefined value 0 is stored as USER_PERMISSION_STANDARD, so setPermission(0)
        // stores 2.
        this.permission = (permission == null || permission.equals(USER_PERMISSION_UNDEFINED)) ? USER_PERMISSION_STANDARD : permission;
    }

    public synchronized Integer getPriority() {
        return priority;
    }

    public synchronized void setPriority(Integer priority) {
        // Null or 0 becomes PRIORITY_CALL_FIRST.
        this.priority = (priority == null || priority == 0) ? PRIORITY_CALL_FIRST : priority;
    }

    /**
     * Gives every weekday an enabled, all-day schedule, merged into any existing map through
     * setScheduleList.
     */
    public void setDefaultSchedules() {
        List<Schedule> schedules = new ArrayList<Schedule>();
        for (int dow : DateUtil.getDaysOfWeek()) {
            Schedule schedule = new Schedule();
            schedule.setEnabled(true);
            schedule.setStartHour(0);
            schedule.setStartMinute(0);
            schedule.setEndHour(0);
            schedule.setEndMinute(0);
            schedule.setOnCallAllDay(true);
            schedule.setDayOfWeek(dow);
            schedules.add(schedule);
        }
        setScheduleList(schedules);
    }

    /**
     * Not synchronized, and it changes the user when no map is set: the all-day defaults are
     * installed, so such a user counts as on call all week.
     */
    public boolean isOnCall() {
        boolean isOnCall = false;

        if (scheduleMap == null) {
            setDefaultSchedules();
        }

        // priority is unboxed for this comparison, so it must not be null here.
        if (priority != PRIORITY_DO_NOT_CALL) {
            Calendar now = Calendar.getInstance();
            // Looks up today's schedule by Calendar's current DAY_OF_WEEK, so the map must contain
            // today.
            Schedule schedule = scheduleMap.get(now.get(Calendar.DAY_OF_WEEK));
            if (schedule.isEnabled()) {
                if (schedule.isOnCallAllDay()) {
                    isOnCall = true;
                } else {
                    // The schedule is for today, so the start falls today, and the end falls today
                    // or at the following midnight. Both ends are inclusive. For example, with
                    // 08:00 to 17:00, now 12:00 is on call and 17:01 is not.
                    Calendar startTime = schedule.getStartTime();
                    Calendar endTime = schedule.getEndTime();
                    if (startTime.compareTo(now) <= 0 && endTime.compareTo(now) >= 0) {
                        isOnCall = true;
                    } else {
                        isOnCall = false;
                    }
                    Log.d(TAG, "start time:" + DATE_FORMATTER.format(startTime.getTime()) +
                            " end time:" + DATE_FORMATTER.format(endTime.getTime()) +
                            " now time:" + DATE_FORMATTER.format(now.getTime()) +
                            " isOnCall=" + isOnCall);
                }
            }
        }
        return isOnCall;
    }

    @Override
    public String toString() {
        // Covers the same fields as equals; validated, emailVerified, clientId and appId are left
        // out.
        return "User{" +
                "email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", phone='" + phone + '\'' +
                ", receiveEmailAlarms=" + receiveEmailAlarms +
                ", receiveTextAlarms=" + receiveTextAlarms +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", mobileProvider='" + mobileProvider + '\'' +
                ", permission=" + permission +
                ", scheduleMap=" + scheduleMap +
                ", priority=" + priority +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        User user = (User) o;

        if (email != null ? !email.equals(user.email) : user.email != null) return false;
        if (password != null ? !password.equals(user.password) : user.password != null) return false;
        if (phone != null ? !phone.equals(user.phone) : user.phone != null) return false;
        if (receiveEmailAlarms != null ? !receiveEmailAlarms.equals(user.receiveEmailAlarms) : user.receiveEmailAlarms != null)
            return false;
        if (receiveTextAlarms != null ? !receiveTextAlarms.equals(user.receiveTextAlarms) : user.receiveTextAlarms != null)
            return false;
        if (username != null ? !username.equals(user.username) : user.username != null)
            return false;
        if (firstName != null ? !firstName.equals(user.firstName) : user.firstName != null)
            return false;
        if (lastName != null ? !lastName.equals(user.lastName) : user.lastName != null)
            return false;
        if (mobileProvider != null ? !mobileProvider.equals(user.mobileProvider) : user.mobileProvider != null)
            return false;
        if (permission != null ? !permission.equals(user.permission) : user.permission != null)
            return false;
        if (scheduleMap != null ? !scheduleMap.equals(user.scheduleMap) : user.scheduleMap != null)
            return false;
        return !(priority != null ? !priority.equals(user.priority) : user.priority != null);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals with the usual multiply-by-31 scheme, so equal users get
        // equal hashes.
        int result = super.hashCode();
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (receiveEmailAlarms != null ? receiveEmailAlarms.hashCode() : 0);
        result = 31 * result + (receiveTextAlarms != null ? receiveTextAlarms.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (mobileProvider != null ? mobileProvider.hashCode() : 0);
        result = 31 * result + (permission != null ? permission.hashCode() : 0);
        result = 31 * result + (scheduleMap != null ? scheduleMap.hashCode() : 0);
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        return result;
    }

    /**
     * Returns now when the user is on call. Otherwise it walks at most seven days starting with
     * today and returns the start time of the first enabled schedule that is not already past, or
     * null if none qualifies. isOnCall runs first, so the map is no longer null here. For example,
     * at Friday 18:00 with a Friday schedule of 08:00 to 17:00 and Saturday disabled, Friday's
     * start is already past and Saturday is skipped, so Sunday's start is returned.
     */
    public Calendar getNextOnCallTime() {
        Calendar nextOnCall = null;
        Calendar now = GregorianCalendar.getInstance();

        if (isOnCall()) {
            nextOnCall = now;
        } else if (scheduleMap != null) {
            int dow = now.get(Calendar.DAY_OF_WEEK);
            for (int i = 0; i < DateUtil.getDaysOfWeek().length; i++) {
                // Every weekday must have an entry, because the schedule is dereferenced without a
                // null check.
                Schedule schedule = scheduleMap.get(dow);
                if (schedule.isEnabled() && schedule.getStartTime().compareTo(now) >= 0) {
                    nextOnCall = schedule.getStartTime();
                    break;
                } else {
                    dow++;
                    // Wraps from Saturday (7, the actual maximum) back to Sunday (1, the actual
                    // minimum), so the walk covers the whole week.
                    if (dow > now.getActualMaximum(Calendar.DAY_OF_WEEK)) {
                        dow = now.getActualMinimum(Calendar.DAY_OF_WEEK);
                    }
                }
            }
        }
        return nextOnCall;
    }

    /**
     * Unlike the accessors above, the clientId, appId, emailVerified and validated accessors are
     * not synchronized.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    // reported as verified only when it was set so
    public Boolean getEmailVerified() {
        return emailVerified;
    }


    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    // reported as validated only when it was set so
    public Boolean getValidated() {
        return validated;
    }

    public void setValidated(Boolean validated) {
        this.validated = validated;
    }
}
