/*
 * Downloads a new app package from the CLIENT_URL intent extra and shows its progress. If the
 * package's name and signatures match the running app, it hands the file to the system installer.
 * onCreate reads the extras, lists the numbered tips and starts ClientDownLoadTask. That task
 * writes the response body to softwarePath on a background thread, and its onPostExecute calls
 * either the success or the failure handler on the UI thread. The cancel button and the back key
 * both open a confirmation dialog; confirming sets the failure result, cancels the task and
 * finishes.
 */
package com.cybetia.card.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cybetia.card.R;
import com.cybetia.card.service.BusinessService;
import com.cybetia.card.util.BusinessStatic;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

public class ClientUpdateActivity extends BusinessActivity {
	/**
	 * Read from the UPDATE_MUST extra; it only selects which warning text the cancel dialog shows.
	 */
	private boolean mustUpdateClient;
	/**
	 * Set in onCreate before the task starts; the task writes the package here and the signature
	 * check reads it back.
	 */
	private String softwarePath;
	
	private ProgressBar progressBar;
	private ClientDownLoadTask task;
	
	class ClientDownLoadTask extends AsyncTask<String,Integer,Long>{
		private ClientDownLoadHttpService service = new ClientDownLoadHttpService();
		
		@Override
		protected Long doInBackground(String... urls) {
			HttpURLConnection hc = service.download(urls[0]);
			if(hc != null){
				int n = -1;
				InputStream update_is = null;
				BufferedInputStream update_bis = null;
				FileOutputStream update_os = null;
				BufferedOutputStream update_bos = null;
				try{
					int response = hc.getResponseCode();
					if (response == HttpURLConnection.HTTP_OK){
						//读取文件流存入文件中
						long total = hc.getContentLength();
						// A zero content length counts as a failure before any file is touched.
						if(total == 0){
							return null;
						}
						update_is = hc.getInputStream();
						update_bis = new BufferedInputStream(update_is,2048);
						File apkFile = new File(softwarePath);
						// The old file is deleted and recreated so that the append-mode stream
						// below starts from an empty file.
						if(apkFile.exists()){
							apkFile.delete();
						}
						apkFile.createNewFile();
						update_os = new FileOutputStream(apkFile,true);
						long size = 0;
						update_bos = new BufferedOutputStream(update_os,2048);
						byte[] bytes = new byte[2048];
						while ((n = update_bis.read(bytes)) != -1) {
							size += n;
							update_bos.write(bytes, 0, n);
							update_bos.flush();
							// Progress percentage example: 512000 of 1024000 bytes gives
							// (int)(0.5*100) = 50.
							publishProgress((int)(size/(float)total*100));
						}
						// The declared total is returned, not the count of bytes actually read.
						return total;
					}
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					// The buffered wrappers and the underlying streams are each closed if they
					// were opened; an error while closing is only logged.
					try{
						if(update_bis != null){
							update_bis.close();
						}
						if(update_is != null){
							update_is.close();
						}
						if(update_bos != null){
							update_bos.close();
						}
						if(update_os != null){
							update_os.close();
						}
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				// Reached when the response code is not HTTP_OK or an IOException was caught.
				return null;
			}
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
	         super.onProgressUpdate(progress);
	         progressBar.setProgress(progress[0]);
	     }
		
		protected void onPostExecute(Long result) {
	         super.onPostExecute(result);
	         if(result != null){
	         	downloadClientSuccess();
	         }else{
	         	downloadClientFailed();
	         }
	     }
	}
	
	class ClientDownLoadHttpService extends BusinessService{
		/**
		 * Wraps the inherited openMyConnection; an IOException is logged and turned into null,
		 * which doInBackground treats as failure.
		 */
		HttpURLConnection download(String url){
			try {
				return openMyConnection(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The package is stored under the image path, so that path is filled in first if it is
		// still null.
		if(BusinessStatic.IMAGE_PATH == null){
			BusinessStatic.IMAGE_PATH = BusinessStatic.getImagePath();
		}
		softwarePath = BusinessStatic.IMAGE_PATH+"/"+"ekabao.apk";
		this.setTitle("");
		this.setContentView(R.layout.client_download);
		
		Intent intent = this.getIntent();
		String url = intent.getStringExtra("CLIENT_URL");
		String[] tip = intent.getStringArrayExtra("CLIENT_TIP");
		if(tip != null){
			TextView tips = (TextView)this.findViewById(R.id.tips);
			// Each tip is numbered from 1 and appended to the current text, so tips {a, b} produce
			// "1.a\n2.b\n".
			for(int i=0;i<tip.length;i++){
				String st = (i+1)+"."+tip[i]+"\n";
				tips.setText(tips.getText()+st);
			}
		}
		this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				cancelHint();
			}
		});
		mustUpdateClient = intent.getBooleanExtra("UPDATE_MUST", false);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		task = new ClientDownLoadTask();
		// The task starts last, after progressBar is assigned, because onProgressUpdate writes to
		// it.
		task.execute(new String[]{url});
	}
	
	private void downloadClientFailed(){
		// This is the same result code that a cancel sets, so the caller cannot tell the two apart
		// by the code.
		this.setResult(Constant.RESULT_CODE_CLIENT_DOWNLOAD_FAILED);
		Toast.makeText(this, "新版本更新失败...", Toast.LENGTH_SHORT).show();
		this.finish();
	}
	
	private void downloadClientCanceled(){
		this.setResult(Constant.RESULT_CODE_CLIENT_DOWNLOAD_FAILED);
		task.cancel(true);
		this.finish();
	}
	
	private void downloadClientSuccess(){
		// A package that fails the signature check takes the failure path and is never offered to
		// the installer.
		if(!isSignedLikeThisApp(softwarePath)){
			downloadClientFailed();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(softwarePath)), "application/vnd.android.package-archive");
		// The installer is started for a result, but onActivityResult only prints the returned
		// data, and this activity stays open.
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Returns true only when the archive parses with at least one signature, declares this app's
	 * package name, and its signature array equals the installed one element by element in the
	 * same order. A missing installed package gives false.
	 */
	private boolean isSignedLikeThisApp(String archivePath){
		try{
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null){
				return false;
			}
			if(!getPackageName().equals(archive.packageName)){
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println(""+data);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, opens the dialog; returning true
		// consumes the event so that back does not finish the activity directly.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getRepeatCount() == 0)) {
			cancelHint();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	private void cancelHint(){
		String hint = "你确定要取消版本更新下载吗?";
		// A required update swaps in a different, stronger warning text; both variants run the
		// same cancel action.
		if(mustUpdateClient){
			hint = "确定取消更新下载吗?这样会导致程序也退出...";
		}
		CommonUtil.showChooiceDialog(this, "取消版本更新", hint, "确定", "取消", null,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadClientCanceled();
			}
		}, null);
	}

}
