/*
 * Base for menu panels that live in a container layout. The constructor wires the container's
 * close button to the callback, and setMenuVisible shows or hides the container, running the init
 * hook once on first show. unload runs the reload hook only after init has run, so subclasses
 * build their views lazily.
 */
package jp.solvolin.manga_kit.menu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public abstract class BaseMenu implements Releasable {
	private int closeButtonId;
	private boolean initialized = false;

	public interface Callback {
		public void onViewClicked(View view);
	}

	protected View closeButton;
	protected Context context;
	protected LinearLayout container;
	protected Callback callback;

	public BaseMenu(Context context, LinearLayout container, Callback callback, int closeButtonId) {
		this.context = context;
		this.container = container;
		this.callback = callback;
		this.closeButtonId = closeButtonId;

		// Field initializers run before this body, so clickListener is already set here.
		closeButton = this.container.findViewById(this.closeButtonId);
		closeButton.setOnClickListener(clickListener);
	}

	public void setMenuVisible(boolean visible) {
		if (visible) {
			if (!initialized) {
				init();
				initialized = true;
			}
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
		container.invalidate();
	}

	public void unload() {
		if (initialized) {
			reload();
		}
	}

	protected void init() {
	}
	protected void reload() {
	}

	protected void onCloseButtonClick(View view) {
		// Reports the whole container, not the clicked button, to the callback.
		if (view.getId() == closeButtonId) {
			callback.onViewClicked(container);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onCloseButtonClick(v);
		}
	};
}
