/*
 * A horizontal scroll view that reports, after every scroll change and every layout, whether its
 * content touches the left end and the right end. notifyScrollPosition compares the scroll offset
 * and the visible width with the total scroll range. It always fires one left-side callback and
 * one right-side callback, even when nothing has changed. Nothing is reported until a listener is
 * set.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    private OnScrollToSideListener scrollListener;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * スクロールリスナーを設定
     */
    public void setOnScrollToSideListener(OnScrollToSideListener listener) {
        scrollListener = listener;
    }

    /**
     * スクロール時
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScrollPosition();
    }
    
    /**
     * レイアウト時
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        notifyScrollPosition();
    }
    
    /**
     * スクロール位置を通知
     */
    private void notifyScrollPosition() {
    	if (scrollListener!=null) {
            // Example: range 1000 and width 300. Offset 0 gives onScrollAtStart and
            // onScrollLeftEnd. Offset 700 gives onScrollLeftStart and onScrollAtEnd, since 700+300
            // reaches the range.
            int sx = this.computeHorizontalScrollOffset();
            int ex = this.computeHorizontalScrollRange();
            int sw = getWidth();

            // スクロール位置が左端に達しているかの判定
            if (sx<=0) {
            	scrollListener.onScrollAtStart(this);

            } else if (sx>0) {
            	scrollListener.onScrollLeftStart(this);
            }
            
            // スクロール位置が右端に達しているかの判定
            if ((sx+sw)>=ex) {
            	scrollListener.onScrollAtEnd(this);
            	
            } else if ((sx+sw)<ex) {
            	scrollListener.onScrollLeftEnd(this);
            }
    	}
    }
    
    /**
     * インターフェース
     */
    public interface OnScrollToSideListener {
    	/**
    	 * Each call of notifyScrollPosition gets exactly one of the first two methods and one of
    	 * the last two.
    	 */
    	public void onScrollAtStart(CustomHorizontalScrollView v);
    	public void onScrollLeftStart(CustomHorizontalScrollView v);
    	public void onScrollAtEnd(CustomHorizontalScrollView v);
    	public void onScrollLeftEnd(CustomHorizontalScrollView v);
    }
}
