/*
 * Hosts the top menu and runs the image edit flow that ends in EditorActivity. A picture comes
 * from the camera, from an album pick, or from a gallery share forwarded by SplashActivity. A
 * camera picture is written to a timestamped file in the app directory and registered in
 * MediaStore, while picked and shared URIs are resolved through MediaUriResolver. Either source
 * goes to the system crop action, which writes a square PNG to a fixed temporary file, and a
 * successful crop opens the editor with that path. Request codes in onActivityResult link each
 * step to the next, and editFlag with disableButtons and enableButtons keeps the menu locked while
 * a step is out. The screen also shows an ad banner, marks new shop and feed items with icons, and
 * forwards shop and information launches to their list screens.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.solvolin.manga_kit.AdBanner;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.FeedManager;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.ShopDataManager;
import jp.solvolin.manga_kit.util.AppStorage;
import jp.solvolin.manga_kit.util.MediaUriResolver;

public class TopActivity extends Activity {

    /** Edit image size X*/
    public static int cropSizeX = 800;
    /** Edit image size Y*/
    public static int cropSizeY = 800;

    /**
     * Image being edited: the resolved gallery or album URI, or the MediaStore URI of a camera
     * picture; startCrop and hasValidImage both read it.
     */
    private Uri contentUri;
    /**
     * Directory and file name of the camera output, set by startCamera and restored after
     * recreation; cameraImageFile is always the two joined with a slash.
     */
    private String cameraImagePath;
    private String cameraImageName;
    private String cameraImageFile;

    /**
     * MIME type that selects the camera output format; onCreate sets it to JPEG and nothing else
     * assigns it.
     */
    private String imageFormat;
    /**
     * Full path of the crop output, passed to EditorActivity as original_image_path.
     */
    private String cropImagePath;

    private ImageView cameraButton;
    private ImageView albumButton;
    private ImageView infoButton;
    private ImageView infoNewIcon;
    private ImageView settingButton;
    private ImageView helpButton;
    private ImageView shopButton;
    private ImageView shopNewIcon;

    private MenuClickListener clickListener;
    /**
     * True while a camera or album flow is running; onResume leaves the buttons disabled while it
     * is set, and an aborted or finished step clears it.
     */
    private boolean editFlag = false;

    private AdBanner adHelper;

    /**
     * Builds the intent SplashActivity uses to start this screen; the URI goes under the literal
     * key content_uri, which handleStartIntent reads back.
     */
    public static Intent createIntent(Context context, int option, Uri uri, String identifier, String articleId) {
        Intent intent = new Intent(context, TopActivity.class);
        intent.putExtra(SplashActivity.PARAM_START_OPTION, option);
        intent.putExtra("content_uri", uri);
        intent.putExtra(SplashActivity.PARAM_SHOP_IDENTIFIER, identifier);
        intent.putExtra(SplashActivity.PARAM_INFORMATION_ARTICLE_ID, articleId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_activity);

        //ボタン宣言・リスナつける
        cameraButton = (ImageView) findViewById(R.id.camera_btn);
        albumButton = (ImageView) findViewById(R.id.album_btn);
        infoButton = (ImageView) findViewById(R.id.info_btn);
        settingButton = (ImageView) findViewById(R.id.setting_btn);
        shopButton = (ImageView) findViewById(R.id.shop_btn);
        helpButton = (ImageView) findViewById(R.id.help_btn);
        infoNewIcon = (ImageView) findViewById(R.id.info_new_icon);
        shopNewIcon = (ImageView) findViewById(R.id.shop_new_icon);

        clickListener = new MenuClickListener();
        cameraButton.setOnClickListener(clickListener);
        albumButton.setOnClickListener(clickListener);
        infoButton.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);
        shopButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);

        imageFormat = "image/jpeg";

        // 起動時にAndroidから送られてきたIntentを処理する
        // A screen recreated from its saved state has already done so.
        if (savedInstanceState == null) {
            handleStartIntent();
        }

        ///////////////////////////////////////////////////////////
        // 広告バナー用実装
        // ヘルパークラスを生成
        adHelper = new AdBanner(this);

        // 広告表示用のView
        View adView = adHelper.createAdView();

        // レイアウト取得して追加
        FrameLayout adLayout = (FrameLayout) findViewById(R.id.frameLayout_ad_container);
        adLayout.addView(adView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // 広告の読み込みスタート
        adHelper.loadAd();
        ///////////////////////////////////////////////////////////
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startTrack(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.stopTrack(this);
    }

    @Override
    protected void onResume() {
        // Refreshes the new-item icons on every return to this screen, before super.onResume.
        updateNewIcons();

        // Buttons stay disabled while an edit flow runs, because the camera, picker or crop screen
        // reports back through onActivityResult, which enables them again.
        if (!editFlag) {
            enableButtons();
        }
        super.onResume();
        ///////////////////////////////////////////////////////////
        // 広告バナー用実装
        adHelper.resume();
        ///////////////////////////////////////////////////////////
    }

    @Override
    protected void onPause() {
        ///////////////////////////////////////////////////////////
        // 広告バナー用実装
        adHelper.pause();
        ///////////////////////////////////////////////////////////
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ///////////////////////////////////////////////////////////
        // 広告バナー用実装
        adHelper.destroy();
        ///////////////////////////////////////////////////////////
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TopPermissions.onPermissionResult(this, requestCode, grantResults);
    }

    private void handleStartIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // A missing extra means normal mode, which does nothing here; for example, option 2 from a
        // shop notification opens ShopListActivity over this screen.
        int startMode = intent.getIntExtra(SplashActivity.PARAM_START_OPTION, SplashActivity.START_OPTION_NORMAL);
        switch (startMode) {
            case SplashActivity.START_OPTION_FROM_GALLERY:
                // SplashActivityからギャラリーからの起動要求を受けて、シンプル編集Activityに直接遷移する
                contentUri = intent.getParcelableExtra("content_uri");
                if (contentUri != null) {
                    timber.log.Timber.d(contentUri.toString());
                    // URIの変換をする
                    contentUri = MediaUriResolver.resolveUri(this, contentUri);
                    if (contentUri == null) {
                        showDialog(2);
                        return;
                    }
                    if (hasValidImage()) {
                        // Uses the album request code, so a successful crop is counted as an album
                        // edit.
                        startCrop(100000126);
                    }
                    return;
                }

                showDialog(2);

                break;
            case SplashActivity.START_OPTION_SHOP: {
                String shopIdentifier = intent.getStringExtra(SplashActivity.PARAM_SHOP_IDENTIFIER);
                Intent shopIntent = new Intent(this, ShopListActivity.class);
                // Option 1 is always sent; the identifier extra is added only when the launch
                // supplied one.
                shopIntent.putExtra("option", 1);
                if (shopIdentifier != null) {
                    shopIntent.putExtra("identifier", shopIdentifier);
                }
                startActivity(shopIntent);
            }
            break;
            case SplashActivity.START_OPTION_INFORMATION: {
                String articleId = intent.getStringExtra(SplashActivity.PARAM_INFORMATION_ARTICLE_ID);
                Intent infoIntent = new Intent(this, InformationListActivity.class);
                // Same pattern as the shop case: option 1 is always sent, and article_id is added
                // only when one was supplied.
                infoIntent.putExtra("option", 1);
                if (articleId != null) {
                    infoIntent.putExtra("article_id", articleId);
                }
                startActivity(infoIntent);
            }
            break;
        }
    }

    private void updateNewIcons() {
        final ShopDataManager shopDataManager = ShopDataManager.getInstance(this);
        // Each callback applies the same rule as the immediate check below: VISIBLE when items
        // qualify, INVISIBLE otherwise, so the icon keeps its layout space either way.
        ShopDataManager.UpdateState shopState = shopDataManager.updateShopData(
                300000L, new ShopDataManager.UpdateListener() {
                    @Override
                    public void onUpdateFinished() {
                        if (shopDataManager.hasActiveItems()) {
                            shopNewIcon.setVisibility(View.VISIBLE);
                        } else {
                            shopNewIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });

        final FeedManager feedManager = FeedManager.getInstance(this);
        FeedManager.UpdateStatus feedStatus = feedManager.requestUpdate(
                300000L, new FeedManager.FeedUpdateCallback() {
                    @Override
                    public void onUpdated() {
                        if (feedManager.hasNewItems()) {
                            infoNewIcon.setVisibility(View.VISIBLE);
                        } else {
                            infoNewIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });

        // The icon follows the items now when the call reports UPDATED; a running fetch sets it in
        // its callback when it finishes.
        if (shopState == ShopDataManager.UpdateState.UPDATED) {
            if (shopDataManager.hasActiveItems()) {
                shopNewIcon.setVisibility(View.VISIBLE);
            } else {
                shopNewIcon.setVisibility(View.INVISIBLE);
            }
        }

        if (feedStatus == FeedManager.UpdateStatus.UPDATED) {
            if (feedManager.hasNewItems()) {
                infoNewIcon.setVisibility(View.VISIBLE);
            } else {
                infoNewIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (contentUri != null) {
            outState.putString("content_uri", contentUri.getPath());
        }
        // Camera fields are saved only as a pair, so onRestoreInstanceState can rebuild
        // cameraImageFile from both.
        if (cameraImagePath != null && cameraImageName != null) {
            outState.putString("camera_image_path", cameraImagePath);
            outState.putString("camera_image_name", cameraImageName);
        }
        if (cropImagePath != null) {
            outState.putString("crop_image_path", cropImagePath);
            timber.log.Timber.d(cropImagePath);
        }
        // Saving editFlag keeps the buttons locked after recreation while a camera, picker or crop
        // screen is still open.
        outState.putBoolean("edit_flag", editFlag);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String content_uri = (String) savedInstanceState.get("content_uri");
        if (content_uri != null && !content_uri.equals("")) {
            contentUri = Uri.parse(content_uri);
        }

        String camera_image_path = (String) savedInstanceState.get(
                "camera_image_path");
        String camera_image_name = (String) savedInstanceState.get(
                "camera_image_name");
        if (camera_image_path != null && camera_image_name != null) {
            cameraImagePath = camera_image_path;
            cameraImageName = camera_image_name;
            // Rebuilt exactly as startCamera builds it, so cameraFileExists can still find the
            // camera output after recreation.
            cameraImageFile = cameraImagePath + "/" + cameraImageName;
        }

        String crop_image_path = (String) savedInstanceState.get(
                "crop_image_path");
        if (crop_image_path != null) {
            cropImagePath = crop_image_path;
        }

        editFlag = savedInstanceState.getBoolean("edit_flag");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        timber.log.Timber.d("requestCode: %d , resultCode: %d", requestCode, resultCode);
        // Any non-OK result, such as a cancelled camera, picker or crop, ends the edit flow. OK
        // results are routed by request code: 100000123 for the camera, 100000124 for the album
        // pick, 100000125 for the crop of a camera image and 100000126 for the crop of an album or
        // gallery image.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case 100000123:
                    onCameraResult(requestCode, resultCode, data);
                    break;
                case 100000124:
                    onAlbumResult(requestCode, resultCode, data);
                    break;
                case 100000125: {
                    AnalyticsTracker.trackEditByCamera(getApplicationContext());
                    openEditor(requestCode, resultCode, data);
                }
                break;
                case 100000126: {
                    AnalyticsTracker.trackEditByAlbum(getApplicationContext());
                    openEditor(requestCode, resultCode, data);
                }
                break;
            }
        }else{
            editFlag = false;
        }

        // 画像選択処理が終わったらボタンを有効にする
        enableButtons();
    }

    /**
     * Names a new timestamped JPEG file in the app directory and opens the camera on it; an
     * IOException while preparing the paths aborts the flow and enables the menu again.
     */
    public void startCamera() {
        try {
            ArrayList<String> outputPaths;
            outputPaths = this.prepareOutputPaths("image/jpeg", null);

            // prepareOutputPaths returns the file name at index 0 and the directory at index 1.
            cameraImagePath = outputPaths.get(1);
            cameraImageName = outputPaths.get(0);

            cameraImageFile = cameraImagePath + "/"
                    + cameraImageName;

            launchCameraIntent();

        } catch (IOException e) {
            timber.log.Timber.e(e, "Catch!");
            Toast.makeText(TopActivity.this, R.string.file_io_error,
                    Toast.LENGTH_LONG).show();
            editFlag = false;
            enableButtons();
        }
    }

    /**
     * Registers an existing file in MediaStore's external images table with its title, MIME type,
     * path and EXIF rotation, and returns the content URI of the new row.
     */
    private Uri insertImage(final String _imagePath,
                            final String _imageName, final String mimeType) {
        ContentValues values = new ContentValues();
        String imageFile = _imagePath + "/" + _imageName;

        values.put(MediaStore.Images.Media.TITLE, _imageName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.DATA, imageFile);
        values.put(MediaStore.Images.Media.ORIENTATION,
                getExifRotation(imageFile));

        return getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Exif情報から回転角度（度）を取得する。
     *
     * @param file 対象のファイルパス
     * @return 回転角度。0, 90, 180, 270のいずれか
     */
    private int getExifRotation(String file) {
        ExifInterface exif;
        try {
            // A file that cannot be read is treated as unrotated.
            exif = new ExifInterface(file);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        int ori = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                android.media.ExifInterface.ORIENTATION_NORMAL);
        // Only the three pure rotations map to degrees, and normal, flipped and transposed values
        // all give 0; for example, ORIENTATION_ROTATE_270 gives 270 and
        // ORIENTATION_FLIP_HORIZONTAL gives 0.
        switch (ori) {
            case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Asks the camera app to write into cameraImageFile through EXTRA_OUTPUT, so onCameraResult
     * finds the picture by path rather than in the returned intent.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        // Set screen orientation to portrait
        intent.putExtra("android.intent.extra.screenOrientation",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        String imageFormatStr;

        // Set image format
        if (imageFormat.equals("image/png")) {
            imageFormatStr = Bitmap.CompressFormat.PNG.name();
        } else {
            imageFormatStr = Bitmap.CompressFormat.JPEG.name();
        }
        intent.putExtra("outputFormat", imageFormatStr);

        Uri imgUri = Uri.fromFile(new File(cameraImageFile));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        startActivityForResult(intent, 100000123);
    }

    private void onCameraResult(int requestCode, int resultCode, Intent data) {
        // When the camera reported OK but wrote no file, the camera opens again with a fresh file
        // name instead of failing.
        if (cameraFileExists()) {
            // The MediaStore URI becomes contentUri so that the crop step can read the picture.
            contentUri = insertImage(cameraImagePath, cameraImageName,
                    "image/jpeg");
            startCrop(100000125);
        } else {
            startCamera();
        }
    }

    private boolean cameraFileExists() {

        File imageFile = new File(cameraImageFile);
        return imageFile.exists();
    }

    public void openAlbum() {
        // ACTION_PICK with an image type lets the user choose a picture; the chosen URI arrives in
        // onAlbumResult under request code 100000124.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, 100000124);
    }

    /**
     * 選択された画像のパスが取得できるかをチェック（拡張子は結果に影響しない）
     */
    private boolean hasValidImage() {
        // A null path gives false, and the callers then start no crop and show no dialog.
        String imagePath = getRealPathFromUri(contentUri);
        if (imagePath != null) {
            if (imagePath.lastIndexOf(".png") > 0 ||
                    imagePath.lastIndexOf(".jpg") > 0 ||
                    imagePath.lastIndexOf(".jpeg") > 0 ||
                    imagePath.lastIndexOf(".PNG") > 0 ||
                    imagePath.lastIndexOf(".JPEG") > 0 ||
                    imagePath.lastIndexOf(".JPG") > 0) {
                  return true;
            }else{
                return true;
            }
        }else{
            return false;
        }
    }

    public void onAlbumResult(int requestCode, int resultCode, Intent data) {
        // A missing or unresolvable URI shows dialog 1, which only dismisses and leaves this
        // screen open.
        contentUri = data.getData();
        if (contentUri != null) {
            // URIの変換をする
            contentUri = MediaUriResolver.resolveUri(this, contentUri);
            if (contentUri == null) {
                showDialog(1);
                return;
            }
            if (hasValidImage()) {
                startCrop(100000126);
            }
        } else {
            showDialog(1);
        }
    }

    /**
     * Sends contentUri to the system crop action for a 1:1 crop of cropSizeX by cropSizeY, written
     * as PNG into the app directory; the request code passed in comes back with the result and
     * tells onActivityResult the source.
     */
    private void startCrop(int requestCode) {
        final String intentToStartCrop = "com.android.camera.action.CROP";

        ArrayList<String> outputPaths;
        try {
            // The file name is fixed, so every crop writes to the same output file and a later
            // crop overwrites an earlier one.
            outputPaths = this.prepareOutputPaths("image/" + "png",
                    ".tmpImage.png");
        } catch (IOException e) {
            timber.log.Timber.e(e, "Catch!");
            Toast.makeText(TopActivity.this, R.string.file_io_error,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // For example, with app directory D this gives D/.tmpImage.png.
        cropImagePath = outputPaths.get(1) + "/" + outputPaths.get(0);
        timber.log.Timber.d(cropImagePath);

        // outputFormat PNGのみ変更
        String imageFormatStr = Bitmap.CompressFormat.PNG.name();
        Uri cropUri = Uri.parse("file://" + cropImagePath);

        Intent intent = new Intent(intentToStartCrop);
        intent.setDataAndType(toMediaUri(contentUri), "image/*");

        intent.putExtra("outputX", cropSizeX);
        intent.putExtra("outputY", cropSizeY);

        // アスペクト比
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 拡大縮小可にする
        intent.putExtra("scale", true);

        intent.putExtra("noFaceDetection", true);

        intent.putExtra("android.intent.extra.screenOrientation",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", imageFormatStr);

        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // A device with no app for the crop action only gets a toast.
            timber.log.Timber.e(e, "Catch!");
            Toast.makeText(getApplicationContext(), getString(R.string.crop_app_not_found), Toast.LENGTH_LONG).show();
        }
    }

    // file:///external/ 形式のURIをMediaStoreのcontent URIに変換する
    private Uri toMediaUri(Uri contentUri) {
        String fileContentUri = String.valueOf(contentUri);
        if (fileContentUri.startsWith("file:///external/")) {
            fileContentUri = fileContentUri.replaceFirst("^file:///external/",
                    "content://media/external/images/media/");
            return Uri.parse(fileContentUri);
        }
        return contentUri;
    }

    /**
     * Clears editFlag before starting the editor, so the menu is usable again when the user
     * returns; the crop output path is the only data passed.
     */
    public void openEditor(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("original_image_path", cropImagePath);

        editFlag = false;
        startActivity(intent);
    }

    /**
     * Returns a two-element list: the given file name, or a generated one when it is null, then
     * the app directory from AppStorage, whose failure surfaces as IOException.
     */
    private ArrayList<String> prepareOutputPaths(final String imageFormat,
                                                 final String fileName) throws IOException {
        ArrayList<String> result = new ArrayList<String>();

        if (fileName == null) {
            result.add(this.generateFileName(imageFormat));
        } else {
            result.add(fileName);
        }
        result.add(AppStorage.getAppDirectory().toString());

        return result;
    }

    /**
     * Builds a name from the current local time to the millisecond plus an extension chosen from
     * the MIME type; for example, image/jpeg gives a 17-digit stamp followed by .jpeg, and an
     * unknown type throws RuntimeException.
     */
    private String generateFileName(final String imageFormat) {
        String imageFormatExt;

        Date myDate = new Date();
        SimpleDateFormat mySimpleDateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmssSSS", Locale.getDefault());
        String myDateString = mySimpleDateFormat.format(myDate);

        if (imageFormat.equals("image/png")) {
            imageFormatExt = ".png";
            return myDateString + imageFormatExt;
        } else if (imageFormat.equals("image/jpg")) {
            imageFormatExt = ".jpg";
            return myDateString + imageFormatExt;
        } else if (imageFormat.equals("image/jpeg")) {
            imageFormatExt = ".jpeg";
            return myDateString + imageFormatExt;
        }
        throw new RuntimeException("_imageFormat is invalid");
    }

    /**
     * Called on every menu tap so that a second tap cannot start another screen before the first
     * one covers this one; enableButtons undoes it in onResume or after a result.
     */
    private void disableButtons() {
        cameraButton.setEnabled(false);
        albumButton.setEnabled(false);
        infoButton.setEnabled(false);
        settingButton.setEnabled(false);
        shopButton.setEnabled(false);
        helpButton.setEnabled(false);
    }

    private void enableButtons() {
        cameraButton.setEnabled(true);
        albumButton.setEnabled(true);
        infoButton.setEnabled(true);
        settingButton.setEnabled(true);
        shopButton.setEnabled(true);
        helpButton.setEnabled(true);
    }

    /**
     * Camera and album taps also set editFlag and continue only through TopPermissions, which is
     * given this activity; the other taps open their screens directly.
     */
    private class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.camera_btn: {
                    disableButtons();
                    editFlag = true;
                    TopPermissions.requestStoragePermission(TopActivity.this);
                    break;
                }
                case R.id.album_btn: {
                    disableButtons();
                    editFlag = true;
                    TopPermissions.requestStoragePermissionForAlbum(TopActivity.this);
                    break;
                }
                case R.id.info_btn: {
                    disableButtons();
                    Intent intent = new Intent(TopActivity.this, InformationListActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.shop_btn:
                    disableButtons();
                    Intent intent = new Intent(TopActivity.this, ShopListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.setting_btn:
                    disableButtons();
                    intent = new Intent(TopActivity.this, SettingActivity.class);
                    startActivity(intent);
                    break;
                case R.id.help_btn:
                    disableButtons();
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://support.example/"));
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Queries the DATA column of the URI and returns the value in the first row; with no cursor or
     * no row it returns its empty initial value.
     */
    public String getRealPathFromUri(Uri uri) {
        String path = "";
        // ContentProvider経由でデータ取得
        Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading the row throws.
                cursor.close();
            }
        }
        return path;

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Dialog 1 is shown only for album failures and just dismisses; dialog 2 is shown only for
        // gallery launches and also finishes this screen. Any other id gives a dialog with no
        // message.
        if (id == 1) {
            builder.setMessage(R.string.can_not_edit_message);

            builder.setPositiveButton(R.string.can_not_edit_message_positive_btn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    });
        } else if (id == 2) {
            builder.setMessage(R.string.can_not_edit_message);

            builder.setPositiveButton(R.string.can_not_edit_message_positive_btn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            TopActivity.this.finish();

                        }
                    });
        }
        return builder.create();
    }

    void onStoragePermissionDenied() {
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
        // The flow was aborted, so the buttons are re-enabled and the edit flow ends.
        editFlag = false;
        enableButtons();
    }

    /**
     * Ends the edit flow as onStoragePermissionDenied does, then opens this app's details page in
     * system settings as a new task; this screen stays open, and a missing settings screen is only
     * logged.
     */
    void onStoragePermissionNeverAskAgain() {
        Toast.makeText(this, R.string.permission_storage_never_ask_again, Toast.LENGTH_SHORT).show();
        editFlag = false;
        enableButtons();
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(myAppSettings);
        } catch (ActivityNotFoundException e) {
            timber.log.Timber.e(e, "startActivity:");
        }
    }
}
