/*
 * Lists the "like" notifications the user has received, using the paginated timeline machinery of
 * AbsTimelineFragment. The nested adapter supplies only the specifics: the endpoint, the response
 * key, the row layout, the divider and the end-of-list view. Tapping a row opens the liked
 * question, and tapping its avatar opens the liker's profile. onViewCreated turns the layout's
 * toolbar into the action bar with a back arrow, and shows the activity title in a custom title
 * view.
 */
package com.taltalor.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.AskInfoActivity;
import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.model.MessageData;
import com.taltalor.viewholder.MyViewHolder;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class MessageLikeFragment extends AbsTimelineFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.list_message;
	}

	@Override
	protected MyRecyclerAdapter getImageSimpleAdapter() {
		return new MessageLikeAdapter();
	}

	@Override
	public int getPrimaryColorId() {
		return R.color.brand;
	}

	/**
	 * Static nested adapter. It reaches its host only through the fragment field inherited from
	 * MyRecyclerAdapter, so that field must be set before any divider or view holder is built.
	 */
	public static class MessageLikeAdapter extends AbsEndlessRecyclerFragment.MyRecyclerAdapter<MessageData> {

		@Override
		public int getBackgroundColorId() {
			return R.color.white;
		}

		@Override
		protected RecyclerView.ItemDecoration getItemDecoration() {
			return new HorizontalDividerItemDecoration.Builder(fragment.getActivity())
					.drawable(R.drawable.list_divider_72dp).build();
		}

		@Override
		protected String getApi() {
			// The path is relative, and each page of notifications is requested from it.
			return "/v1/user/message/like";
		}

		@Override
		public int getDataItemViewType(int position) {
			return R.layout.message_like_item;
		}

		@Override
		protected String getListKey() {
			// Names the JSON key that the base adapter reads the notification array from.
			return "messages";
		}

		@Override
		protected String getDataName() {
			return "赞";
		}

		@Override
		public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
			// The view type is the layout resource id returned by getDataItemViewType, so it can
			// be inflated directly. Every data row therefore uses message_like_item.
			return new ViewHolder(fragment.getActivity().getLayoutInflater()
					.inflate(viewType, parent, false));
		}

		@Override
		public boolean supportShowMore() {
			// With this on and getNoMoreId set, the end of the list shows its own layout instead
			// of plain space.
			return true;
		}

		@Override
		protected int getNoMoreId() {
			return R.layout.nomore_image_message;
		}

		public class ViewHolder extends MyViewHolder {
			ImageView avatar;
			TextView nickname;
			TextView time;
			TextView answer;

			ViewHolder(View view) {
				super(view);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getAdapterPosition returns NO_POSITION while the holder is detached or its
						// position is pending, so the guard keeps getItem from being called with
						// an invalid index.
						if (getAdapterPosition() != RecyclerView.NO_POSITION) {
							AskInfoActivity.start(fragment, MessageLikeAdapter.this.getItem(getAdapterPosition()).ask);
						}
					}
				});
				// The avatar has its own listener, so a tap on it opens the liker's profile rather
				// than the row's question.
				avatar = (ImageView) view.findViewById(R.id.avatar);
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getAdapterPosition() != RecyclerView.NO_POSITION) {
							UserActivity.start(fragment, MessageLikeAdapter.this.getItem(getAdapterPosition()).liker);
						}
					}
				});
				nickname = (TextView) view.findViewById(R.id.nickname);
				time = (TextView) view.findViewById(R.id.time);
				answer = (TextView) view.findViewById(R.id.answer);
			}

			@Override
			public void onBind(int position) {
				super.onBind(position);
				MessageData data = MessageLikeAdapter.this.getItem(position);
				// The avatar falls back to the round placeholder drawable when it has no image.
				// The other fields are plain text bound from the liker, the time and the liked
				// answer.
				bindViewAutoRadius(avatar, data.liker.avatar, R.drawable.avatar_round);
				bindView(nickname, data.liker.nickname);
				bindView(time, data.time);
				bindView(answer, data.ask.answer);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The casts require the host activity to be an AppCompatActivity. The built-in title is
		// hidden, and the activity title is copied into the layout's own toolbar_title view
		// instead.
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.back_white);
		((TextView) getView().findViewById(R.id.toolbar_title)).setText(getActivity().getTitle());
	}

}
