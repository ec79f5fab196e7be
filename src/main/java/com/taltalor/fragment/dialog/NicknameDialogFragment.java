/*
 * Shows a dialog for editing the nickname and passes the confirmed text to the target fragment.
 * The EditText field is set in onCreateDialog and read in onClick, so the dialog must be created
 * first. A target fragment has to be set before the dialog is shown.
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

public class NicknameDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private EditText mNicknameView;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_nickname, null);
        mNicknameView = (EditText) view.findViewById(R.id.nickname);
        // Prefills with the cached, not yet saved nickname when one exists, otherwise the nickname
        // from getUserData().
        mNicknameView.setText(MyApp.getInstance().getNicknameCache() != null ? MyApp.getInstance().getNicknameCache() : MyApp.getInstance().getUserData().nickname);

        // Cancel has no listener attached, so it just dismisses and sends no result.
        return new AlertDialog.Builder(getActivity())
                .setTitle("昵称")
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
                intent.putExtra("nickname", mNicknameView.getEditableText().toString());
                // The result goes out under the "nickname" extra with request code 0, which
                // differs from the description dialog's 3, so one target can handle both.
                getTargetFragment().onActivityResult(0, Activity.RESULT_OK, intent);
                break;
        }
    }
}
