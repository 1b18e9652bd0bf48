/*
 * Shows a placeholder area with a message, an optional icon and a progress bar, which a host can
 * switch on and off. The message and icon id come from arguments read when the view is built, and
 * the progress bar then starts hidden. The show and hide methods toggle the whole area, the
 * progress bar, or the message and icon together. Each of them needs onCreateView to have run
 * first, since they use the views it finds.
 */
package com.calnerio.scadaalarm.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnerio.scadaalarm.R;

public class EmptyFragment extends Fragment {

    // Argument keys
    private static final String ARG_EMPTY_STRING_MESSAGE = "arg_empty_string_message";
    private static final String ARG_EMPTY_ICON_RES_ID = "arg_empty_icon_res_id";
    private String mEmptyString;

    private TextView mEmptyTextView;
    private ImageView mEmptyListIcon;
    private View mTopLayout;
    private int mEmptyIconResId;
    private View mProgressContainer;


    public EmptyFragment() {

    }

    /**
     * Create a new instance of EmptyFragment
     */
    public static EmptyFragment newInstance(String emptyString, int resId) {
        EmptyFragment fragment = new EmptyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMPTY_STRING_MESSAGE, emptyString);
        args.putInt(ARG_EMPTY_ICON_RES_ID, resId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults stand when no arguments are set; in that case onCreateView leaves the
        // layout's own text, icon and progress bar untouched.
        mEmptyString = "";
        mEmptyIconResId = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_empty, container, false);
        mEmptyListIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty);
        mProgressContainer = view.findViewById(R.id.progressContainer);

        // The inflated root is kept so hideAll and the show methods can toggle the whole
        // placeholder.
        mTopLayout = view;

        // Get desired empty text and icon id from arguments if supplied
        Bundle args = getArguments();
        if (args != null) {
            mEmptyString = args.getString(ARG_EMPTY_STRING_MESSAGE, "");
            mEmptyIconResId = args.getInt(ARG_EMPTY_ICON_RES_ID, 0);

            setEmptyText(mEmptyString);
            // An id of 0 means no icon was supplied, so the layout's own icon is kept.
            if (mEmptyIconResId != 0) {
                setEmptyListIcon(mEmptyIconResId);
            }

            hideProgressBar(); // start with the progress bar hidden
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * This hides the whole root, so a later call must make the root visible again; showProgressBar
     * and showEmptyList both do so.
     */
    public void hideAll() {
        mTopLayout.setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        mProgressContainer.setVisibility(View.GONE);
    }

    /**
     * The root and progress bar are left as they are; only the icon and message are hidden.
     */
    public void hideEmptyList() {
        mEmptyListIcon.setVisibility(View.GONE);
        mEmptyTextView.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        mTopLayout.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.VISIBLE);
    }

    public void showEmptyList() {
        mTopLayout.setVisibility(View.VISIBLE);
        mEmptyListIcon.setVisibility(View.VISIBLE);
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    public void setEmptyListIcon(int resId) {
        mEmptyListIcon.setImageResource(resId);
    }

    public void setEmptyText(CharSequence text) {
        mEmptyTextView.setText(text);
    }
}
