package com.calrolin.blogo.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calrolin.blogo.NavigationManager;

import it.blogo.blogo.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Full-screen ad that downloads the markup at the "adv_url" argument into a WebView. The close
 * button dismisses it through NavigationManager.
 */
public class AdvInterstitialFragment extends Fragment {

	private ImageButton closeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// main view
		View root = inflater.inflate(R.layout.fragment_adv_interstitial, container, false);

		// STEP 1 : Blocks touch events
		View background = root.findViewById(R.id.adv_background);
		// Consuming every touch keeps taps from reaching the views under the overlay.
		background.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// STEP 2 : setta il pulsante di chiusura
		closeButton =(ImageButton) root.findViewById(R.id.adv_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NavigationManager.getInstance().dismissIntestitialAdv();
			}
		});

		// ritorna la root view
		return root;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onStart() {
		super.onStart();

		// URL da caricare
		String url = this.getArguments().getString("adv_url");

		// ricava la web view
		WebView advWebView = (WebView) getView().findViewById(R.id.adv_webview);

		// javascript
		advWebView.getSettings().setJavaScriptEnabled(true);
		// network images
		advWebView.getSettings().setBlockNetworkImage(false);
		advWebView.getSettings().setBlockNetworkLoads(false);
		// zoom
		advWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		advWebView.setPadding(0, 0, 0, 0);
		advWebView.setInitialScale(getScale());
		// encoding
		advWebView.getSettings().setDefaultTextEncodingName("utf-8");

		// the page reports its height, and checkViewSize shows the ad or dismisses it
		advWebView.addJavascriptInterface(new JavaScriptInterface(), "AdvInterface");
		advWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				view.loadUrl("javascript:AdvInterface.checkViewSize(document.body.scrollHeight)");
			}
		});

		// avvia scaricare
		BannerDownloadTask bannerDownloadTask = new BannerDownloadTask(url, advWebView);
		bannerDownloadTask.execute();
	}

	/*
	 * Animazioni
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = null;
		if(enter) animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		else animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		return animation;
	}

	// get the scale of the screen
	private int getScale(){
		Display display = ((android.view.WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		Double val = Double.valueOf(width)/Double.valueOf(320);
		val = val * 100d;
		return val.intValue();
	}

	// AsyncTask that download the banner
	private class BannerDownloadTask extends AsyncTask<Void, Void, String>{

		private String url;
		private WebView targetWebView;

		public BannerDownloadTask(String _url, WebView _target){
			url = _url;
			targetWebView = _target;
		}

		@Override
		protected String doInBackground(Void... params) {

			HttpResponse response = null;
			HttpEntity entity = null;
			String responce = null;

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				response = httpclient.execute(httpGet);
				entity = response.getEntity();
				responce = EntityUtils.toString(entity);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally { httpclient.getConnectionManager().shutdown(); }

			return responce; 
		}

		@Override
		protected void onPostExecute(String result) {

			// When the download fails, result is null and the interstitial is dismissed.
			if(result != null){

				// banner vuoto (altezza 1): chiude l'interstitial
				if(result.contains("HEIGHT=1") || result.contains("HEIGHT=\"1\"") || result.contains("height=1") || result.contains("height=\"1\"")){
					NavigationManager.getInstance().dismissIntestitialAdv();
				}
				else{
					// crea la pagina html da caricare nel webview
					String bannerContentHtml  = "<style type=\"text/css\">*{margin:0 auto; background-color:#00000000; text-align:center;}</style>";

					// popola la pagina con l'html del banner e la carica
					bannerContentHtml  = bannerContentHtml + "<meta name=\"viewport\" content=\"width=device-width, target-densityDpi=medium-dpi\"/><body>";
					bannerContentHtml += result;
					bannerContentHtml += "</body>";

					// carica il banner nel webview
					targetWebView.loadDataWithBaseURL(null, bannerContentHtml, "text/html", "utf-8", null);
				}
			}
			else{
				NavigationManager.getInstance().dismissIntestitialAdv();
			}
		}
	}

	/**
	 * Classe per l'ingaggio di Javascript contenuta nel fragment dell'interstizial
	 */
	private class JavaScriptInterface{

		@JavascriptInterface
		public void checkViewSize(int size){
			if(getActivity() == null) return;
			// JavascriptInterface methods run off the main thread, so all view work is posted to
			// the main looper.
			Handler mainHandler = new Handler(getActivity().getMainLooper());
			final int finalSize = size;
			Runnable myRunnable = new Runnable() {
				@Override
				public void run(){

					// verifica se la dimenzione della view è maggiore di 1
					if(finalSize > 1){

						// ricava la web view
						WebView advWebView = (WebView) getView().findViewById(R.id.adv_webview);
						LinearLayout webViewContainer = (LinearLayout) getView().findViewById(R.id.adv_webview_container);

						// aggiunge l'item alla lista
						webViewContainer.removeAllViews();
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						webViewContainer.addView(advWebView, params);

						// fa compariore la view
						View mainContainer = getView().findViewById(R.id.adv_container);
						mainContainer.setVisibility(View.VISIBLE);    

						// inizializza il timer
						final Timer timer = new Timer();          
						// The close button appears 3000 ms after the ad is shown. The TimerTask
						// runs on the Timer's own thread, so it posts back to the main looper, and
						// cancels the Timer so that its thread ends. The catch covers
						// getActivity() returning null once the fragment is gone.
						timer.schedule(new TimerTask() {          
							@Override
							public void run() {
								timer.cancel();
								try{
									Handler mainHandler = new Handler(getActivity().getMainLooper());
									Runnable myRunnable = new Runnable() {
										@Override
										public void run(){
											closeButton.setVisibility(View.VISIBLE);
										}
									};
									mainHandler.post(myRunnable);
								}
								catch(Exception e){}
							}
						}, 3000);

					}
					else{
						NavigationManager.getInstance().dismissIntestitialAdv();
					}
				}
			};
			mainHandler.post(myRunnable);
		}
	}
}
