/*
 * Builds a friend-search panel from a layout: a keyword field, a second field that mirrors the
 * keyword, a result list, a guide text and a progress bar. The constructor's scope (0 email, 1
 * name, 2 either) picks the hint and guide, and for scope 0 it also attaches a watcher that
 * completes the e-mail domain into the mirror field. search() runs when the keyboard's search
 * action fires, or when called directly. It validates the input for the scope and hands it to
 * findByEmail or findByName. Those swap the guide for the progress bar and then show the list or
 * an error toast.
 */
package com.valrelor.beat.widgets;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.adapters.UserListAdapter;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindFriend extends LinearLayout {
	// 이메일 입력 시 도메인 자동 완성 후보
	private static final String[] EMAIL_DOMAIN_CANDIDATES = {
		"naver.com",
		"chol.com",
		"dreamwiz.com",
		"empal.com",
		"freechal.com",
		"gmail.com",
		"hanafos.com",
		"hanmail.net",
		"hanmir.com",
		"hitel.net",
		"hotmail.com",
		"korea.com",
		"lycos.co.kr",
		"nate.com",
		"netian.com",
		"paran.com",
		"yahoo.com",
		"yahoo.co.kr"
	};

	private BeatActivity activity;
	private TextView guideView;
	/**
	 * The user's own input; in scope 0 the text actually searched comes from textViewSuggest
	 * instead.
	 */
	private final EditText keywordField;
    private ListView resultView;
    private ProgressBar progress;
    /**
     * Must be 0, 1 or 2; any other value makes both the constructor and search() throw
     * AssertionError.
     */
    private final int scope;
	/**
	 * Holds the keyword with its domain completed; it is filled only by the scope 0 watcher.
	 */
	private final EditText textViewSuggest;
	/**
	 * Read once at construction and passed to every result adapter.
	 */
	private final UserContent currentUser;

	/**
	 * Whole-address check: a local part of dot-separated atoms, then "@", then one or more
	 * dot-terminated labels and a final label that starts and ends with a letter or digit.
	 */
	private final Pattern emailPattern = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the local part and group 2 everything after the first "@", possibly empty; unlike
	 * emailPattern it needs no complete domain.
	 */
	private final Pattern emailPrefixPattern = Pattern.compile("^([a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*)@(.*)$", Pattern.CASE_INSENSITIVE);

	public FindFriend(BeatActivity context, int scope) {
		super(context);
		activity = context;
		currentUser = UserResolver.i(activity).getCurrentUser();
		this.scope = scope;
		new UserService(context);
		context.getResources();

        inflate(context, R.layout.widget_find_friends, this);

        keywordField = (EditText)findViewById(R.id.keyword);
		textViewSuggest = (EditText)findViewById(R.id.keyword_suggest);
        resultView = (ListView)findViewById(R.id.result_view);
        guideView = (TextView)findViewById(R.id.guide);
        progress = (ProgressBar)findViewById(R.id.progress);

        resultView.setDivider(null);
        resultView.setDividerHeight(0);

        // Initial state: only the guide is visible until a search starts.
        resultView.setVisibility(View.GONE);
        guideView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

		keywordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search IME action is consumed; returning false for others leaves their
				// default handling to the field.
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						search();
						return true;

					default:
						return false;
				}
			}
		});

		switch (scope) {
		case 0: { // 이메일로 찾기
			keywordField.setHint(R.string.hint_type_email_to_find);
			guideView.setText(R.string.find_email_friends_guide);

			keywordField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String text = s.toString();

					// Without an "@" there is no match, and the raw text is mirrored unchanged.
					final Matcher matcher = emailPrefixPattern.matcher(text);
					if (matcher.find()) {
						final String preFix = matcher.group(1);
						final String postFix = matcher.group(2);
						String domainSuggest = null;
						// An empty fragment right after "@" gets no suggestion; startsWith is
						// case-sensitive, so an upper-case fragment finds no candidate either.
						if (!TextUtils.isEmpty(postFix)) {
							for (String domain : EMAIL_DOMAIN_CANDIDATES) {
								if (domain.startsWith(postFix)) {
									domainSuggest = domain;
									break;
								}
							}
						}

						if (domainSuggest != null) {
							// For example "kim@x" becomes "kim@" plus the first candidate
							// beginning with "x"; with no such candidate it stays "kim@x".
							text = preFix + "@" + domainSuggest;
						}
					}
					textViewSuggest.setText(text);
				}

				@Override
				public void afterTextChanged(Editable s) { }
			});

			break;
		}
		case 1: { // 이름으로 찾기
			keywordField.setHint(R.string.hint_type_name_to_find);
			guideView.setText(R.string.find_name_friends_guide);
			break;
		}

		case 2: { // 입력값에 따라 이메일 또는 이름으로 찾기
			keywordField.setHint(R.string.hint_type_name_to_find);
			guideView.setText(R.string.find_name_friends_guide);
			break;
		}

		default:
			throw new AssertionError("알수 없는 scope. 정의된 scope 만 사용하세요");
		}
	}

    /**
     * List and guide stay hidden while the request runs; on error only the progress bar is hidden,
     * so the panel shows just the toast.
     */
    private void findByEmail(String email) {
	    resultView.setVisibility(View.GONE);
	    guideView.setVisibility(View.GONE);
	    progress.setVisibility(View.VISIBLE);
		UserResolver.i(getContext()).searchUsersByEmail(email, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
			@SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
				// The handler delivers an untyped Object, assumed here to be a list of users; each
				// success installs a fresh adapter, replacing earlier results.
				final List<UserContent> list = (List<UserContent>)result;
				resultView.setAdapter(new UserListAdapter(getContext(), currentUser, list));
		        resultView.setVisibility(View.VISIBLE);
				guideView.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			}

			@Override
            public void onError(Throwable result) {
				BeatToastDialog.showErrorShort(activity.getString(R.string.friend_not_found));
				progress.setVisibility(View.GONE);
			}
        });
    }

	/**
	 * Same visibility flow as findByEmail, but for a name query.
	 */
	private void findByName(String name) {
        resultView.setVisibility(View.GONE);
        guideView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        UserResolver.i(getContext()).searchUsersByName(name, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
			@SuppressWarnings("unchecked")
            public void onSuccess(final Object result) {
				List<UserContent> list = (List<UserContent>)result;
                resultView.setAdapter(new UserListAdapter(getContext(), currentUser, list));
                resultView.setVisibility(View.VISIBLE);
                guideView.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable result) {
                BeatToastDialog.showErrorShort(activity.getString(R.string.friend_not_found));
                progress.setVisibility(View.GONE);
            }
        });
	}

    public void setCloseRequireListener(BaseResolver.AlbumListWithTotalCountResultHandler listener) {
    }

	public final void search() {
		switch (scope) {
			case 0:
				// Nothing happens when the mirror field is empty, which for scope 0 means the
				// keyword is empty too.
				if (textViewSuggest != null && !TextUtils.isEmpty(textViewSuggest.getText())) {
					final String email = textViewSuggest.getText().toString().trim().toLowerCase();
					// Writing the normalized address back fires the watcher again, so the mirror
					// is recomputed from the completed text.
					keywordField.setText(email);
					if (emailPattern.matcher(email).matches()) {
						findByEmail(email);
					} else {
						BeatToastDialog.showErrorShort(activity.getString(R.string.invalid_email));
					}
				}
				break;

			case 1: {
				// Trimmed and lower-cased; an empty name is ignored silently, unlike scope 2,
				// which shows a toast.
				final String name = keywordField.getText().toString().trim().toLowerCase();
				if (!TextUtils.isEmpty(name)) {
					findByName(name);
				}
				break;
			}

			case 2: {
				String searchText = keywordField.getText().toString().trim().toLowerCase();
				if (TextUtils.isEmpty(searchText)) {
					BeatToastDialog.showErrorShort(activity.getString(R.string.invalid_keyword));
				} else if (emailPattern.matcher(searchText).matches()) {
					findByEmail(searchText);
				} else {
					findByName(searchText);
				}
				break;
			}

			default:
				throw new AssertionError("친구찾기 스코프가 잘못 지정되었다. FindFriend 클래스에 정의된 스코프를 사용하도록.");
		}
	}

}
