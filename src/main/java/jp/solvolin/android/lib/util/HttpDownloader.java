/*
 * Performs blocking HTTP GET requests with Apache DefaultHttpClient, returning the body as a
 * string, a byte array, a saved file, or a saved file with per-chunk progress callbacks. Each call
 * builds its own client with 10-second timeouts and shuts its connection manager down in finally,
 * so nothing is shared between calls. Only status 200 counts as success; any other status,
 * protocol error or I/O error yields null or false after the stack trace is printed. DownloadTask
 * calls fetchBytes from its background thread.
 */
package jp.solvolin.android.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * ネットワークから取得する。
 *
 */
public class HttpDownloader
{
	/**
	 * 文字列として取得
	 * @param urlString
	 * @return 成功時は String, エラーの場合は null
	 */
	public static String fetchString(final String urlString)
	{
		final HttpGet request = new HttpGet(urlString);
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		
		final HttpParams params = httpClient.getParams();
		// 10000 ms applies both to opening the connection and to each wait for data on the socket.
		final int timeout = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		
		// The handler runs inside execute, turning the response into the return value while the
		// client still holds the connection.
		final ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			public String handleResponse(final HttpResponse response) throws IOException {
				String result = null;
				
				switch(response.getStatusLine().getStatusCode())
				{
				case HttpStatus.SC_OK:
					// UTF-8 is only the fallback; a charset named in the Content-Type header takes
					// precedence.
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
					break;
				
				// Any non-200 status, for example 404, returns null without reading the body.
				default: break;
				}
				
				return result;
			}
		};
		
		String result = null;
		try {
			result = httpClient.execute(request, responseHandler);
		} catch(final ClientProtocolException e){
			e.printStackTrace();
		} catch(final IOException e){
			// ネットワークに接続できない場合
			e.printStackTrace();
		} finally {
			// Closes the client's connections whether execute succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * バイト配列として取得
	 * @param urlString
	 * @return 成功時は byte[], エラーの場合は null
	 */
	public static byte[] fetchBytes(final String urlString)
	{
		final HttpGet request = new HttpGet(urlString);
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		
		final HttpParams params = httpClient.getParams();
		final int timeout = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		
		final ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {
			public byte[] handleResponse(final HttpResponse response) throws IOException {
				byte[] result = null;
				
				switch(response.getStatusLine().getStatusCode())
				{
				case HttpStatus.SC_OK:
					// The whole body is buffered in memory.
					result = EntityUtils.toByteArray(response.getEntity());
					break;
				
				default: break;
				}
				
				return result;
			}
		};
		
		byte[] result = null;
		try {
			result = httpClient.execute(request, responseHandler);
		} catch(final ClientProtocolException e){
			e.printStackTrace();
		} catch(final IOException e){
			// ネットワークに接続できない場合
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * ダウンロードして、ファイルに保存する。
	 * @param urlString
	 * @param file
	 * @return 成功 true
	 */
	public static boolean downloadFile(final String urlString, final File file)
	{
		final HttpGet request = new HttpGet(urlString);
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		
		final HttpParams params = httpClient.getParams();
		final int timeout = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		
		final ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
			public Boolean handleResponse(final HttpResponse response) throws IOException {
				boolean result = false;
				
				switch(response.getStatusLine().getStatusCode())
				{
				case HttpStatus.SC_OK:
					final InputStream is = response.getEntity().getContent();
					// copyStreamToFile leaves the stream open, so it is closed right after; a
					// failed copy can leave a partly written file.
					result = FileUtils.copyStreamToFile(is, file);
					is.close();
					break;
					
				default: break;
				}
				
				return result;
			}
		};
		
		boolean result = false;
		try {
			result = httpClient.execute(request, responseHandler);
		} catch(final ClientProtocolException e){
			e.printStackTrace();
		} catch(final IOException e){
			// ネットワークに接続できない場合
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * ダウンロードしてファイルに保存する(読み込みの状況で途中経過通知つき)。
	 * @param urlString
	 * @param file 保存先ファイル。
	 * @param listener null 可
	 */
	public static boolean downloadFileWithProgress(final String urlString, final File file, 
		final ProgressListener listener)
	{
		InputStream is = null;
		FileOutputStream os = null;
		
		boolean result = false;
		
		final HttpGet request = new HttpGet(urlString);
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		
		final HttpParams params = httpClient.getParams();
		final int timeout = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		
		int n = 0;
		byte[] buffer = new byte[1024];
		final DownloadProgress progress = new DownloadProgress();

		
		try {
			// Without a handler, execute returns the raw response so the body can be read
			// incrementally and reported chunk by chunk.
			final HttpResponse response = httpClient.execute(request);
			
			switch(response.getStatusLine().getStatusCode())
			{
			case HttpStatus.SC_OK:
				// No entity leaves result false.
				if(response.getEntity() == null) break;
				
				// Content-Length from the response, or -1 when the server does not send it, so
				// listeners must allow a negative total.
				progress.total = response.getEntity().getContentLength();
				
				is = response.getEntity().getContent();
				os = new FileOutputStream(file);
				
				while((n = is.read(buffer)) >= 0) {
					os.write(buffer, 0, n);
					
					if(listener != null){
						// chunk is the size of this read only, not a running sum; a 3000-byte body
						// may arrive as 1024, 1024 and 952, and the listener must add them up to
						// show progress. The same progress object is passed every time.
						progress.chunk = n;
						listener.onProgress(progress);
					}
				};
				
				result = true;
				break;
				
			default:
				
				break;
			}
			
		} catch(final ClientProtocolException e){
			e.printStackTrace();
		} catch(final IOException e){
			// ネットワークに接続できない場合
			e.printStackTrace();
		} finally {
			
			// Each stream is closed in its own try so a failure closing the file still lets the
			// input close.
			if(os != null){
				try {
					os.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if(is != null){
				try {
					is.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * ダウンロードの経過を通知するインターフェース
	 *
	 */
	public interface ProgressListener
	{
		/**
		 * Runs on the thread doing the download, once per read.
		 */
		void onProgress(final DownloadProgress progress);
	}
	
	/**
	 * ダウンロードの経過を示す
	 *
	 */
	public static class DownloadProgress
	{
		public long total;
		public long chunk;
	}

}
