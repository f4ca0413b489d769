/*
 * Plays a YouTube video by loading its embed URL into a WebView built in code. The activity's
 * pause, resume and destroy are passed on to that WebView.
 */
package app.velrovel;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays the YouTube video whose id is the extra "video_id", in a WebView on the video's embed
 * page.
 */
public class YouTubePlayerActivity extends Activity {

	public static final String EMBED_URL = "https://www.youtube.com/embed/";

	private WebView m_webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoId = getIntent().getStringExtra("video_id");

		m_webView = new WebView(this);
		// The embed page's player runs on JavaScript, so it would not start with it turned off.
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebChromeClient(new WebChromeClient());
		// With a WebViewClient set, pages that the embed opens load in this WebView instead of an
		// outside browser.
		m_webView.setWebViewClient(new WebViewClient());
		setContentView(m_webView);

		m_webView.loadUrl(EMBED_URL + videoId + "?autoplay=1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_webView.onResume();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy, once the activity no longer shows it.
		m_webView.destroy();
		super.onDestroy();
	}
}
