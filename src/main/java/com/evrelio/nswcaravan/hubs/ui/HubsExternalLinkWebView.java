/*
 * Shows a web page in an HTML5WebView under a banner with back and share buttons, loading
 * stringToLoad when the view is created and again each time the fragment is shown after being
 * hidden. The WebViewClient keeps http and https links in the view, hands other schemes to an
 * outside activity, and shows the progress bar from page start to page finish. Showing the
 * fragment again sets clearHistoryOnLoad, so the next finished page clears the history and back
 * then closes instead of returning to an earlier link's pages. Hiding stops loading and pauses the
 * web view, and onResume resumes it only while the fragment is visible.
 */
package com.evrelio.nswcaravan.hubs.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.helper.HTML5WebView;

/**
 * In-app browser for links followed from an article. The reader sets stringToLoad, then adds this
 * fragment to R.id.baseView with the back-stack name "ext_article_view", or shows it again.
 */
public class HubsExternalLinkWebView extends Fragment {

	public String stringToLoad;

	private HTML5WebView webView;
	private ProgressBar progress;
	/**
	 * Set only when the fragment is shown again, and reset by the first page that finishes after
	 * that.
	 */
	private boolean clearHistoryOnLoad = false;

	public HubsExternalLinkWebView() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.hubs_external_link, container, false);
		webView = (HTML5WebView) v.findViewById(R.id.ext_webview);
		progress = (ProgressBar) v.findViewById(R.id.ext_progress);
		Button back = (Button) v.findViewById(R.id.ext_back);
		Button share = (Button) v.findViewById(R.id.ext_share);

		// Profile colours; a missing or unparseable value keeps the layout's colour.
		PreviewApp appInfo = PreviewApp.getInstance();
		try {
			v.findViewById(R.id.ext_banner).setBackgroundColor(Color.parseColor(appInfo.getEWBannerCol()));
		} catch (Exception e) {
		}
		try {
			int txtCol = Color.parseColor(appInfo.getEWTxtCol());
			back.setTextColor(txtCol);
			share.setTextColor(txtCol);
		} catch (Exception e) {
		}
		try {
			v.findViewById(R.id.ext_divider).setBackgroundColor(Color.parseColor(appInfo.getEWDivCol()));
		} catch (Exception e) {
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					return false;
				}
				// tel:, mailto:, market: and the like go to the app that handles them.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				// Returns true even when no app handles the scheme, so the WebView never tries to
				// load it.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				// A link opened after the fragment was shown again starts a fresh history.
				if (clearHistoryOnLoad) {
					clearHistoryOnLoad = false;
					view.clearHistory();
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back steps through the page history first and pops the fragment only from the
				// first page.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					close();
				}
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				share();
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		load();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Before onCreateView, webView is null; the load in onViewCreated covers that case.
		if (webView == null) {
			return;
		}
		if (hidden) {
			webView.stopLoading();
			webView.onPause();
		} else {
			webView.onResume();
			clearHistoryOnLoad = true;
			load();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment still gets onResume with its activity, so its web view stays paused,
		// as onHiddenChanged left it.
		if (webView != null && !isHidden()) {
			webView.onResume();
		}
	}

	private void load() {
		// A null or empty stringToLoad leaves the current page as it is.
		if (webView != null && stringToLoad != null && !stringToLoad.contentEquals("")) {
			webView.loadUrl(stringToLoad);
		}
	}

	private void close() {
		FragmentManager manager = getFragmentManager();
		if (manager != null) {
			// Inclusive pops the "ext_article_view" entry itself and any entries above it; if no
			// entry has that name, nothing is popped.
			manager.popBackStack("ext_article_view", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private void share() {
		String link = webView.getUrl();
		// Before any page has loaded, getUrl can return null, and a blank page returns
		// "about:blank"; in both cases the requested link is shared instead.
		if (link == null || link.contentEquals("about:blank")) {
			link = stringToLoad;
		}
		if (link == null) {
			return;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, link);
		try {
			// If no activity can handle the chooser, the exception is dropped and nothing is
			// shared.
			startActivity(Intent.createChooser(sendIntent, "Share link with"));
		} catch (ActivityNotFoundException e) {
		}
	}
}
