// Stand-in for the Facebook SDK's GraphRequest, photo upload only: nothing leaves the device.
// executeAsync() keeps what would have been posted in the public static list "posts" and then answers the
// callback on the main looper, with no error, or with one when logged out or the photo is gone.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphRequest {
	/** Every photo post made through executeAsync(), oldest first. */
	public static final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

	/** One photo post as executeAsync() received it. */
	public static final class Post {
		/** The graph path given, may be null (the user's photos). */
		public final String graphPath;
		public final String imagePath;
		/** The photo file's bytes at the time of sending. */
		public final byte[] image;
		/** The "message" parameter, else the "caption" parameter, else the caption given. */
		public final String message;

		Post(String graphPath, String imagePath, byte[] image, String message) {
			this.graphPath = graphPath;
			this.imagePath = imagePath;
			this.image = image;
			this.message = message;
		}
	}

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken token;
	private final String graphPath;
	private final File image;
	private final String caption;
	private final Callback callback;
	private Bundle parameters;

	private GraphRequest(AccessToken token, String graphPath, File image, String caption, Bundle parameters, Callback callback) {
		this.token = token;
		this.graphPath = graphPath;
		this.image = image;
		this.caption = caption;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.callback = callback;
	}

	/** A photo upload request; throws FileNotFoundException when the photo cannot be read. */
	public static GraphRequest newUploadPhotoRequest(AccessToken token, String graphPath, File image, String caption, Bundle parameters, Callback callback)
			throws FileNotFoundException {
		if (image == null || !image.isFile() || !image.canRead()) {
			throw new FileNotFoundException("cannot read photo " + image);
		}
		return new GraphRequest(token, graphPath, image, caption, parameters, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters != null ? parameters : new Bundle();
	}

	/**
	 * Nothing is sent and nothing is returned, unlike the SDK, whose executeAsync sends the
	 * request and returns a task.
	 */
	public void executeAsync() {
		FacebookRequestError error = null;
		if (token == null || AccessToken.getCurrentAccessToken() == null) {
			error = new FacebookRequestError("not logged in");
		} else {
			try {
				String message = parameters.getString("message");
				if (message == null) {
					message = parameters.getString("caption", caption);
				}
				posts.add(new Post(graphPath, image.getPath(), readAll(image), message));
			} catch (IOException e) {
				error = new FacebookRequestError("cannot read photo " + image + ": " + e);
			}
		}
		final GraphResponse response = new GraphResponse(error);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
