/*
 * Shows the full content of one community post. The post id and a source flag come from the
 * launching intent, and the post's JSON is fetched on a worker thread. The result goes to a
 * main-thread Handler, which dismisses the loading dialog and renders the returned HTML in a
 * WebView. Any failure is reported by setting the message's arg1 to 401, which shows a network
 * error instead of the page. Both click targets open follow-on screens carrying the same id and
 * flag, and every restart fetches again.
 */
package com.hk515.doctor.workstation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

//医院帖子详细内容
public class HoscenterAct extends BaseActivity {

	private int medicineContentId;
	private String PicPath;
	private Button btn_pinglun;
	private int WHEREFROM; //2精美图片跳转
	private WebView txt;
	private Handler mHandler;
	private int Pageindex = 1;
    final String mimeType = "text/html";
    final String encoding = "UTF-8";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hos_center);
		initView();
	}

	private View view_pinglun;
	
	private void initView() {
		Intent intent = getIntent();
		// Defaults to 1 when the extra is absent; the id is passed unchanged to both follow-on
		// screens.
		medicineContentId = intent.getIntExtra("medicineContentId", 1);
		// Only the value 2 changes behaviour: getalldata then queries the pretty-picture detail
		// endpoint instead of the assembled-content one.
		WHEREFROM = intent.getIntExtra("WHEREFROM", 1);
		
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
		
		setText(R.id.topMenuTitle, "内容详细");
		setText(R.id.btnTopMore, "评论");
		
		
		setClickBackListener(R.id.btn_back);
		
		btn_pinglun = (Button) findViewById(R.id.btnTopMore);
		view_pinglun = findViewById(R.id.re_pinglun);
		
		txt = (WebView) findViewById(R.id.hoscenter_txtcontent);
		// The dialog is dismissed by handler when the worker's message arrives, on success and on
		// failure alike.
		showLoading("提示", "正在加载中！");
		// The blocking request stays off the main thread; getalldata never touches views and only
		// posts its result back through handler.
		new Thread(new Runnable(){
			@Override
			public void run() {
					getalldata();				
			}
		}).start();
		btn_pinglun.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HoscenterAct.this,HosanswerAct.class);
				intent.putExtra("medicineContentId", medicineContentId);
				intent.putExtra("WHEREFROM", WHEREFROM);
				startActivity(intent);
			}
		});
		
		view_pinglun.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HoscenterAct.this,HospinglunAct.class);
				intent.putExtra("medicineContentId", medicineContentId);
				intent.putExtra("WHEREFROM", WHEREFROM);
				startActivity(intent);
				
			}
		});
	}	
	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread and may touch txt and the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Bundle bundle = msg.getData();
			// 如果处理出错（无返回数据或请求不成功）
			if (msg.arg1 == 401) {
				// obtainMessage hands out a message with arg1 cleared to 0, so any value other
				// than 401 means the bundle was filled with Title and Content.
				MessShow("获取失败，请检测你的网络！");
			}
			else{			
				Log.i("Title--", bundle.getString("Title")+"---");
				// The Content fragment is wrapped in a minimal HTML document whose meta tag
				// declares UTF-8, matching the encoding argument.
				txt.loadDataWithBaseURL(null, "<html><head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'></head><body>"+bundle.getString("Content")+"</body></html>", mimeType, encoding, null);	
			}
		}
	};
	
	//获取详情
	public void getalldata(){
		HKRestClient rc = new HKRestClient();
		Bundle bundle = new Bundle();		
		// The message is taken up front so every exit path, including exceptions, reaches the
		// single sendToTarget at the end.
		Message msg = handler.obtainMessage();
		try {
			String data;
			Log.i("getId--", info.getId()+"---");
			if(WHEREFROM == 2){
				// For example, id 42 with WHEREFROM 2 requests
				// GetMedicinePrettyPicDetail?medicinePrettyPicId=42.
				data = rc.getString("MedicineCommunityService/GetMedicinePrettyPicDetail?medicinePrettyPicId="+medicineContentId);
			}
			else{
				 data = rc.getString("MedicineCommunityService/GetMedicineAssembleDetail?medicineContentId="+medicineContentId); 
			}			
			
			Log.i("data--", data+"---");
			if (null != data) {
						
				JSONObject jObject = new JSONObject(data);
				// getBoolean throws when IsSuccess is missing or not a boolean; the catch below
				// then marks the message as failed.
				boolean isSuccess = jObject.getBoolean("IsSuccess");

				if (isSuccess) {
					JSONObject returnData = jObject.getJSONObject("ReturnData");
					
					// Each getString throws when its key is missing, so a reply lacking any of
					// these six fields ends as a 401 failure even though handler reads only Title
					// and Content.
					bundle.putString("MedicineContentId", returnData.getString("MedicineContentId"));
					bundle.putString("Title", returnData.getString("Title"));
					bundle.putString("CommentCount", returnData.getString("CommentCount"));
					bundle.putString("CeateDate", returnData.getString("CeateDate"));
					bundle.putString("Content", returnData.getString("Content"));
					bundle.putString("ContentPicPath", returnData.getString("ContentPicPath"));
					
					msg.setData(bundle);					
				} 
				else {
					msg.arg1 = 401;
				}
			}
			else{
				msg.arg1 = 401;
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			msg.arg1 = 401;
		}

		msg.sendToTarget();
	}
	
    /**
     * Downloads and decodes the image synchronously on the calling thread. It does nothing for a
     * null or empty path or a null URL, and it shows the addpic placeholder when decoding yields
     * no bitmap.
     */
    private void setpic(final String PicPath, final ImageView viewpic) {
		if(PicPath!=null && !PicPath.equals("")){
			Bitmap map = null;  
			String picurl;
			if((picurl=GetPucUrl(PicPath))!=null){				
			     try {  
			         URL url = new URL(picurl);  
			         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			         conn.setDoInput(true);
			         conn.connect();
			         InputStream is = conn.getInputStream();
			         map = BitmapFactory.decodeStream(is);
			         is.close(); 
			     } catch (MalformedURLException e) {  
			         e.printStackTrace();  
			     } catch (IOException e) {  
			         e.printStackTrace();  
			     } 
			     if(map!=null){
			     viewpic.setImageBitmap(map);
			     }
			     else{
			    	 viewpic.setImageResource(R.drawable.addpic);
			     }
			}			
		}
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Each return to this screen issues a fresh request, and the handler replaces the WebView
		// content with the new result.
		new Thread(new Runnable(){
			@Override
			public void run() {
					getalldata();				
			}
		}).start();
	}

}
