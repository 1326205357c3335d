/*
 * A search bar that starts as a collapsed, tappable row. Tapping it swaps in the text field,
 * focuses it and opens the soft keyboard. One button works as either search or cancel, depending
 * on the typing flag, which the text watcher and the clear button keep in step with whether the
 * field holds text. Queries and cancellations both reach the OnSearchListener through onSearch,
 * with null meaning the search was closed.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TextUtil;

public class SearchBar extends FrameLayout {
    public static interface OnSearchListener {
        /**
         * Receives the typed text, or null when cancel() closes the search.
         */
        void onSearch(String query);
    }

    LinearLayout searchContainer;
    LinearLayout firstContainer;
    EditText etSearch;
    private Button btnSearch;
    private ImageView btnClear;
    private TextView txtHint;

    private OnSearchListener listener;
    /**
     * True while the field has text. It decides whether the button searches or cancels.
     */
    private boolean typing = false;
    /**
     * True from the moment the collapsed row is tapped until cancel() runs.
     */
    boolean searching = false;

    public SearchBar(Context context) {
        this(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int padding = ScreenUtil.toPx(4);
        setPadding(padding, padding, padding, padding);

        inflate(context, R.layout.widget_search_bar, this);
        firstContainer = (LinearLayout) findViewById(R.id.first_container);
        txtHint = (TextView) findViewById(R.id.txt_hint);
        searchContainer = (LinearLayout) findViewById(R.id.search_container);
        etSearch = (EditText) findViewById(R.id.et_search);
        btnClear = (ImageView) findViewById(R.id.btn_clear);
        btnSearch = (Button) findViewById(R.id.btn_search);

        firstContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searching = true;
                firstContainer.setVisibility(View.GONE);
                searchContainer.setVisibility(View.VISIBLE);
                etSearch.requestFocus();

                InputMethodManager imm = (InputMethodManager) SearchBar.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etSearch, 0);
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // The IME search action is always reported as handled, so nothing else
                        // acts on it. An empty field simply does nothing.
                        if (etSearch.getText().length() > 0) {
                            performSearch();
                        }
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        etSearch.addTextChangedListener(new TextUtil.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including programmatic setText, so typing always matches
                // whether the text is non-empty.
                int len = s.length();
                updateTypingStatus(len > 0);
            }
        });

        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") already fires the watcher with length 0. The direct call below sets
                // the same state.
                etSearch.setText("");
                updateTypingStatus(false);
            }
        });

        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
    }

    /**
     * Restyles the shared button. While typing it is orange and labelled search; otherwise it is
     * gray and labelled cancel. The clear icon appears only while typing.
     */
    public final void updateTypingStatus(boolean typing) {
        this.typing = typing;
        btnSearch.setBackgroundResource(typing ? R.drawable.btn_round_orange_bg : R.drawable.btn_round_gray_bg);
        btnSearch.setText(typing ? R.string.menu_search : R.string.cancel);
        btnSearch.setTextColor(getResources().getColor(typing ? R.color.white : R.color.beat_news_tab_gray));
        btnClear.setVisibility(typing ? VISIBLE : GONE);
    }

    /**
     * Restores the collapsed row and clears the text, which resets typing through the watcher. It
     * then sends null to the listener and hides the keyboard.
     */
    public final void cancel() {
        searching = false;
        firstContainer.setVisibility(View.VISIBLE);
        searchContainer.setVisibility(View.GONE);
        etSearch.setText("");

        if (listener != null) {
            listener.onSearch(null);
        }
        hideKeyboard();
    }

    /**
     * With text, passes the query to the listener and hides the keyboard but keeps the field open.
     * With an empty field while open, the button acts as cancel. For example, "jazz" gives typing
     * true and calls onSearch("jazz"); an empty field gives typing false with searching true, so
     * cancel() runs. Without a listener a query is dropped, but cancel still works.
     */
    private void performSearch() {
        String query = etSearch.getText().toString();
        if (listener != null) {
            if (typing) {
                listener.onSearch(query);
                hideKeyboard();
            }
        }
        if (searching) {
            if (!typing) {
                cancel();
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The same resource labels the collapsed row and hints the empty field.
     */
    public void setHint(int resId) {
        txtHint.setText(resId);
        etSearch.setHint(resId);
    }
}
