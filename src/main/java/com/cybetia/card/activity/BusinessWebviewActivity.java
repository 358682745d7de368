/*
 * Shows the web page named by the "cloudShopURL" extra, with a progress bar and the page's title.
 * onCreate requests the progress window feature, loads the page, then sets the WebView clients
 * that update the bar and title. loadUrl first checks the network; with no connection, it offers a
 * dialog that opens the wireless settings instead. When the link's host matches cloudshop, the
 * request gets extra path segments: city code, location, a resolution level from the screen width,
 * and the login saved by the profile screen. onKeyDown makes back step through the page history
 * before closing the activity.
 */
package com.cybetia.card.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetia.card.R;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.vo.UserData;

/**
 * 通用网页访问类
 * 
 * @See BusinessWebviewActivity
 */
public class BusinessWebviewActivity extends BusinessActivity {
	// 网页Web容器
	private WebView webView;
	// 标题
	private TextView txtTitle;
	// 进展条
	private ProgressBar bar;
	// 网页访问url
	private String url;
	// 标题容器
	private TextView titleView;
	/**
	 * A URL counts as a shop link only when its host equals this value, ignoring case.
	 */
	private String cloudshop = "www.shop.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 载入布局文件
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webview);

		url = getIntent().getStringExtra("cloudShopURL");

		webView = (WebView) findViewById(R.id.webView1);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		bar = (ProgressBar) findViewById(R.id.progressBar);

		// 网页可以执行javascript语句
		webView.getSettings().setJavaScriptEnabled(true);
		// 加载url
		loadUrl();

		// 关闭容器监听事件
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 资源加载事件
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Show the progress bar while loading and hide it once loading is complete
				webView.setVisibility(View.VISIBLE);
				// The bar is shown again each time progress changes, so loading a new page brings
				// it back; it is hidden when progress reaches 100.
				if (bar.getVisibility() == View.GONE) {
					bar.setVisibility(View.VISIBLE);
				}

				bar.setProgress(progress);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				txtTitle.setText(title);
				super.onReceivedTitle(view, title);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Load errors only show a toast with the WebView's description; the page stays as
				// it is.
				CommonUtil.toast(BusinessWebviewActivity.this, "Oh no!" + description);
			}
		});
	}

	/**
	 * 加载url时候，如果包含请求类型参数,则添加上请求参数
	 */
	private void loadUrl() {
		if (CommonUtil.haveInternet(this)) {
			// 判断是否为云店的链接，如果是该链接，则添加上请求参数
			if (isCloudShopUrl(url)) {
				// 参数
				String userName = "0";
				String password = "0";
				// 访问网页时分辨率设置 1：高分辨率 2：中分辨率 3：低分辨率
				SharedPreferences sp = getSharedPreferences("userconfig", MODE_PRIVATE);
				if (UserData.getUser().isLogin()) {
					userName = sp.getString("username", "0");
					password = sp.getString("password", "0");
				}
				int resolution;
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				// Width decides the level: 320 px gives 3, 540 px gives 2, and 720 px gives 1.
				if (width < 480) {
					resolution = 3;
				} else if (width >= 480 && width < 640) {
					resolution = 2;
				} else {
					resolution = 1;
				}
				// 拼接请求参数
				String desTag = BusinessStatic.CITY_CODE + "/" + BusinessStatic.LATITUDE + "/" + BusinessStatic.LONGITUDE
						+ "/" + resolution + "/" + password + userName;
				// 新链接
				String desUrl = url + "/" + desTag;
				// 请求
				webView.loadUrl(desUrl);
			} else {
				webView.loadUrl(url);
			}
		} else {
			createNetworkSet();
		}
	}

	/**
	 * 判断链接的主机是否为云店
	 */
	private boolean isCloudShopUrl(String address) {
		// A null address, or one that parses to a null host such as a relative path, is not
		// treated as a shop link.
		if (address == null) {
			return false;
		}
		String host = Uri.parse(address).getHost();
		return host != null && host.equalsIgnoreCase(cloudshop);
	}

	/**
	 * 创建网络连设置 选择框
	 */
	private void createNetworkSet() {
		// Only the "设置" button has a listener, which opens the system wireless settings; cancel
		// just closes the dialog.
		CommonUtil.showChooiceDialog(this, "温馨提示", "抱歉无法连接到网络！是否设置网络连接？", "设置", "取消", null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous web page while there is one, and closes the activity only when
		// there is no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
