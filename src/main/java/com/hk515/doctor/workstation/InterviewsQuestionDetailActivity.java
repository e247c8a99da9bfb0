/*
 * Shows the questions asked under one micro-interview, whose id comes in the launching intent, as
 * a pull-to-refresh list that loads page by page. Each fetch runs getInterviewsQuestion on a
 * worker thread and posts a runnable to the main thread. That runnable sets the title count, the
 * footer, the adapter and the list listener. onRestart reloads page 1 from scratch. onRefresh and
 * onLoadMore wait 2000 ms, fetch on a worker, then replace or extend the list, and onLoad stops
 * the list's indicators. The fields list, returnCount and pageIndex are shared: workers write list
 * and returnCount, and the main thread reads them.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.common.AsyncImageLoader;
import com.hk515.common.ErrorLog;
import com.hk515.common.ImgToRoundCorner;
import com.hk515.common.MyListView;
import com.hk515.doctor.BaseActivity;
import com.hk515.doctor.R;
import com.hk515.doctor.doctorgroup.DoccenterAct;
import com.hk515.doctor.doctorgroup.UserAct;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.set.SetcenterAct;
import com.hk515.entity.InterviewsQuestion;
import com.hk515.entity.InterviewsReturnCount;
import com.hk515.http.HKRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity becomes the list view's refresh and load-more listener only inside runnable or
 * reloadRunnable, and only when a fetch returned at least one row.
 */
public class InterviewsQuestionDetailActivity extends BaseActivity implements MyListView.IXListViewListener {
    private MyListView lv;
    private InterviewsQuestionAdapter adapter;
    /**
     * The adapter holds this same list object, so appending to it only needs notifyDataSetChanged.
     * Any path that reassigns list must also build a new adapter, as runnable, reloadRunnable and
     * onRefresh do.
     */
    private List<InterviewsQuestion> list;
    /**
     * Replaced only when a response carries a non-empty returnCount object and is never reset, so
     * a later failed fetch leaves the previous count in the title.
     */
    private InterviewsReturnCount returnCount;
    /**
     * Read from the intent with a default of 0; it goes into the request URL and is forwarded to
     * every screen opened from here.
     */
    private int MicroInterviewID;
    /**
     * Main-thread handler for posting worker results. onRestart replaces it, and the large-image
     * click in getView also posts through it.
     */
    private Handler handler;
    private Button btnTopMore;
    private Handler mHandler;
    private SimpleDateFormat format;
    /**
     * pageIndex is the last page requested, starting at 1. Flags comes from the intent; 2 hides
     * the ask button and the answer buttons of questions with no replies.
     */
    private int pageIndex = 1, Flags;
    private ImgToRoundCorner imgToRoundCorner;
    /**
     * Stays null when the user is not logged in. The avatar click parses it as an int.
     */
    private String UserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interviews_question_detail);
        // Must run before initClick, because initClick attaches listeners to btnTopMore and lv,
        // which are looked up here.
        initControll();
        initClick();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // In practice this branch runs whenever list is non-null, since a List never equals "" and
        // its size is never negative.
        if (list != null && !"".equals(list) && list.size() >= 0) {
            int count = list.size();
            list.clear();
            // The adapter is told only when rows were removed, so the visible list empties before
            // the reload replaces it.
            if(count>0){
                adapter.notifyDataSetChanged();
            }
            // Created here on the main thread, so handler.post runs reloadRunnable on the UI
            // thread.
            handler = new Handler();
            showLoading("提示", "正在加载中！");
            new Thread() {
                public void run() {
                    super.run();
                    // Runs on the worker thread; list and pageIndex are reset before
                    // reloadRunnable reads them on the main thread.
                    list = getInterviewsQuestion(1);
                    pageIndex=1;
                    handler.post(reloadRunnable);
                }
            }.start();
        } else {
            MessShow("没有数据！");
            setText(R.id.topMenuTitle, "提问(0)");
        }
    }

    private void initControll() {
        Intent intent = getIntent();
        MicroInterviewID = intent.getIntExtra("MicroInterviewID", 0);
        // Both extras default to 0 when the caller does not supply them.
        Flags = intent.getIntExtra("Flags", 0);
        list = new ArrayList<InterviewsQuestion>();
        if (Flags == 2) {
            setGone(R.id.btnTopMore);
        }
        // The label is set even when Flags hid the button just above.
        setText(R.id.btnTopMore, "我要提问");
        setClickBackListener(R.id.btn_back);
        initBottomHomeButtonClickListener();
        setBackgroundDrawable(R.id.btnWorkstation, R.drawable.gzz0);
        // isLogin and info come from BaseActivity; for guests UserID keeps its null value.
        if (isLogin) {
            UserID = info.getId();
        }
        btnTopMore = (Button) findViewById(R.id.btnTopMore);
        lv = (MyListView) findViewById(R.id.lv);
        lv.setPullLoadEnable(true);
        handler = new Handler();
        showLoading("提示", "正在加载中！");
        // First load: page 1 is fetched off the main thread while the loading dialog shows, then
        // runnable draws the result.
        new Thread() {
            public void run() {
                super.run();
                list = getInterviewsQuestion(1);
                handler.post(runnable);
            }
        }.start();
        // mHandler is created on the main thread, so the refresh and load-more runnables run there
        // 2000 ms after the gesture; their network fetch runs on a worker thread.
        mHandler = new Handler();
    }

    private void initClick() {
        // The ask screen gets only the interview id. Coming back here triggers onRestart, which
        // reloads page 1.
        btnTopMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InterviewsQuestionDetailActivity.this, InterviewsQuestionActivity.class);
                intent.putExtra("MicroInterviewID", MicroInterviewID);
                startActivity(intent);
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InterviewsQuestion item = (InterviewsQuestion) lv.getItemAtPosition(position);
                // Uses the same extras as the answer button in getView, so tapping a row and
                // tapping its answer button open the same screen state.
                Intent intent = new Intent(InterviewsQuestionDetailActivity.this, InterviewsAnswerDetailActivity.class);
                intent.putExtra("MicroInterviewID", MicroInterviewID);
                intent.putExtra("questionId", item.getID());
                intent.putExtra("QuestionContent", item.getQuestionContent());
                intent.putExtra("QuestionMinPic", item.getQuestionMinPic());
                intent.putExtra("QuestionMaxPic", item.getQuestionMaxPic());
                intent.putExtra("Face", item.getFace());
                intent.putExtra("CreateTime", item.getCreateTime());
                intent.putExtra("RealName", item.getRealName());
                intent.putExtra("Flags", Flags);
                intent.putExtra("qUserType", item.getQuestionUserTypeID());
                intent.putExtra("qUserID", item.getUserID());
                startActivity(intent);
            }
        });
    }

    /**
     * Blocking network call, so it is only called from worker threads. It returns a fresh list,
     * empty when IsSuccess is false or the question array is empty. As a side effect it may
     * replace returnCount.
     */
    private List<InterviewsQuestion> getInterviewsQuestion(int pageIndex) {
        List<InterviewsQuestion> list = new ArrayList<InterviewsQuestion>();
        HKRestClient client = new HKRestClient();
        // qtype is fixed at 2, and pageIndex is the parameter, not the field, so callers choose
        // the page.
        String Url = "MicroInterviewServices/GetMicroIinterViewDetailAndQuestion?microInterId=" + MicroInterviewID + "&qtype=2&pageIndex=" + pageIndex;
        try {
            String str = client.getString(Url);
            boolean isSuccess = false;
            JSONObject jObject = new JSONObject(str);
            if (jObject != null && !"".equals(jObject)) {
                // A missing IsSuccess key makes getBoolean throw, and the catch returns the empty
                // list.
                isSuccess = jObject.getBoolean("IsSuccess");
            }

            if (isSuccess) {
                JSONObject object = jObject.getJSONObject("ReturnData");
                // getJSONObject throws if returnCount is absent, which skips the whole array and
                // returns an empty list.
                JSONObject objectC = object.getJSONObject("returnCount");
                if (objectC != null && !"".equals(objectC) && objectC.length() > 0) {
                    returnCount = new InterviewsReturnCount();
                    returnCount.setMyQuestionCount(objectC.getInt("MyQuestionCount"));
                    returnCount.setQuestionCount(objectC.getInt("QuestionCount"));
                    returnCount.setReplyQuestionCount(objectC.getInt("ReplyQuestionCount"));
                }
                JSONArray array = object.getJSONArray("MicroIinterViewQuestion");
                int arrayLength = array.length();
                // Items are appended one by one. If, say, the third object lacks ReplyCount,
                // getInt throws and the catch returns the first two items.
                if (arrayLength > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        InterviewsQuestion item = new InterviewsQuestion();
                        item.setCreateTime(obj.getString("CreateTime"));
                        item.setFace(obj.getString("Face"));
                        item.setID(obj.getInt("ID"));
                        item.setQuestionContent(obj.getString("QuestionContent"));
                        item.setRealName(obj.getString("RealName"));
                        item.setReplyCount(obj.getInt("ReplyCount"));
                        item.setUserID(obj.getInt("UserID"));
                        item.setQuestionMaxPic(obj.getString("QuestionMaxPic"));
                        item.setQuestionMinPic(obj.getString("QuestionMinPic"));
                        item.setQuestionUserTypeID(obj.getInt("QuestionUserTypeID"));
                        list.add(item);
                    }
                } else {
                    return list;
                }
            }
        } catch (Exception e) {
            // Failures are only logged; callers cannot tell a failed fetch from an empty page.
            ErrorLog.W("Activity", e);
            return list;
        }
        return list;
    }

    /**
     * 线程
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            // pdDialog is the dialog opened by showLoading before the fetch began.
            pdDialog.dismiss();
            if (returnCount != null && !"".equals(returnCount)) {
                setText(R.id.topMenuTitle, "提问(" + returnCount.getQuestionCount() + ")");
            } else {
                setText(R.id.topMenuTitle, "提问(0)");
            }

            // An empty result leaves any old adapter in place and shows the "no data" toast
            // instead.
            if (list.size() == 0) {
                lv.mFooterView.hide();
                MessShow("没有数据！");
            } else {
                // Fewer than 6 rows counts as having no further page: 4 rows hide the load-more
                // footer, 6 rows show it.
                if (list.size() < 6) {
                    lv.mFooterView.hide();
                } else {
                    lv.mFooterView.show();
                }
                adapter = new InterviewsQuestionAdapter(InterviewsQuestionDetailActivity.this, list);
                lv.setAdapter(adapter);
                // Registering here, after the adapter exists, guarantees onLoadMore never runs
                // with a null adapter.
                lv.setXListViewListener(InterviewsQuestionDetailActivity.this);
            }
        }
    };


    /**
     * Same UI update as reloadRunnable, posted after the first load in initControll.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            pdDialog.dismiss();
            if (returnCount != null && !"".equals(returnCount)) {
                setText(R.id.topMenuTitle, "提问(" + returnCount.getQuestionCount() + ")");
            } else {
                setText(R.id.topMenuTitle, "提问(0)");
            }
            // If the first page is empty, this path never sets an adapter or registers the
            // activity as the list's listener.
            if (list.size() == 0) {
                lv.mFooterView.hide();
                MessShow("没有数据！");
            } else {
                if (list.size() < 6) {
                    lv.mFooterView.hide();
                } else {
                    lv.mFooterView.show();
                }
                adapter = new InterviewsQuestionAdapter(InterviewsQuestionDetailActivity.this, list);
                lv.setAdapter(adapter);
                lv.setXListViewListener(InterviewsQuestionDetailActivity.this);
            }
        }
    };


    @Override
    public void onRefresh() {
        // The 2000 ms delay runs on mHandler's main thread; only the fetch inside is moved to a
        // worker.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        final List<InterviewsQuestion> data = getInterviewsQuestion(1);
                        mHandler.post(new Runnable() {
                            public void run() {
                                // Empties the old list object, which the current adapter still
                                // holds, before list points at the fresh page-1 data.
                                list.clear();
                                list = data;
                                pageIndex=1;
                                // A new adapter is needed because list now refers to a different
                                // object than the old adapter's.
                                adapter = new InterviewsQuestionAdapter(InterviewsQuestionDetailActivity.this, list);
                                lv.setAdapter(adapter);
                                // Stops both indicators and reapplies the footer rule to the
                                // reloaded rows.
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
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Incremented on the main thread when the delay ends, before the worker reads the
                // field. For example, after page 1, the first load-more requests page 2. A failed
                // fetch returns an empty list but still advances the counter, so the next attempt
                // asks for page 3.
                pageIndex += 1;
                new Thread() {
                    public void run() {
                        final List<InterviewsQuestion> tempList = getInterviewsQuestion(pageIndex);
                        mHandler.post(new Runnable() {
                            public void run() {
                                // The adapter shares this list, so appending and notifying is
                                // enough to show the new rows.
                                list.addAll(tempList);
                                adapter.notifyDataSetChanged();
                                onLoad();
                            }
                        });
                    }
                }.start();
            }

        }, 2000);
    }

    /**
     * 适配器
     */
    private class InterviewsQuestionAdapter extends BaseAdapter {
        private Context mcontext;
        private List<InterviewsQuestion> list;
        private AsyncImageLoader asyncImageLoader;


        public InterviewsQuestionAdapter(Context mcontext, List<InterviewsQuestion> list) {
            this.mcontext = mcontext;
            this.list = list;
            asyncImageLoader = new AsyncImageLoader();//初始化asyncImageLoader对象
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
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final InterviewsQuestion item = list.get(position);
            // Inflated with a null parent each time; convertView is not reused.
            View view = LayoutInflater.from(mcontext).inflate(R.layout.interviews_detail_item, null);
            ViewHolder holder = new ViewHolder();
            holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
            holder.txt_time = (TextView) view.findViewById(R.id.txt_time);
            holder.txt_content = (TextView) view.findViewById(R.id.txt_content);
            holder.img_interviews = (ImageView) view.findViewById(R.id.img_interviews);
            holder.img_question = (ImageView) view.findViewById(R.id.img_question);
            holder.btn_answer = (Button) view.findViewById(R.id.btn_answer);
            view.setTag(holder);
            // In a ListView, focusable children stop the row from receiving item clicks, so the
            // button and both images are made non-focusable.
            holder.btn_answer.setFocusable(false);
            // Example: with Flags 2 and 0 replies the button is gone; otherwise it reads "回答(3)"
            // for 3 replies.
            if (Flags == 2 && item.getReplyCount() == 0) {
                holder.btn_answer.setVisibility(View.GONE);
            } else {
                holder.btn_answer.setVisibility(View.VISIBLE);
            }

            holder.btn_answer.setText("回答(" + item.getReplyCount() + ")");

            holder.txt_name.setText(item.getRealName());
            // The text view is hidden for a null or empty question.
            if (item.getQuestionContent() != null && !"".equals(item.getQuestionContent())) {
                holder.txt_content.setVisibility(View.VISIBLE);
                holder.txt_content.setText(item.getQuestionContent());
            } else {
                holder.txt_content.setVisibility(View.GONE);
            }

            holder.txt_time.setText(item.getCreateTime());

            holder.img_question.setFocusable(false);
            holder.img_interviews.setFocusable(false);

            String ImagPath = item.getQuestionMinPic();
            if (ImagPath != null && !ImagPath.equals("")) {
                final String imgPath = GetPucUrl(ImagPath);
                holder.img_question.setVisibility(View.VISIBLE);
                // Tagging the view with its URL lets the async callback find it through
                // lv.findViewWithTag. If no view carries that tag anymore, the lookup is null and
                // the image is dropped.
                holder.img_question.setTag(imgPath);
                // A non-null return is drawn at once with toRoundCorner(bitmap, 15). Otherwise the
                // placeholder shows until the callback sets the drawable as delivered, without
                // rounding.
                Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath, new AsyncImageLoader.ImageCallback() {

                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        //异步对象存在图片
                        ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
                        if (imageViewByTag != null && !"".equals(imageViewByTag)) {
                            imageViewByTag.setImageDrawable(imageDrawable);
                        }
                    }
                });
                if (cachedImage != null && !"".equals(cachedImage)) {
                    // The cast assumes the loader returns a BitmapDrawable.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    imgToRoundCorner = new ImgToRoundCorner();
                    BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15));
                    holder.img_question.setImageDrawable(drawableToRound);
                } else {
                    holder.img_question.setImageResource(R.drawable.addpic);
                }
                // The listener only acts when the question has a large-picture path. It downloads
                // the small image (imgPath) on a worker. It then opens the viewer on the main
                // thread with the large URL and the small bitmap, which is null if nothing loaded.
                holder.img_question.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String maxPath = item.getQuestionMaxPic();
                        if (maxPath != null && !"".equals(maxPath)) {
                            final String path = GetPucUrl(maxPath);
                            new Thread() {
                                public void run() {
                                    Drawable db = asyncImageLoader.loadImageFromUrlRoot(mcontext, imgPath);
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) db;
                                    final Bitmap image = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(mcontext, PatientServiceMaxImageActivity.class);
                                            intent.putExtra("ImgPath", path);
                                            intent.putExtra("minImg", image);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }.start();
                        }
                    }
                });
            } else {
                // Questions without a small picture hide the image view entirely.
                holder.img_question.setVisibility(View.GONE);
            }

            String PicPath = item.getFace();
            // The avatar uses the same tag-and-callback scheme as the question picture. The
            // default image is shown when the face path is empty or nothing is returned
            // immediately.
            if (PicPath != null && !PicPath.equals("")) {
                final String imgPath = GetPucUrl(PicPath);
                holder.img_interviews.setTag(imgPath);
                Drawable cachedImage = asyncImageLoader.loadDrawable(mcontext, imgPath, new AsyncImageLoader.ImageCallback() {

                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        //异步对象存在图片
                        ImageView imageViewByTag = (ImageView) lv.findViewWithTag(imageUrl);
                        if (imageViewByTag != null && !"".equals(imageViewByTag)) {
                            imageViewByTag.setImageDrawable(imageDrawable);
                        }
                    }
                });
                if (cachedImage != null && !"".equals(cachedImage)) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) cachedImage;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    imgToRoundCorner = new ImgToRoundCorner();
                    BitmapDrawable drawableToRound = new BitmapDrawable(imgToRoundCorner.toRoundCorner(bitmap, 15));
                    holder.img_interviews.setImageDrawable(drawableToRound);
                } else {
                    holder.img_interviews.setImageResource(R.drawable.defaultt);
                }
            } else {
                holder.img_interviews.setImageResource(R.drawable.defaultt);
            }

            // Opens the same answer screen as tapping the row, with identical extras.
            holder.btn_answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mcontext, InterviewsAnswerDetailActivity.class);
                    intent.putExtra("MicroInterviewID", MicroInterviewID);
                    intent.putExtra("questionId", item.getID());
                    intent.putExtra("QuestionContent", item.getQuestionContent());
                    intent.putExtra("QuestionMinPic", item.getQuestionMinPic());
                    intent.putExtra("QuestionMaxPic", item.getQuestionMaxPic());
                    intent.putExtra("Face", item.getFace());
                    intent.putExtra("CreateTime", item.getCreateTime());
                    intent.putExtra("RealName", item.getRealName());
                    intent.putExtra("Flags", Flags);
                    intent.putExtra("qUserType", item.getQuestionUserTypeID());
                    intent.putExtra("qUserID", item.getUserID());
                    startActivity(intent);
                }
            });
            holder.img_interviews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // guests have no user id
                    int userID = UserID == null ? -1 : Integer.parseInt(UserID);
                    // Type 3 users open UserAct. Other users open SetcenterAct when the id matches
                    // the logged-in user, and DoccenterAct otherwise. A guest's -1 never matches,
                    // so guests always get DoccenterAct for non-type-3 questions.
                    if (item.getQuestionUserTypeID() == 3) {
                        Intent intent = new Intent(mcontext, UserAct.class);
                        intent.putExtra("UserID", item.getUserID());
                        startActivity(intent);
                    } else {
                        if (item.getUserID() == userID) {
                            Intent intent = new Intent(mcontext, SetcenterAct.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(mcontext, DoccenterAct.class);
                            intent.putExtra("UserID", item.getUserID());
                            startActivity(intent);
                        }
                    }
                }
            });
            return view;
        }
    }

    /**
     * Filled in getView and stored as the row's tag.
     */
    private class ViewHolder {
        TextView txt_name;
        TextView txt_time;
        TextView txt_content;
        ImageView img_interviews;
        ImageView img_question;
        Button btn_answer;
    }

    /**
     * 停止加载图标
     */
    private void onLoad() {
        //获取系统时间
        format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        // The current time, in the pattern just set, becomes the list's "last refreshed" label.
        String date = format.format(new Date());
        lv.stopRefresh();
        lv.stopLoadMore();
        lv.setRefreshTime(date);
        // The same footer rule as runnable, but applied to the whole list. After a load-more that
        // adds nothing to 6 rows, the footer stays visible.
        if (list.size() == 0) {
            lv.mFooterView.hide();
        } else {
            if (list.size() < 6) {
                lv.mFooterView.hide();
            } else {
                lv.mFooterView.show();
            }
        }
    }
}
