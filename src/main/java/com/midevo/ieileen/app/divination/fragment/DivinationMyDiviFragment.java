/*
 * Shows the signed-in user's divinations as a horizontal row of coloured sticks. The row is filled
 * first from the local database cache and then replaced by page 0 fetched from the cloud. Pulling
 * down reloads page 0 and pulling up appends the next page, with `pageNum` tracking the last page
 * asked for. The Delete button toggles `isDeleting`, which the adapter and the item click listener
 * both read. In that mode a tap removes the row from the database, the list and the cloud, and
 * then reloads page 0. Outside it, a tap opens a published or private detail screen. Every adapter
 * created here wraps the one shared `data` list, so all loads and removals edit that list in
 * place.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.DeleteCallback;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.model.User;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.utils.ViewHolder;
import com.midevo.ieileen.app.divination.module.Divination;
import com.handmark.pulltorefresh.library.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 占卜-我的占卜
 */
public class DivinationMyDiviFragment extends BaseFragment {

    private View view;
    private TextView tvBack;
    private TextView tvStart;
    private TextView tvDel;
    private PullToRefreshHorizontalListView pullToRefreshHorizontalListView;
    private HorizontalListView listView;
    private BaseAdapter adapter;
    private RelativeLayout rlBottomTip;

    /**
     * Toggled by the Delete button. `MyAdapter.getView` reads it to show the per-row delete icon,
     * and the item click listener reads it to choose between deleting a row and opening it.
     */
    private boolean isDeleting = false;

    /**
     * This is the page last asked for by pull-up. It is undone when that request yields null or
     * throws, and set back to 0 whenever page 0 is loaded again.
     */
    private int pageNum = 0;
    /**
     * Page size passed to every `getDivinations` call here, for page 0 and for each later page.
     */
    private int pageLimit = 10;
    /**
     * The single list that every `MyAdapter` instance wraps. Loads clear and refill it or append
     * to it, and deletes remove from it, so adapters built earlier still see the current rows.
     */
    private List<Divination> data;
    /**
     * Only ever hidden by this class, once a non-empty cached or online page 0 arrives.
     */
    private TextView tvNone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_divination_mydivi, null);
        // `initView` looks up every widget through `view`, so it must run after the inflate above
        // has assigned it.
        initView();

        return view;
    }

    private void initView() {

        pullToRefreshHorizontalListView = (PullToRefreshHorizontalListView) view
                .findViewById(R.id.lv_divination_mydivi_list);
        rlBottomTip = (RelativeLayout) view
                .findViewById(R.id.rl_mydivi_bottom_tip);
        tvStart = (TextView) view
                .findViewById(R.id.tv_divination_mydivi_start_game);
        tvBack = (TextView) view.findViewById(R.id.tv_divination_mydivi_back);
        tvDel = (TextView) view.findViewById(R.id.tv_divination_mydivi_delete);
        tvNone = (TextView) view.findViewById(R.id.tv_divination_mydivi_none);

        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces the content without adding to the back stack, so Back from the welcome
                // screen does not return here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frgment_main_content, new DivinationWelcomeFragment()).commit();
            }
        });

        // 开启占卜
        tvStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Divine2GameMyDivine");
                DivinationStartFragment fragment = new DivinationStartFragment();
                // Added to the back stack under "mydivi", so Back from the question screen returns
                // to this list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frgment_main_content, fragment).addToBackStack("mydivi").commit();
            }
        });

        // BOTH turns on both callbacks of the refresh listener below: pull-down reloads page 0 and
        // pull-up loads the next page.
        pullToRefreshHorizontalListView.setMode(PullToRefreshBase.Mode.BOTH);
        listView = pullToRefreshHorizontalListView.getRefreshableView();

        // 清理占卜
        tvDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "DivineClear");
                // Entering delete mode hides the start button and the bottom tip. Leaving it shows
                // them again and restores the button label.
                isDeleting = !isDeleting;
                if (isDeleting) {
                    tvDel.setText("完成");
                    tvStart.setVisibility(View.INVISIBLE);
                    rlBottomTip.setVisibility(View.INVISIBLE);
                } else {
                    rlBottomTip.setVisibility(View.VISIBLE);
                    tvStart.setVisibility(View.VISIBLE);
                    tvDel.setText("清理");
                }
                Log.d("", "刷新");
                // Setting the adapter again rebinds every visible row so it picks up the new
                // delete mode.
                listView.setAdapter(adapter);

            }
        });

        // Created before the cache read and the network call so that both, and every adapter built
        // later, share this one list.
        data = new ArrayList<Divination>();

        // The local cache is read only when the application holds a user. Otherwise the list
        // starts empty and waits for the cloud.
        User user = UserUtils.getUserFromApplication(getActivity());
        List<Divination> cached = null;
        if (user != null) {
            cached = DBHelper.getInstance(getActivity()).getDivinationsByUserId(
                    user.getUserid(),getActivity());
        }
        // With no cached rows, the visibility of the list and of `tvNone` stays as the layout sets
        // it until a non-empty online page arrives.
        if (cached != null && !cached.isEmpty()) {
            pullToRefreshHorizontalListView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            tvNone.setVisibility(View.GONE);
            data.addAll(cached);
        }

        try {
            // The callback replaces the cached rows only with a non-empty answer, so an empty or
            // null online page leaves the cache on screen. `pageNum` is already 0 at this point.
            AvosUserUtils.getDivinations(0, pageLimit,
                    new AvosUserUtils.OnCompleteListener<List<Divination>>() {

                        @Override
                        public void onComplete(List<Divination> divinations) {
                            if (divinations != null && !divinations.isEmpty()) {
                                pullToRefreshHorizontalListView.setVisibility(View.VISIBLE);
                                tvNone.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                data.clear();
                                data.addAll(divinations);
                                adapter = new MyAdapter(data);
                                listView.setAdapter(adapter);
                            }
                        }
                    });
        } catch (AVException e) {
            e.printStackTrace();
        }
        // Gives the list an adapter over the cached rows even if the request throws or returns
        // nothing. Because every adapter wraps the same `data` list, the outcome is the same
        // whether this runs before or after the callback above.
        adapter = new MyAdapter(data);
        listView.setAdapter(adapter);

        pullToRefreshHorizontalListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HorizontalListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<HorizontalListView> refreshView) {
                        try {
                            AvosUserUtils
                                    .getDivinations(
                                            0,
                                            pageLimit,
                                            new AvosUserUtils.OnCompleteListener<List<Divination>>() {

                                                @Override
                                                public void onComplete(
                                                        List<Divination> divinations) {
                                                    // Only a non-null answer replaces the list and
                                                    // resets paging to page 0. An empty answer still
                                                    // clears the list. Either way the refresh ends.
                                                    if (divinations != null) {
                                                        data.clear();
                                                        data.addAll(divinations);
                                                        adapter = new MyAdapter(
                                                                data);
                                                        listView.setAdapter(adapter);
                                                        pageNum = 0;
                                                    }
                                                    pullToRefreshHorizontalListView
                                                            .onRefreshComplete();
                                                }
                                            });

                        } catch (AVException e) {
                            e.printStackTrace();
                            // Ends the refresh indicator on the exception path too, since no
                            // callback will arrive to end it.
                            pullToRefreshHorizontalListView.onRefreshComplete();
                        }
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<HorizontalListView> refreshView) {
                        // Advanced before the request, so the page asked for is one past the last
                        // loaded. For example, after the first load `pageNum` goes from 0 to 1. A
                        // null answer or an exception sets it back to 0, so the next pull asks for
                        // page 1 again.
                        pageNum++;
                        try {
                            AvosUserUtils
                                    .getDivinations(
                                            pageNum,
                                            pageLimit,
                                            new AvosUserUtils.OnCompleteListener<List<Divination>>() {

                                                @Override
                                                public void onComplete(
                                                        List<Divination> divinations) {
                                                    if (divinations != null) {
                                                        // Appends rather than replaces. An empty but
                                                        // non-null answer adds nothing yet keeps `pageNum`
                                                        // advanced.
                                                        data.addAll(divinations);
                                                        adapter = new MyAdapter(
                                                                data);
                                                        listView.setAdapter(adapter);
                                                    } else {
                                                        pageNum--;
                                                    }
                                                    pullToRefreshHorizontalListView
                                                            .onRefreshComplete();
                                                }
                                            });
                        } catch (AVException e) {
                            // Undoes the increment, because no callback will arrive when the call
                            // throws.
                            pageNum--;
                            e.printStackTrace();
                            pullToRefreshHorizontalListView.onRefreshComplete();
                        }
                    }
                });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // In delete mode a tap removes the row. Otherwise it opens the row's detail
                // screen.
                if (isDeleting) {
                    final Divination divination = data.get(position);
                    // The database row and the list entry are removed before the cloud answers, so
                    // the row disappears at once. If the cloud delete fails, the failure is only
                    // logged and the row stays gone from this screen.
                    DBHelper.getInstance(getActivity()).deleteDivination(divination.getId());
                    data.remove(position);
                    adapter.notifyDataSetChanged();
                    AvosUserUtils.deleteDivination(divination.getId(),
                            new DeleteCallback() {

                                public void done(AVException e) {
                                    if (e == null) {
                                        // On cloud success the list is reloaded from page 0. This
                                        // resets `pageNum` and drops any later pages appended by
                                        // pull-up.
                                        refreshOnlineData();
                                    } else {
                                        Log.d("55", e.toString());
                                    }
                                }
                            });
                } else {
                    final Divination divination = data.get(position);
                    // The bundle carries the row's fields under these string keys for whichever
                    // detail fragment is chosen below.
                    Bundle bundle = new Bundle();
                    bundle.putString("question", divination.getQuestion());
                    bundle.putString("divinationId", divination.getId());
                    bundle.putString("avId", divination.getAvId());
                    bundle.putString("userId", divination.getUserId());
                    bundle.putString("userName",
                            divination.getUserName());
                    bundle.putString("time", divination.getCreateDate());
                    bundle.putString("masterAnswer",
                            divination.getMasterAnswer());
                    bundle.putString("result", divination.getResult());
                    // Published rows open `DivinationInfoPublishFragment` and the rest open
                    // `DivinationInfoPrivateFragment`. Both go on the back stack as "mydivi", so
                    // Back returns to this list.
                    if (divination.isPublished()) {
                        DivinationInfoPublishFragment fragment = new DivinationInfoPublishFragment();
                        fragment.setArguments(bundle);
                        getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frgment_main_content, fragment)
                                .addToBackStack("mydivi")
                                .commit();

                    } else {
                        DivinationInfoPrivateFragment fragment = new DivinationInfoPrivateFragment();
                        fragment.setArguments(bundle);
                        getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frgment_main_content, fragment)
                                .addToBackStack("mydivi")
                                .commit();

                    }
                }
            }
        });
    }

    /**
     * Adapter for the horizontal row of divination sticks.
     */
    class MyAdapter extends BaseAdapter {

        /**
         * Six colour sets, each holding top, middle and bottom stick drawables. Rows 0 to 4 are
         * picked by position, and row 5 is used only for rows whose `isEileen()` is true.
         */
        int[][] bgIds = new int[][] {
                {
                        R.drawable.stick_red_top, R.drawable.stick_red_mid,
                        R.drawable.stick_red_btm
                },
                {
                        R.drawable.stick_blue_top, R.drawable.stick_blue_mid,
                        R.drawable.stick_blue_btm
                },
                {
                        R.drawable.stick_green_top,
                        R.drawable.stick_green_mid,
                        R.drawable.stick_green_btm
                },
                {
                        R.drawable.stick_purple_top,
                        R.drawable.stick_purple_mid,
                        R.drawable.stick_purple_btm
                },
                {
                        R.drawable.stick_yellow_top,
                        R.drawable.stick_yellow_mid,
                        R.drawable.stick_yellow_btm
                },
                {
                        R.drawable.stick_eileen_top,
                        R.drawable.stick_eileen_mid,
                        R.drawable.stick_eileen_btm
                } };

        /**
         * The same list object the fragment passes in, so removals done through this adapter also
         * change the fragment's `data`.
         */
        private List<Divination> data;

        MyAdapter(List<Divination> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // No item objects or ids are exposed. Click handling reads rows from `data` by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            // False, since `getItemId` returns 0 for every row.
            return false;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A recycled `convertView` keeps the state of the row it showed before. Only a null
            // one is inflated fresh.
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(getActivity()).inflate(
                                R.layout.ll_divination_item, null);
            }
            final Divination divination = data.get(position);
            // Cycles through the first five colour sets by position. For example, position 7 gives
            // 7 % 5 = 2, which is the green set.
            final int index = position % 5;
            TextView tv =
                    ViewHolder
                            .get(convertView, R.id.tv_divination_item_content);
            tv.setText(divination.getQuestion());

            final ImageView imgDel =
                    ViewHolder
                            .get(convertView, R.id.img_divination_item_delete);

            ImageView imgTop =
                    ViewHolder.get(convertView,
                            R.id.img_divination_item_answer_top);
            ImageView imgBottom =
                    ViewHolder.get(convertView,
                            R.id.img_divination_item_answer_bottom);
            ImageView imgEileen =
                    ViewHolder.get(convertView,
                            R.id.img_divination_item_answer_top_eileen);
            ImageView imgRed =
                    ViewHolder
                            .get(convertView, R.id.img_divination_item_top_red);
            if (divination.isEileen()) {
                imgEileen.setVisibility(View.VISIBLE);
                imgTop.setImageResource(bgIds[5][0]);
                tv.setBackgroundResource(bgIds[5][1]);
                imgBottom.setImageResource(bgIds[5][2]);
            } else {
                imgEileen.setVisibility(View.INVISIBLE);
                imgTop.setImageResource(bgIds[index][0]);
                tv.setBackgroundResource(bgIds[index][1]);
                imgBottom.setImageResource(bgIds[index][2]);
            }
            ImageView imgResolve =
                    ViewHolder
                            .get(convertView,
                                    R.id.img_divination_item_answer_resolve);
            // `TextUtils.isEmpty` treats a null master answer as empty, so the resolve icon is
            // shown only when there is answer text.
            if (!TextUtils.isEmpty(divination.getMasterAnswer())) {
                imgResolve.setVisibility(View.VISIBLE);
            } else {
                imgResolve.setVisibility(View.GONE);
            }
            // The red marker shows on rows not yet read.
            if (!divination.isRead()) {
                imgRed.setVisibility(View.VISIBLE);
            } else {
                imgRed.setVisibility(View.GONE);
            }

            if (isDeleting) {
                imgDel.setVisibility(View.VISIBLE);
            }

            // The listener captures `position` and `divination` as they were when the view was
            // bound. It follows the same steps as a delete-mode row tap, plus an analytics event
            // on cloud success. `adapter` here is the fragment's field, not a member of this
            // class.
            imgDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DBHelper.getInstance(getActivity()).deleteDivination(divination.getId());
                    data.remove(position);
                    adapter.notifyDataSetChanged();
                    AvosUserUtils.deleteDivination(divination.getId(),
                            new DeleteCallback() {

                                public void done(AVException e) {
                                    if (e == null) {
                                        MobclickAgent.onEvent(getActivity(),
                                                "delDivine");
                                        refreshOnlineData();
                                    } else {
                                        Log.d("", e.toString());
                                    }
                                }
                            });
                }

            });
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

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

    }

    /**
     * Reloads page 0 and replaces the list, even with an empty answer, and sets pageNum back to 0;
     * a null answer leaves the list as it is.
     */
    private void refreshOnlineData() {

        try {
            // Called only from the two delete paths, after the cloud delete reports success.
            AvosUserUtils.getDivinations(0, pageLimit,
                    new AvosUserUtils.OnCompleteListener<List<Divination>>() {

                        @Override
                        public void onComplete(List<Divination> divinations) {
                            if (divinations != null) {
                                data.clear();
                                data.addAll(divinations);
                                adapter = new MyAdapter(data);
                                listView.setAdapter(adapter);
                                pageNum = 0;
                            }
                        }
                    });
        } catch (AVException e) {
            // On an exception nothing on screen changes, and the list keeps its locally edited
            // rows.
            e.printStackTrace();
        }
    }
}
