/*
 * Shows another user's profile as the header of a list that BaseUserFragment manages. The screen
 * closes when there is nothing to show, and it hands off to the self-profile screen when the user
 * is the signed-in one. onCreate reads the user and the admin flag from the host activity's intent
 * before calling super.onCreate. The adapter's header holder reads fragment.mUser on every bind
 * and sends each tap to another screen. The love button spends an app-wide hasLovePoint flag
 * before its request is sent and gives it back if the request fails.
 */
package com.taltalor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltalor.AskActivity;
import com.taltalor.AskedActivity;
import com.taltalor.BetweenActivity;
import com.taltalor.DoneActivity;
import com.taltalor.MyApp;
import com.taltalor.PopupLoginActivity;
import com.taltalor.R;
import com.taltalor.UserInfoActivity;
import com.taltalor.UserSelfActivity;
import com.taltalor.model.UserData;
import com.taltalor.util.HintUtil;
import com.taltalor.util.Http;
import com.taltalor.util.MyToast;
import com.taltalor.viewholder.MyViewHolder;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserFragment extends BaseUserFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extra is optional; when it is absent, mUser keeps the value the base class gave it.
		Serializable user = getActivity().getIntent().getSerializableExtra("user");
		if (user != null) {
			mUser = (UserData) user;
		}
		// Defaults to false when the intent has no isAdmin extra.
		mIsAdmin = getActivity().getIntent().getBooleanExtra("isAdmin", false);

		// super.onCreate runs only after mUser and mIsAdmin are set, so the base class's onCreate
		// already sees the chosen user.
		super.onCreate(savedInstanceState);

		// Without a user and without admin rights, the screen closes with a toast. mUser starts as
		// an empty UserData in the base fragment, so the line below never reads a null user.
		if (mUser == null && !mIsAdmin) {
			Toast.makeText(getActivity(), "你看不见我(/▽＼)", Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return;
		}

		// TextUtils.equals treats two null ids as equal, so a user without an id counts as the
		// signed-in user when that user also has no id. In that case the screen is replaced by
		// UserSelfActivity.
		if (TextUtils.equals(mUser.userId, MyApp.getInstance().getUserData().userId)) {
			startActivity(new Intent(getActivity(), UserSelfActivity.class));
			getActivity().finish();
			return;
		}
		// Only reached for another user's profile, because every branch above that finishes the
		// activity also returns.
		HintUtil.show(getActivity(), HintUtil.USER);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The between action is inflated first, then the base class adds its own items.
		inflater.inflate(R.menu.action_user, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Opens BetweenActivity for the displayed user and consumes the event; any other id
			// falls through to the base handler.
			case R.id.action_between:
				BetweenActivity.start(this, mUser);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps its own typed reference to the fragment because the header needs UserFragment's mUser
	 * and activity.
	 */
	public static class UserRecyclerAdapter extends BaseUserRecyclerAdapter {
		UserFragment fragment;
		public UserRecyclerAdapter(UserFragment fragment) {
			super(fragment);
			this.fragment = fragment;
		}

		@Override
		public int getHeaderItemViewType() {
			// The header layout id doubles as its view type, and onCreateHeaderViewHolder inflates
			// that id directly.
			return R.layout.user_header;
		}

		@Override
		public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false));
		}

		/**
		 * The listeners are wired once in the constructor but read fragment.mUser only when
		 * clicked, so they follow later changes to mUser.
		 */
		class ViewHolder extends MyViewHolder {
			View
					user_info;
			ImageView
					avatar;
			TextView
					nickname,
					description,
					statsAsk,
					statsBeliked;
			View
					asks_asked,
					asks_done,
					btn_love,
					btn_ask;

			ViewHolder(View view) {
				super(view);
				user_info = view.findViewById(R.id.user_info);
				avatar = (ImageView) view.findViewById(R.id.avatar);
				nickname = (TextView) view.findViewById(R.id.nickname);
				description = (TextView) view.findViewById(R.id.description);
				statsAsk = (TextView) view.findViewById(R.id.stats_ask);
				statsBeliked = (TextView) view.findViewById(R.id.stats_beliked);
				asks_asked = view.findViewById(R.id.asks_asked);
				asks_done = view.findViewById(R.id.asks_done);
				btn_love = view.findViewById(R.id.btn_love);
				btn_ask = view.findViewById(R.id.btn_ask);

				user_info.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserInfoActivity.start(fragment, fragment.mUser);
					}
				});
				asks_asked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AskedActivity.start(fragment, fragment.mUser);
					}
				});
				asks_done.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DoneActivity.start(fragment, fragment.mUser);
					}
				});
				btn_love.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A guest is sent to the login popup instead of spending a love point.
						if (MyApp.getInstance().isGuest()) {
							PopupLoginActivity.start(fragment);
						} else {
							// hasLovePoint lives on the app instance, so a love spent on one
							// profile blocks this button on every profile until the flag is set
							// true again.
							if (!MyApp.getInstance().hasLovePoint) {
								MyToast.show(fragment.getActivity(), "22:00重新获得示爱机会");
								return;
							}

							new AlertDialog.Builder(fragment.getActivity())
									.setIcon(R.drawable.ic_liked)
									.setTitle("示爱")
									.setMessage("今天被它萌了一脸？向它表示下喜爱吧！\n\n*每天一次示爱机会\n*到22:00，它就能看到今天向它示爱的喵，你也将重新get示爱机会")
									.setNegativeButton("取消", null)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											// Captured once, so both callbacks toast on the
											// activity that showed the dialog instead of calling
											// getActivity() again when the response arrives.
											final Activity activity=fragment.getActivity();

											// The point is cleared before the request finishes, so
											// a second tap in the meantime stops at the
											// hasLovePoint check. onFailure hands the point back.
											MyApp.getInstance().hasLovePoint = false;
											Map<String, Object> params = new HashMap<>();
											params.put("userId", fragment.mUser.userId);
											Http.post(MyApp.getHost() + "/v1/user/love", params, new Http.Listener() {
												@Override
												public void onSuccess(JSONObject response) {
													MyToast.show(activity, "示爱成功");
												}

												@Override
												public void onFailure(int errorCode, String error) {
													MyToast.show(activity, "示爱失败 TヘT\n" + error, true);
													MyApp.getInstance().hasLovePoint = true;
												}
											});
										}
									})
									.show();
						}
					}
				});
				btn_ask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AskActivity.start(fragment, fragment.mUser, view);
					}
				});
			}

			/**
			 * Called for every bind, so the header always shows the current mUser fields.
			 */
			@Override
			public void onBind(int position) {
				super.onBind(position);
				// An empty avatar URL loads the bundled square avatar, rounded to 3dp, instead of
				// passing an empty URL to bindView.
				if (TextUtils.isEmpty(fragment.mUser.avatar)) {
					Picasso.with(fragment.getActivity())
							.load(R.drawable.avatar_square)
							.placeholder(R.drawable.image_loading_bg_3dp)
							.fit().centerCrop()
							.transform(new RoundedTransformationBuilder().cornerRadiusDp(3).build()).into(avatar);
				} else {
					bindView(avatar, fragment.mUser.avatar, 3, R.drawable.image_loading_bg_3dp);
				}
				bindView(nickname, fragment.mUser.nickname);
				bindView(description, fragment.mUser.description);
				// A count under 1000 is shown as the plain number. From 1000 up it is divided by
				// 1000 and shown to one decimal with a K: 999 stays 999, 1234 becomes 1.2K, 15678
				// becomes 15.7K. String.format uses the default locale, so the decimal mark can be
				// a comma.
				bindView(statsAsk, fragment.mUser.stats_ask<1000? fragment.mUser.stats_ask : String.format("%.1fK", fragment.mUser.stats_ask/1000f));
				bindView(statsBeliked, fragment.mUser.stats_beliked<1000? fragment.mUser.stats_beliked : String.format("%.1fK", fragment.mUser.stats_beliked/1000f));
			}
		}
	}

	@Override
	protected MyRecyclerAdapter getImageSimpleAdapter() {
		// The base fragment gets its adapter from here, which is how this header holder is plugged
		// into the list.
		return new UserRecyclerAdapter(this);
	}
}
