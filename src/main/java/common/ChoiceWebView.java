package common;

import android.content.Context;
import android.webkit.WebView;

/** The WebView the catalog pages are shown in. */
public class ChoiceWebView extends WebView {
    public ChoiceWebView(Context context) {
        super(context);
    }
}
