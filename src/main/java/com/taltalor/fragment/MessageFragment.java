/*
 * Shows the message hub screen, whose three entries each open their own list of likes, questions
 * or answers. It also pins a red counter badge to the answers entry. The view is built in
 * onViewCreated, and each click is routed by view id.
 */
package com.taltalor.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltalor.MainActivity;
import com.taltalor.MessageAnswerActivity;
import com.taltalor.MessageAskActivity;
import com.taltalor.MessageLikeActivity;
import com.taltalor.R;
import com.readystatesoftware.viewbadger.BadgeView;

public class MessageFragment extends Fragment implements View.OnClickListener {

	BadgeView message_count;

	public MessageFragment() {
		// Retaining the instance keeps this fragment object, and so its fields, across
		// configuration changes of the host activity.
		setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.message, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.like).setOnClickListener(this);
		view.findViewById(R.id.ask).setOnClickListener(this);
		view.findViewById(R.id.answer).setOnClickListener(this);

		// The badge is anchored to the answer button. It stays in the message_count field so that
		// its count can be set later.
		message_count = new BadgeView(getActivity(), view.findViewById(R.id.answer));
		message_count.setTextSize(11);
		// The margins are read from dimension resources, so the badge offset scales with screen
		// density.
		message_count.setBadgeMargin(getResources().getDimensionPixelSize(R.dimen.dp16),
				getResources().getDimensionPixelSize(R.dimen.dp20));
		message_count.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		message_count.setBadgeBackgroundColor(Color.RED);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the unread state is refreshed whenever the user comes back from
		// one of the opened screens.
		updateUnread();
	}

	/**
	 * Shows on the badge how many answers to my questions are unread, as MainActivity last counted
	 * them; hidden when there are none.
	 */
	public void updateUnread() {
		if (MainActivity.getInstance().messageAnswerCount > 0) {
			message_count.setText("" + MainActivity.getInstance().messageAnswerCount);
			message_count.show();
		} else {
			message_count.hide();
		}
	}

	@Override
	public void onClick(View v) {
		// The same listener serves all three buttons, so the view id decides which screen is
		// started with this fragment as the caller.
		switch (v.getId()) {
			case R.id.like:
				MessageLikeActivity.start(this);
				break;
			case R.id.ask:
				MessageAskActivity.start(this);
				break;
			case R.id.answer:
				MessageAnswerActivity.start(this);
				break;
		}
	}
}
