/*
 * Runs the one-time setup for a preinstalled package and reports the outcome to the caller through
 * the activity result. If the stored preinstall version is already 1, it finishes with RESULT_OK
 * at once. Otherwise it starts PreinstallInstaller and finishes from installListener with
 * RESULT_OK or RESULT_CANCELED. The back key is consumed, so it cannot close the screen while the
 * install runs.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.solvolin.manga_kit.PreinstallInstaller;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.util.AppPreferences;

/**
 * プリインストールパッケージ用の初期化処理を実行する画面
 */
public class PreInstallInitializeActivity extends Activity {

	/**
	 * Set in onDestroy; a callback arriving after that sets no result and does not call finish.
	 */
	private boolean destroyed = false;

	/**
	 * インストール完了時に呼ばれるコールバック
	 */
	private PreinstallInstaller.InstallCallback installListener = new PreinstallInstaller.InstallCallback() {
		
        @Override
        public void onInstallFinished(boolean success) {
            timber.log.Timber.d("preinstall install onFinish mIsDestroy=%s", destroyed);

            // 画面が破棄されていたらなにもしない
            if(!destroyed) {
                if(success) {
                    setResult(RESULT_OK);   // 成功通知
                }else{
                    setResult(RESULT_CANCELED); // 失敗通知
                }
                finish();
            }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面のレイアウト設定
        setContentView(R.layout.preinstall_initialize_activity);
        
        // 既にインストールが終わっているかどうかを確認する
        if(AppPreferences.getPreinstallVersion(this) == 1) {
            // すでに終わっている場合はすぐ完了条件を返す
            timber.log.Timber.d("preinstall already installed");
            setResult(RESULT_OK);
            finish();
        }else{  
            // 未インストールならインストーラを実行
            setResult(RESULT_CANCELED); // 失敗を初期値に仕込んでおく
            // Completion is reported later through installListener, which sets the final result
            // and calls finish.
            PreinstallInstaller.getInstance(this).install(installListener);
            timber.log.Timber.d("preinstall install start");
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 戻るボタン無効化
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only the ACTION_DOWN of the back key is consumed; its ACTION_UP and all other keys
			// go to the default dispatch.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// 何もしない
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
