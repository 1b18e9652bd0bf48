package com.calnerio.scadaalarm.ui;

import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;

import java.util.Date;

public class UIUtils {
    /**
     * Toggles visibility of the password in a <code>passwordView</code>.
     *
     * @param passwordView   A EditText for password visibility toggling.
     * @param eyeToggleView A toggling eye icon.
     */
    public static void togglePasswordVisibility(EditText passwordView,
                                                ImageView eyeToggleView) {
        final int inputType = passwordView.getInputType();
        // Only the variation bits are swapped; the input class and flags are kept. An input type
        // with any other variation is left unchanged, and the icon is not touched.
        final int variationPassword = inputType & InputType.TYPE_MASK_VARIATION;
        final int inputTypeWithoutVariation = inputType & ~InputType.TYPE_MASK_VARIATION;
        if (variationPassword == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            passwordView.setInputType(inputTypeWithoutVariation | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The closed eye marks hidden text; the open eye marks visible text.
            eyeToggleView.setImageDrawable(ContextCompat.getDrawable(Application.getContext(), R.drawable.ic_action_eye_closed));
        } else
        if (variationPassword == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            passwordView.setInputType(inputTypeWithoutVariation | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            eyeToggleView.setImageDrawable(ContextCompat.getDrawable(Application.getContext(), R.drawable.ic_action_eye_open));
        }
    }

    /**
     * Replaces the background of the view while keeping its padding.
     *
     * @param v               The view whose background to change.
     * @param backgroundResId The new background resource id.
     */
    public static void setViewBackgroundWithoutResettingPadding(final View v, final int backgroundResId) {
        final int paddingBottom = v.getPaddingBottom(), paddingLeft = v.getPaddingLeft();
        final int paddingRight = v.getPaddingRight(), paddingTop = v.getPaddingTop();
        // setBackgroundResource can replace the padding with the drawable's own padding, so the
        // old values are read first and reapplied.
        v.setBackgroundResource(backgroundResId);
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Returns a short text for the time elapsed since the given date, e.g. "3d", "5h", "12m" or "Now".
     *
     * @param datetime the past date, or null
     * @return the elapsed time text, or "???" if the date is null
     */
    public static String getTimeFromNow(Date datetime ) {
        String time = "???";
        if ( datetime != null ) {
            long msecsNow = new Date().getTime();
            long msecsAlarm = datetime.getTime();
            // A future date gives a negative difference. Every unit is then below 1, and "Now" is
            // returned.
            long diff = msecsNow - msecsAlarm;
            // Note: Truncation on longs below results in smaller unit display, if larger unit < 1
            long diffMinutes = (diff / (60 * 1000) % 60);
            long diffHours = (diff / (60 * 60 * 1000) % 24);
            long diffDays = (diff / (24 * 60 * 60 * 1000));
            // Only the largest nonzero unit is shown, truncated. For example, 1 day 5 hours gives
            // "1d", 90 minutes gives "1h" and 59 seconds gives "Now".
            if ( diffDays > 0 ) {
                time = String.valueOf(diffDays) + "d";
            } else {
                if ( diffHours > 0 ) {
                    time = String.valueOf(diffHours) + "h";
                } else {
                    if ( diffMinutes > 0 ) {
                        time = String.valueOf(diffMinutes) + "m";
                    } else {
                        time = "Now";
                    }
                }
            }
        }
        return time;
    }
}
