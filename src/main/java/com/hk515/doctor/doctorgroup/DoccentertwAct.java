/*
 * Shows a paged list of question-and-answer pairs for the user id passed in the Intent. initView
 * reads the extras and fetches page 1 on a worker thread through getdata, which calls the REST
 * endpoint and turns ReturnData into DoccentertwInfo objects with Gson. Back on the UI thread it
 * builds DoctwAdapter, registers this activity as the pull listener and creates mHandler.
 * onRefresh and onLoadMore use that handler to wait 2000 ms, fetch on a new thread and post the
 * result back. All UI changes happen on the main thread. A page with at least 6 items shows the
 * load-more footer; a shorter page hides it.
 */
package com.hk515.doctor.doctorgroup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hk515.common.AsyncImageLoader;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.entity.DoccentertwInfo;
import com.hk515.http.HKRestClient;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

//医生圈-回答列表界面
public class DoccentertwAct extends BaseActivity implements MyListView.IXListViewListener {
    private MyListView doctwlist;
    private Button btn_topright;
    private Button btn_topleft;
    private String userid;
    private SimpleDateFormat format;
    /**
     * Shared row data. The first load and every refresh replace this reference, while onLoadMore
     * appends to it. The adapter reads whichever list it was constructed with.
     */
    private ArrayList<DoccentertwInfo> list = new ArrayList<DoccentertwInfo>();
    private DoctwAdapter doctwadapter;
    /**
     * The 1-based page last requested. onRefresh resets it to 1, and onLoadMore increments it
     * before fetching.
     */
    private int pageIndex = 1;
    /**
     * Created on the main thread only after a non-empty first page. The pull listener that uses it
     * is registered at the same moment, so the callbacks never run without it.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doc_center_tw);
        initView();
    }

    /**
     * Answer total from the Intent, defaulting to 0. It is shown in the title until a load-more
     * replaces it with the loaded row count.
     */
    private int AnswerCount;

    private void initView() {
        setnotsee(R.id.btnTopMore);
        super.setClickBackListener(R.id.btn_back);
        doctwlist = (MyListView) findViewById(R.id.doccentertw_list);
        setText(R.id.topMenuTitle, "回答");
        // 获取传值过来得userid
        Intent intent = getIntent();
        userid = intent.getStringExtra("Userid");

        // Enables the load-more gesture up front; the footer itself is shown or hidden once the
        // first page arrives.
        AnswerCount = intent.getIntExtra("AnswerCount", 0);
        doctwlist.setPullLoadEnable(true);
        // The first page is fetched on a worker thread and shown on the main thread.
        new Thread() {
            public void run() {
		        // getdata blocks on the network, so it runs here rather than on the main thread.
		        // It returns an empty list rather than null on failure.
		        list = getdata(pageIndex);
		        runOnUiThread(new Runnable() {
		            public void run() {
				        // Footer choice by page size: 0 rows hides the footer and shows a message,
				        // 4 rows hides it, and 10 rows shows it.
				        if (list.size() == 0) {
				            doctwlist.mFooterView.hide();
				            MessShow("没有数据！");
				        } else if (list.size() < 6) {
				            doctwlist.mFooterView.hide();
				        } else {
				            doctwlist.mFooterView.show();
				        }
				        // With an empty first page no adapter or listener is set, so
				        // pull-to-refresh and load-more stay inert.
				        if (list.size() != 0) {
				            doctwadapter = new DoctwAdapter(DoccentertwAct.this, list);
				            doctwlist.setAdapter(doctwadapter);
				            doctwlist.setXListViewListener(DoccentertwAct.this);
				            mHandler = new Handler();
				        }
		            }
		        });
            }
        }.start();
        // Runs right after the thread starts, so the title shows AnswerCount before the list has
        // loaded.
        setText(R.id.topMenuTitle, "回答(" + AnswerCount + ")");
    }

    /**
     * Blocking fetch of one page. For example, userid "12" and page 2 request
     * "DoctorCircleServices/GetDoctorAnswerList?userId=12&pageIndex=2". The result is empty when
     * the response is null, IsSuccess is false, ReturnData is empty, or any exception is thrown.
     */
    public ArrayList<DoccentertwInfo> getdata(int PageIndex) {
        HKRestClient client = new HKRestClient();
        String url = "DoctorCircleServices/GetDoctorAnswerList?userId=" + userid + "&pageIndex=" + PageIndex;
        ArrayList<DoccentertwInfo> listdata = new ArrayList<DoccentertwInfo>();
        try {
            String data = client.getString(url);
            Log.i("data--", data + "---");
            if (data != null) {
                JSONObject jObject = new JSONObject(data);
                boolean issuccess = jObject.getBoolean("IsSuccess");
                if (issuccess) {
                    JSONArray jsonArray = jObject.getJSONArray("ReturnData");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // The array is serialized back to text so Gson can map it. The TypeToken
                        // subclass keeps the generic element type that a plain Class cannot carry.
                        String str = jsonArray.toString();
                        Type listType = new TypeToken<ArrayList<DoccentertwInfo>>() {
                        }.getType();
                        Gson gson = new Gson();
                        listdata = gson.fromJson(str, listType);
                    }
                }
            }
        } catch (Exception e) {
            // Errors, including missing JSON keys, end here, and the caller receives an empty
            // list.
            e.printStackTrace();
        }
        return listdata;
    }

    @Override
    public void onRefresh() {
        // The handler was created on the main thread, so this runnable runs there after 2000 ms; it
        // fetches on a worker thread and posts the result back.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
		                final ArrayList<DoccentertwInfo> data = getdata(1);
		                mHandler.post(new Runnable() {
		                    public void run() {
				                // Clearing empties the list object held by the previous adapter.
				                // The new adapter is then built over the freshly fetched list.
				                list.clear();
				                list = data;
				                // Resetting to 1 makes the next load-more request page 2.
				                pageIndex = 1;
				                doctwadapter = new DoctwAdapter(DoccentertwAct.this, list);
				                doctwlist.setAdapter(doctwadapter);
				                if (list.size() == 0) {
				                    doctwlist.mFooterView.hide();
				                } else if (list.size() < 6) {
				                    doctwlist.mFooterView.hide();
				                } else {
				                    doctwlist.mFooterView.show();
				                }
				                // Ends the refresh spinner and stamps the refresh time.
				                onLoad();
		                    }
		                });
                    }
                }.start();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // 两秒后执行
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Incremented on the main thread before the worker reads it, so the worker
                // requests the new page.
                pageIndex++;
                new Thread() {
                    public void run() {
		                final ArrayList<DoccentertwInfo> data = getdata(pageIndex);
		                mHandler.post(new Runnable() {
		                    public void run() {
				                // Appends to the same list object the current adapter holds, so
				                // notifyDataSetChanged is enough to show the new rows.
				                list.addAll(data);
				                doctwadapter.notifyDataSetChanged();
				                // The title now counts loaded rows rather than AnswerCount. For
				                // example, two pages of 6 rows give 回答(12).
				                setText(R.id.topMenuTitle, "回答(" + list.size() + ")");
				                // The footer depends only on this page's size. A short or empty
				                // page ends further loading regardless of the total loaded.
				                if (data.size() == 0) {
				                    doctwlist.mFooterView.hide();
				                } else if (data.size() < 6) {
				                    doctwlist.mFooterView.hide();
				                } else {
				                    doctwlist.mFooterView.show();
				                }
				                onLoad();
		                    }
		                });
                    }
                }.start();
            }
        }, 2000);
    }

    // 停止刷新和加载更多，并更新刷新时间
    private void onLoad() {
        // The pattern yields text such as "2024年03月05日  14:30".
        format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        doctwlist.stopRefresh();
        doctwlist.stopLoadMore();
        doctwlist.setRefreshTime(date);
    }

    /**
     * Renders each DoccentertwInfo as a question block above a reply block. It keeps a reference
     * to the list passed in, so getCount reflects later additions to that list.
     */
    private class DoctwAdapter extends BaseAdapter {
        private Context mcontext;
        private AsyncImageLoader asyncImageLoader;
        private ArrayList<DoccentertwInfo> listadapt;

        public DoctwAdapter(Context context, ArrayList<DoccentertwInfo> listadapter) {
            this.mcontext = context;
            asyncImageLoader = new AsyncImageLoader();
            listadapt = listadapter;
        }

        @Override
        public int getCount() {
            return listadapt.size();
        }

        @Override
        public Object getItem(int position) {
            return listadapt.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, since the items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DoccentertwInfo docactinfo = listadapt.get(position);
            // A fresh holder is built only for new views. Recycled views replace it with the one
            // stored in their tag.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(DoccentertwAct.this).inflate(R.layout.doc_center_twlist, null);
                holder.pic_tou = (ImageView) convertView.findViewById(R.id.img_pic);
                holder.txtname = (TextView) convertView.findViewById(R.id.txt_name);
                holder.txttime = (TextView) convertView.findViewById(R.id.time);
                holder.txttxt = (TextView) convertView.findViewById(R.id.txt_content);

                holder.pic_toutwo = (ImageView) convertView.findViewById(R.id.img_pictwo);
                holder.txtnametwo = (TextView) convertView.findViewById(R.id.txt_nametwo);
                holder.txttimetwo = (TextView) convertView.findViewById(R.id.timetwo);
                holder.txttxttwo = (TextView) convertView.findViewById(R.id.txt_contenttwo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                convertView.setTag(holder);
            }
            // 问题
            holder.txtname.setText(ToDBC(docactinfo.getUserName()));
            holder.txttime.setText(ToDBC(docactinfo.getQuestionCreateDate()));
            holder.txttxt.setText(ToDBC(docactinfo.getQuestionContent()));
            // 回答
            holder.txtnametwo.setText(ToDBC(docactinfo.getReplyUserName()));
            holder.txttimetwo.setText(ToDBC(docactinfo.getReplyCreateDate()));
            holder.txttxttwo.setText(ToDBC(docactinfo.getReplyContent()));

            // Sex value 1 picks the female avatar; any other value, including unset, picks the
            // male one.
            if (docactinfo.getSex() == 1) {
                holder.pic_tou.setImageResource(R.drawable.female);
            } else {
                holder.pic_tou.setImageResource(R.drawable.male);
            }

            String PicPathtwo = docactinfo.getReplyPicPath();
            // A remote avatar is requested only for a non-null, non-empty reply picture path;
            // otherwise the placeholder is shown.
            if (PicPathtwo != null && !PicPathtwo.equals("")) {
                final String imgPath = GetPucUrl(PicPathtwo);
                // 为头像组件添加tag值，异步加载完成后在后面的ImageCallback中用到
                holder.pic_toutwo.setTag(imgPath);
                // 为组件添加图片，同时调用实现ImageCallback
                Drawable drawable = asyncImageLoader.loadDrawable(mcontext, imgPath, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        // The lookup goes by tag, so a loaded image is applied only to a view
                        // still tagged with this URL. If the row was recycled for another item,
                        // the lookup finds nothing and the image is dropped.
                        ImageView iv_imageView = (ImageView) doctwlist.findViewWithTag(imageUrl);
                        if (iv_imageView != null) {
                            iv_imageView.setImageDrawable(imageDrawable);
                        }
                    }
                });
                // Null means the image is not available yet. The placeholder stays until the
                // callback supplies it.
                if (drawable == null) {
                    holder.pic_toutwo.setImageResource(R.drawable.defaultt);
                } else {
                    // 更新Item里的头像
                    holder.pic_toutwo.setImageDrawable(drawable);
                }
            } else {
                holder.pic_toutwo.setImageResource(R.drawable.defaultt);
            }
            return convertView;
        }
    }

    /**
     * Caches one row's views: the first four fields hold the question side, and the "two" fields
     * hold the reply side.
     */
    static class ViewHolder {
        ImageView pic_tou;
        TextView txtname;
        TextView txttime;
        TextView txttxt;

        ImageView pic_toutwo;
        TextView txtnametwo;
        TextView txttimetwo;
        TextView txttxttwo;
    }
}
