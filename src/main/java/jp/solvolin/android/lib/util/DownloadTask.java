/*
 * Downloads a list of jobs on a background thread via HttpDownloader.fetchBytes and reports to a
 * Listener on the UI thread: onStart first, then onItem once per fetched job in order, then onDone
 * once, with the background result or with false after cancellation.
 */
package jp.solvolin.android.lib.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * ダウンロードする。
 *
 */
public class DownloadTask extends AsyncTask<DownloadTask.Job, DownloadTask.Result, Boolean>
{
	private Listener listener;
	
	/**
	 * イベントを受け取るリスナ
	 *
	 */
	public interface Listener
	{
		/**
		 * 開始時
		 */
		void onStart();
		
		/**
		 * １項目ごと
		 * @param result
		 */
		void onItem(final Result result);
		
		/**
		 * 終了時
		 * @param isSuccess
		 */
		void onDone(final boolean isSuccess);
	}
	
	/**
	 * 依頼データ
	 *
	 */
	public static class Job
	{
		public String name;
		public String url;
	}
	
	/**
	 * 結果データ
	 *
	 */
	public static class Result
	{
		public String name;
		public byte[] data;
	}
	
	/**
	 * @param listener イベントを受け取るリスナを渡す
	 */
	public DownloadTask(final Context context, final Listener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(final Job... params) {
		return downloadAll(params);
	}
	
	/**
	 * すべてダウンロードする
	 * @param jobs
	 * @return true: 最後までダウンロードした
	 */
	protected Boolean downloadAll(final Job... jobs)
	{
		if(jobs == null || jobs.length < 1){return false;}
		
		for(final Job job : jobs)
		{
			// Checked between jobs only, so a fetch already underway finishes before cancellation
			// takes effect.
			if(isCancelled()){break;}
			
			final Result result = new Result();
			result.name = job.name;
			// Null when the fetch failed; the result is still published.
			result.data = HttpDownloader.fetchBytes(job.url);
			
			publishProgress(result);
		}
		
		// True even when some items came back null.
		return true;
	}
	
	@Override
	protected void onPreExecute() {
		listener.onStart();
	}
	
	@Override
	protected void onPostExecute(final Boolean result)
	{
		notifyFinished(result);
	}
	
	@Override
	protected void onCancelled() {
		listener.onDone(false);
	}
	
	@Override
	protected void onProgressUpdate(final Result... values) {
		// Each publishProgress call carries one result, so notifyItem reads only values[0].
		notifyItem(values);
	}
	
	/**
	 * イベントを通知
	 * @param values
	 */
	protected void notifyItem(final Result... values)
	{
		// 結果の処理
		listener.onItem(values[0]);
	}
	
	/**
	 * 終了イベントを通知
	 */
	protected void notifyFinished(final Boolean result)
	{
		listener.onDone(result);
	}
	
}
