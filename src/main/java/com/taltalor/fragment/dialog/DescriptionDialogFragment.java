/*
 * Shows a dialog for editing the user's description and sends the confirmed text back to the
 * target fragment. onCreateDialog builds the dialog and stores the EditText in a field, and
 * onClick reads that field later, so onClick only works after onCreateDialog has run. The caller
 * must set a target fragment before showing, because it receives the text through
 * onActivityResult.
 */
package com.taltalor.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.taltalor.MyApp;
import com.taltalor.R;

public class DescriptionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private EditText mDescriptionView;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_description, null);
        mDescriptionView = (EditText) view.findViewById(R.id.description);
        // Prefills with the cached, not yet saved description when one exists, otherwise the
        // description from getUserData().
        mDescriptionView.setText(MyApp.getInstance().getDescriptionCache() != null ? MyApp.getInstance().getDescriptionCache() : MyApp.getInstance().getUserData().description);

        // The negative button has a null listener, so cancelling only closes the dialog and
        // nothing reaches the target.
        return new AlertDialog.Builder(getActivity())
                .setTitle("签名")
                .setView(view)
                .setPositiveButton("确定", this)
                .setNegativeButton("取消", null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        switch (button) {
            case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent();
                intent.putExtra("description", mDescriptionView.getEditableText().toString());
                // Request code 3 is how the target tells this result apart from the nickname
                // dialog's, which sends 0. The text travels under the "description" extra.
                getTargetFragment().onActivityResult(3, Activity.RESULT_OK, intent);
                break;
        }
    }
}
