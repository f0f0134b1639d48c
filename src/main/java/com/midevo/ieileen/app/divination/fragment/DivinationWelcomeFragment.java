/*
 * Runs the divination welcome screen: it wires a back-to-main button plus two login-gated buttons
 * that swap in other fragments, asks the server for the unread comment count to drive a red badge,
 * and fills a horizontal pull-to-refresh list with public divinations. The fragment's data list is
 * shared with MyAdapter, so callbacks change that one list and then notify the adapter. Pulling
 * from the start reloads page 0 and replaces the list, while pulling from the end asks for page
 * pageNum+1 and appends it. Tapping an item copies its fields into a Bundle and opens a detail
 * fragment on the back stack.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.CountCallback;
import com.midevo.ieileen.app.MainActivity;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.LoginMainActivity;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.utils.ViewHolder;
import com.midevo.ieileen.app.divination.module.Divination;
import com.handmark.pulltorefresh.library.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DivinationWelcomeFragment extends BaseFragment {

    /**
     * Root view inflated in onCreateView; every findViewById in initView goes through it.
     */
    private View view;
    private PullToRefreshHorizontalListView pullToRefreshHorizontalListView;
    private HorizontalListView listView;
    /**
     * The same instance is passed to MyAdapter and is never reassigned, so clear/addAll here is
     * exactly what the list shows after notifyDataSetChanged.
     */
    private List<Divination> data;
    private TextView tvStart;
    private ImageView imgRed;
    private ImageView imgInfo;
    /**
     * Stays null until the first non-empty page arrives, which is why both refresh callbacks check
     * it before notifying.
     */
    private BaseAdapter adapter;
    private TextView tvHome;
    /**
     * Index of the last page appended; reset to 0 by a successful pull-down, incremented before
     * each pull-up request and rolled back when that request yields nothing or throws.
     */
    private int pageNum = 0;
    /**
     * Page size used by every request, initial and refresh alike.
     */
    private int pageLimit = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_divination_welcome, null);
        // Must run after view is assigned above.
        initView();
        return view;
    }

    private void initView() {
        imgRed = (ImageView) view.findViewById(R.id.img_divination_welcome_red);
        pullToRefreshHorizontalListView = (PullToRefreshHorizontalListView) view.findViewById(R.id.lv_divination_welcome_list);
        tvStart = (TextView) view.findViewById(R.id.tv_divination_welcome_start_game);
        tvHome = (TextView) view.findViewById(R.id.tv_divination_welcome_back);
        imgInfo = (ImageView) view.findViewById(R.id.img_divination_welcome_info);
        tvHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current activity is finished after starting MainActivity, so Back does not
                // return to it.
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            }
        });
        imgInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Divine2MyDivine");
                // A user who is not logged in is only sent to login; the target screen is not
                // opened afterwards and needs another tap.
                if (!UserUtils.isLogined(getActivity())) {  //判断用户是否登陆
                    startActivity(new Intent(getActivity(), LoginMainActivity.class));
                } else {
                    // Hides the fragment-level unread badge locally; the count is only fetched
                    // again when initView runs.
                    imgRed.setVisibility(View.GONE);
                    DivinationMyDiviFragment fragment = new DivinationMyDiviFragment();
                    // addToBackStack("welcome") lets Back pop from the replaced fragment to this
                    // screen; the start button and item clicks use the same pattern.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frgment_main_content, fragment).addToBackStack("welcome").commit();
                }
            }
        });
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Divine2GameFromMain");
                if (!UserUtils.isLogined(getActivity())) {  //判断用户是否登陆
                    startActivity(new Intent(getActivity(), LoginMainActivity.class));
                } else {
                    DivinationStartFragment fragment = new DivinationStartFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frgment_main_content, fragment).addToBackStack("welcome").commit();
                }
            }
        });
        CountCallback countCallback = new CountCallback() {

            @Override
            public void done(int count, AVException e) {
                Log.d("获取到的未读：", count + "");
                if (count > 0) {
                    imgRed.setVisibility(View.VISIBLE);
                } else {
                    imgRed.setVisibility(View.GONE);
                }
                if (e != null) {
                    Log.d("CountCallback", e.toString());
                }
            }
        };
        // Asynchronous; the badge updates whenever the callback runs.
        AvosUserUtils.getNewCommentsCount(countCallback);

        // BOTH enables pulling at either end, which reaches onPullDownToRefresh and
        // onPullUpToRefresh below.
        pullToRefreshHorizontalListView.setMode(PullToRefreshBase.Mode.BOTH);
        listView = pullToRefreshHorizontalListView.getRefreshableView();
        data = new ArrayList<Divination>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Positions map one-to-one onto data, the same list the adapter renders.
                final Divination divination = data.get(position);
                //统计占卜问题点击率
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("divinationID",divination.getAvId());
                map.put("name",divination.getQuestion());
                MobclickAgent.onEvent(getActivity(),"Divination_ClickNumber",map);

                // The detail fragment receives all fields as strings plus the isEileen flag.
                Bundle bundle = new Bundle();
                bundle.putString("question", divination.getQuestion());
                bundle.putString("divinationId", divination.getId());
                bundle.putString("avId", divination.getAvId());
                bundle.putString("userId", divination.getUserId());
                bundle.putString("userName", divination.getUserName());
                bundle.putString("time", divination.getCreateDate());
                bundle.putString("masterAnswer", divination.getMasterAnswer());
                bundle.putString("result", divination.getResult());
                bundle.putBoolean("isEileen", divination.isEileen());
                bundle.putString("tip", divination.getTip());
                DivinationInfoPublishFragment fragment = new DivinationInfoPublishFragment();
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frgment_main_content, fragment).addToBackStack("welcome").commit();
            }
        });


        // getPublicDivinations can throw AVException; here it is only printed, leaving the list
        // empty until a pull-down succeeds.
        try {

            AvosUserUtils.getPublicDivinations(0, pageLimit, new AvosUserUtils.OnCompleteListener<List<Divination>>() {
                @Override
                public void onComplete(List<Divination> divinations) {
                    // A null or empty first page leaves adapter null; the refresh callbacks create
                    // it later if needed.
                    if (!(divinations == null || divinations.isEmpty())) {
                        Log.d("获取到的数据个数", divinations.size() + "");
                        data.addAll(divinations);
                        adapter = new MyAdapter(data);
                        listView.setAdapter(adapter);
                    }
                }
            });
        } catch (AVException e) {
            e.printStackTrace();
        }


        pullToRefreshHorizontalListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HorizontalListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HorizontalListView> refreshView) {
                //刷新，获取最新数据
                try {
                    AvosUserUtils.getPublicDivinations(0, pageLimit, new AvosUserUtils.OnCompleteListener<List<Divination>>() {
                        @Override
                        public void onComplete(List<Divination> divinations) {
                            if (!(divinations == null || divinations.isEmpty())) {
                                // Clearing happens only when the new page is non-empty, so an
                                // empty refresh keeps the old items on screen.
                                data.clear();
                                data.addAll(divinations);
                                if (adapter == null) {
                                    adapter = new MyAdapter(data);
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                // Reset so the next pull-up asks for page 1.
                                pageNum = 0;
                            }
                            // Releases the refresh indicator whether or not data arrived.
                            pullToRefreshHorizontalListView.onRefreshComplete();
                        }
                    });
                } catch (AVException e) {
                    e.printStackTrace();
                }
                Log.d("", "onPullDownToRefresh");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HorizontalListView> refreshView) {

                //加载更多
                pageNum = pageNum + 1;

                refreshView.getScrollX();

                try {
                    Log.d("当前选中", listView.getSelectedItemPosition() + "");

                    AvosUserUtils.getPublicDivinations(pageNum, pageLimit, new AvosUserUtils.OnCompleteListener<List<Divination>>() {
                        @Override
                        public void onComplete(List<Divination> divinations) {
                            if (!(divinations == null || divinations.isEmpty())) {
                                // Old size is the index of the first new item; with 10 items
                                // loaded, setSelection(10) jumps to the first appended one.
                                int position = data.size();
                                Log.d("加载的个数", position + "");
                                data.addAll(divinations);
                                if (adapter == null) {
                                    adapter = new MyAdapter(data);
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                listView.setSelection(position);
                                Log.d("当前选中2", listView.getSelectedItemPosition() + "");


                            } else {
                                // Rolls back so the next pull-up requests the same page again.
                                pageNum = pageNum - 1;
                            }
                            pullToRefreshHorizontalListView.onRefreshComplete();
                        }
                    });
                } catch (AVException e) {
                    e.printStackTrace();
                    // Same rollback when the call throws before any callback runs.
                    pageNum = pageNum - 1;

                }
                Log.d("", "onPullUpToRefresh");
            }
        });

    }

    /**
     * Renders each Divination as a three-part stick (top image, text with middle background,
     * bottom image) with answer and unread markers.
     */
    class MyAdapter extends BaseAdapter {

        /**
         * Shared with the fragment's data field, so getCount follows every change made there.
         */
        private List<Divination> data;
        /**
         * 占卜问题背景使用红、蓝、绿、紫、黄五种方案轮流使用，艾琳的占卜使用艾琳方案
         */
        int[][] bgIds = {{R.drawable.stick_red_top, R.drawable.stick_red_mid, R.drawable.stick_red_btm},
                {R.drawable.stick_blue_top, R.drawable.stick_blue_mid, R.drawable.stick_blue_btm},
                {R.drawable.stick_green_top, R.drawable.stick_green_mid, R.drawable.stick_green_btm},
                {R.drawable.stick_purple_top, R.drawable.stick_purple_mid, R.drawable.stick_purple_btm},
                {R.drawable.stick_yellow_top, R.drawable.stick_yellow_mid, R.drawable.stick_yellow_btm},
                {R.drawable.stick_eileen_top, R.drawable.stick_eileen_mid, R.drawable.stick_eileen_btm}
        };

        MyAdapter(List<Divination> data) {
            this.data = data;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled convertView is reused as is; every visibility and image below is reset
            // for the new item.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ll_divination_item, null);
            }
            final Divination divination = data.get(position);
            // Rotates the first five rows: position 7 gives index 2, position 10 gives index 0.
            int index = position % 5;


            final TextView tv = ViewHolder.get(convertView, R.id.tv_divination_item_content);
            // Swaps the double angle brackets and full-width parentheses for their Unicode
            // vertical presentation forms.
            String content = divination.getQuestion()
                    .replaceAll("《", "︽").replaceAll("》", "︾").replaceAll("（", "︵").replaceAll("）", "︶");
            tv.setText(content);
            // Replaced on every getView call; it asks the text view's parent not to intercept
            // touch events and returns false so the event is still handled normally.
            pullToRefreshHorizontalListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    tv.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            ImageView imgDel = ViewHolder.get(convertView, R.id.img_divination_item_delete);
            ImageView imgTop = ViewHolder.get(convertView, R.id.img_divination_item_answer_top);
            ImageView imgBottom = ViewHolder.get(convertView, R.id.img_divination_item_answer_bottom);
            ImageView imgEileen = ViewHolder.get(convertView, R.id.img_divination_item_answer_top_eileen);
            ImageView imgRed = ViewHolder.get(convertView, R.id.img_divination_item_top_red);
            // Ignores the rotation index and always uses row 5.
            if (divination.isEileen()) {
                imgEileen.setVisibility(View.VISIBLE);
                imgTop.setImageResource(bgIds[5][0]);
                tv.setBackgroundResource(bgIds[5][1]);
                imgBottom.setImageResource(bgIds[5][2]);

            } else {
                // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
                imgEileen.setVisibility(View.INVISIBLE);
                imgTop.setImageResource(bgIds[index][0]);
                tv.setBackgroundResource(bgIds[index][1]);
                imgBottom.setImageResource(bgIds[index][2]);
            }

            // Shown only when getMasterAnswer is non-empty; TextUtils.isEmpty treats null as
            // empty.
            ImageView imgResolve = ViewHolder.get(convertView, R.id.img_divination_item_answer_resolve);

            if (!TextUtils.isEmpty(divination.getMasterAnswer())) {
                imgResolve.setVisibility(View.VISIBLE);
            } else {
                imgResolve.setVisibility(View.INVISIBLE);
            }
            // This imgRed is the item's own badge, not the fragment field with the same name.
            if (!divination.isRead()) {   //如果未读，显示未读标志
                imgRed.setVisibility(View.VISIBLE);
            } else {
                imgRed.setVisibility(View.INVISIBLE);
            }


            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

}
