/*
 * Edits the signed-in user's profile. It holds the user from MyApp, read in onCreate, and the
 * fragment instance is retained across recreation. Taps on avatar, nickname and description open
 * the avatar popup or the edit screens. Any OK result redraws from userData and reports OK to the
 * host activity. For the avatar popup's result, the cropped image is decoded and uploaded behind a
 * progress dialog, then the new avatarId is stored and the avatar is redrawn.
 */
package com.taltalor.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.DescriptionActivity;
import com.taltalor.MyApp;
import com.taltalor.NicknameActivity;
import com.taltalor.R;
import com.taltalor.RequestCode;
import com.taltalor.model.UserData;
import com.taltalor.util.BitmapUtil;
import com.taltalor.util.Http;
import com.taltalor.util.ImageUploadUtil;
import com.taltalor.util.MyPopup;
import com.taltalor.util.MyPrettyTime;
import com.taltalor.util.MyToast;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class SelfInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Read once in onCreate. updateView always redraws from this object, so edits show only
     * through it.
     */
    UserData userData;

    ImageView avatar;
    TextView age;
    TextView nickname;
    TextView description;
    ProgressDialog mProgressDialog;


    public SelfInfoFragment() {
        // The retained instance keeps userData and any upload dialog field across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userData = MyApp.getInstance().getUserData();
    }

    @Override
    public void onDestroy() {
        // Any open upload dialog is dismissed and cleared, so a late upload callback sees null and
        // skips its own dismiss.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mTempAvatarBitmap != null) {
            mTempAvatarBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // The retained fragment outlives its activity on rotation, but the upload dialog belongs
        // to that activity and goes with it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(R.drawable.back);

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getActivity().getTitle());

        avatar = (ImageView) view.findViewById(R.id.avatar);
        age = (TextView) view.findViewById(R.id.age);
        nickname = (TextView) view.findViewById(R.id.nickname);
        description = (TextView) view.findViewById(R.id.description);

        avatar.setOnClickListener(this);

        // bornSeconds is converted to a Double for MyPrettyTime.parseAge. The age is set once
        // here, not in updateView.
        age.setText(MyPrettyTime.parseAge(Double.valueOf(userData.bornSeconds)));

        nickname.setOnClickListener(this);

        description.setOnClickListener(this);

        updateView();
    }

    void updateView() {
        // The corner radius is half the avatar's layout width, which makes the image a circle. A
        // 96 px width gives a 48 px radius.
        Picasso.with(getActivity())
                .load(userData.avatar)
                .placeholder(R.drawable.avatar_round)
                .fit()
                .centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadius(avatar.getLayoutParams().width / 2).build())
                .into(avatar);

        nickname.setText(userData.nickname);

        description.setText(userData.description);
    }

    @Override
    public void onClick(View view) {
        // All three views share this click handler, and the view ID picks the screen. The avatar
        // popup receives the large avatar URL.
        switch (view.getId()) {
            case R.id.avatar:
                MyPopup.showSelf(this, userData.avatarLg);
                break;
            case R.id.nickname:
                NicknameActivity.start(this);
                break;
            case R.id.description:
                DescriptionActivity.start(this);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every OK result, whatever the request code, redraws the view and marks the host
        // activity's result OK, so its caller learns the profile may have changed.
        if (resultCode == Activity.RESULT_OK) {
            updateView();
            getActivity().setResult(Activity.RESULT_OK);

            if (requestCode == RequestCode.POPUP_USER_SELF.ordinal()) {
                // The cropped image may come back either as the crop output or as the intent action
                Uri uri = Crop.getOutput(data);
                // Falls back to the intent action parsed as a URI. If both are missing, uri stays
                // null and the decode below can fail into the toast branch.
                if (uri == null) {
                    if (data.getAction() != null) {
                        uri = Uri.parse(data.getAction());
                    }
                }
                Bitmap tempAvatar = null;
                // The image is decoded with a 512 limit. Any Throwable, including running out of
                // memory, is caught and leaves tempAvatar null, which leads to the failure toast.
                try {
                    tempAvatar = BitmapUtil.decodeSampledBitmap(getActivity(), uri, 512);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // A final copy is needed so the anonymous upload listener can recycle the bitmap.
                final Bitmap croppedAvatar = tempAvatar;
                if (croppedAvatar == null) {
                    MyToast.show(getActivity(), "裁剪图片失败 TヘT", true, Gravity.CENTER);
                } else {
                    mProgressDialog = new ProgressDialog(getActivity());
                    // Touches outside the dialog do not close it during the upload.
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setTitle("上传头像");
                    mProgressDialog.show();


                    ImageUploadUtil.uploadAvatar(croppedAvatar, new Http.Listener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // The null check covers onDestroy or onDetach having already dismissed
                            // and cleared the dialog before the response arrived.
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            croppedAvatar.recycle();

                            // avatarId is stored before initAvatar runs, and updateView redraws
                            // only after both steps.
                            userData.avatarId = response.optString("avatarId");
                            userData.initAvatar();

                            updateView();
                        }

                        @Override
                        public void onFailure(int errorCode, String error) {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }

                            MyToast.show("上传头像失败 TヘT", true, android.view.Gravity.CENTER);

                            // The large avatar is reloaded through the application instance as the
                            // Picasso context, with ic_avatar as the placeholder.
                            Picasso.with(MyApp.getInstance())
                                    .load(userData.avatarLg)
                                    .placeholder(R.drawable.ic_avatar)
                                    .fit()
                                    .centerCrop()
                                    .into(avatar);
                        }
                    });
                }
            }
        }
    }

    Bitmap mTempAvatarBitmap;
}
