/*
 * WebView subclass that forwards onScrollChanged to one listener of its own interface type. This
 * reports scroll positions without relying on View.setOnScrollChangeListener, which needs API 23.
 */
package common;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/** The WebView the catalog pages are shown in; tells its listener of scrolls on every API level. */
public class ChoiceWebView extends WebView {
    private ScrollChangeListener scrollChangeListener;

    public ChoiceWebView(Context context) {
        super(context);
    }

    public interface ScrollChangeListener {
        void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        // Only one listener is kept. Null, the initial value, means scrolls go unreported.
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
