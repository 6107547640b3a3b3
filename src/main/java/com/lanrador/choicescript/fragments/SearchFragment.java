/*
 * Shows the search page under a native search field. Each edit in the field calls the page's
 * `updateSearch` with the current text. `render` injects the genres from the bundled
 * `metadata.json`, the full game list, and once the filters passed in the fragment arguments. On
 * resume the catalog is refreshed and the page re-rendered when that finishes.
 */
package com.lanrador.choicescript.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.ChoiceWebView;

import app.util.FileIo;

import favorites.FavoriteBridge;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.billing.GameCatalog;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseWebFragment {
    /**
     * Argument key under which a JSON object of filters arrives, as the store page sends it.
     */
    private static final String ARG_FILTERS = "filters";

    /**
     * Raw JSON text of filters not yet applied. `render` injects it once and then clears it, so
     * later rerenders leave the user's own filter choices alone.
     */
    private String filters;

    /**
     * Reads and parses the asset on every call. A missing file, malformed JSON or a missing
     * `genres` array all surface as a `RuntimeException`.
     */
    private JSONArray loadGenres() {
        try {
            AssetManager assets = getActivity().getAssets();
            InputStream inputStream = assets.open("metadata.json");
            JSONObject json = new JSONObject(FileIo.readAll(inputStream));
            return json.getJSONArray("genres");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getPageName() {
        return "search";
    }

    @Override
    public void registerInterfaces() {
        super.registerInterfaces();
        webView.addJavascriptInterface(new FavoriteBridge(this), "favorite");
    }

    @Override
    public void render() {
        injectSubscriptionStatus();
        injectObject("genres", loadGenres());

        GameCatalog gameCatalog = GameCatalog.getInstance(getActivity().getApplication());
        injectObject("games", new JSONArray(gameCatalog.getGamesById().values()));

        //injected filters
        if (filters != null) {
            try {
                JSONObject object = new JSONObject(filters);
                // String values go through `injectString` so they are quoted. Everything else is
                // injected through its `toString`. For example, `{"genre":"horror","max":5}` gives
                // `injectString("genre","horror")` and `injectObject("max",5)`, which injects `5`.
                for (String key : FileIo.keysOf(object)) {
                    Object value = object.get(key);
                    if (value instanceof String) {
                        injectString(key, (String) value);
                    } else {
                        injectObject(key, value);
                    }
                }
            } catch (JSONException e) {
                Log.e(logTag, "Couldn't parse filters", e);
            }
            // Cleared even when parsing failed, so bad filters are logged once and not retried on
            // every render.
            filters = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filters = getArguments().getString(ARG_FILTERS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Vertical stack of the search field with the WebView below it.
        LinearLayout view = new LinearLayout(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setOrientation(LinearLayout.VERTICAL);

        //Search bar
        TextInputLayout layout = new TextInputLayout(getContext());
        layout.setHint("Find your next adventure");
        layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        TextInputEditText input = new TextInputEditText(layout.getContext());
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setSingleLine();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Wrapping the text in a JSON array escapes it, and `apply` spreads that array as
                // arguments. Typing `dragon` runs `updateSearch.apply(null, ["dragon"])`.
                JSONArray arguments = new JSONArray();
                arguments.put(s);
                evaluate(webView, "updateSearch.apply(null, " + arguments.toString() + ")");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, including the search key, only drops focus. The focus
                // listener then hides the keyboard, and returning true consumes the action.
                input.clearFocus();
                return true;
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean inFocus) {
                if (!inFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard whenever the field loses focus, whether by editor
                    // action or by scrolling.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The base view is discarded. Only the `webView` field it creates is used, so this call
        // must come before the WebView is added and given its scroll listener.
        super.onCreateView(inflater, container, saved);
        view.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setOnScrollChangeListener(new ChoiceWebView.ScrollChangeListener() {
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down in the results drops focus from the field, which hides the
                // keyboard.
                if (scrollY > 0) {
                    input.clearFocus();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh callback may arrive off the main thread. `rerenderIfLoaded` moves it to the
        // UI thread, and it does nothing if the page has not loaded yet.
        GameCatalog.getInstance(getContext()).refresh(new Runnable() {
            public void run() {
                rerenderIfLoaded();
            }
        });
    }
}
