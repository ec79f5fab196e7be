package com.taltalor.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;

import com.taltalor.MyApp;
import com.umeng.analytics.MobclickAgent;

public class ImageChooseUtil {

    /**
     * The caller must handle request code 1 in the fragment's own onActivityResult, because the
     * fragment starts the activity.
     */
    public static void choose(Fragment fragment, String title) {
        getImage(fragment, title);
    }

    private static void getImage(Fragment fragment, String title) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The chooser lets the user pick among the apps that handle the intent, and shows the
        // given title.
        Intent chooser = Intent.createChooser(intent, title);
        // Throwable is caught, so any failure to start the picker ends in a report and a toast
        // rather than a crash.
        try {
            fragment.startActivityForResult(chooser, 1);
        } catch (Throwable t) {
            t.printStackTrace();
            MobclickAgent.reportError(fragment.getActivity(), t);
            MyToast.show(fragment.getActivity(), "没有选择图片的应用 TヘT", true, Gravity.CENTER);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void getImageKitkat(Fragment fragment, String title) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (intent.resolveActivity(MyApp.getInstance().getPackageManager()) == null) {
            getImageKitkatForceGallery(fragment, title);
        } else {
            try {
                fragment.startActivityForResult(intent, 1);
            } catch (Throwable t) {
                t.printStackTrace();
                MobclickAgent.reportError(fragment.getActivity(), t);
                getImageKitkatForceGallery(fragment, title);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void getImageKitkatForceGallery(Fragment fragment, String title) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(MyApp.getInstance().getPackageManager()) == null) {
            getImage(fragment, title);
        } else {
            try {
                fragment.startActivityForResult(intent, 1);
            } catch (Throwable t) {
                t.printStackTrace();
                MobclickAgent.reportError(fragment.getActivity(), t);
                getImage(fragment, title);
            }
        }
    }

    /**
     * Same flow as the Fragment version, except that the result returns to the activity's
     * onActivityResult with request code 1.
     */
    public static void choose(Activity activity, String title) {
        getImage(activity, title);
    }

    private static void getImage(Activity activity, String title) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent chooser = Intent.createChooser(intent, title);
        try {
            activity.startActivityForResult(chooser, 1);
        } catch (Throwable t) {
            t.printStackTrace();
            // The activity itself serves as the context for both the report and the toast.
            MobclickAgent.reportError(activity, t);
            MyToast.show(activity, "没有选择图片的应用 TヘT", true, Gravity.CENTER);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void getImageKitkat(Activity activity, String title) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            getImageKitkatForceGallery(activity, title);
        } else {
            try {
                activity.startActivityForResult(intent, 1);
            } catch (Throwable t) {
                t.printStackTrace();
                MobclickAgent.reportError(activity, t);
                getImageKitkatForceGallery(activity, title);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void getImageKitkatForceGallery(Activity activity, String title) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(MyApp.getInstance().getPackageManager()) == null) {
            getImage(activity, title);
        } else {
            try {
                activity.startActivityForResult(intent, 1);
            } catch (Throwable t) {
                t.printStackTrace();
                MobclickAgent.reportError(activity, t);
                getImage(activity, title);
            }
        }
    }
}
