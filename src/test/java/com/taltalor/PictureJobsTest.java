/*
 * Robolectric tests, run with native graphics so bitmaps really decode and scale, that drive the
 * question, answer and avatar-popup screens through the picture chooser, the camera and the square
 * crop, then check the bitmap that ends up shown or handed back. Each test answers the intent a
 * screen started for a result through receiveResult, so the screen's own result handling is what
 * runs. The picture and write helpers make real JPEG files of a chosen size in the app cache, and
 * assertSize reads the ImageView's bitmap to compare both sides at once.
 */
package com.taltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.taltalor.model.AskData;
import com.taltalor.util.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J47: picking, shooting, downsampling and cropping pictures. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest extends AppTestBase {

    /** J47: a picked picture and a photo from the camera show on the question, no side over 512. */
    @Test
    public void pickAndShootPictureForAsk() throws Exception {
        logIn(signUp("13800000001", "secret1"));
        AskActivity ask = start(AskActivity.class, new Intent().putExtra("category", 0));
        ImageView image = (ImageView) ask.findViewById(R.id.title_image);
        // The question image stays hidden until a picture has been chosen.
        assertEquals(View.GONE, image.getVisibility());

        ask.findViewById(R.id.picture).performClick();
        IntentForResult chooser = shadowOf(ask).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A 2000x1000 picture shows as 512x256: the long side is brought down to 512 and the 2:1
        // ratio is kept, since 1000 * 512 / 2000 = 256.
        shadowOf(ask).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture(2000, 1000)));
        assertEquals(View.VISIBLE, image.getVisibility());
        assertSize(512, 256, image);

        // The camera button starts a capture only when some activity answers ACTION_IMAGE_CAPTURE
        // in the default category, so a made-up camera activity is registered with the package
        // manager first; without it the screen toasts instead, as pictureRules checks.
        ComponentName shoot = new ComponentName("camera.app", "camera.app.Shoot");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ask.getPackageManager()).addActivityIfNotPresent(shoot);
        shadowOf(ask.getPackageManager()).addIntentFilterForActivity(shoot, filter);
        ask.findViewById(R.id.camera).performClick();
        IntentForResult camera = shadowOf(ask).getNextStartedActivityForResult();
        assertEquals(0, camera.requestCode);
        // The capture intent names the output file, under the public Pictures directory. The test
        // writes a 1500x2000 photo there itself and returns RESULT_OK with no data, so the screen
        // has to read back the file it chose.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(photo.getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
        write(file, 1500, 2000);
        shadowOf(ask).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Portrait this time: the height is the long side, so 2000 becomes 512 and 1500 * 512 /
        // 2000 = 384.
        assertSize(384, 512, image);
    }

    /** J47 rules: small pictures stay as they are, unreadable ones and no camera show nothing. */
    @Test
    public void pictureRules() throws Exception {
        logIn(signUp("13800000001", "secret1"));
        AnswerActivity answer = start(AnswerActivity.class, new Intent().putExtra("item", new AskData()));
        ImageView image = (ImageView) answer.findViewById(R.id.answer_image);
        answer.findViewById(R.id.picture).performClick();
        IntentForResult chooser = shadowOf(answer).getNextStartedActivityForResult();
        // 300x200 is already within 512 on both sides, so it shows at its own size and is not
        // enlarged.
        shadowOf(answer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture(300, 200)));
        assertSize(300, 200, image);
        // Bytes that do not decode as an image go through the same chooser result as a real
        // picture and must leave the view hidden.
        File junk = new File(answer.getCacheDir(), "junk.jpg");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a picture".getBytes());
        }
        answer.findViewById(R.id.picture).performClick();
        chooser = shadowOf(answer).getNextStartedActivityForResult();
        shadowOf(answer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        assertEquals(View.GONE, image.getVisibility());
        // No activity here handles the capture intent, so nothing is started and only the
        // no-camera toast appears.
        answer.findViewById(R.id.camera).performClick();
        assertEquals(null, shadowOf(answer).getNextStartedActivityForResult());
        assertEquals("没有可用的相机", ShadowToast.getTextOfLatestToast());
    }

    /** J47: the avatar popup sends the picked picture to a square crop and hands the crop back. */
    @Test
    public void pickedAvatarIsCroppedSquare() throws Exception {
        logIn(signUp("13800000001", "secret1"));
        PopupSelfActivity popup = start(PopupSelfActivity.class, new Intent());
        popup.findViewById(R.id.upload).performClick();
        // Upload asks for confirmation first; the chooser starts only once the dialog's positive
        // button is pressed.
        assertEquals(null, shadowOf(popup).getNextStartedActivityForResult());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        IntentForResult chooser = shadowOf(popup).getNextStartedActivityForResult();
        // RESULT_OK with a null intent counts as a failed read: the popup toasts and starts no
        // crop.
        shadowOf(popup).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("读取图片失败 TヘT", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(popup).getNextStartedActivityForResult());

        popup.findViewById(R.id.upload).performClick();
        chooser = shadowOf(popup).getNextStartedActivityForResult();
        Uri picked = picture(800, 600);
        shadowOf(popup).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // With a real picture the popup starts the crop for Crop.REQUEST_CROP, with the picked Uri
        // as the intent's data.
        IntentForResult crop = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        // The crop screen is really launched and its done button pressed, so the output checked
        // below is a file the crop library wrote and passed back to the popup.
        CropImageActivity cropper = (CropImageActivity) Start.launch(crop.intent);
        settle(500);
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("the crop", () -> cropper.isFinishing());
        shadowOf(popup).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertTrue(popup.isFinishing());
        // The crop output is decoded with a 512 bound, and it must come out square even though the
        // input was 800x600.
        Bitmap square = BitmapUtil.decodeSampledBitmap(popup, Crop.getOutput(shadowOf(popup).getResultIntent()), 512);
        assertEquals(square.getWidth(), square.getHeight());
    }

    /**
     * Compares both sides as one "WxH" string, so a failure shows the whole size. It casts the
     * drawable to BitmapDrawable, so a view holding no bitmap fails the test with an exception
     * rather than an assert.
     */
    private static void assertSize(int width, int height, ImageView image) {
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
    }

    /** A picture of the given size, as a file: Uri. */
    private static Uri picture(int width, int height) throws Exception {
        // createTempFile gives each call its own name in the cache, so a second picture never
        // overwrites an earlier one.
        File file = File.createTempFile("picked", ".jpg", MyApp.getInstance().getCacheDir());
        write(file, width, height);
        return Uri.fromFile(file);
    }

    private static void write(File file, int width, int height) throws Exception {
        // The bitmap is one solid colour, compressed as JPEG at quality 90; the tests only look at
        // its dimensions.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc6633);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
