/*
 * Shows a list of Model choices as checkable items in an AlertDialog and reports the object ids of
 * the checked entries to a listener. The Builder collects context, title and choices. The private
 * constructor copies each choice's name into an array, so index i in the names and in mChoices is
 * the same Model. show() tracks checked indexes while the dialog is open and maps them back to ids
 * on OK. The listener must be set before either button is pressed, since both buttons call it.
 */
package com.calnerio.scadaalarm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calnerio.scadaalarm.model.Model;

import java.util.ArrayList;
import java.util.List;

public class MultichoiceDialog {

    private AlertDialog					mDialog;

    private Context 					mContext;
	private List<? extends Model> 		mChoices;
	private List<Model> 				mUserSelection;
    private CharSequence[]				mNames;

    private String						mTitle;
    private MultichoiceDialogListener	mListener;

    private MultichoiceDialog(Context context, String title, List<? extends Model> choices) {
        mContext = context;
		mChoices = choices;
		// Reads the list's size, so setChoices must have been called on the Builder; an empty list
		// gives a dialog with no items.
		mNames = new CharSequence[choices.size()];
		for (int i = 0; i < choices.size(); i++) {
			mNames[i] = choices.get(i).getName();
		}
        mTitle = title;
    }

    public void setMultichoiceDialogListener(MultichoiceDialogListener listener) {
        mListener = listener;
    }

    public AlertDialog show() {
        // Local to each show() call, so every new dialog starts with nothing checked, matching the
        // null initial checked state passed below.
        final List<Integer> selectedCbIndexes = new ArrayList<>();

        // Let the user check any number of the choices.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mTitle);
        builder.setMultiChoiceItems(mNames, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
            // Checking adds the index; unchecking removes it by value, because remove(int) would
            // treat it as a position: unchecking item 2 with [0, 2] stored leaves [0].
            if(isChecked){
                selectedCbIndexes.add(indexSelected);
            }
            else if(selectedCbIndexes.contains(indexSelected)){
                //Remove the item if was previously added
                selectedCbIndexes.remove(Integer.valueOf(indexSelected));
            }
            }
        }).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
						// Ids come out in the order items were checked, not list order: checking
						// item 3 and then item 1 puts item 3's id first.
						ArrayList<String> selection = new ArrayList<>();

                    	for (Integer i : selectedCbIndexes) {
							selection.add(mChoices.get(i).getObjectId());
						}

						mListener.onClickOk(selection);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        mListener.onClickCancel();
                    }
                });

        // builder.show() both creates and shows the dialog; the result is kept and returned so the
        // caller can dismiss it.
        mDialog = builder.show();
        return mDialog;
    }
    
    public static class Builder {

        private Context 				context;
		private List<? extends Model> 	choices;
        private String 					title;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

		public Builder setChoices(List<? extends Model> choices) {
			this.choices = choices;
			return this;
		}

		public MultichoiceDialog createMultichoiceDialog() {
            return new MultichoiceDialog(context, title, choices);
        }
    }

    /**
     * onClickOk gets the object ids of the checked choices, an empty list if OK is pressed with
     * nothing checked.
     */
    public interface MultichoiceDialogListener {
        void onClickOk(ArrayList<String> ids);
        void onClickCancel();
    }
}
