package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.model.ContentFactory;
import com.calnerio.scadaalarm.model.TagGroup;
import com.calnerio.scadaalarm.model.TagGroupContent;
import com.calnerio.scadaalarm.model.Tagname;
import com.calnerio.scadaalarm.model.UserContent;

import java.util.ArrayList;

/**
 * A simple Activity which holds onto the current value list of a given tag group Id. Admins can
 * pick tags that are not yet in the group from a TagSelectionFragment and add them to it.
 */
public class TagGroupDetailActivity extends MyActivityBase
        implements TagSelectionFragment.OnTagSelectionListener {

    public static final String ARG_TAG_GROUP_ID = "arg_tag_group_id";

    /**
     * Handed to the TagSelectionFragment and passed back unchanged in onTagSelectionDone.
     */
    private static final String RESULT_CODE_ADD_TAGS = "result_code_add_tags";

    private String mTagGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTagGroupId = getIntent().getStringExtra(ARG_TAG_GROUP_ID);

        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids a duplicate. The list sets its own titles from the group.
        if (savedInstanceState == null) {
            CurrentValueListFragment frag = CurrentValueListFragment.newInstance(null, false, mTagGroupId);
            getSupportFragmentManager().beginTransaction().add(R.id.detail_container, frag, "CurrentValueListFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Changing a group's tags is for admins only, as in the list's action mode. While the tag
        // selection shows, it clears this item and offers its own.
        if (UserContent.isCurrentUserAdmin()) {
            getMenuInflater().inflate(R.menu.tag_group_detail_actions, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just finishes, returning to whatever activity is below in the back stack.
                finish();
                result = true;
                break;

            case R.id.menu_id_add_to_taggroup:
                showTagsNotInGroup();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Replaces the group's list with a selection of the tags that are not in the group. Back
     * returns to the list.
     */
    private void showTagsNotInGroup() {
        TagGroup tg = ContentFactory.getTagGroupContent().getObjectById(mTagGroupId);
        // Nothing is shown if the group id no longer resolves to a group.
        if (tg != null) {
            ArrayList<String> tagIds = new ArrayList<>();
            for (Tagname tag : TagGroupContent.getTagsNotInGroup(tg)) {
                tagIds.add(tag.getObjectId());
            }
            String subTitle = tagIds.size() + getString(R.string.tags);
            TagSelectionFragment frag = TagSelectionFragment.newInstance(tg.getGroupName(),
                    subTitle, getString(android.R.string.ok), tagIds, RESULT_CODE_ADD_TAGS);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_container, frag, "TagSelectionFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Callback from {@link TagSelectionFragment.OnTagSelectionListener}: OK adds the chosen tags
     * to this group and returns to the group's list.
     */
    @Override
    public void onTagSelectionDone(String resultCode, ArrayList<String> tagIds) {
        if (RESULT_CODE_ADD_TAGS.equals(resultCode)) {
            TagGroup tg = ContentFactory.getTagGroupContent().getObjectById(mTagGroupId);
            TagGroupContent.addTagsToGroup(this, tg, tagIds);
        }
        getSupportFragmentManager().popBackStack();
    }
}
