/*
 * Shows one unpublished divination record and lets the user share or publish it. The question,
 * result, record id and master id come from the fragment arguments, and the header shows the
 * user's nickname with the current time. The result image loads in the background into
 * shareBitmap, which both the share button and the publish button read to build the share image
 * before opening ShareActivity. Publishing saves the record remotely, marks the local database row
 * once that save succeeds, and at once replaces this screen with the published view, built from
 * the same values.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.activity.ShareActivity;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.common.utils.UserUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.divination.module.Divination;
import com.midevo.ieileen.app.divination.yapai.YaPaiUtils;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class DivinationInfoPrivateFragment extends BaseFragment {

    private View view;
    private TextView tvReturn;
    private TextView tvTime;
    private ImageView imgShare;
    private TextView tvQuestion;
    private ImageView imgResult;
    private ImageView imgResult2;
    /**
     * Full-size result image handed over by the image loader; it stays null until
     * onLoadingComplete runs and is never cleared afterwards.
     */
    private Bitmap shareBitmap;
    private PullToRefreshListView lvComment;
    private EditText etMyComment;
    private TextView tvCommentTitle;
    private TextView tvPublish;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent view, so the container is not used to resolve the root's
        // layout parameters.
        view = inflater.inflate(R.layout.fragment_divination_info_private,
                null);
        // initView must run after view is assigned, because every lookup inside it goes through
        // that field.
        initView();
        return view;
    }

    private void initView() {
        // The arguments must be present; a missing bundle fails at the first getString call.
        Bundle bundle = getArguments();
        final String masterId = bundle.getString("avId");
        final String question = bundle.getString("question");
        final String divinationId = bundle.getString("divinationId");
        // Requires a logged-in user, since the nickname is read from the current user without a
        // null check.
        final String userName = AvosUserUtils.getCurrentUser().getString("nickName");
        final String result = bundle.getString("result");
        // Formatted at view creation, not taken from the stored record; the same string is shown
        // in the header and later sent as the record's create date on publish.
        final String time = Utils.date2String(new Date());

        tvReturn = (TextView) view
                .findViewById(R.id.tv_divination_info_private_return);
        imgShare = (ImageView) view
                .findViewById(R.id.img_divination_info_private_share);
        tvQuestion = (TextView) view
                .findViewById(R.id.tv_divination_info_private_question);
        tvTime = (TextView) view.findViewById(R.id.tv_divination_info_private_time);
        // With nickname "Amy" the header reads "Amy · " followed by the formatted time.
        tvTime.setText(userName + " · " + time);
        imgResult = (ImageView) view
                .findViewById(R.id.img_divination_info_private_result);
        imgResult2 = (ImageView) view
                .findViewById(R.id.img_divination_info_private_result_2);
        etMyComment = (EditText) view
                .findViewById(R.id.et_divination_comment_my_answer);
        tvPublish = (TextView) view
                .findViewById(R.id.tv_divination_info_comment_private);

        // The image address is derived from the result string passed in the arguments.
        final String resultImgUrl = YaPaiUtils.getFullResultImgUrl(result);
        imgShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "DivineShare");
                Intent intent = new Intent(getActivity(),
                        ShareActivity.class);
                intent.putExtra("tag", "divination");
                intent.putExtra("question", question);
                intent.putExtra("result", result);
                intent.putExtra("shareTitle", "分享给朋友解签");
                // If this runs before the image load completes, shareBitmap is still null when it
                // is passed in here.
                Bitmap b = BitmapUtils.createDivinationShareBitmap(getActivity(), shareBitmap, question);
                ShareActivity.setShareImg(b);
                startActivity(intent);
            }
        });

        // No target view is given, so nothing is displayed automatically; only onLoadingComplete
        // uses the image. On failure or cancel shareBitmap stays null and the share button keeps
        // its layout visibility.
        ImageLoader.getInstance().loadImage(resultImgUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The bitmap is stored and the share button shown before the isAdded check, so
                // both happen even when the fragment is already detached.
                shareBitmap = loadedImage;
                imgShare.setVisibility(View.VISIBLE);
                // The user may have left the screen before the load finished.
                if (!isAdded()) {
                    return;
                }
                // The target width is the screen width minus 40dp converted to pixels; on a
                // 1080-pixel-wide screen at density 3 that is 1080 - 120 = 960 pixels.
                int screenW = getActivity().getWindowManager()
                        .getDefaultDisplay().getWidth() - MyUtils.dip2px(getActivity(), 40.0F);
                Bitmap b = BitmapUtils.zoomBitmap(loadedImage, screenW, 0);
                imgResult.setImageBitmap(b);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        tvReturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DivinationMyDiviFragment divFragment = new DivinationMyDiviFragment();
                FragmentTransaction fragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frgment_main_content, divFragment);
                //支持返回动作
                fragmentTransaction.addToBackStack("private");
                fragmentTransaction.commit();
            }
        });

        tvQuestion.setText(question);

        tvPublish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Divine2Publish");
                // A fresh record is built from the arguments with published set to true and an
                // empty master answer. The user id comes from the application-level user, not from
                // the arguments.
                Divination divination = new Divination();
                divination.setId(divinationId);
                divination.setPublished(true);
                divination.setQuestion(question);
                divination.setUserName(userName);
                divination.setCreateDate(time);
                divination.setMasterAnswer("");
                divination.setResult(result);
                divination.setAvId(masterId);
                divination.setUserId(UserUtils.getUserFromApplication(getActivity()).getUserid());

                // The local record is marked published only once the remote save succeeds, so
                // both copies stay unpublished when it fails.
                AvosUserUtils.updateDivination(divination, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // The clicked view's context is used because the fragment may already
                            // be removed when the callback runs, and getActivity would then return
                            // null.
                            DBHelper.getInstance(v.getContext()).updateDivinationPublish(divinationId, true);
                        }
                    }
                });
                // Navigation does not wait for the save; the published screen opens even if the
                // remote update later fails.
                DivinationInfoPublishFragment divinationInfoPublishFragment = new DivinationInfoPublishFragment();
                Bundle bundle = new Bundle();
                bundle.putString("question", divination.getQuestion());
                bundle.putString("divinationId", divination.getId());
                bundle.putString("avId", divination.getAvId());
                bundle.putString("userId", divination.getUserId());
                bundle.putString("userName", divination.getUserName());
                bundle.putString("time", divination.getCreateDate());
                bundle.putString("masterAnswer", divination.getMasterAnswer());
                bundle.putString("result", divination.getResult());
                divinationInfoPublishFragment.setArguments(bundle);
                //remove self fragment, not add to backstack
                getActivity().getSupportFragmentManager().beginTransaction().remove(DivinationInfoPrivateFragment.this).commit();
                //show the published fragment, not added to backstack
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frgment_main_content, divinationInfoPublishFragment).commit();

                // getActivity still returns the activity here because the removal and replacement
                // commits above run later, not right away.
                Intent intent = new Intent(getActivity(),
                        ShareActivity.class);
                intent.putExtra("tag", "divination");
                intent.putExtra("question", question);
                intent.putExtra("result", result);
                intent.putExtra("shareTitle", "分享给朋友解签");
                Bitmap b = BitmapUtils.createDivinationShareBitmap(getActivity(), shareBitmap, question);
                ShareActivity.setShareImg(b);
                getActivity().startActivity(intent);
            }
        });

    }

}
