/*
 * Shows the signed-in user's own profile on top of the BaseUserFragment list, taking mUser from
 * the app's current UserData instead of an intent. The header opens the user's info screen, the
 * asked and done lists, the ask screen and the love popup. Its love icon shows an unread state
 * kept on MainActivity. When a SELF_INFO result arrives, mUser is reloaded from the app and item 0
 * is redrawn. Nickname and description edits open dialog fragments that have this fragment as
 * their target.
 */
package com.taltalor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.AskActivity;
import com.taltalor.AskedActivity;
import com.taltalor.DoneActivity;
import com.taltalor.MainActivity;
import com.taltalor.MyApp;
import com.taltalor.R;
import com.taltalor.RequestCode;
import com.taltalor.SelfInfoActivity;
import com.taltalor.fragment.dialog.DescriptionDialogFragment;
import com.taltalor.fragment.dialog.NicknameDialogFragment;
import com.taltalor.util.MyPopup;
import com.taltalor.viewholder.MyViewHolder;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;

public class UserSelfFragment extends BaseUserFragment implements View.OnClickListener {
	@Override
	protected MyRecyclerAdapter getImageSimpleAdapter() {
		return new UserSelfRecyclerAdapter(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class already sees the signed-in user.
		mUser = MyApp.getInstance().getUserData();
		super.onCreate(savedInstanceState);
	}

	public void editNickname() {
		Bundle bundle = new Bundle();

		NicknameDialogFragment dialog = new NicknameDialogFragment();
		dialog.setArguments(bundle);
		// Targeting this fragment with request code 0 lets the dialog reach it through
		// getTargetFragment().
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "NicknameDialogFragment");
	}


	private boolean mDescriptionSaving;
	public void editDescription() {
		Bundle bundle = new Bundle();

		DescriptionDialogFragment dialog = new DescriptionDialogFragment();
		dialog.setArguments(bundle);
		// Same pattern as editNickname, but with request code 3 so a reply can be told apart from
		// the nickname dialog's.
		dialog.setTargetFragment(this, 3);
		dialog.show(getFragmentManager(), "DescriptionDialogFragment");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// ordinal() ties the numeric code to the enum's declaration order, so reordering
		// RequestCode changes which number counts as SELF_INFO.
		if (requestCode == RequestCode.SELF_INFO.ordinal()) {
			// Before the adapter exists there is nothing to redraw, and mUser is not reloaded
			// either.
			if (mAdapter != null) {
				mUser = MyApp.getInstance().getUserData();
				// Item 0 is the position the header holder below also rebinds with onBind(0).
				mAdapter.notifyItemChanged(0);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only a click on the description view does anything here; any other id is ignored.
		switch (view.getId()) {
			case R.id.description:
				editDescription();
				break;
		}
	}

	private void showAvatar() {
		MyPopup.showSelf(this, mUser.avatarLg);
	}

	/**
	 * Same header layout as the other user's profile, but its taps lead to the user's own screens
	 * and it adds the love-unread icon.
	 */
	public static class UserSelfRecyclerAdapter extends BaseUserRecyclerAdapter {
		UserSelfFragment fragment;
		public UserSelfRecyclerAdapter(UserSelfFragment fragment) {
			super(fragment);
			this.fragment = fragment;
		}

		@Override
		public int getHeaderItemViewType() {
			return R.layout.user_header;
		}

		@Override
		public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false));
		}

		class ViewHolder extends MyViewHolder {
			View
					user_info;
			ImageView
					avatar;
			TextView
					nickname,
					description,
					statsAsk,
					statsBeliked,
					text_love;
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
				text_love = (TextView) view.findViewById(R.id.text_love);
				asks_asked = view.findViewById(R.id.asks_asked);
				asks_done = view.findViewById(R.id.asks_done);
				btn_love = view.findViewById(R.id.btn_love);
				btn_ask = view.findViewById(R.id.btn_ask);

				user_info.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the other user's header, this opens the self-info screen and
						// passes no user.
						SelfInfoActivity.start(fragment);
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
						// Clearing the shared flag and rebinding this holder at once swaps the
						// love icon before the popup opens, without going through the adapter.
						MainActivity.getInstance().beLovedUnread = false;
						onBind(0);

						MyPopup.showLove(fragment.getActivity());
					}
				});
				btn_ask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AskActivity.start(fragment, fragment.mUser, view);
					}
				});
			}

			@Override
			public void onBind(int position) {
				super.onBind(position);
				if (TextUtils.isEmpty(fragment.mUser.avatar)) {
					Picasso.with(fragment.getActivity())
							.load(R.drawable.avatar_square)
							.placeholder(R.drawable.image_loading_bg_3dp)
							.fit().centerCrop()
							.transform(new RoundedTransformationBuilder().cornerRadiusDp(3).build())
							.into(avatar);
				} else {
					bindView(avatar, fragment.mUser.avatar, 3, R.drawable.image_loading_bg_3dp);
				}

				bindView(nickname, fragment.mUser.nickname);
				bindView(description, fragment.mUser.description);
				// Same 1000 threshold and one-decimal K format as the other profile header, so
				// 2500 shows as 2.5K.
				bindView(statsAsk, fragment.mUser.stats_ask < 1000 ? fragment.mUser.stats_ask : String.format("%.1fK", fragment.mUser.stats_ask / 1000f));
				bindView(statsBeliked, fragment.mUser.stats_beliked < 1000 ? fragment.mUser.stats_beliked : String.format("%.1fK", fragment.mUser.stats_beliked / 1000f));

				// Reads MainActivity.getInstance() on every bind; the icon shows loved while
				// beLovedUnread is true, and the love button clears it.
				if (MainActivity.getInstance().beLovedUnread) {
					text_love.setCompoundDrawablesWithIntrinsicBounds(R.drawable.loved, 0, 0, 0);
				} else {
					text_love.setCompoundDrawablesWithIntrinsicBounds(R.drawable.love, 0, 0, 0);
				}
			}
		}

		@Override
		public MyViewHolder onCreateNomoreViewHolder(ViewGroup parent, int viewType) {
			// Replaces the base footer holder with one that is bound to this adapter and can reach
			// this fragment's user.
			return new NomoreViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
		}

		class NomoreViewHolder extends MyRecyclerAdapter.NomoreViewHolder {
			public NomoreViewHolder(View view, MyRecyclerAdapter adapter) {
				super(view, adapter);
			}

			@Override
			public void onBind(int position) {
				super.onBind(position);

				if (nomore != null) {
					// stats_answer from the signed-in user's data is compared with the number of
					// loaded items in mData.
					int total = fragment.mUser.stats_answer;
					if (mData.size() == total) {
					}
				}
			}
		}

	}
}
