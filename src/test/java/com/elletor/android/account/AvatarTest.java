/*
 * Checks that a picture picked from the gallery is cropped, uploaded and set as the signed-in
 * user's avatar, all against a stub server. The test signs in, opens the own profile and taps the
 * avatar button. It answers the gallery request with a PNG it wrote itself, then runs the crop
 * screen the profile starts and hands the crop result back to the profile. Each result is
 * delivered by hand, in that order, because Robolectric does not launch started activities or
 * return their results. The test ends on the avatar-changed snackbar and compares the server's
 * avatar and media records.
 */
package com.elletor.android.account;

import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.CropActivity;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.stubserver.AccountsApi;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.MerchantApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();

    @Test
    public void pictureFromTheGalleryIsCroppedAndUploadedAsTheUsersAvatar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Clears the UserManager singleton so no user from another test is still signed in.
        TestSupport.resetSingletons(UserManager.class);
        StubServer server = StubServer.start();
        AuthApi.install(server);
        AccountsApi.install(server);
        MerchantApi.install(server);
        // Kept because the final assertion reads this same record, which the stub server fills in
        // after the upload.
        JsonObject ann = server.data().addUser("ann", "ann@example.com", "secret2");
        TestSupport.signIn("ann@example.com", "secret2");
        // The profile is opened only once the private user has loaded.
        waitUntil("ann's profile is loaded", () -> UserManager.getInstance().getPrivateUser() != null);
        ProfileActivity profile = screens.start(ProfileActivity.class, ProfileActivity.createOwnProfileIntent(app, ProfileActivity.FROM_HOME));

        profile.findViewById(R.id.btnAvatar).performClick();
        // Kept so that receiveResult can match the gallery answer to this exact request.
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        File photo = new File(app.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 60 by 60 ARGB bitmap, written as a PNG, stands as the user's photo.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the gallery with the file URI makes the profile start the crop screen, read on
        // the next line.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropping = shadowOf(profile).getNextStartedActivity();
        CropActivity crop = screens.start(CropActivity.class, cropping);
        // The crop action is clicked only after cropParent holds the picture's view.
        waitUntil("the picture is shown to crop", () -> ((ViewGroup) crop.findViewById(R.id.cropParent)).getChildCount() > 0);
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        // Once the crop screen is finishing, its result code and intent are set and can be
        // forwarded.
        waitUntil("the crop is done", crop::isFinishing);
        shadowOf(profile).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        waitUntil("the avatar is changed", () -> app.getString(R.string.toast_avatar_changed).equals(TestSupport.snackbar(profile)));
        // The avatar URL must equal the URL of the first media item, the picture just uploaded.
        assertEquals(ann.getAsJsonArray("media").get(0).getAsJsonObject().get("url"), ann.getAsJsonObject("avatar").get("url"));
    }
}
