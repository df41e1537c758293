/*
 * Shows the title and body text of one third-party license. createIntent stores the constant's
 * name as a string extra, and onCreate turns it back with License.valueOf, so the extra must match
 * a constant name exactly. Each constant holds the two string resource IDs that showLicense sets
 * on the title and body views.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import jp.solvolin.manga_kit.R;

public class LicensesActivity extends Activity {

    private static final String INTENT_KEY_LICENSE = "license";

    public static Intent createIntent(Context ctx,License license) {
        Intent intent = new Intent(ctx, LicensesActivity.class);
        // License does not override toString, so this is the constant's name, which is the form
        // valueOf expects.
        intent.putExtra(INTENT_KEY_LICENSE, license.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licence_activity);

        Intent intent = getIntent();
        // The screen closes without content when there is no intent.
        if(intent == null){
            finish();
            return;
        }
        String licenseName = intent.getStringExtra(INTENT_KEY_LICENSE);
        showLicense(License.valueOf(licenseName));
    }

    private void showLicense(License license) {
        TextView titleText = (TextView) findViewById(R.id.textView_licence_title);
        TextView bodyText = (TextView) findViewById(R.id.textView_licence_body);

        titleText.setText(license.titleRes);
        bodyText.setText(license.bodyRes);
    }

    /**
     * Adding a license only needs a new constant with its title and body string resources;
     * createIntent and onCreate need no change.
     */
    public enum License{
        FACEBOOK(R.string.licenses_facebook_title, R.string.licenses_facebook_body),
        OPENCV(R.string.licenses_opencv_title, R.string.licenses_opencv_body),
        PERMISSIONSDISPATCHER(R.string.licenses_permissionsdispatcher_title, R.string.licenses_permissionsdispatcher_body),
        TIMBER(R.string.licenses_timber_title, R.string.licenses_timber_body),
        TWITTER4J(R.string.licenses_twitter4j_title, R.string.licenses_twitter4j_body),
        ;

        private int titleRes;
        private int bodyRes;

        License(int titleRes, int bodyRes) {
            this.titleRes = titleRes;
            this.bodyRes = bodyRes;
        }
    }
}
