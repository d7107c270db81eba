/*
 * Builds and shows the exit-game dialog, whose title, banner image and two buttons come from a
 * server-side popup config. fetchExitPopup posts the device params, stores the parsed
 * QuitGameModel in static state, then downloads the banner image to external storage and records
 * its local path. quitGame uses the cached model and fetches one first when none is cached. The
 * static quitting flag blocks a second dialog until the shown one is dismissed. Each button's func
 * value chooses between ending the app, launching an action from the config's enter JSON, or just
 * closing, and each outcome sets shared EventId attributes before the click is reported.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class QuitGame {
	public final static String exitPopupUrl = ApiProvider.BASE_URL + "game-exitPopup";
	/**
	 * The most recently shown dialog; each showQuitDialog call replaces it.
	 */
	public static ActionDialog dialog;
	/**
	 * Set when a quit flow starts and cleared only by the dialog's dismiss override, so quitGame
	 * can start again only after that dismiss.
	 */
	public static boolean quitting = false;
	/**
	 * Per-instance click timestamp; each dialog is built by a new QuitGame, so the throttle starts
	 * fresh with every dialog.
	 */
	public long lastClickTime;
	public AlWebView webView;
	/**
	 * Set only on the branch where no downloaded icon path exists and the image is loaded over the
	 * network.
	 */
	public static NetworkImageView iconView;
	/**
	 * Local file of the downloaded banner, set only after a successful save; when it is non-empty,
	 * the dialog renders it in the WebView instead of iconView.
	 */
	public static String iconPath;
	/**
	 * Config from the last completed fetch, overwritten with null when the request returns no
	 * data.
	 */
	public static QuitGameModel quitGameModel;

	public static QuitGameModel getQuitGameModel() {
		return quitGameModel;
	}

	public static String getIconPath() {
		return iconPath;
	}

	public static NetworkImageView getIconView() {
		return iconView;
	}

	/**
	 * 预先拉取退出弹框配置
	 */
	public static void preloadExitPopup() {
		// A null listener means no callback; the fetch only fills the static model and icon path
		// for a later quitGame.
		fetchExitPopup(null);
	}

	public static void quitGame(final Activity activity, final TheeOperate.OnQuitGameListener listener){
		// Repeated calls while a dialog is pending or shown are ignored.
		if(quitting){
			return;
		}

		quitting = true;

		// With no cached model the dialog is shown from the fetch callback, which runs on failure
		// too, so a failed fetch still shows the default dialog built from resource strings.
		if(QuitGame.getQuitGameModel() == null) {
			QuitGame.fetchExitPopup(new AlListener<Void>() {
				@Override
				public void onFinished(AlResult<Void> result) {
					QuitGame quitGame = new QuitGame();
					quitGame.showQuitDialog(activity, listener, QuitGame.getQuitGameModel());
				}
			});
		}else {
			new QuitGame().showQuitDialog(activity, listener, QuitGame.getQuitGameModel());
		}
	}

	/**
	 * Rejects a click within 1000 ms of the last accepted one and does not move the reference
	 * time. Example: accepted at t=0, a click at t=800 is rejected, and one at t=1200 is accepted
	 * and becomes the new reference.
	 */
	public final boolean isClickTooFast() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastClickTime < 1000) {
			return true;
		}
		lastClickTime = currentTime;
		return false;
	}

	public final void showQuitDialog(final Activity activity, final TheeOperate.OnQuitGameListener listener, final QuitGameModel gameModel) {
		// With a null model both button labels come from local resources; otherwise they come from
		// the name field of the left and right button JSON.
		final AbsDialog.Builder builder = new AbsDialog.Builder()
				.width(Res.dimen("thee_dialog_width_304"))
				.negativeButton(gameModel==null?Res.getString(Res.string("thee_ope_quit_game")):gameModel.leftButtonJson.optString("name"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EventId.EventAttribute.exitPopClickArea = Res.getString(Res.string("thee_ope_event_id_exit_pop_left_button"));
						// The anti presenter is destroyed on every left click, whichever branch
						// follows.
						OperateProvider.getInstance().getAntiPresenter().destroy();
						dialog.dismiss();
						// A null model or func "kill_process" ends the app: after 600 ms exitApp
						// runs, and then the listener gets true.
						if(gameModel == null || "kill_process".equals(gameModel.leftButtonJson.optString("func"))) {
							EventId.EventAttribute.exitPopResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									ApiMain.exitApp(activity);
									listener.onQuitGame(true);
								}
							}, 600);
						} else if("3387APP".equals(gameModel.leftButtonJson.optString("func"))) {
							EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
							OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
							protocolSupportModel.parse(gameModel.leftButtonJson.optJSONObject("enter"));
							// Before launch, actionArgs gets an extra object holding a data
							// object, and extra gets an intent_external_trace built from the
							// exit-popup source string and the button name. A JSONException is
							// printed and the launch still goes ahead.
							if (protocolSupportModel.actionArgs != null) try {
								JSONObject extra = protocolSupportModel.actionArgs.optJSONObject("extra");
								if(extra == null) {
									extra = new JSONObject();
									protocolSupportModel.actionArgs.put("extra", extra);
								}
								if(extra.optJSONObject("data") == null) {
									extra.put("data", new JSONObject());
								}
								extra.put("intent_external_trace", new FromPathBuilder().appendPair(
										Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")), "name",gameModel.leftButtonJson.optString("name")).build());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							OperateActionImpl.launchWithModel(activity, protocolSupportModel);
							listener.onQuitGame(false);
						}else {
							EventId.EventAttribute.exitPopResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
							listener.onQuitGame(false);
						}
						// Reported once per click, after the branch has updated the shared event
						// attributes.
						EventReport.reportExitDialogClick();
					}
				})
				.positiveButton(gameModel==null?Res.getString(Res.string("thee_ope_quit_more_game")):gameModel.rightButtonJson.optString("name"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EventId.EventAttribute.exitPopClickArea = Res.getString(Res.string("thee_ope_event_id_exit_pop_right_button"));
						dialog.dismiss();
						// The right button tests funcs in a different order and does not destroy
						// the anti presenter. With a null model or an unmatched func, it opens the
						// vending app home with a trace naming the more-games label.
						if(gameModel != null && "3387APP".equals(gameModel.rightButtonJson.optString("func"))){
							EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
							OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
							protocolSupportModel.parse(gameModel.rightButtonJson.optJSONObject("enter"));
							if (protocolSupportModel.actionArgs != null) try {
								JSONObject extra = protocolSupportModel.actionArgs.optJSONObject("extra");
								if(extra == null) {
									extra = new JSONObject();
									protocolSupportModel.actionArgs.put("extra", extra);
								}
								if(extra.optJSONObject("data") == null) {
									extra.put("data", new JSONObject());
								}
								extra.put("intent_external_trace", new FromPathBuilder().appendPair(
										Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")), "name",gameModel.rightButtonJson.optString("name")).build());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							OperateActionImpl.launchWithModel(activity, protocolSupportModel);
							listener.onQuitGame(false);
						} else if (gameModel != null && "kill_process".equals(gameModel.rightButtonJson.optString("func"))) {
							EventId.EventAttribute.exitPopResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									ApiMain.exitApp(activity);
									listener.onQuitGame(true);
								}
							}, 600);
						} else if (gameModel != null && "dismiss".equals(gameModel.rightButtonJson.optString("func"))) {
							EventId.EventAttribute.exitPopResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
							listener.onQuitGame(false);
						} else {
							new VendingAppAction()
									.setTraceFromResourceArgs(Res.string("thee_ope_vending_app_from_exit_pop_btn"), "name",Res.getString(Res.string("thee_ope_quit_more_game")))
									.setHome()
									.startVendingApp(activity);
							EventId.EventAttribute.exitPopResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
							listener.onQuitGame(false);
						}

						EventReport.reportExitDialogClick();
					}
				})
				.theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent"))
				.cancelable(true)
				.layout(Res.layout("thee_ope_quit_dialog"));
		// The dismiss override is the only place quitting is cleared; the close icon and both
		// buttons all end in dismiss.
		dialog = new ActionDialog(activity, builder) {
			@Override
			public void dismiss() {
				super.dismiss();
				quitting = false;
			}

			@Override
			public void setupMessage() {
				TextView tvTitle = (TextView) findViewById(Res.id("thee_ope_quit_dialog_title"));
				// Without a model the layout's own title text stays; either way the shown title is
				// copied into exitPopTitle for reporting.
				if(gameModel != null) {
					tvTitle.setText(Html.fromHtml(gameModel.title));
				}
				EventId.EventAttribute.exitPopTitle = tvTitle.getText().toString();
				// The close icon sets its own click area and result, reports, dismisses, and gives
				// the listener false.
				setClickListener(Res.id("thee_ope_quit_dialog_iv_close"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventId.EventAttribute.exitPopClickArea = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_button"));
						EventId.EventAttribute.exitPopResult = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
						EventReport.reportExitDialogClick();
						dismiss();
						listener.onQuitGame(false);
					}
				});
				webView = (AlWebView) findViewById(Res.id("thee_ope_quit_dialog_web"));
				webView.setTranslate();
				// The progress bar and native WebView are found by id inside AlWebView, so its
				// layout must contain both ids.
				View progressBar = webView.findViewById(Res.id("thee_smooth_progress_bar"));
				progressBar.setVisibility(View.GONE);
				WebView nestedScrollWebView = (WebView) webView.findViewById(Res.id("thee_native_webview"));
				if(!TextUtils.isEmpty(getIconPath())) {
					String htmlContent = buildHtmlFor(QuitGame.this, "file://"+getIconPath());
					nestedScrollWebView.loadDataWithBaseURL(null,htmlContent, null, null, null);
					nestedScrollWebView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								showExitBanner(activity);
							}
							return false;
						}
					});
				}else{
					// With no local file the WebView is hidden and imageUrl is loaded into
					// iconView; with a null model the URL is empty and both the placeholder and
					// the error image are the exit default icon.
					iconView = findViewById(Res.id("thee_ope_quit_dialog_NetIv"));
					iconView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache)
							.url(gameModel == null ? "" :gameModel.imageUrl)
							.extraHeaders("referer", "https://sdk.gamehub.example")
							.defaultImageResId(gameModel==null?Res.drawable("thee_ope_exit_default_ic"):Res.drawable("ct_account_dialog_conner_bg"))
							.errorImageResId(Res.drawable("thee_ope_exit_default_ic"))
							.into(iconView);
					iconView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showExitBanner(activity);
						}
					});
				}
			}

			@Override
			public void show() {
				super.show();
				// Exposure is reported each time the dialog is shown.
				EventReport.reportExitDialogExposure();
			}
		};
		dialog.show();
	}

	/**
	 * 构造html
	 *
	 * @param imagePath 图片地址
	 */
	public final String buildImageHtml(String imagePath) {

		// The path is HTML-escaped before it goes into the src attribute, so quotes or ampersands
		// in it keep the markup intact; margins are zeroed so the image fills the page.
		String template = "<!DOCTYPE html>\n" +
				"<html>\n" +
				"<head>\n" +
				"    <meta charset=\"UTF-8\">\n" +
				"    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
				"    <title>img</title>\n" +
				"    <style>\n" +
				"        * {\n" +
				"            margin: 0;\n" +
				"            padding: 0;\n" +
				"            box-sizing: border-box;\n" +
				"        }\n" +
				"    </style>\n" +
				"</head>\n" +
				"<body>\n" +
				"    <img src=\"" + TextUtils.htmlEncode(imagePath) + "\" style=\"width: 100%; height: 100%; display:block; object-fit: cover;\">\n" +
				"</body>\n" +
				"</html>";

		return template;
	}

	private static String buildHtmlFor(QuitGame banner, String imagePath) {
		return banner.buildImageHtml(imagePath);
	}

	public final void showExitBanner(Activity activity){
		// Uses the throttle of the QuitGame that built the dialog, so taps within 1000 ms of the
		// last accepted one do nothing.
		if(isClickTooFast())return;
		EventId.EventAttribute.vendingDownloadFrom = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
		EventId.EventAttribute.exitPopClickArea = Res.getString(Res.string("thee_ope_event_id_exit_pop_banner"));
		OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
		// With a model, the config's enter JSON is launched with a banner trace section; without
		// one, the vending app home opens instead.
		if(quitGameModel != null ) {
			protocolSupportModel.parse(quitGameModel.enterJson);
			if (protocolSupportModel.actionArgs != null) try {
				JSONObject extra = protocolSupportModel.actionArgs.optJSONObject("extra");
				if(extra == null) {
					extra = new JSONObject();
					protocolSupportModel.actionArgs.put("extra", extra);
				}
				if(extra.optJSONObject("data") == null) {
					extra.put("data", new JSONObject());
				}
				extra.put("intent_external_trace", new FromPathBuilder().appendSection(
						Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_banner"))).build());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OperateActionImpl.launchWithModel(activity, protocolSupportModel);
		}else{
			new VendingAppAction()
					.setTraceFromResource(Res.string("thee_ope_vending_app_from_exit_pop_banner"))
					.setHome()
					.startVendingApp(activity);
		}
		EventReport.reportExitDialogClick();
	}

	private static QuitGameModel setQuitGameModel(QuitGameModel model) {
		quitGameModel = model;
		// Returns the stored value so the caller can assign and test it in one expression.
		return model;
	}

	private static String setIconPath(String path) {
		iconPath = path;
		return path;
	}

	public static void fetchExitPopup(final AlListener<Void> listener) {
		// The device params form the POST body of the request to exitPopupUrl.
		ChainedMap<String, String> paramMap = OperateProvider.getInstance().getDeviceParams();
		Request.post().api(exitPopupUrl).body(paramMap).execute(QuitGameModel.class, new AlListener<QuitGameModel>() {
		@Override
		public void onFinished(AlResult<QuitGameModel> result) {
			// The static model is replaced before any branch runs, so a failed fetch clears a
			// previously cached config.
			QuitGameModel quitGameModel =  setQuitGameModel(result.data());
			if(quitGameModel != null ) {
				EventId.EventAttribute.exitPopId = QuitGame.getQuitGameModel().id;
				File parentFile = AlContext.appContext().getExternalFilesDir(null);
				if(parentFile != null ) {
					// Target is <external files dir>/exit_icon/exit.<ext>, where ext is the text
					// after the URL's last dot; for example, imageUrl ending in banner.png gives
					// exit_icon/exit.png. Each fetch with the same extension overwrites that file.
					final String path = SdkFileIO.join(SdkFileIO.join(parentFile.getAbsolutePath(), "exit_icon"),
							QuitGame.getQuitGameModel() == null ? "" :("exit." + QuitGame.getQuitGameModel().imageUrl.substring(QuitGame.getQuitGameModel().imageUrl.lastIndexOf(".")+1)));
					if (!TextUtils.isEmpty(path)) {
						downloadImage(path, QuitGame.getQuitGameModel().imageUrl, new AlListener<Void>() {
							@Override
							public void onFinished(AlResult<Void> result) {
								// iconPath changes only on a successful save, so a failed download
								// keeps any earlier path.
								if (result.success()) {
									setIconPath(path);
								}

								if (listener != null) {
									listener.onFinished(result);
								}

							}
						});
					} else {
						if (listener != null) {
							listener.onFinished(null);
						}
					}
				}else {
					if (listener != null) {
						listener.onFinished(null);
					}
				}
			}else{
				// Each branch without a download still calls the listener, here with null, so a
				// waiting quitGame goes on to show its dialog; callbacks must allow a null result.
				if(listener != null) {
					listener.onFinished(null);
				}
			}
		}

	});
	}

	/**
	 * touchIfNeed must succeed before anything is written. All bytes are then written and OK is
	 * reported; an exception while writing reports BAD, and so does a failed touch when a listener
	 * is given.
	 */
	public static void saveFile(String path, byte[] data, AlListener<Void> listener) {
		File sourceFile = new File(path);
		if(SdkFileIO.touchIfNeed(sourceFile)) {
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(sourceFile);
				stream.write(data, 0, data.length);
				stream.flush();
				stream.close();
				listener.onFinished(AlResult.OK);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onFinished(AlResult.BAD);
			}
		}else if(listener != null) {
			listener.onFinished(AlResult.BAD);
		}
	}

	public static void downloadImage(final String path, String url, final AlListener<Void> listener) {
		// A GET with a referer header; a response with no data reports BAD, otherwise its body
		// bytes are passed to saveFile.
		Request.get().api(url).header("referer", "https://sdk.gamehub.example").execute(new AlListener<Response>() {
			@Override
			public void onFinished(AlResult<Response> result) {
				if (result.data() != null) {
					saveFile(path, result.data().data(), listener);
				}else{
					listener.onFinished(AlResult.BAD);
				}
			}
		});
	}

	//退出游戏弹框Model
	public static class QuitGameModel implements ResponseModel {
		public String id;
		public String title;
		public String imageUrl;
		public JSONObject enterJson;
		public JSONObject leftButtonJson;
		public JSONObject rightButtonJson;
		@Override
		public boolean isSuccess(int code, JSONObject object) {
			// Accepts a response only when its code is 0 and its result is non-empty, as checked
			// by JSONLint.
			return new JSONLint().same(0, "code").notEmpty("result").on(object);
		}

		@Override
		public void parse(JSONObject object) {
			// Missing string keys become empty strings and missing objects become null; the image
			// key fills imageUrl, and left_button and right_button fill the button JSON.
			id = object.optString("id");
			title = object.optString("title");
			imageUrl = object.optString("image");
			enterJson = object.optJSONObject("enter");
			leftButtonJson = object.optJSONObject("left_button");
			rightButtonJson = object.optJSONObject("right_button");
		}
	}
}
