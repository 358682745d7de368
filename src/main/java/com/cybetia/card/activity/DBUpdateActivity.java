/*
 * Downloads a catalogue database from the DB_URL extra into a part file under Constant.DB_PATH
 * and, only when the download is complete, renames it to ekabao.db. On success the new content
 * version and the current struct version go into the "userconfig" preferences and a success result
 * is set. A failure sets result 1000 and shows a toast; a cancel sets 1005. The cancel button and
 * the back key both go through a confirmation dialog before the task is cancelled.
 */
package com.cybetia.card.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.cybetia.card.R;
import com.cybetia.card.service.BusinessService;
import com.cybetia.card.util.CommonUtil;
import com.cybetia.card.util.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DBUpdateActivity extends BusinessActivity {
	private ProgressBar progressBar;
	private DBDownLoadTask task;
	/**
	 * Comes from the DB_New_Version extra, falling back to the stored dbversion and then to
	 * Constant.DB_CONTENT_VERSION. Without the extra, a successful download rewrites the version
	 * that is already stored.
	 */
	private int newDBVersion;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setTitle("");
		this.setContentView(R.layout.db_download);
		
		Intent intent = this.getIntent();
		String url = intent.getStringExtra("DB_URL");
		newDBVersion = intent.getIntExtra("DB_New_Version",
				getSharedPreferences("userconfig",MODE_PRIVATE).getInt("dbversion", Constant.DB_CONTENT_VERSION));
		this.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				cancelHint();
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		task = new DBDownLoadTask();
		// The task starts after progressBar is assigned, because progress updates write to it.
		task.execute(new String[]{url});
	}
	
	private void downloadDBFailed(){
		this.setResult(1000);
		CommonUtil.toast(this, "卡包数据更新失败...");
		this.finish();
	}
	
	private void downloadDBCanceled(){
		this.setResult(1005);
		// cancel(true) marks the task as cancelled; the read loop checks isCancelled before each
		// chunk and discards the part file.
		task.cancel(true);
		this.finish();
	}
	
	private void downloadDBSuccess(){
		SharedPreferences sp = getSharedPreferences("userconfig",MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The preferences are written only after the rename succeeded, so the stored version
		// follows the file on disk; commit writes synchronously before finish.
		editor.putInt("dbversion", newDBVersion);
		editor.putInt("structversion", Constant.DB_STRUCT_VERSION);
		editor.commit();
		this.setResult(Constant.RESULT_CODE_DB_DOWNLOAD_SUCCESS);
		this.finish();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			cancelHint();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	private void cancelHint(){
		String hint = "你要取消卡包的更新下载吗?";
		CommonUtil.showChooiceDialog(this, "取消更新", hint, "确定", "取消", null,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadDBCanceled();
			}
		}, null);
	}
	
	class DBDownLoadTask extends AsyncTask<String,Integer,Long>{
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
						if(total == 0){
							return null;
						}
						update_is = hc.getInputStream();
						update_bis = new BufferedInputStream(update_is,2048);
						// Written beside the catalogue, which it replaces only once whole: a failed,
						// cancelled or short download leaves the catalogue as it was.
						File partFile = new File(Constant.DB_PATH+"ekabao.db.part");
						if(partFile.exists()){
							partFile.delete();
						}
						partFile.createNewFile();
						update_os = new FileOutputStream(partFile,true);
						long size = 0;
						update_bos = new BufferedOutputStream(update_os,2048);
						byte[] bytes = new byte[2048];
						// The cancellation check comes before each read, so a cancel stops the
						// copy at the next 2048-byte chunk boundary.
						while (!isCancelled() && (n = update_bis.read(bytes)) != -1) {
							size += n;
							update_bos.write(bytes, 0, n);
							update_bos.flush();
							publishProgress((int)(size/(float)total*100));
						}
						// Any of the three conditions discards the part file: a cancel, a short
						// body (800 of 1000 declared bytes read) or a failed rename.
						if(isCancelled() || size < total || !partFile.renameTo(new File(Constant.DB_PATH+"ekabao.db"))){
							partFile.delete();
							return null;
						}
						// As in the client download, the declared length is returned and used only
						// as a non-null success marker.
						return total;
					}
				}catch(IOException e){
					// download failed; report it as a null result
				}finally{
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
				// Reached for a non-HTTP_OK response or a caught IOException, both reported as
				// failure.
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
	        	 downloadDBSuccess();
	         }else{
	        	 downloadDBFailed();
	         }
	     }
	}
	
	class ClientDownLoadHttpService extends BusinessService{
		/**
		 * Same wrapper as in the client update: an IOException is logged and turned into null,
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

}
