/*
 * Shows the doctor's points summary: platform points, level text and image, and business points.
 * getdata calls "SetupManagementServices/GetScoreManager" on a worker thread, packs the values
 * into a Bundle for handler and also stores several in fields. The rows open SetjifenlaiyuanAct,
 * SetjifendengjiAct or SetjifenbankAct, and the rules link opens a ShowPopupWindow. Click handlers
 * read the fields directly, so before a successful response they pass null values.
 */
package com.hk515.doctor.set;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.PropertiesManage;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import org.json.JSONObject;

public class SetjifenAct extends BaseActivity{

	private ImageView image_dengji;//等级图片
	private ImageView image_shangye;//商业图片
	private ImageView image_pinttai;//平台图片
	private View view_dengji;
	private View view_jifen;
	private View view_shangye;
	private TextView txt_pingtai;
	/**
	 * Face through BusinessDirections are written by getdata on the worker thread and stay null
	 * until a successful response.
	 */
	private String Face;//头像
	private String ScoreSum;//平台积分总数
	private String ScoreLevel;//平台积分等级
	private String LevelDcr;//平台积分等级描述
	private String Directions;//平台积分规则说明
	private String BusinessDirections;//商业积分规则说明
	/**
	 * A new ShowPopupWindow is created on each tap of the rules link.
	 */
	private ShowPopupWindow menuWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_jifen);
		
		initView();
	}
	public void initView(){
		setText(R.id.btn_back,"返回");
		setText(R.id.topMenuTitle,"积分管理");
		setnotsee(R.id.btnTopMore);
		setClickBackListener(R.id.btn_back);
		initBottomHomeButtonClickListener();
		setBackgroundDrawable(R.id.btnSet, R.drawable.sz0);
		// getdata runs on a worker thread, started before the views below are looked up. Its message
		// is only queued on the main looper, so handleMessage runs after initView has assigned image_dengji.
		new Thread() {
			public void run() {
				getdata();
			}
		}.start();
		view_jifen=findViewById(R.id.table_reone);
		view_dengji=findViewById(R.id.table_retwo);
		view_shangye=findViewById(R.id.table_rethree);
		txt_pingtai=(TextView)findViewById(R.id.jifin_pintai);
		// Paint.setFlags replaces the paint's whole flag set with the underline flag alone.
		txt_pingtai.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		image_dengji=(ImageView)findViewById(R.id.jifen_imagetwo);
		/**平台积分来源跳转*/
		view_jifen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_jifen=new Intent(SetjifenAct.this,SetjifenlaiyuanAct.class);
				// Both point-source rows open SetjifenlaiyuanAct and differ only in the "where"
				// extra: "jifen" or "shangye".
				intent_jifen.putExtra("where", "jifen");
				startActivity(intent_jifen);
			}
		});
		/**商业积分来源跳转*/
		view_shangye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_shangye=new Intent(SetjifenAct.this,SetjifenlaiyuanAct.class);
				intent_shangye.putExtra("where", "shangye");
				startActivity(intent_shangye);
			}
		});
		/**平台积分等级跳转*/
		view_dengji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_dengji=new Intent(SetjifenAct.this,SetjifendengjiAct.class);
				// These fields are still null if the row is tapped before the response has been
				// handled.
				intent_dengji.putExtra("Face", Face);
				intent_dengji.putExtra("LevelDcr", LevelDcr);
				intent_dengji.putExtra("ScoreSum", ScoreSum);
				startActivity(intent_dengji);
			}
		});
		/**平台积分说明*/
		txt_pingtai.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//实例化ShowPopupWindow
				menuWindow = new ShowPopupWindow(SetjifenAct.this,"平台积分规则说明",Directions);
				//显示窗口
				//设置Popup window的起点
				menuWindow.showAtLocation(txt_pingtai, Gravity.CENTER_VERTICAL, 0, 0); //设置layout在PopupWindow中显示的位置
			}
		});
		/**医生银行跳转*/
		setClickGoTo(R.id.btn_yinhang, SetjifenbankAct.class);
	}

	
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
				Bundle bd = msg.getData();
				// arg1 is 0 on a fresh obtained message, so only getdata's failure paths set 401.
				// On success the texts come from the Bundle, but the level image uses the
				// ScoreLevel field: "2" gives jifen2, "1" gives jifen1, and anything else,
				// including null, gives jifen3.
				if(msg.arg1==401){MessShow("获取失败，请检测你的网络！");}
				else {
					//获取积分总数
					setText(R.id.jifen_one, bd.getString("ScoreSum"));
					//积分等级描述 
					setText(R.id.ttextone, bd.getString("LevelDcr"));
					//商业积分
					setText(R.id.jifen_two, bd.getString("BusinessSunScore"));
					//根据等级数判断等级图片			
					if ("2".equals(ScoreLevel)) {// 中级
						image_dengji.setImageResource(R.drawable.jifen2);
					} else if ("1".equals(ScoreLevel)) {
						image_dengji.setImageResource(R.drawable.jifen1);
					} else {// 高级
						image_dengji.setImageResource(R.drawable.jifen3);
					}
				}
		}
		
	};
	
	/**获取数据方法*/
	public void getdata() {
		PropertiesManage pm=new PropertiesManage();
		pm.GetUser();
		Bundle data=new Bundle();
		// Obtained from handler, so sendToTarget delivers the message to that handler.
		Message msg=handler.obtainMessage();
		// rest方式，通常查询放在URL中进行
		HKRestClient client = new HKRestClient();	
		try {
			String str = client.getString("SetupManagementServices/GetScoreManager");
			if (str != null) {				
				JSONObject jObject = new JSONObject(str);
				boolean isSuccess = jObject.getBoolean("IsSuccess");
				if (isSuccess) {
					// getString throws for a missing key, and the catch then sets 401. The keys
					// are all read into the Bundle before any field is assigned, so the fields
					// change only when every key is present.
					JSONObject returnData = jObject.getJSONObject("ReturnData");
					Log.i("jsonArray----", "------"+ returnData.toString());
					//获取医生头像
					data.putString("Face", returnData.getString("Face"));
					//获取商业积分
					data.putString("BusinessSunScore", returnData.getString("BusinessSunScore"));
					//平台积分总数
					data.putString("ScoreSum", returnData.getString("ScoreSum"));
					//平台积分等级
					data.putString("ScoreLevel", returnData.getString("ScoreLevel"));
					//平台积分等级描述
					data.putString("LevelDcr",returnData.getString("LevelDcr"));
					//平台积分规则说明
					data.putString("Directions", returnData.getString("Directions"));
					//商业积分规则说明
					data.putString("BusinessDirections", returnData.getString("BusinessDirections"));
					ScoreLevel=returnData.getString("ScoreLevel");
					ScoreSum=returnData.getString("ScoreSum");
					LevelDcr=returnData.getString("LevelDcr");
					Face=returnData.getString("Face");
					Directions= returnData.getString("Directions");
					BusinessDirections=returnData.getString("BusinessDirections");
					// The Bundle is attached only on success. Failure paths leave the message
					// without data and rely on arg1 instead.
					msg.setData(data);
				} else {
					msg.arg1 = 401;
				}
			} else {
				msg.arg1 = 401;	//http加载失败
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.arg1 = 401;
		}
		// The message is sent on every path. A null response, IsSuccess false or an exception
		// sets 401.
		msg.sendToTarget();
	}
}
