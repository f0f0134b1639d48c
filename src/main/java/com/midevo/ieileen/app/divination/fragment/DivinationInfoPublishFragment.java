/*
 * Shows one published divination: its question, author line, optional master answer, a result
 * image for each comma-separated result code with its matching tip, and the comment thread.
 * initView reads every value from the fragment arguments, builds the views, then starts separate
 * background calls: one loads the comments into MyAdapter and sizes the list, one loads the count
 * for the title, and, when the viewer owns the divination, two mark it read. Posting a comment
 * appends the returned object to the data list the adapter holds, then refetches the count and
 * resizes the list. The share button passes the question, result and a composed bitmap to
 * ShareActivity.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.CountCallback;
import com.midevo.ieileen.app.IEileenApplication;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.common.utils.ViewHolder;
import com.midevo.ieileen.app.common.widget.MyToast;
import com.midevo.ieileen.app.divination.module.Comment;
import com.midevo.ieileen.app.divination.yapai.YaPaiUtils;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything is wired in initView, called once from onCreateView; the fields below are filled
 * there and read later by the listeners and callbacks.
 */
public class DivinationInfoPublishFragment extends BaseFragment {

    private ScrollView sv;
    private View view;
    private LinearLayout llMasterAnswer;
    private TextView tvQuestion, tvTime, tvMasterAnswer, tvReturn;
    private PullToRefreshListView lvComment;
    private TextView tvCommentPublish, tvCommentTitle, tvNoCommentTip;
    private ImageView imgShare;
    private LinearLayout llCommentTitle, llResultContent;
    private EditText etMyComment;
    /**
     * The adapter wraps this same list by reference, so data.add followed by notifyDataSetChanged
     * shows a new comment; the comment fetch replaces it with the fetched list.
     */
    private List<Comment> data = new ArrayList<Comment>();
    private MyAdapter adapter;
    private ListView listView;
    /**
     * Paired by index: tips[i] is the caption for results[i]. Each stays null when its argument is
     * empty.
     */
    private String[] tips, results;
    /**
     * Holds whichever result bitmap finished loading last, so with several results the shared
     * image depends on load order.
     */
    private Bitmap shareBitmap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_divination_info_publish, null);
        // initView runs after view is assigned, because every findViewById call goes through it.
        initView();
        return view;
    }

    private void initView() {
        // Arguments must be set before the fragment is shown, since each value is read from this
        // bundle without a null check.
        Bundle bundle = getArguments();
        final String question = bundle.getString("question");
        final String divinationId = bundle.getString("divinationId");
        final String avId = bundle.getString("avId");
        final String userId = bundle.getString("userId");
        final String time = bundle.getString("time");
        String masterAnswer = bundle.getString("masterAnswer");
        String userName = bundle.getString("userName");
        final String result = bundle.getString("result");
        String tip = bundle.getString("tip");
        if (!TextUtils.isEmpty(tip)) {
            // A tip string "a@#b" becomes two captions, "a" for the first result image and "b" for
            // the second.
            tips = tip.split("@#");
        }
        if (!TextUtils.isEmpty(result)) {
            // A result string "x,y" yields two entries, and one image row is built for each below.
            results = result.split(",");
        }
        final boolean isEileen = bundle.getBoolean("isEileen", false);
        sv = ((ScrollView) view.findViewById(R.id.sv_divination_public));
        // Posting defers the scroll until after the first layout pass, when the ScrollView has
        // content to move to its top.
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.smoothScrollTo(sv.getScrollX(), 0);
            }
        });
        tvNoCommentTip = (TextView) view.findViewById(R.id.tv_divination_publish_no_comment_tip);
        llResultContent = (LinearLayout) view.findViewById(R.id.ll_divination_result_content);
        llCommentTitle = (LinearLayout) view.findViewById(R.id.ll_public_comment_title);
        llMasterAnswer = (LinearLayout) view.findViewById(R.id.ll_divination_public_master_answer);
        tvReturn = (TextView) view.findViewById(R.id.tv_divination_info_publish_return);
        imgShare = (ImageView) view.findViewById(R.id.img_divination_info_publish_share);
        tvQuestion = (TextView) view.findViewById(R.id.tv_divination_info_publish_question);
        tvTime = (TextView) view.findViewById(R.id.tv_divination_info_publish_time);
        tvCommentTitle = (TextView) view.findViewById(R.id.tv_divination_info_publish_comment_title);
        lvComment = (PullToRefreshListView) view.findViewById(R.id.lv_divination_info_publish_comment);
        // Both the pull-to-refresh wrapper and its inner list are disabled; the list is later
        // given its full content height so it shows inside the ScrollView rather than scrolling on
        // its own.
        lvComment.setEnabled(false);
        listView = lvComment.getRefreshableView();
        listView.setEnabled(false);
        etMyComment = (EditText) view.findViewById(R.id.et_divination_comment_my_answer);
        etMyComment.clearFocus();
        tvCommentPublish = (TextView) view.findViewById(R.id.tv_divination_info_comment_publish);
        tvMasterAnswer = (TextView) view.findViewById(R.id.tv_divination_info_publish_master_anster);
        new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "DivineShare");
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("tag", "divination");
                intent.putExtra("question", question);
                intent.putExtra("result", result);
                intent.putExtra("shareTitle", "分享给朋友解签");
                // The share image is composed at click time from shareBitmap and the question, so
                // it reflects whatever result image has loaded by then.
                Bitmap b = BitmapUtils.createDivinationShareBitmap(getActivity(), shareBitmap, question);
                ShareActivity.setShareImg(b);
                startActivity(intent);
            }
        });

        if (results != null && results.length > 0) {
            for (int i = 0; i < results.length; i++) {
                LinearLayout content = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ll_divination_publish_img_content, null);
                final TextView tvTip = (TextView) content.findViewById(R.id.tv_divination_info_publish_img_tip);
                final ImageView imgResult = (ImageView) content.findViewById(R.id.img_divination_info_publish_result);
                // A caption shows only when a non-empty tip exists at the same index; with three
                // results and two tips, the third row's caption is hidden.
                if (tips != null && tips.length > i && !TextUtils.isEmpty(tips[i])) {
                    tvTip.setText(tips[i]);
                    tvTip.setVisibility(View.VISIBLE);
                } else {
                    tvTip.setVisibility(View.GONE);
                }
                // Each short result code is turned into a full image URL before loading.
                final String resultImgUrl = YaPaiUtils.getFullResultImgUrl(results[i]);
                ImageLoader.getInstance().loadImage(resultImgUrl, IEileenApplication.defaultOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        // shareBitmap is updated even when the fragment is no longer visible, but
                        // the on-screen image is only set while it is.
                        shareBitmap = bitmap;
                        if (DivinationInfoPublishFragment.this.isVisible()) {
                            // The image is scaled to the display width minus 40 dp, converted to
                            // pixels for the current screen.
                            int screenW = getActivity().getWindowManager().getDefaultDisplay().getWidth() - MyUtils.dip2px(getActivity(), 40);
                            Bitmap b = BitmapUtils.zoomBitmap(bitmap, screenW, 0);
                            imgResult.setImageBitmap(b);
                            // Setting a taller image shifts the content, so the view is scrolled
                            // back to the top.
                            sv.smoothScrollTo(0, 0);
                        }
                        imgShare.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                // Rows are added in results order right away; images fill in later in whatever
                // order their loads finish.
                llResultContent.addView(content);
            }
        }

        Utils.hideSoftInput(getActivity());

        if (TextUtils.isEmpty(masterAnswer)) {
            llMasterAnswer.setVisibility(View.GONE);
        } else {
            llMasterAnswer.setVisibility(View.VISIBLE);
            tvMasterAnswer.setText(masterAnswer);
        }

        // The list's height is fixed by hand after the comments arrive, since it sits inside a
        // ScrollView.
        AvosUserUtils.getComments(avId, new AvosUserUtils.OnCompleteListener<List<Comment>>() {
            @Override
            public void onComplete(List<Comment> comments) {
                // Nothing is shown once the user has left; the rows need the activity to inflate.
                if (!isAdded()) {
                    return;
                }
                // A null list shows the no-comment tip; an empty non-null list leaves the tip and
                // title as they were and sets an empty adapter.
                if (comments == null) {
                    tvNoCommentTip.setVisibility(View.VISIBLE);
                    llCommentTitle.setVisibility(View.GONE);
                } else {
                    // From here data and the adapter share the fetched list, which later appends
                    // rely on.
                    data = comments;
                    if (data.size() > 0) {
                        tvNoCommentTip.setVisibility(View.GONE);
                        llCommentTitle.setVisibility(View.VISIBLE);
                    }
                    adapter = new MyAdapter(data);
                    listView.setAdapter(adapter);

                    // Height is the sum of every row's measured height, plus the last row measured
                    // again, plus one divider between each pair of rows; three 100 px rows with 2
                    // px dividers give 300 + 100 + 2 × 2 = 404 px.
                    int totalHeight = 0;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        View listItem = adapter.getView(i, null, listView);
                        listItem.measure(0, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }
                    if (adapter.getCount() > 0) {
                        // 获取ListView的一行的高度
                        View lastRow = adapter.getView(adapter.getCount() - 1, null, listView);
                        lastRow.measure(0, 0);
                        totalHeight += lastRow.getMeasuredHeight();
                        ViewGroup.LayoutParams params = lvComment
                                .getLayoutParams();
                        // 实现ListView在ScrollView中全部显示
                        params.height = listView.getDividerHeight()
                                * (adapter.getCount() - 1)
                                + totalHeight;
                        lvComment.setLayoutParams(params);
                    }
                }
            }
        });

        AVUser user = AvosUserUtils.getCurrentUser();
        // Viewing one's own divination compares the current username with the userId argument and
        // marks both its comments and the divination as read.
        if (user != null && user.getUsername().equals(userId)) {
            AvosUserUtils.updateCommentReadStatusByDivinationId(avId, true);
            AvosUserUtils.updateDivinationReadState(divinationId, true);
        }

        // The count is fetched separately from the list, so the title can arrive before or after
        // the rows.
        AvosUserUtils.getCommentCount(avId, new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                // getString throws once the user has left the screen.
                if (!isAdded()) {
                    return;
                }
                if (e == null) {
                    tvCommentTitle.setText(getString(R.string.divination_comment_count, count));
                } else {
                    // A failed count shows zero comments and swaps the title row for the
                    // no-comment tip.
                    tvCommentTitle.setText(getString(R.string.divination_comment_count, 0));
                    tvNoCommentTip.setVisibility(View.VISIBLE);
                    llCommentTitle.setVisibility(View.GONE);
                }
            }
        });

        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("size", getActivity().getSupportFragmentManager().getFragments().size() + "");
                // The fragment is removed in its own transaction, then the back stack is popped.
                getActivity().getSupportFragmentManager().beginTransaction().remove(DivinationInfoPublishFragment.this).commit();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        tvQuestion.setText(question);
        // The posting time follows the author's name only when isEileen is false.
        if (!isEileen) {
            userName += " · " + time;
        }
        tvTime.setText(userName);

        etMyComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The publish button turns gray and unclickable whenever the input is empty, and
                // active as soon as it has text.
                if (TextUtils.isEmpty(etMyComment.getText().toString())) {
                    tvCommentPublish.setTextColor(Color.parseColor("#cccccc"));
                    tvCommentPublish.setClickable(false);
                } else {
                    tvCommentPublish.setTextColor(Color.rgb(78, 54, 52));
                    tvCommentPublish.setClickable(true);
                }

            }
        });

        tvCommentPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Posting needs a network connection and a logged-in user; either check failing
                // shows a toast and sends nothing.
                if (!AVUtils.isConnected(getActivity())) {
                    MyToast.showToast(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT, 1);
                    return;
                }
                if (AvosUserUtils.getCurrentUser() == null) {
                    MyToast.showToast(getActivity(), "请先登录", Toast.LENGTH_SHORT, 1);
                    return;
                }
                String comment = etMyComment.getText().toString();
                if (!TextUtils.isEmpty(comment)) {
                    MobclickAgent.onEvent(getActivity(), "DivinePublishComment");
                    Comment c = new Comment();
                    c.setContent(comment);
                    c.setDivinationId(divinationId);
                    c.setUserId(UserUtils.getUserFromApplication(getActivity()).getUserid());
                    // A comment is stored as already read only when its author is the divination's
                    // owner and isEileen is true.
                    c.setRead(userId.equals(UserUtils.getUserFromApplication(getActivity()).getUserid()) &&  isEileen);
                    AvosUserUtils.addComment(c, avId, new AvosUserUtils.OnCompleteListener<AVObject>() {
                        @Override
                        public void onComplete(AVObject object) {
                            if (object != null) {
                                // The input is cleared and the saved comment is built from the
                                // returned object only on success; on a null result the typed text
                                // stays.
                                etMyComment.setText("");
                                Comment c = new Comment(object);
                                data.add(c);
                                // The adapter is still null if the comment fetch has not returned
                                // yet, so one is created here over data.
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new MyAdapter(data);
                                    listView.setAdapter(adapter);
                                }
                                // After posting, the count is refetched and the list is resized
                                // with the same height rule used when comments load.
                                AvosUserUtils.getCommentCount(avId, new CountCallback() {
                                    @Override
                                    public void done(int count, AVException e) {
                                        if (!isAdded()) {
                                            return;
                                        }
                                        if (e == null && adapter != null) {
                                            tvNoCommentTip.setVisibility(View.GONE);
                                            llCommentTitle.setVisibility(View.VISIBLE);
                                            int totalHeight = 0;
                                            for (int i = 0; i < adapter.getCount(); i++) {
                                                View listItem = adapter.getView(i, null, listView);
                                                listItem.measure(0, 0);
                                                totalHeight += listItem.getMeasuredHeight();
                                            }
                                            // 获取ListView的一行的高度
                                            View lastRow = adapter.getView(adapter.getCount() - 1, null, listView);
                                            lastRow.measure(0, 0);
                                            totalHeight += lastRow.getMeasuredHeight();
                                            ViewGroup.LayoutParams params = lvComment
                                                    .getLayoutParams();
                                            // 实现ListView在ScrollView中全部显示
                                            params.height = listView.getDividerHeight()
                                                    * (adapter.getCount() - 1)
                                                    + totalHeight;
                                            lvComment.setLayoutParams(params);
                                            tvCommentTitle.setText(getString(R.string.divination_comment_count, count));
                                            // A count of zero from the server hides the title row
                                            // again, even though a row was just added locally.
                                            if (count == 0) {
                                                tvNoCommentTip.setVisibility(View.VISIBLE);
                                                llCommentTitle.setVisibility(View.GONE);
                                            }
                                        } else {
                                            tvCommentTitle.setText(getString(R.string.divination_comment_count, 0));
                                            tvNoCommentTip.setVisibility(View.VISIBLE);
                                            llCommentTitle.setVisibility(View.GONE);
                                        }

                                    }
                                });
                            }
                        }
                    });
                    // The keyboard is hidden as soon as the request is sent, without waiting for
                    // the reply.
                    Utils.hideSoftInput(getActivity());
                }
            }
        });


        // Setting a click listener makes a view clickable, so publishing is disabled after its
        // listener is attached; typing text enables it.
        tvCommentPublish.setClickable(false);
        // Pull-to-refresh is turned off; comments are loaded once in initView and after each post.
        lvComment.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Only getCount and getView carry data; getItem always returns null and getItemId always
     * returns 0.
     */
    private class MyAdapter extends BaseAdapter {

        private List<Comment> data;

        /**
         * The list is kept by reference, not copied, so the fragment's changes to it reach this
         * adapter.
         */
        private MyAdapter(List<Comment> data) {
            this.data = data;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is passed in; the height code
                // passes null, so each measurement inflates a fresh row.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.divination_comment_item, null);
            }
            TextView content = ViewHolder.get(convertView, R.id.divination_comment_item_content);
            TextView userName = ViewHolder.get(convertView, R.id.divination_comment_item_user_name);
            TextView date = ViewHolder.get(convertView, R.id.divination_comment_item_date);
            // Each row shows the comment text, author name and creation time at the same position
            // in the list.
            Comment comment = data.get(position);
            content.setText(comment.getContent());
            userName.setText(comment.getUserName());
            date.setText(comment.getCreateTime());
            return convertView;
        }
    }
}
