/*
 * Opens TweetDialogActivity with an image path, prefilled text and an identifier, and checks that
 * it shows the image, the text and the character count. A post first asks the user to log in, goes
 * through StandInUser.acceptTwitter and finishes the activity. StandInServer must then hold the
 * text and the exact PNG bytes; the NATIVE graphics mode makes Bitmap.compress write real PNG
 * data.
 */
package jp.solvolin.manga_kit.activity;

import static jp.solvolin.manga_kit.activity.StandInUser.acceptTwitter;
import static jp.solvolin.manga_kit.activity.StandInUser.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.solvolin.manga_kit.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TweetDialogActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		// Started once for the class, before any test posts.
		StandInServer.start();
	}

	@Test
	public void postLogsInFirstThenTweetsImageAndText() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File png = new File(app.getFilesDir(), "edit.png");
		// A plain blue 40 by 30 bitmap; PNG is lossless, so the quality value of 100 does not
		// change the bytes written.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(app, TweetDialogActivity.class).putExtra("image_path", png.getPath())
				.putExtra("place_folder", "#campaign entry").putExtra("identifier", "camp0001");
		TweetDialogActivity activity = Robolectric.buildActivity(TweetDialogActivity.class, intent).setup().get();
		assertNotNull(((ImageView) activity.findViewById(R.id.imageView_tweet_image)).getDrawable());
		assertEquals("#campaign entry", ((TextView) activity.findViewById(R.id.editText_tweet_editor)).getText().toString());
		// The prefilled "#campaign entry" is 15 characters, shown against the limit of 140.
		assertEquals("15/140", ((TextView) activity.findViewById(R.id.textView_tweet_text_count)).getText().toString());

		activity.findViewById(R.id.imageButton_tweet_header_post).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.twitter_post_authentication), shadowOf(ask).getMessage().toString());
		// Agreeing to the prompt starts the login; the post follows only after acceptTwitter
		// returns the verifier.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		acceptTwitter();
		// Polls every 20 ms, idling the main looper each time, for up to 1500 rounds until the
		// activity finishes after posting.
		await(() -> activity.isFinishing());
		assertEquals("#campaign entry", StandInServer.twitterPosts.get(0).text);
		// The bytes sent must equal the file on disk, so the image is posted without being
		// re-encoded.
		assertArrayEquals(Files.readAllBytes(png.toPath()), StandInServer.twitterPosts.get(0).image);
	}
}
