/*
 * Shows the departments the user has subscribed to (subscribeType 2) in a pull-to-refresh list,
 * and lets each row cancel its subscription after a confirm dialog. Each network call runs on a
 * new Thread, and its result is posted back through handler or mHandler to the thread that owns
 * the views. There the shared list field is replaced, appended to or rebuilt, and an adapter is
 * bound to it. The load-more footer is shown only when the list holds at least 20 rows. The
 * outcome of a cancel is reported last, through handler_cancelSubscribe.
 */
package com.hk515.doctor.workstation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.hk515.common.ErrorLog;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterviewsSubscribeActivity extends BaseActivity implements MyListView.IXListViewListener {

    /**
     * Its mFooterView is the load-more footer, hidden or shown from the row count after every
     * load.
     */
    private MyListView lv;
    /**
     * Rows shared by every path, each a map with keys "ID" and "DepartmentsName". It is reassigned
     * by the first-page worker thread and by onRefresh, appended to by onLoadMore, and cleared and
     * refilled in place by cancelSubscribe.
     */
    private List<Map<String, String>> list;
    private MyAdapter adapter;
    /**
     * Created in initControll on the main thread; worker threads post every view and list change
     * through it.
     */
    private Handler handler;
    private View ll_progress;
    private TextView txt_tip1;
    private View ll_area;
    private Handler mHandler;
    private SimpleDateFormat format;
    /**
     * Last page requested. onLoadMore increments it before fetching, and refresh and cancel reset
     * it to 1.
     */
    private int pageIndex = 1; // 请求第一页数据
    /**
     * Created when the activity is constructed, so it is bound to that thread's looper. It reads
     * the IsSuccess and ReturnMessage keys that cancelSubscribe puts in the message Bundle, and it
     * shows the message on success and on failure alike.
     */
    private Handler handler_cancelSubscribe = new Handler() {
        // 取消订阅
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            boolean IsSuccess = bundle.getBoolean("IsSuccess");
            String ReturnMessage = bundle.getString("ReturnMessage");
            if (IsSuccess) {
                MessShow(ReturnMessage);
                // On success the tip is shown only while rows remain, by which time
                // cancelSubscribe has already refilled or emptied the list.
                if (list == null || "".equals(list) || list.size() == 0) {
                    txt_tip1.setVisibility(View.GONE);
                } else {
                    txt_tip1.setVisibility(View.VISIBLE);
                }
            } else {
                MessShow(ReturnMessage);
            }
        }
    };
    /**
     * Posted once the first page has been fetched. It closes the dialog opened by showLoading and
     * binds a new adapter only when rows came back.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            pdDialog.dismiss();
            if (list.size() == 0) {
                lv.mFooterView.hide();
                MessShow("没有数据！");
                txt_tip1.setVisibility(View.GONE);
            } else {
                txt_tip1.setVisibility(View.VISIBLE);
                ll_area.setVisibility(View.VISIBLE);

                // 19 rows hide the footer and 20 rows show it.
                if (list.size() < 20) {
                    lv.mFooterView.hide();
                } else {
                    lv.mFooterView.show();
                }
                adapter = new MyAdapter(list);
                lv.setAdapter(adapter);
                // The pull listener is registered only here and in the cancel path, both in
                // non-empty branches, so an empty first load gets no refresh callbacks.
                lv.setXListViewListener(InterviewsSubscribeActivity.this);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interviews_subscribe);
        initControll();
    }

    private void initControll() {
        setText(R.id.topMenuTitle, "订阅管理");
        setGone(R.id.btnTopMore);
        setClickBackListener(R.id.btn_back);

        lv = (MyListView) findViewById(R.id.lv);
        // Allows pulling up to load more, which arrives in onLoadMore.
        lv.setPullLoadEnable(true);
        list = new ArrayList<Map<String, String>>();
        ll_progress = findViewById(R.id.ll_progress);
        txt_tip1 = (TextView) findViewById(R.id.txt_tip1);
        ll_area = findViewById(R.id.ll_list);
        // Loading is shown with the dialog from showLoading, not with this inline view.
        ll_progress.setVisibility(View.GONE);
        handler = new Handler();
        showLoading("提示", "正在加载中！");
        // The fetch stays off the main thread. The list field is reassigned on this worker thread,
        // and the posted runnable reads it afterwards on the main thread.
        new Thread() {
            public void run() {
                super.run();
                list = getDepartments(1);
                handler.post(runnable);
            }

            ;
        }.start();
        // Created on the main thread before runnable can register the listener, so onRefresh and
        // onLoadMore always find it set.
        mHandler = new Handler();
    }

    /**
     * Fetches one page of subscribed departments and turns each ReturnData entry into an ID/name
     * map. A network error, a parse error or a missing key is logged and ends parsing, and the
     * rows read so far are returned. A false IsSuccess or an empty array gives an empty list,
     * never null. The local list hides the field of the same name.
     */
    private List<Map<String, String>> getDepartments(int pageIndex) {
        // 获取已订阅的科室
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        HKRestClient client = new HKRestClient();
        String Url = "MicroInterviewServices/GetSubscribeorNoSubscribeDepartmentsDictionary?subscribeType=" + 2 + "&pageIndex=" + pageIndex;
        try {
            boolean IsSuccess = false;
            String str = client.getString(Url);
            JSONObject jObject = new JSONObject(str);
            if (!(jObject == null || "".equals(jObject))) {
                // IsSuccess stays false unless the response says true. getBoolean throws if the
                // key is missing, which the catch below handles.
                IsSuccess = jObject.getBoolean("IsSuccess");
            }
            if (IsSuccess) {
                JSONArray array = jObject.getJSONArray("ReturnData");
                int arrayLength = array.length();
                if (arrayLength > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("ID", obj.getString("ID"));
                        map.put("DepartmentsName", obj.getString("DepartmentsName"));
                        list.add(map);
                    }
                    return list;
                }
            }
        } catch (Exception e) {
            ErrorLog.W("Activity", e);
        }
        return list;
    }

    /**
     * Runs on the worker thread started from the confirm dialog. The failure text stays the reply
     * unless the server sends a non-empty ReturnMessage. On success the server's ReturnData is
     * taken as the first page of the remaining subscriptions and replaces the rows in place.
     */
    private void cancelSubscribe(String departmentId) {
        // 取消订阅
        boolean IsSuccess = false;
        String ReturnMessage = "操作失败！";
        HKRestClient client = new HKRestClient();
        String Url = "MicroInterviewServices/RemoveSubscriptionByDepartmentId?departmentId=" + departmentId + "&pageIndex=" + 1;
        try {
            String str = client.getString(Url);
            JSONObject jObject = new JSONObject(str);
            if (!(jObject == null || "".equals(jObject))) {
                IsSuccess = jObject.getBoolean("IsSuccess");
                String rm = jObject.getString("ReturnMessage");
                if (!(rm == null || "".equals(rm))) {
                    ReturnMessage = rm;
                }
                if (IsSuccess) {
                    // Declared final so that the runnable posted below can capture it.
                    final JSONArray array = jObject.getJSONArray("ReturnData");
                    // This runs on a worker thread, so the list and the views are changed on the
                    // main thread, before the caller's own post and the message below.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                int arrayLength = array.length();

                                if (arrayLength > 0) {
                                    if (list != null && list.size() >= 0) {
                                        // Clearing in place keeps the list object the current
                                        // adapter wraps. notifyDataSetChanged runs before the
                                        // refill, so the adapter sees the emptied list first.
                                        list.clear();
                                        adapter.notifyDataSetChanged();
                                    }
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("ID", obj.getString("ID"));
                                        map.put("DepartmentsName", obj.getString("DepartmentsName"));
                                        list.add(map);
                                    }
                                } else {
                                    if (list != null && list.size() >= 0) {
                                        list.clear();
                                        adapter.notifyDataSetChanged();
                                    }
                                    // With no subscriptions left, the tip and the list area are
                                    // hidden.
                                    txt_tip1.setVisibility(View.GONE);
                                    ll_area.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                ErrorLog.W("Activity", e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorLog.W("Activity", e);
        }
        // The result is posted whatever happened above, even after an exception, so a message is
        // always shown. It is sent from handler, so it follows the caller's own post.
        final Message msg = handler_cancelSubscribe.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsSuccess", IsSuccess);
        bundle.putString("ReturnMessage", ReturnMessage);
        msg.setData(bundle);
        handler.post(new Runnable() {
            public void run() {
                msg.sendToTarget();
            }
        });
    }

    /**
     * Nested adapter for subscription rows. Inside the activity its name hides the package-level
     * MyAdapter. It keeps the given list object itself, so in-place changes to the activity's list
     * appear after notifyDataSetChanged, while a reassigned list needs a new adapter.
     */
    private class MyAdapter extends BaseAdapter {
        private List<Map<String, String>> list;

        public MyAdapter(List<Map<String, String>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final Map<String, String> map = list.get(position);
            // A new row is inflated only when none is recycled. A recycled row reuses the
            // ViewHolder kept in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(InterviewsSubscribeActivity.this).inflate(R.layout.interviews_subscribe_item, null);
                holder.txt_area = (TextView) convertView.findViewById(R.id.txt_area);
                holder.btn_cancel = (Button) convertView.findViewById(R.id.btn_cancel);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                convertView.setTag(holder);
            }

            // A focusable button in a row would take focus and block the list's own item clicks.
            holder.btn_cancel.setFocusable(false);

            // A new listener is set on every call, so a recycled button captures this row's map
            // and not the row it showed before.
            holder.txt_area.setText(map.get("DepartmentsName"));
            // 删除订阅
            holder.btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button starts work: a worker thread cancels the
                    // subscription and then posts the view update.
                    new AlertDialog.Builder(InterviewsSubscribeActivity.this).setMessage("确定取消订阅？").setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    new Thread() {
                                        public void run() {
                                            // 取消订阅
                                            cancelSubscribe(map.get("ID"));
                                            // Queued after cancelSubscribe returns, so it runs
                                            // after that method's rebuild of the list. Here list
                                            // is this adapter's field, the same object the
                                            // activity held when this adapter was made.
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    // After a cancel, a later load-more starts again
                                                    // from page 2.
                                                    pageIndex = 1; // 删除栏目，重新取第一页数据
                                                    if (list.size() == 0) {
                                                        lv.mFooterView.hide();
                                                        MessShow("没有数据！");
                                                        txt_tip1.setVisibility(View.GONE);
                                                    } else {
                                                        txt_tip1.setVisibility(View.VISIBLE);

                                                        if (list.size() < 20) {
                                                            lv.mFooterView.hide();
                                                        } else {
                                                            lv.mFooterView.show();
                                                        }
                                                        adapter = new MyAdapter(list);
                                                        lv.setAdapter(adapter);
                                                        lv.setXListViewListener(InterviewsSubscribeActivity.this);
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's views in its tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView txt_area;
        private Button btn_cancel;
    }

    public void onRefresh() {
        // The reload runs after a fixed 2000 ms delay, on the thread of mHandler, which was
        // created in initControll. The fetch runs on a worker thread and its page goes back to
        // mHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        final List<Map<String, String>> data = getDepartments(1);
                        mHandler.post(new Runnable() {
                            public void run() {
                                // Empties the previous list object, points the field at the
                                // fetched page and wraps it in a fresh adapter, so the old adapter
                                // is no longer used.
                                list.clear();
                                list = data;
                                pageIndex = 1;
                                adapter = new MyAdapter(list);
                                lv.setAdapter(adapter);
                                onLoad(); // 刷新订阅
                            }
                        });
                    }
                }.start();
            }
        }, 2000);
    }

    /**
     * After a fixed 2000 ms delay, advances pageIndex on mHandler's thread, fetches that page on a
     * worker thread and appends it on mHandler. Starting from page 1, the first pull-up loads page
     * 2.
     */
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageIndex = pageIndex + 1;
                new Thread() {
                    public void run() {
                        // pageIndex is read here on the worker thread, after the increment above.
                        final List<Map<String, String>> tempList = getDepartments(pageIndex);
                        mHandler.post(new Runnable() {
                            public void run() {
                                // A failed or empty fetch returns an empty list, so nothing is
                                // appended and the view is unchanged.
                                list.addAll(tempList);
                                adapter.notifyDataSetChanged();
                                onLoad(); // 获取下页数据
                            }
                        });
                    }
                }.start();
            }
        }, 2000);
    }

    /**
     * Ends both the refresh state and the load-more state, stamps the refresh time and sets the
     * footer from the row count. Both onRefresh and onLoadMore finish here.
     */
    private void onLoad() {
        format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        lv.stopRefresh();
        lv.stopLoadMore();
        lv.setRefreshTime(date);
        // An empty list and a list of fewer than 20 rows both hide the footer, so only 20 or more
        // rows show it.
        if (list.size() == 0) {
            lv.mFooterView.hide();
        } else {
            if (list.size() < 20) { // 当list的size小于20时隐藏加载更多
                lv.mFooterView.hide();
            } else {
                lv.mFooterView.show();
            }
        }
    }
}
