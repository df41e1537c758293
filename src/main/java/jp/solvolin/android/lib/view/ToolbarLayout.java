/*
 * Abstract toolbar of buttons in a scrollable row. The setters store the item size, background,
 * padding, listener and arrow resources. setupContentsAndView reads these settings when it runs,
 * so they must be set first. It builds a horizontal LinearLayout, has the subclass fill it in
 * populateItems, wraps it in a CustomHorizontalScrollView and, if both arrow resources are given,
 * places a SideArrowView over it. Scroll edge events from the scroll view toggle the arrows. A
 * button click runs itemClickListener, then onItemClick, then the listener's onItemSelected with
 * the button's tag.
 */
package jp.solvolin.android.lib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

abstract public class ToolbarLayout extends RelativeLayout {
    // アイテムの大きさ
    protected int itemWidth;
    protected int itemHeight;

    // アイテムの周りの余白
    protected int imageMargin;

    // アイテムのクリックリスナ
    protected OnItemClickListener listener;

    // アイテムの背景リソース
    protected int itemBackground;

    // アイテム背景リソースのPadding指定
    protected int[] itemPadding;

    // ボタン表示コンテナ
    protected LinearLayout buttonContainer;

    // ボタン表示データ
    private List<ButtonItem> items;

    // サイド矢印View
    private SideArrowView arrowView;
    
    // サイド矢印View表示リソース
    private int leftArrowResource = -1;
    private int rightArrowResource = -1;

    /**
     * Kept so that subclasses can create child views.
     */
    protected Context context;

    public ToolbarLayout(Context context) {
        super(context);
        this.context = context;
    }

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    public void setImageMargin(int margin) {
        imageMargin = margin;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItemBackground(int resource) {
        itemBackground = resource;
    }

    public void setItemPadding(int[] padding) {
        itemPadding = padding;
    }
    
    public void setArrowResources(int leftRsrc, int rightRsrc) {
    	this.leftArrowResource  = leftRsrc;
    	this.rightArrowResource = rightRsrc;
    }

    public void setItemsFromArrays(int[] iconRsrcs, final String[] tags) {
        // Icons and tags are paired by index, then passed to the full setup.
        List<ButtonItem> items = buildItems(iconRsrcs, tags);
        setupContentsAndView(items);
    }

    public void setupContentsAndView(List<ButtonItem> items) {
        this.items = items;

        // 親
        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        populateItems(this.items);

        // スクロールViewでラップ
        CustomHorizontalScrollView hsv = new CustomHorizontalScrollView(context);
        LinearLayout.LayoutParams mvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hsv.addView(buttonContainer, mvlp);

        // 親RelativeLayoutに設定
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The scroll view wraps its content, so the toolbar is only as wide as its buttons allow.
        this.addView(hsv, llp);
        
        // The arrow view is added after the scroll view, so it lies on top of the scroll view and
        // fills the whole toolbar.
        if (leftArrowResource>=0 && rightArrowResource>=0) {
            // サイド矢印を追加
            arrowView = new SideArrowView(context);
            arrowView.setArrowDrawables(leftArrowResource, rightArrowResource);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // The scroll view also reports after layout, so the arrows get a first state without
            // any scrolling.
            hsv.setOnScrollToSideListener(arrowScrollListener);
            this.addView(arrowView, rlp);
        }
    }

    /**
     * ボタンItemを生成
     */
    private List<ButtonItem> buildItems(int[] iconRsrcs, String[] tags) {
        // Each icon needs a tag at the same index; arrays of different lengths throw.
        if (iconRsrcs.length!=tags.length)
            throw new RuntimeException();

        final int length = iconRsrcs.length;
        final List<ButtonItem> items = new ArrayList<ButtonItem>();
        Resources r = getResources();
        for (int index=0; index<length; index++) {
            Drawable d = r.getDrawable(iconRsrcs[index]);
            items.add(new ButtonItem(tags[index], d));
        }

        return items;
    }

    /**
     * クリックリスナ
     */
    protected OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClick(v);
        }
    };

    /**
     * クリック時
     */
    protected void onItemClick(View v) {
        // The listener must be set before any click, since it is called here without a null check.
        listener.onItemSelected((String)v.getTag());
    }

    /**
     * ボタンItemを表示
     */
    abstract protected void populateItems(List<ButtonItem> items);

    /**
     * スクロールリスナ
     */
    private CustomHorizontalScrollView.OnScrollToSideListener arrowScrollListener = new CustomHorizontalScrollView.OnScrollToSideListener() {
        @Override
        public void onScrollAtStart(CustomHorizontalScrollView v) {
            arrowView.setLeftArrowEnable(false);
        }

        @Override
        public void onScrollLeftStart(CustomHorizontalScrollView v) {
            arrowView.setLeftArrowEnable(true);
        }

        @Override
        public void onScrollAtEnd(CustomHorizontalScrollView v) {
            arrowView.setRightArrowEnable(false);
        }

        @Override
        public void onScrollLeftEnd(CustomHorizontalScrollView v) {
            arrowView.setRightArrowEnable(true);
        }
    };

    /**
     * インターフェース
     */
    public interface OnItemClickListener {
        /**
         * Receives the clicked button's tag, as given in the button's ButtonItem.
         */
        public void onItemSelected(String tag);
    }
}
