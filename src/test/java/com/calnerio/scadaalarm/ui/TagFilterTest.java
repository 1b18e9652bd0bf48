/*
 * Exercises the tag filter dialog on the current-values list. openFilter() opens it through the
 * filter menu item, type() and check() fill its fields, and apply() presses OK and waits until the
 * list header becomes visible, which is the sign that the filter has been applied. The tests then
 * check the list rows and the header text that spells out each criterion. The group, datasource
 * and tag-type check boxes are found by view tag, using MainScreen's names for them.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.calnerio.scadaalarm.Backend;
import com.calnerio.scadaalarm.Plant;
import com.calnerio.scadaalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calnerio.scadaalarm.ui.MainScreen.rows;
import static com.calnerio.scadaalarm.ui.MainScreen.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagFilterTest {

    @Test
    public void filterKeepsTheTagsThatMatchEveryCriterionAndTheHeaderShowsIt() throws Exception {
        MainActivity activity = MainScreen.start();
        CurrentValueListFragment values = MainScreen.open(activity, R.string.nav_current_values);
        View dialog = openFilter(activity, values);
        type(dialog, R.id.et_tagname, "pump");
        type(dialog, R.id.et_tag_desc, "flow");
        type(dialog, R.id.et_plc_mem_loc, "4000");
        check(dialog, MainScreen.group);
        check(dialog, MainScreen.ds1);
        // A tag-type box is found by its label text rather than by a MainScreen constant.
        check(dialog, "High");
        ((Spinner) dialog.findViewById(R.id.spinner_data_quality)).setSelection(1); // Good

        apply(values);

        // After filtering, the list is read with a row count of 1 and that row must be the pump
        // flow tag.
        assertEquals("Pump 1 flow", text(rows(values.getListView(), 1).get(0), R.id.tvTagDesc));
        // The header lists criteria in a fixed order: tagname, description, PLC memory, group,
        // type, quality, datasource. This order does not follow the order the fields were filled
        // in.
        assertEquals("Filter = [Tagname = pump], [Description = flow], [PLC memory = 4000], [Tag group = Pumps], "
                + "[Tag type = High], [Quality = Good], [Datasource = Plant A]", header(values));
    }

    @Test
    public void filterThatNoTagMatchesEmptiesTheList() throws Exception {
        MainActivity activity = MainScreen.start();
        CurrentValueListFragment values = MainScreen.open(activity, R.string.nav_current_values);
        // Four rows before filtering, none after, so the empty list comes from the filter.
        rows(values.getListView(), 4);
        View dialog = openFilter(activity, values);
        type(dialog, R.id.et_tagname, "pump");
        check(dialog, MainScreen.ds2);

        apply(values);

        rows(values.getListView(), 0);
        // Only the criteria that were set appear in the header.
        assertEquals("Filter = [Tagname = pump], [Datasource = Plant B]", header(values));
    }

    private static AlertDialog dialog(CurrentValueListFragment values) {
        // The dialog fragment is looked up by its tag in the list fragment's child fragment
        // manager, so it must have been shown there.
        return (AlertDialog) ((TagFilterDialogFragment) values.getChildFragmentManager()
                .findFragmentByTag("dialog_tag_filter")).getDialog();
    }

    private static View openFilter(MainActivity activity, CurrentValueListFragment values) throws Exception {
        Plant.menu(activity, R.id.menu_id_filter);
        // The decor view is returned so findViewById and findViewWithTag can reach the dialog's
        // content.
        return dialog(values).getWindow().getDecorView();
    }

    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void check(View dialog, String tag) {
        ((CheckBox) dialog.findViewWithTag(tag)).setChecked(true);
    }

    private static void apply(final CurrentValueListFragment values) throws Exception {
        dialog(values).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the header to become visible, because the list refills asynchronously after
        // OK.
        Backend.waitFor(() -> values.getView().findViewById(R.id.tv_header).getVisibility() == View.VISIBLE);
    }

    private static String header(CurrentValueListFragment values) {
        return text(values.getView(), R.id.tv_header);
    }
}
