/*
 * Shows a user's details, meaning the avatar, age, nickname and description, taken from the
 * activity intent's userData extra. The activity's title appears in a custom toolbar. The data is
 * read in onCreate and bound to the views in onViewCreated, and tapping the avatar opens the large
 * version in a popup.
 */
package com.taltalor.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.R;
import com.taltalor.model.UserData;
import com.taltalor.util.MyPopup;
import com.taltalor.util.MyPrettyTime;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;

public class UserInfoFragment extends Fragment implements View.OnClickListener {
	/**
	 * Dereferenced without a check in onViewCreated and onClick, so the intent must carry a
	 * UserData under the userData key.
	 */
	UserData userData;

	public UserInfoFragment() {
		// With a retained instance, onCreate runs only once, and userData survives a configuration
		// change while onViewCreated binds the new views again.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userData = (UserData) getActivity().getIntent().getSerializableExtra("userData");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_info, container, false);
	}

	ImageView avatar;
	TextView
			age,
			nickname,
			description;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		{
			// Installing the toolbar as the action bar needs the host to be an AppCompatActivity.
			// The built-in title is hidden and the activity title is put into the layout's
			// toolbar_title view instead.
			Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
			((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
			toolbar.setNavigationIcon(R.drawable.back);

			TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
			toolbar_title.setText(getActivity().getTitle());
		}

		avatar = (ImageView) view.findViewById(R.id.avatar);
		age = (TextView) view.findViewById(R.id.age);
		nickname = (TextView) view.findViewById(R.id.nickname);
		description = (TextView) view.findViewById(R.id.description);

		// The corner radius is half of the avatar's layout-param width, read before layout, so it
		// depends on the width set in the layout, not a measured size.
		Picasso.with(getActivity())
				.load(userData.avatar)
				.placeholder(R.drawable.avatar_round)
				.fit().centerCrop()
				.transform(new RoundedTransformationBuilder().cornerRadius(avatar.getLayoutParams().width / 2).build()).into(avatar);

		avatar.setOnClickListener(this);
		age.setText(MyPrettyTime.parseAge(Double.valueOf(userData.bornSeconds)));
		nickname.setText(userData.nickname);
		description.setText(userData.description);
	}

	@Override
	public void onClick(View view) {
		// Only the avatar is registered with this listener. The popup shows avatarLg, not the
		// avatar URL loaded above.
		switch (view.getId()) {
			case R.id.avatar:
				MyPopup.show(getActivity(), userData.avatarLg);
				break;
		}
	}
}
