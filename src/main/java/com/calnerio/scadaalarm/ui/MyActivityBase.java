package com.calnerio.scadaalarm.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.GlobalSettings;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.User;
import com.calnerio.scadaalarm.model.UserGroup;

import java.util.List;

/**
 * Base for activities that host MyListFragment lists. It sends a selected item to the detail pane
 * in two-pane mode, or to a separate detail activity in single-pane mode. Items of any type not
 * tested below are ignored.
 */
public class MyActivityBase extends AppCompatActivity
        implements MyListFragment.Callbacks {
    private static final String TAG = "MyActivityBase";

    public static final String EXTRA_START_ACTIVITY_FOR_RESULTS_CALLING_FRAGMENT_TAG =
            "EXTRA_START_ACTIVITY_FOR_RESULTS_CALLING_FRAGMENT_TAG";

    /**
     * Callback method from {@link MyListFragment.Callbacks}
     * indicating that a item in the list has been selected.
     */
    @Override
    public void onItemSelected(Object item) {
        // Two-pane mode is read from GlobalSettings on every selection, so each branch follows the
        // current setting.
        boolean twoPane = GlobalSettings.getInstance().isTwoPane();
        if (item instanceof UserGroup) {
            final String userGroupId = ((UserGroup) item).getObjectId();
            Log.d(TAG, "ARG_USER_GROUP_ID" + "="+ userGroupId);
            if (twoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment
                UserGroupTabFragment f = UserGroupTabFragment.newInstance(userGroupId);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detail_container, f)
                        .commit();

            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item ID
                Intent detailIntent = new Intent(this, UserGroupDetailActivity.class);
                // Each type uses the extra key of its own detail activity.
                detailIntent.putExtra(UserGroupDetailActivity.ARG_USER_GROUP_ID, userGroupId);
                startActivity(detailIntent);
            }

        } else if (item instanceof User){
            final String userId = ((User)item).getObjectId();
            Log.d(TAG, "ARG_USER_ID" + "="+ userId);

            if (twoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment
                UserTabFragment f = UserTabFragment.newInstance(userId);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detail_container, f)
                        .commit();
            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item ID
                Intent detailIntent = new Intent(this, UserDetailActivity.class);
                detailIntent.putExtra(UserDetailActivity.ARG_USER_ID, userId);
                startActivity(detailIntent);
            }

        } else if (item instanceof Tagname){
            final String tagname_id = ((Tagname)item).getObjectId();
            TagnameDetailFragment frag = TagnameDetailFragment.newInstance(tagname_id);
            if (twoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detail_container, frag)
                        .commit();
            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item ID
                Intent detailIntent = new Intent(this, TagnameDetailActivity.class);
                detailIntent.putExtra(TagnameDetailActivity.ARG_TAGNAME_ID, tagname_id );
                startActivity(detailIntent);
            }

        } else if (item instanceof TagGroup){
            TagGroup tg = (TagGroup)item;
            Fragment cvListFrag = CurrentValueListFragment.newInstance(null, false, tg.getObjectId());
            if (twoPane) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.detail_container, cvListFrag)
                        .commit();
            } else {
                Intent detailIntent = new Intent(this, TagGroupDetailActivity.class);
                // The tag group id goes in the extra in single-pane mode. In two-pane mode it is
                // passed straight to CurrentValueListFragment.newInstance.
                detailIntent.putExtra(TagGroupDetailActivity.ARG_TAG_GROUP_ID, tg.getObjectId());
                startActivity(detailIntent);
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the launched activity finishes without a result Intent, for example
        // when it is cancelled. Results are only routed when the Intent carries the calling
        // fragment's tag.
        String callingFragTag = data != null
                ? data.getStringExtra(EXTRA_START_ACTIVITY_FOR_RESULTS_CALLING_FRAGMENT_TAG)
                : null;
        if( callingFragTag != null) {
            Fragment f = searchAllFragments(getSupportFragmentManager(), callingFragTag);
            if (f != null) {
                Log.d(TAG,"Found frag tag = " + f.getTag() + " " + f.getClass());
                f.onActivityResult(requestCode, resultCode, data);
                // Return so the result is not dispatched a second time by super.
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Depth-first search of fm and, recursively, every fragment's child manager. Returns the first
     * fragment whose tag equals tag, or null if there is none. A null fm also gives null.
     */
    public Fragment searchAllFragments(FragmentManager fm, String tag) {
        Fragment found = null;

        if(fm != null) {
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                // search all loaded fragment
                for (Fragment f : fragments) {
                    Log.d(TAG, "Searching fragments Frag ID " + f.getTag() + " "+ f.getClass());
                    if (f.getTag() != null && f.getTag().equals(tag)) {
                        found = f;
                    } else {
                        // found is overwritten on every pass, so the break below must stay.
                        // Without it, a later sibling's null result would replace a match.
                        found = searchAllFragments(f.getChildFragmentManager(), tag);
                    }
                    if(found != null) {
                        break;
                    }
                }
            }
        }

        return found;
    }
}
