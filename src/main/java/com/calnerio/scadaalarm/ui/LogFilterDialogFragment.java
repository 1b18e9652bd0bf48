/*
 * Shows a dialog for editing a LogFilter: a description text field and checkbox groups for log
 * event types, severities, servers and datasources. setLogFilter keeps the caller's filter and a
 * working copy. onCreateDialog builds one checkbox per entry, tagged with its id and checked from
 * the copy. OK rebuilds the caller's filter from the widgets, Clear empties it, Cancel leaves it
 * alone, and each button then calls the listener. setListener and setLogFilter are meant to be
 * called before the dialog is created, since the button handlers dereference both. Across instance
 * saves, widget state travels in the working copy through a Bundle.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.filter.LogFilter;
import com.calnerio.scadaalarm.model.Datasource;
import com.calnerio.scadaalarm.model.DatasourceContent;
import com.calnerio.scadaalarm.model.LogEventContent;
import com.calnerio.scadaalarm.model.Server;
import com.calnerio.scadaalarm.model.ServerContent;

import java.util.List;
import java.util.Set;

public class LogFilterDialogFragment extends DialogFragment {
    /**
     * Called back by every button: positive for OK and Clear, negative for Cancel.
     */
    LogEventFilterDialogListener mListener;
    private LinearLayout mLayoutLogEventType;
    private EditText mEditTextLogEventDescLike;
    private LinearLayout mLayoutLogEventSeverity;
    private LinearLayout mLayoutServers;
    private ScrollView mLayout;
    private LinearLayout mLayoutDatasources;
    /**
     * Working copy that seeds the widgets and carries unsaved edits across instance-state saves.
     */
    LogFilter mLogFilter;
    /**
     * The caller's filter, changed in place by OK and by Clear.
     */
    LogFilter mOrigLogFilter;

    public interface LogEventFilterDialogListener {
        public void onDialogPositiveClick();
        public void onDialogNegativeClick();
    }

    public void setListener(final LogEventFilterDialogListener listener) {
        mListener = listener;
    }

    public void setLogFilter(LogFilter logFilter) {
        // The widgets are seeded from a separate copy, so the caller's filter changes only when OK
        // or Clear is pressed.
        mLogFilter = LogFilter.copy(logFilter);
        mOrigLogFilter = logFilter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, the bundle saved by onSaveInstanceState replaces the copy, so the
        // checkboxes reflect the user's unsaved choices.
        if (savedInstanceState != null) {
            mLogFilter = LogFilter.fromBundle(savedInstanceState);
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        mLayout = (ScrollView)inflater.inflate(R.layout.dialog_logevent_filter, null);

        mEditTextLogEventDescLike = (EditText)mLayout.findViewById(R.id.et_logevent_desc);
        mEditTextLogEventDescLike.setText(mLogFilter.getLogEventLike());

        mLayoutLogEventType = (LinearLayout)mLayout.findViewById(R.id.ll_logevent_type);
        mLayoutLogEventSeverity = (LinearLayout)mLayout.findViewById(R.id.ll_logevent_severity);
        mLayoutServers = (LinearLayout)mLayout.findViewById(R.id.ll_servers);
        mLayoutDatasources = (LinearLayout)mLayout.findViewById(R.id.ll_datasources);

        // One checkbox per type name. Its tag holds the integer id so saveLogFilter can find it
        // again with findViewWithTag, which compares tags with equals.
        final Set<String> logEventTypes = LogEventContent.getLogEventTypeNameToValue().keySet();
        for (String type : logEventTypes)
        {
            int type_id = LogEventContent.getLogEventTypeInteger(type);
            final CheckBox cb = new CheckBox(getActivity());
            cb.setText(type);
            cb.setTag(type_id);
            cb.setChecked(mLogFilter.isLogEventTypeEnabled(type_id));
            mLayoutLogEventType.addView(cb);
        }

        final Set<String> logEventSeverities = LogEventContent.getSeverityNameToValue().keySet();
        for (String severity : logEventSeverities)
        {
            int severity_id = LogEventContent.getSeverityInteger(severity);
            final CheckBox cb = new CheckBox(getActivity());
            cb.setText(severity);
            cb.setTag(severity_id);
            cb.setChecked(mLogFilter.isSeverityEnabled(severity_id));
            mLayoutLogEventSeverity.addView(cb);
        }

        // Server and datasource checkboxes are tagged with the object id and exist only for
        // entries present in the content lists at the time the dialog is created.
        final List<Server> servers = ServerContent.toSortedList();
        for (Server server : servers)
        {
            final CheckBox cb = new CheckBox(getActivity());
            cb.setText(server.getHostName());
            cb.setTag(server.getObjectId());
            cb.setChecked(mLogFilter.isServerIdEnabled(server.getObjectId()));
            mLayoutServers.addView(cb);
        }
        final List<Datasource> datasources = DatasourceContent.toSortedList();
        for (Datasource ds : datasources)
        {
            final CheckBox cb = new CheckBox(getActivity());
            cb.setText(ds.getName());
            cb.setTag(ds.getObjectId());
            cb.setChecked(mLogFilter.isDatasourceIdEnabled(ds.getObjectId()));
            mLayoutDatasources.addView(cb);
        }

        // Set the layout for the dialog
        builder.setView(mLayout)
                // Add action buttons
                .setTitle(getActivity().getString(R.string.log_event_filter))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The widget state is written into the caller's filter before the listener
                        // hears of it, so the listener sees the updated filter.
                        saveLogFilter(mOrigLogFilter);
                        mListener.onDialogPositiveClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        LogFilterDialogFragment.this.getDialog().cancel();
                        // The caller's filter is untouched on this path.
                        mListener.onDialogNegativeClick();
                    }
                })
                .setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clear all filters
                        mOrigLogFilter.clear();
                        // Clear reuses the positive callback after emptying the caller's filter,
                        // without reading the widgets.
                        mListener.onDialogPositiveClick();
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The widgets are first copied into the working copy, so the bundle holds what is on
        // screen rather than the initial state.
        saveLogFilter(mLogFilter);
        mLogFilter.toBundle(outState);
    }

    /**
     * Every type, severity, server and datasource listed at this point needs a checkbox built in
     * onCreateDialog, because each lookup result is used without a null check.
     */
    private void saveLogFilter(LogFilter logFilter) {

        // Clearing first drops entries the user has unchecked, because only checked boxes are
        // added back below.
        logFilter.clear();
        logFilter.setLogEventLike(mEditTextLogEventDescLike.getText().toString());

        // Set enabled log event types based on checkbox
        final Set<String> logEventTypes = LogEventContent.getLogEventTypeNameToValue().keySet();
        for (String type : logEventTypes)
        {
            int type_id = LogEventContent.getLogEventTypeInteger(type);
            // The lookup uses the same integer id that onCreateDialog put in the tag, such as the
            // value getLogEventTypeInteger returns for the type name.
            CheckBox cb = (CheckBox)mLayoutLogEventType.findViewWithTag(type_id);
            if (cb.isChecked())
            {
                logFilter.addLogEventType(type_id);
            }
        }

        // Set enabled severities based on checkbox
        final Set<String> logEventSeverities = LogEventContent.getSeverityNameToValue().keySet();
        for (String severity : logEventSeverities)
        {
            int severity_id = LogEventContent.getSeverityInteger(severity);
            CheckBox cb = (CheckBox)mLayoutLogEventSeverity.findViewWithTag(severity_id);
            if (cb.isChecked())
            {
                logFilter.addSeverity(severity_id);
            }
        }

        // Set enabled servers based on checkbox
        final List<Server> servers = ServerContent.toSortedList();
        for (Server server : servers)
        {
            // Found by objectId, but the whole Server object is passed to addServer.
            CheckBox cb = (CheckBox)mLayoutServers.findViewWithTag(server.getObjectId());
            if (cb.isChecked())
            {
                logFilter.addServer(server);
            }
        }

        final List<Datasource> datasources = DatasourceContent.toSortedList();
        for (Datasource ds : datasources) {
            // Datasources follow the same pattern as servers: lookup by objectId, add the object.
            CheckBox cb = (CheckBox)mLayoutDatasources.findViewWithTag(ds.getObjectId());
            if (cb.isChecked())
            {
                logFilter.addDatasource(ds);
            }
        }
    }

}
