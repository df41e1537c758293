/*
 * Builds a settings screen as one list that mixes section headers, share-account rows for
 * Facebook, Twitter and mixi, and plain rows that open license pages or a version dialog.
 * createSettingItems builds the item list once in onCreate, and ItemAdapter draws each item by its
 * type. The share rows' click listeners log in or out through preferences or the Facebook base
 * class, then set the matching item's loggedIn flag and call notifyDataSetChanged so the row
 * redraws. Twitter login chains a request-token task, an OAuth dialog and an access-token task;
 * mixi chains an auth dialog and a token request task. Whenever a service ends up logged out, its
 * post-permission preference is set to false.
 */
package jp.solvolin.manga_kit.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.solvolin.android.lib.facebook.FacebookActivity;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.e.AuthDialog;
import jp.solvolin.manga_kit.e.AuthDialog.AuthListener;
import jp.solvolin.manga_kit.e.TokenRequestTask;
import jp.solvolin.manga_kit.e.TokenRequestTask.TokenCallback;
import jp.solvolin.manga_kit.twitter.AccessTokenTask;
import jp.solvolin.manga_kit.twitter.AccessTokenTask.AccessTokenCallback;
import jp.solvolin.manga_kit.twitter.OAuthDialog;
import jp.solvolin.manga_kit.twitter.OAuthDialog.OAuthListener;
import jp.solvolin.manga_kit.twitter.RequestTokenTask;
import jp.solvolin.manga_kit.twitter.RequestTokenTask.RequestTokenCallback;
import jp.solvolin.manga_kit.twitter.TwitterClientFactory;
import jp.solvolin.manga_kit.util.AppPreferences;

import twitter4j.Twitter;

/**
 * 設定アクティビティ
 */
public class SettingActivity extends FacebookActivity {
    /**
     * Row kinds. Each ordinal doubles as the adapter's view type, so adding a constant also raises
     * getViewTypeCount and needs a matching branch in getView.
     */
    private enum ItemType {
        SECTION,
        SHARE,
        NORMAL   
    }
    
    /**
     * Row data shared by every row. A backgroundRes of -1 means getView keeps the inflated
     * background. The refresh methods also use titleRes as the key to find a share row.
     */
    private class SettingItem {
        public ItemType type;
        public int backgroundRes = -1;
        public int titleRes;
    }
    
    /**
     * loggedIn only chooses the status text and button label. The refresh methods set it from
     * stored state, and clickListener handles both login and logout by checking that state itself.
     */
    private class ShareItem extends SettingItem {
        public int iconRes;
        public boolean loggedIn = false;
        public OnClickListener clickListener;
    }
    
    /**
     * Work run when a NORMAL row is tapped; itemClickListener calls it.
     */
    private interface Action {
        void perform();
    }
    
    /**
     * Only rows of type NORMAL are expected to carry a non-null action, because itemClickListener
     * calls perform without a null check.
     */
    private class NormalItem extends SettingItem {
        public Action action;
    }
    
    /**
     * Draws each SettingItem with the layout for its type and marks section headers as not
     * clickable.
     */
    private class ItemAdapter extends ArrayAdapter<SettingItem> {
        private LayoutInflater inflater;
        
        public ItemAdapter(Context context, int resource, List<SettingItem> objects) {
            super(context, resource, objects);
            
            // The inflater is looked up once here and kept for every getView call.
            this.inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The layout is picked from the item type. convertView is inflated only when the list
         * passes none; the list passes only a view of the same item type to reuse.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItem item = getItem(position);
            
            if (item.type == ItemType.SHARE) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.setting_list_item_share, null);
                }

                // The cast holds because createSettingItems gives the SHARE type only to ShareItem
                // instances.
                ShareItem share = (ShareItem)item;

                ImageView iconView = (ImageView)convertView.findViewById(R.id.imageView_icon);
                iconView.setImageResource(share.iconRes);
                
                TextView titleView = (TextView)convertView.findViewById(R.id.textView_title);
                titleView.setText(share.titleRes);
                
                TextView statusView = (TextView)convertView.findViewById(R.id.textView_status);
                Button button = (Button)convertView.findViewById(R.id.button_setting);
                // The listener is set on every bind because a recycled view can still hold the
                // listener of the row it showed before.
                button.setOnClickListener(share.clickListener);
                
                // A logged-in row shows the logged-in status and offers logout on the same button;
                // otherwise it offers login.
                if (share.loggedIn) {
                    statusView.setText(R.string.setting_share_loggedin);
                    button.setText(R.string.setting_share_logout);
                } else {
                    statusView.setText(R.string.setting_share_loggedout);
                    button.setText(R.string.setting_share_login);
                }
            } else if (item.type == ItemType.NORMAL) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.setting_list_item_normal, null);
                }
                
                TextView titleView = (TextView)convertView.findViewById(R.id.textView_title);
                titleView.setText(item.titleRes);
            } else if (item.type == ItemType.SECTION) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.setting_list_item_section, null);
                }
                
                TextView titleView = (TextView)convertView.findViewById(R.id.textView_title);
                titleView.setText(item.titleRes);
            }
            
            // Skipped for rows left at -1, which are the section headers. Views are reused only
            // within one type, so a header never keeps a background set for another kind of row.
            if (item.backgroundRes >= 0) {
                convertView.setBackgroundResource(item.backgroundRes);
            }
            
            return convertView;
        }
        
        @Override
        public int getViewTypeCount() {
            // One view type per ItemType constant, three here; ordinal keeps every type inside the
            // range 0 to count minus 1.
            return ItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // Matches the type branches in getView, so a recycled view always has the layout the
            // branch expects.
            return getItem(position).type.ordinal();
        }

        @Override
        public boolean isEnabled(int position) {
            SettingItem item = getItem(position);
            // Section headers cannot be tapped or selected. Every other row is enabled, though
            // SHARE rows act only through their button.
            return item.type != ItemType.SECTION;
        }
    }
    
    /**
     * Built once in onCreate and shared with the adapter. The refresh methods change its elements
     * in place and then notify the adapter.
     */
    private List<SettingItem> items;
    private ItemAdapter adapter;
    
    /**
     * A tap logs out if a mixi access token is stored, and otherwise opens the auth dialog. The
     * dialog is built on every tap, even for logout, because logout calls clearAuth on it.
     */
    private OnClickListener mixiClickListener = new OnClickListener() {
        public void onClick(View v) {
            AuthDialog authDialog = new AuthDialog(new Dialog(SettingActivity.this),
                    getApplicationContext(), new AuthListener() {

                // Kept across callbacks so onLoadStart, onResult and onLoadFinish all dismiss the
                // same spinner.
                private ProgressDialog progressDialog;

                @Override
                public void onLoadStart() {
                    // An earlier spinner is dismissed before it is replaced, so repeated page
                    // loads do not leave spinners stacked on screen.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    progressDialog = new ProgressDialog(SettingActivity.this);

                    progressDialog.setMessage(getString(R.string.mixi_oauth_indicator_character));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    // Only a tap outside the dialog is blocked from closing the spinner; onResult
                    // or onLoadFinish closes it.
                    progressDialog.setCanceledOnTouchOutside(false);

                    progressDialog.show();
                }

                @Override
                public void onResult(boolean success, String code) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // On success the code goes to TokenRequestTask, which exchanges it for tokens
                    // in the background. On failure only a toast is shown and nothing is stored.
                    if (success) {
                        // 認証情報取得実行
                        TokenRequestTask tokenRequestTask =
                                new TokenRequestTask(getApplicationContext(),
                                		new TokenCallback() {
                            
                            @Override
                            public void onStart() {
                            }
                            
                            @Override
                            public void onResult(boolean success, String response) {
                                
                                // mixiへの投稿許可責を設定
                                AppPreferences.setMixiPostState(success, getApplicationContext());
                                
                                // On success the response is stored as the mixi tokens.
                                // isMixiLoggedIn later reads the access token from them.
                                if (success) {
                                    AppPreferences.saveMixiTokens(response, getApplicationContext());

                                    // 成功通知
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.mixi_authentication_success),
                                            Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // 失敗通知
                            		Toast.makeText(getApplicationContext(),
                            				getString(R.string.mixi_authentication_faile),
                            				Toast.LENGTH_LONG).show();
                                }
                                
                                // The row is refreshed from the stored token rather than from the
                                // success flag. If no access token ends up stored, the row shows
                                // logged out and the post state set above is turned back to false.
                                refreshMixiStatus();
                                if (!isMixiLoggedIn()) {
                                    //  認証情報取得に失敗した場合、投稿許可を設定
                                    AppPreferences.setMixiPostState(false, getApplicationContext());
                                }
                            }
                        });
                        
                        // 非同期タスク実行
                        tokenRequestTask.execute(code);
                    } else {
                        // 失敗通知
                        Toast.makeText(getApplicationContext(),
                        		getString(R.string.mixi_authentication_faile),
                        		Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onLoadFinish() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });

            // Logout: stored auth is cleared through the dialog, the row is redrawn from
            // preferences, and posting to mixi is switched off.
            if (isMixiLoggedIn()) {
                authDialog.clearAuth();
                refreshMixiStatus();
                
                // mixiへの投稿許可責を設定
                AppPreferences.setMixiPostState(false, getApplicationContext());
            } else {
                authDialog.open();
            }
        }
    };
    
    /**
     * A tap logs out if a Twitter token is stored; otherwise it starts the login chain. The client
     * and request-token task are created on every tap, but the task runs only for login. The same
     * client object is passed to RequestTokenTask and AccessTokenTask.
     */
    private OnClickListener twitterClickListener = new OnClickListener() {
        public void onClick(View v) {
            Twitter twitter = TwitterClientFactory.createClient();
            
            RequestTokenTask requestTokenTask = new RequestTokenTask(
                    getApplicationContext(), twitter, new RequestTokenCallback() {
                
                // One spinner serves the whole chain. It shows when the request starts and closes
                // when the URL is ready. It then shows and closes around each OAuth page load,
                // shows again while the access token is fetched, and closes on the result.
                ProgressDialog progressDialog;
                
                {
                    progressDialog = new ProgressDialog(SettingActivity.this);
                }
                
                @Override
                public void onRequestStart() {
                    progressDialog.setMessage(getString(R.string.twitter_oauth_indicator_character));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }

                @Override
                public void onAuthUrlReady(String url) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    
                    // A null URL is treated as a failed request-token step, and only a toast is
                    // shown.
                    if (url != null) {
                        OAuthDialog oauthDialog = new OAuthDialog(url,
                                new Dialog(SettingActivity.this), getApplicationContext(),
                                new OAuthListener() {

                            // Reuses the spinner created for the request step instead of making a
                            // new one.
                            @Override
                            public void onLoadStart() {
                                if (progressDialog != null) {
                                    progressDialog.show();
                                }
                            }

                            @Override
                            public void onLoadFinish() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }

                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onVerifierFound(String verifier) {
                                // A null verifier ends the chain with a failure toast, and no
                                // access token is requested.
                                if (verifier != null) {
                                    AccessTokenTask accessTokenTask =
                                            new AccessTokenTask(getApplicationContext(),
                                            		twitter, verifier, new AccessTokenCallback() {
                                        
                                        @Override
                                        public void onStart() {
                                            if (progressDialog != null) {
                                                progressDialog.show();
                                            }
                                        }
                                        
                                        @Override
                                        public void onResult(boolean success) {
                                        	
                                            // twitterステータスの更新
                                            refreshTwitterStatus();
                                            // As with mixi, the post permission follows the stored
                                            // token, not the success flag, so a failed exchange
                                            // also leaves posting off.
                                            if (!isTwitterLoggedIn()) {
                                                // 認証失敗時は投稿許可をFalseに設定
                                                AppPreferences.setTwitterPostState(false,
                                                        getApplicationContext());
                                            }
                                            
                                            // プログレスダイアログを閉じる
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            
                                            // The toast reports the task's own success flag, which
                                            // can differ from the stored-token state read just
                                            // above.
                                            if (success) {
                                                // 成功通知
                                             	Toast.makeText(getApplicationContext(),
                                            			getString(R.string.twitter_authentication_success),
                            		                    Toast.LENGTH_LONG).show();
                                            } else {
                                                // 失敗通知
                                                Toast.makeText(getApplicationContext(),
                                                		getString(R.string.twitter_authentication_faile),
                                                		Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    
                                    // 非同期タスク実行
                                    accessTokenTask.execute();
                                } else {
                                    // 失敗通知
                                    Toast.makeText(getApplicationContext(),
                                    		getString(R.string.twitter_authentication_faile),
                                    		Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        
                        oauthDialog.show();
                    } else {
                        // 失敗通知
                        Toast.makeText(getApplicationContext(),
                        		getString(R.string.twitter_authentication_faile),
                        		Toast.LENGTH_LONG).show();
                    }
                }
            });
            
            // Logged in means a non-empty stored Twitter token; see isTwitterLoggedIn.
            if (isTwitterLoggedIn()) {
                // ログアウト処理
                AppPreferences.clearTwitterTokens(getApplicationContext());
                
                // ステータス更新
                refreshTwitterStatus();
                // Posting to Twitter is switched off together with logout.
                AppPreferences.setTwitterPostState(false, getApplicationContext());
            } else {
                // ログイン処理
                requestTokenTask.execute();
            }
        }
    };
    
    /**
     * The row toggles on publish permission rather than on a stored token. logout and requestLogin
     * come from FacebookActivity, and their outcome comes back through onActionResult.
     */
    private OnClickListener facebookClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (hasPublishPermission()) {
                logout();
            } else {
                requestLogin();
            }
        }
    };
    
    /**
     * Id 0 is the version dialog built in onCreateDialog. With managed dialogs, showDialog creates
     * it on first use and reuses it afterwards.
     */
    private Action aboutAction = new Action() {
        public void perform() {
            showDialog(0);
        }
    };
    
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes items directly because the adapter was built on this same list.
            // Only NORMAL rows carry an action; SHARE rows act through their button and SECTION
            // rows are disabled.
            SettingItem item = items.get(position);
            
            if (item.type == ItemType.NORMAL) {
                NormalItem normal = (NormalItem)item;
                normal.action.perform();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity);
        ListView listView = (ListView)findViewById(R.id.listView_setting_list);
        // items must be set before any refresh method runs, because each refresh method loops over
        // it; onResume checks for this.
        items = createSettingItems();
        // Resource 0 is passed because getView inflates its own layout for each type and never
        // uses the ArrayAdapter default.
        adapter = new ItemAdapter(this, 0, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 0 is the only dialog this class builds; every other id goes to the base class.
        if (id == 0) {
            // バージョン情報ダイアログ
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The message is built only when the dialog is first created, since managed dialogs
            // are reused after that.
            builder.setMessage(createVersionMessage());
            builder.setNeutralButton(getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // The neutral button only closes the dialog; nothing else depends on it.
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopTrack in onStop, so the tracker sees each visible period once.
        AnalyticsTracker.startTrack(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches startTrack in onStart, so tracking stops each time the screen is no longer
        // visible.
        AnalyticsTracker.stopTrack(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The guard skips the refresh if items is null. Facebook state is read on every resume
        // because, unlike Twitter and mixi, its loggedIn flag is not set in createSettingItems.
        if (items != null) {
            refreshFacebookStatus();
        }
    }
    
    /**
     * List order is screen order, twelve rows in all. A share section with three share rows, a
     * license section with five license rows, and an about section with one row.
     */
    private List<SettingItem> createSettingItems() {
        List<SettingItem> list = new ArrayList<SettingItem>();
        
        // シェアセクションの追加
        SettingItem share = new SettingItem();
        share.type = ItemType.SECTION;
        share.titleRes = R.string.setting_section_share;
        list.add(share);
        
        // Facebook
        ShareItem facebook = new ShareItem();
        // loggedIn is left false here; onResume sets it from the publish permission.
        facebook.type = ItemType.SHARE;
        facebook.titleRes = R.string.setting_share_facebook;
        facebook.iconRes = R.drawable.icon_facebook;
        facebook.clickListener = facebookClickListener;
        facebook.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(facebook);
        
        // Twitter
        ShareItem twitter = new ShareItem();
        twitter.type = ItemType.SHARE;
        twitter.titleRes = R.string.setting_share_twitter;
        twitter.iconRes = R.drawable.icon_twitter;
        // Set from the stored token, so the row is correct on first draw before any click.
        twitter.loggedIn = isTwitterLoggedIn();
        twitter.clickListener = twitterClickListener;
        twitter.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(twitter);
        
        // mixi
        ShareItem mixi = new ShareItem();
        mixi.type = ItemType.SHARE;
        mixi.titleRes = R.string.setting_share_mixi;
        mixi.iconRes = R.drawable.icon_mixi;
        mixi.loggedIn = isMixiLoggedIn();
        mixi.clickListener = mixiClickListener;
        mixi.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(mixi);
        
        // ライセンスセクション
        SettingItem license = new SettingItem();
        license.type = ItemType.SECTION;
        // The section header keeps backgroundRes -1, so getView leaves its background as inflated.
        license.titleRes = R.string.setting_section_licence ;
        list.add(license);
        
        // OpenCV
        NormalItem openCv = new NormalItem();
        openCv.type = ItemType.NORMAL;
        openCv.titleRes = R.string.licenses_opencv_title;
        // Each license row gets its own Action bound to its license; see createLicenseAction.
        openCv.action = createLicenseAction(LicensesActivity.License.OPENCV);
        openCv.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(openCv);
        
        // Facebook SDK
        NormalItem facebookSdk = new NormalItem();
        facebookSdk.type = ItemType.NORMAL;
        facebookSdk.titleRes = R.string.licenses_facebook_title;
        facebookSdk.action = createLicenseAction(LicensesActivity.License.FACEBOOK);
        facebookSdk.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(facebookSdk);
        
        // twitter4j
        NormalItem twitter4j = new NormalItem();
        twitter4j.type = ItemType.NORMAL;
        twitter4j.titleRes = R.string.licenses_twitter4j_title;
        twitter4j.action = createLicenseAction(LicensesActivity.License.TWITTER4J);
        twitter4j.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(twitter4j);
        
        // PermissionsDispatcher
        NormalItem permissionsDispatcher = new NormalItem();
        permissionsDispatcher.type = ItemType.NORMAL;
        permissionsDispatcher.titleRes = R.string.licenses_permissionsdispatcher_title;
        permissionsDispatcher.action = createLicenseAction(LicensesActivity.License.PERMISSIONSDISPATCHER);
        permissionsDispatcher.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(permissionsDispatcher);
        
        // Timber
        NormalItem timber = new NormalItem();
        timber.type = ItemType.NORMAL;
        timber.titleRes = R.string.licenses_timber_title;
        timber.action = createLicenseAction(LicensesActivity.License.TIMBER);
        timber.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(timber);
        
        // AboutSectionセクション
        SettingItem about = new NormalItem();
        // The type field, not the Java class, decides how the row is drawn. It has no
        // backgroundRes, no action and is disabled as a section header.
        about.type = ItemType.SECTION;
        about.titleRes = R.string.setting_section_about;
        list.add(about);
        
        // About バージョン情報を表示
        NormalItem aboutItem = new NormalItem();
        aboutItem.type = ItemType.NORMAL;
        aboutItem.titleRes = R.string.setting_about_about;
        // The only row whose action shows a dialog instead of starting an activity.
        aboutItem.action = aboutAction;
        aboutItem.backgroundRes = R.drawable.bg_setting_list_item;
        list.add(aboutItem);
        
        return list;
    }
    
    private String createVersionMessage() {
    	
		// The version is read from the package manager entry for this app's own package name.
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        StringBuilder sb = new StringBuilder()
                .append(getString(R.string.app_version_front))
                .append(pkgInfo.versionName)
                .append(getString(R.string.app_copyright))
                .append("\n")
                .append(getString(R.string.app_version_back));
        
        return sb.toString();
    }
    
    /**
     * Finds the mixi row by its title resource and stops at the first match. The adapter is
     * notified even if no row matched.
     */
    private void refreshMixiStatus() {
        for (SettingItem item : items) {
            if (item.titleRes == R.string.setting_share_mixi) {
                ShareItem mixi = (ShareItem)item;
                mixi.loggedIn = isMixiLoggedIn();
                break;
            }
        }
        
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Logged in means the stored mixi access token is a non-empty string; equals is called on the
     * returned value.
     */
    private boolean isMixiLoggedIn() {
        return !AppPreferences.getMixiAccessToken(this).equals("");
    }
    
    /**
     * Same lookup as refreshMixiStatus, keyed on the Twitter title resource.
     */
    private void refreshTwitterStatus() {
        for (SettingItem item : items) {
            if (item.titleRes == R.string.setting_share_twitter) {
                ShareItem twitter = (ShareItem)item;
                twitter.loggedIn = isTwitterLoggedIn();
                break;
            }
        }
        
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Logged in means the stored Twitter token is a non-empty string.
     */
    private boolean isTwitterLoggedIn() {
        return !AppPreferences.getTwitterToken(this).equals("");
    }
    
    /**
     * Unlike the other two refresh methods, this one reads the state from the base class's publish
     * permission instead of preferences.
     */
    private void refreshFacebookStatus() {
        for (SettingItem item : items) {
            if (item.titleRes == R.string.setting_share_facebook) {
                ShareItem facebook = (ShareItem)item;
                facebook.loggedIn = hasPublishPermission();
                break;
            }
        }
        
        adapter.notifyDataSetChanged();
    }
    
    /**
     * The license parameter is final so the returned Action can capture it. Each call gives a new
     * Action that opens LicensesActivity for that license.
     */
    private Action createLicenseAction(final LicensesActivity.License license) {
        return new Action() {
            public void perform() {
                SettingActivity.this
                        .startActivity(LicensesActivity.createIntent(SettingActivity.this, license));
            }            
        };
    }
    
    @Override
    protected void onActionResult(ActionType type, boolean success, Exception exception) {
        refreshFacebookStatus();
        if (!hasPublishPermission()) {
            // Facebookへの投稿許可責を設定
            AppPreferences.setFacebookPostState(false, getApplicationContext());
        }
    }
    
    /**
     * Post progress needs no handling on this screen.
     */
    @Override
    protected void onPostStarted() {
        // 処理なし
    }

    /**
     * Post completion needs no handling on this screen.
     */
    @Override
    protected void onPostCompleted() {
        // 処理なし
    }
}
