/*
 * Lets the page inside an HtmlFragment pick files. onShowFileChooser keeps the page's multi-file
 * callback, turns the page's accept list into MIME types on the chooser intent, and starts that
 * intent through the fragment with REQUEST_SELECT_FILE. The fragment must then pass its result to
 * onActivityResult, which answers that callback once and clears it. Only one request is pending at
 * a time, because a new request first cancels the old callback with null. The single-Uri
 * openFileChooser overloads store uploadMessage and start a fixed image picker under
 * FILE_CHOOSER_RESULT_CODE.
 */
package com.mivaria.operate.support.component.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * 文件选择 client
 */

public class FileChooseWebChromeClient extends AlWebView.BaseWebChromeClient {

    /**
     * Request code shared by onShowFileChooser and onActivityResult. A result that arrives with
     * any other code cancels the pending multi-file callback.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    private final static int FILE_CHOOSER_RESULT_CODE = 2;

    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser. It is non-null only between that call and the next
     * onActivityResult or a failed launch.
     */
    private ValueCallback<Uri[]> uploadMessageArray;

    /**
     * The pickers are launched from the fragment, so their results come back to the fragment's
     * onActivityResult rather than to the activity's.
     */
    private final HtmlFragment htmlFragment;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    private boolean tryMiuiFileChooser(Intent i) {
        try {
            i.setPackage("com.android.fileexplorer");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            htmlFragment.startActivityForResult(i, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                if (uploadMessageArray != null) {
                    // Only the single URI from getData is checked; parseResult then builds the
                    // array handed to the page.
                    Uri uri = intent.getData();
                    // The content type comes from the resolver, not from the file name. An unknown
                    // type (null), or no URI at all, is rejected like a non-media one.
                    String type = uri == null ? null : AlContext.appContext().getContentResolver().getType(uri);
                    // For example, a picked URI that resolves to image/png or video/mp4 is passed
                    // on, while application/pdf makes the page receive null, as if the pick were
                    // cancelled.
                    if(type != null && (type.startsWith("image/") || type.startsWith("video/"))){
                        uploadMessageArray.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
                    } else {
                        uploadMessageArray.onReceiveValue(null);
                    }
                }
            } else if (uploadMessageArray != null) {
                uploadMessageArray.onReceiveValue(null);
            }
        } else if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
        }
        // Cleared in every branch, so a callback that has been answered is not kept for a later
        // result.
        uploadMessageArray = null;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A chooser still open from an earlier call is answered with null before the new callback
        // replaces it.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes(); // 文件过滤
        try {
            // createIntent gives the base intent; the setType calls below replace its type.
            Intent intent = fileChooserParams.createIntent();
            Set<String> formatSet = new HashSet<>();
            if (acceptTypes.length > 0) { // 多种文件类型合并
                for (String type : acceptTypes) {
                    switch (type) {
                        case ".jpg":
                        case ".jpeg":
                            formatSet.add("image/jpeg");
                            break;
                        case ".png":
                            formatSet.add("image/png");
                            break;
                        case "image/*":
                            intent.setType("image/*");
                            break;
                        case ".mp4":
                            formatSet.add("video/mp4");
                            break;
                        case ".avi":
                            formatSet.add("video/x-msvideo");
                            break;
                        case ".flv":
                            formatSet.add("video/x-flv");
                            break;
                        case ".asf":
                            formatSet.add("video/x-ms-asf");
                            break;
                        case ".mov":
                            formatSet.add("video/quicktime");
                            break;
                        case ".mpeg":
                        case ".mpg":
                            formatSet.add("video/mpeg");
                            break;
                        case ".wav":
                            formatSet.add("audio/x-wav");
                            intent.setType("video/*");
                            break;
                        case ".wmv":
                            formatSet.add("video/x-ms-wmv");
                            break;
                        case ".3gp":
                            formatSet.add("video/3gpp");
                            break;
                        case ".m4v":
                            formatSet.add("video/x-m4v");
                            break;
                        case ".mkv":
                            formatSet.add("video/x-matroska");
                            break;
                        case ".rm":
                        case ".rmvb":
                            formatSet.add("application/vnd.rn-realmedia");
                            intent.setType("video/*");
                            break;
                        case "video/*":
                            intent.setType("video/*");
                            break;
                        default:
                            formatSet.add(type);
                            break;
                    }
                }

                String[] formatArray = formatSet.toArray(new String[0]);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, formatArray.length > 0 ? formatArray : acceptTypes);
                // 按第一个类型决定选择器
                if (formatArray.length > 0) {
                    // formatArray[0] is the first element in HashSet iteration order, not
                    // necessarily the first accept entry. With ".mp4" and ".png" both given,
                    // either one can decide the type. An element containing neither "image" nor
                    // "video" keeps whatever type was set before.
                    if (formatArray[0].contains("image")) {
                        intent.setType("image/*");  //跳出图片选择
                    } else if (formatArray[0].contains("video")) {
                        intent.setType("video/*");
                    }
                }
            } else {
                //默认选择图片
                intent.setType("image/*");
            }

            // Returning true tells WebView that this client will answer the callback later, in
            // onActivityResult.
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // No app handles the intent, so the callback is forgotten without onReceiveValue.
            // Returning false tells WebView that this client will not invoke it.
            uploadMessageArray = null;
            ActivityExt.toast(Res.string("thee_webview_show_file_chooser_failed"));
            return false;
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // Replaces any earlier single-file callback. The picker always asks for images, whatever
        // acceptType and capture hold.
        uploadMessage = uploadFile;
        Intent mpIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mpIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mpIntent.setType("image/*"); // 固定 image 类型
        htmlFragment.startActivityForResult(Intent.createChooser(mpIntent, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Same as the three-argument overload but without the accept type, and with a different
     * chooser title.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        uploadMessage = uploadFile;
        Intent mpIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mpIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mpIntent.setType("image/*"); // 固定 image 类型
        htmlFragment.startActivityForResult(Intent.createChooser(mpIntent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }
}
