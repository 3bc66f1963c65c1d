package com.ixritec.face.scanner.vampire;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Stores the result picture among the device's pictures, or sends it with the share text to VK,
 * Instagram or any app the user picks.
 */
public class Share {

    public enum ShareType {VK, INSTA, SHARE, SAVE}

    private static final int REQUEST_VK = 100;

    private StartActivity activity;

    public Share(StartActivity activity) {
        this.activity = activity;
    }

    public void shareButtons(Bitmap img, ShareType type, String text) {
        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), img,
                activity.getString(R.string.app_name), text);
        if (type == ShareType.SAVE) {
            Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                .putExtra(Intent.EXTRA_TEXT, text);
        // VK and Instagram get the picture directly; where the app is missing, the user picks one.
        if (type != ShareType.SHARE) {
            try {
                activity.startActivityForResult(new Intent(send).setPackage(type == ShareType.VK
                        ? "com.vkontakte.android" : "com.instagram.android"), type == ShareType.VK ? REQUEST_VK : -1);
                return;
            } catch (ActivityNotFoundException e) {
                // not installed
            }
        }
        activity.startActivity(Intent.createChooser(send, null));
    }

    // Returns 1 for every result but that of Share's own VK request.
    public int activityResultVK(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_VK ? 0 : 1;
    }
}
