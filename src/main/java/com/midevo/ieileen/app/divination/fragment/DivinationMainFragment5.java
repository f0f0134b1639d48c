/*
 * Runs a divination screen of three rounds. In each round the user picks one card from a gallery,
 * the picked card flips and is carried into a horizontal row, and a rightward drag on that row
 * starts a scripted reveal that flips and opens every card before the round is scored. The list
 * pais backs both the gallery adapter and the row. initCardViews reorders it in place so the
 * picked card sits at index 0, matching the first row card that the transfer animation targets.
 * The counters times, startTimes and endTimes track the round, the picks and the finished reveals,
 * and they drive analytics events, the again button and the final branch of finishAnim. After the
 * third reveal, finishAnim joins the scores and grade strings, loads a result image and stores a
 * Divination record through DBHelper and AvosUserUtils; the remote object id it gets back is later
 * passed to the detail screen.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.AvosUserUtils;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.DBHelper;
import com.midevo.ieileen.app.divination.adapter.GalleryFlowAdapter3;
import com.midevo.ieileen.app.divination.module.Divination;
import com.midevo.ieileen.app.divination.widget.CardImageView;
import com.midevo.ieileen.app.divination.widget.GalleryFlow3;
import com.midevo.ieileen.app.divination.yapai.Pai;
import com.midevo.ieileen.app.divination.yapai.YaPaiUtils;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.FadeInAnimation;
import com.easyandroidanimations.library.FadeOutAnimation;
import com.easyandroidanimations.library.FlipHorizontalToAnimation;
import com.easyandroidanimations.library.TransferAnimation;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DivinationMainFragment5 extends BaseFragment {

    private View view;
    private RelativeLayout rlTopBar;
    private LinearLayout llPais;
    private Dialog dialog;
    private int screenW;
    private GalleryFlowAdapter3 adapter;
    private List<Pai> pais;
    private GalleryFlow3 galleryFlow;
    private TextView tvTip;
    private ImageView imgTemp;
    private HorizontalScrollView hsvPais;
    private ObjectAnimator slideAnimator;
    /**
     * X of the last ACTION_DOWN on the row; a move whose X is larger counts as a rightward drag.
     */
    private float downX = 0.0f;
    private int cardWidth;
    private View.OnTouchListener onTouchListener;
    private TextView tvCancel;
    private TextView tvPaiName;
    private TextView tvPaiMean;
    private ImageView imgShow;
    private TextView tvInfo;
    /**
     * Zero-based round number, 0 to 2. Only tvAgain's handler raises it, and it indexes numerals,
     * ordinals, results and resultShows, so it must stay below 3.
     */
    private int times = 0;
    private ImageView imgResult;
    private RelativeLayout rlBottom;
    private SeekBar seekBar;
    private ImageView imgResult1;
    private ImageView imgResult2;
    private ImageView imgResult3;
    private ImageView[] results;
    private ImageView imgResultShow1;
    private ImageView imgResultShow2;
    private ImageView imgResultShow3;
    private ImageView[] resultShows;
    private TextView tvAgain;
    /**
     * Picks made minus one: -1 before any pick, 0 after the first, up to 2.
     */
    private int startTimes = -1;
    /**
     * Finished reveals minus one: finishAnim raises it, so after the first reveal it is 0 and
     * equals times.
     */
    private int endTimes = -1;
    /**
     * The endTimes value for which a drag over the opened row was last logged, so
     * DivineDragCardsTimes fires at most once per finished reveal.
     */
    private int currentTimes = -1;
    private ObjectAnimator flipAnimator;
    /**
     * True once openAll has opened the round's row. A drag can then no longer start a reveal.
     * tvAgain clears it.
     */
    private boolean isOpenAll = false;
    /**
     * Round scores, each followed by a comma, e.g. "3,5,7,"; the final round cuts the last comma.
     */
    private String scores = "";
    /**
     * Grade strings of all rounds joined with no separator; it feeds getSmallResultImgUrl, the
     * stored record and the detail screen.
     */
    private String resultStr = "";
    private LinearLayout llResults;
    private Handler handler;
    private String question = "";
    /**
     * Starts as "[", gains each replayed round's list text plus "," and the last round's text plus
     * "]", so three rounds printing as r1, r2, r3 give "[r1,r2,r3]".
     */
    private String paisStr = "[";
    /**
     * Remote object id, filled when AvosUserUtils.addDivination completes; empty until then.
     */
    private String avObjId = "";

    /**
     * True while a scripted reveal runs, which makes the touch listener swallow moves. It is
     * cleared when the picked card lands in the row and again in finishAnim.
     */
    private boolean isStartOpen = false;
    /**
     * Last index flipped by setCardAnimTime, so each int value of the animator flips its card only
     * once.
     */
    private int index = -1;

    private int position = 1;
    private String resultImgUrl = "";
    private LinearLayout llContent;
    private ImageView imgArrow;
    /**
     * Set once in finishAnim's last round; it keeps that branch from running twice and lets cancel
     * leave without the dialog.
     */
    private boolean isFinished;
    private int cardAnimTime = 0;

    /**
     * Public getter and setter pair through which the ObjectAnimator reads and writes the property
     * named "cardAnimTime".
     */
    public int getCardAnimTime() {
        return cardAnimTime;

    }

    /**
     * Lets the gallery take one pick per round; onItemClick clears it and tvAgain restores it.
     */
    private boolean isItemClickable = true;


    // Driven by flipAnimator through the "cardAnimTime" property; flips the card at that index.
    public void setCardAnimTime(int cardAnimTime) {
        this.cardAnimTime = cardAnimTime;
        // The animator calls this on every frame, often with the same int, so the comparison with
        // index flips each card once. Value 0 is skipped because card 0 is the picked card,
        // already open. Going from 1 to 6 linearly over 1000 ms, the value moves on about every
        // 200 ms.
        if (index != cardAnimTime && cardAnimTime > 0) {
            index = cardAnimTime;
            final CardImageView cardImageView = (CardImageView) llPais.getChildAt(cardAnimTime);
            // Cards past index 6 get a 200 ms flip.
            if (index > 6) {
                cardImageView.setDuration(200);
            }

            cardImageView.startAnimation();


        }
    }

    /**
     * Face images indexed [top - 1][bottom - 1]. Only entries whose bottom is at least top hold a
     * drawable; the rest are 0.
     */
    private int[][] cardImgIds = {
            {R.drawable.card_1_1, R.drawable.card_1_2, R.drawable.card_1_3, R.drawable.card_1_4, R.drawable.card_1_5, R.drawable.card_1_6},
            {0, R.drawable.card_2_2, R.drawable.card_2_3, R.drawable.card_2_4, R.drawable.card_2_5, R.drawable.card_2_6},
            {0, 0, R.drawable.card_3_3, R.drawable.card_3_4, R.drawable.card_3_5, R.drawable.card_3_6},
            {0, 0, 0, R.drawable.card_4_4, R.drawable.card_4_5, R.drawable.card_4_6},
            {0, 0, 0, 0, R.drawable.card_5_5, R.drawable.card_5_6},
            {0, 0, 0, 0, 0, R.drawable.card_6_6}};

    private Divination divination;

    /**
     * Inflates without a parent and creates the handler before initView, whose callbacks post to
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_divination_main5,
                null);
        handler = new Handler();
        initView();
        return view;
    }

    private void initView() {
        screenW = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        // Three cards across after 25 dp of margins: if dip2px gives 75 px on a 1080 px screen,
        // cardWidth is (1080 - 75) / 3 = 335.
        cardWidth = (screenW - MyUtils.dip2px(getActivity(), 25)) / 3;

        // Needs arguments carrying a "question" string; it is stored in the final Divination.
        question = getArguments().getString("question");

        tvTip = (TextView) view.findViewById(R.id.tv_divination_main_tip);
        tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");

        // Quit confirmation that cancel shows before the last round finishes. Confirming pops two
        // back stack entries, as cancel does once the game is finished.
        dialog = new Dialog(getActivity(), R.style.show_msg_dialog);
        dialog.setContentView(R.layout.dialog_divination_cancle);
        TextView tvQuitConfirm = (TextView) dialog.findViewById(R.id.tv_user_logout_logout);
        TextView tvQuitCancel = (TextView) dialog.findViewById(R.id.tv_user_logout_cancle);
        tvQuitConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        tvQuitCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();

            }
        });

        rlTopBar = (RelativeLayout) view.findViewById(R.id.rl_divination_main_top_bar);
        llPais = (LinearLayout) view.findViewById(R.id.ll_divination_main_2);
        imgArrow = (ImageView) view.findViewById(R.id.img_divination_first_arrow);
        llContent = (LinearLayout) view.findViewById(R.id.ll_divination_main_content);

        hsvPais = (HorizontalScrollView) view.findViewById(R.id.hsc_divination_main);
        imgTemp = (ImageView) view.findViewById(R.id.img_divination_main_show_temp);
        imgShow = (ImageView) view.findViewById(R.id.img_divination_main_show);

        tvPaiMean = (TextView) view.findViewById(R.id.tv_divination_pai_mean);

        tvInfo = (TextView) view.findViewById(R.id.tv_divination_main_info);

        rlBottom = (RelativeLayout) view.findViewById(R.id.rl_divination_main_bottom);
        llResults = (LinearLayout) view.findViewById(R.id.ll_divination_main_results);
        imgResult = (ImageView) view.findViewById(R.id.img_divination_result);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar_divination_main);
        // Reads divination, which only finishAnim's last round assigns, and avObjId, which stays
        // empty if the remote save has not completed. Two back stack entries are popped before the
        // detail fragment replaces the content under the back stack name "main".
        tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Divine2Info");

                DivinationInfoPrivateFragment fragment = new DivinationInfoPrivateFragment();
                Bundle bundle = new Bundle();
                bundle.putString("divinationId", divination.getId());
                bundle.putString("question", divination.getQuestion());
                bundle.putString("avId", avObjId);
                bundle.putString("result", resultStr);
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frgment_main_content, fragment).addToBackStack("main").commit();

            }
        });


        tvCancel = (TextView) view.findViewById(R.id.tv_divination_main_cancle);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v) {
                // The counters tell when the user left. times 0 with endTimes 0 means the first
                // round was revealed, and times 1 with startTimes 1 and endTimes 0 means the second
                // card was picked but not yet revealed. Before the first pick, startTimes is -1 and
                // nothing is logged.
                if (times == 0 && endTimes == 0) {
                    MobclickAgent.onEvent(getActivity(), "DivineGameOverAfter1");
                } else if (times == 1 && startTimes == 1 && endTimes == 0) {
                    MobclickAgent.onEvent(getActivity(), "DivineGameOverBefore2");

                } else if (times == 1 && endTimes == 1) {
                    MobclickAgent.onEvent(getActivity(), "DivineGameOverAfter2");


                } else if (times == 2 && startTimes == 2 && endTimes == 1) {
                    MobclickAgent.onEvent(getActivity(), "DivineGameOverBefore3");

                }

                // Once the third round is done, leaving needs no confirmation.
                if (isFinished) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();

                } else {
                    dialog.show();
                }
            }
        });

        tvPaiName = (TextView) view.findViewById(R.id.tv_divination_pai_name);

        galleryFlow = (GalleryFlow3) view.findViewById(R.id.gallery_flow_divination);
        // pais is the one list shared by the gallery adapter and the card row; the seek bar's
        // range matches its size.
        pais = YaPaiUtils.init();

        seekBar.setMax(pais.size());
        adapter = new GalleryFlowAdapter3(pais, getActivity());
        galleryFlow.setAdapter(adapter);

        // Drag handling on the card row. A rightward drag starts the scripted reveal, which chains
        // a short slide and the flip animator, then a long slide.
        onTouchListener = new View.OnTouchListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // While a reveal runs, moves are consumed so the user can't scroll the row
                        // against the animators.
                        if (isStartOpen) {
                            return true;
                        }

                        float dis = event.getX() - downX;
                        // A reveal starts only on a rightward drag, with the row scrolled fully
                        // left and the round's cards not yet all opened.
                        if (dis > 0 && hsvPais.getScrollX() == 0 && !isOpenAll) {
                            if (!isStartOpen) {
                                isStartOpen = true;
                                imgArrow.setVisibility(View.GONE);
                                FadeOutAnimation tipAnim = new FadeOutAnimation(tvTip).setDuration(500);
                                tipAnim.animate();
                                // First the row scrolls a third of the screen in 1000 ms, while
                                // flipAnimator turns cards 1 to 6 in the same second.
                                slideAnimator = ObjectAnimator.ofInt(hsvPais, "scrollX", 0, screenW / 3).setDuration(1000);
                                slideAnimator.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.accelerate_interpolator));
                                slideAnimator.start();
                                flipAnimator = ObjectAnimator.ofInt(DivinationMainFragment5.this, "cardAnimTime", 1, 6).setDuration(1000);
                                flipAnimator.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.linear_interpolator));
                                flipAnimator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Then the row scrolls from where the first slide stopped
                                        // to the row width minus the screen width, in 2000 ms;
                                        // openAll runs at its start and finishAnim at its end.
                                        slideAnimator = ObjectAnimator.ofInt(hsvPais, "scrollX", hsvPais.getScrollX(), llPais.getWidth() - screenW).setDuration(2000);
                                        slideAnimator.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.accelerate_decelerate_interpolator));
                                        slideAnimator.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                openAll();
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                finishAnim();

                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        slideAnimator.start();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                flipAnimator.start();
                            }

                        } else if (isOpenAll) {
                            // After the reveal, a rightward drag is logged only once per finished
                            // round, tracked through currentTimes.
                            if (dis > 0 && currentTimes != endTimes) {

                                    currentTimes = endTimes;
                                    MobclickAgent.onEvent(getActivity(), "DivineDragCardsTimes");

                            }
                        }
                        break;
                }
                // Returning false lets the scroll view also handle the event.
                return false;
            }
        };
        // Mirrors the gallery position on the disabled seek bar.
        galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seekBar.setProgress(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Handles the round's pick: it flips the gallery card and shows its name and meaning, then
        // moves a copy to the row's first card and reorders the row to match.
        galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                galleryFlow.setClickable(false);
                // isItemClickable is the guard that counts; any click after the first in a round
                // does nothing.
                if (isItemClickable) {
                    // startTimes goes 0, 1, 2 across the three picks.
                    startTimes++;
                    isItemClickable = false;
                    // Marked open before initCardViews moves it to index 0, so the row draws it
                    // face up.
                    pais.get(position).setOpened(true);

                    final String paiName = YaPaiUtils.getPaiName(pais.get(position));
                    String paiMean = YaPaiUtils.getPaiMean(pais.get(position));
                    final CardImageView cardImageView = (CardImageView) view;

                    // The name and meaning change only for a non-empty name; otherwise whatever
                    // those views already hold fades in.
                    if (!TextUtils.isEmpty(paiName)) {

                        tvPaiName.setText("【" + paiName + "】");
                        tvPaiMean.setText(paiMean);


                    }

                    FadeOutAnimation hideAnim = new FadeOutAnimation(seekBar).setDuration(500);
                    hideAnim.animate();
                    FadeOutAnimation tipAnim = new FadeOutAnimation(tvTip).setDuration(500);
                    tipAnim.animate();


                    FadeInAnimation nameAnim = new FadeInAnimation(tvPaiName).setDuration(1000);
                    nameAnim.animate();
                    FadeInAnimation meanAnim = new FadeInAnimation(tvPaiMean).setDuration(1000);
                    meanAnim.animate();

                    // Runs when the gallery card's flip ends.
                    cardImageView.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener() {
                        @Override
                        public void onEnd() {
                            // The user may have left while the card turned.
                            if (!isAdded()) {
                                return;
                            }
                            // imgShow is laid over the flipped card, 15 dp lower and at the size
                            // of its front face, so the gallery can fade out under it.
                            imgShow.setImageResource(cardImageView.getFrontImgResId());

                            imgShow.setX(cardImageView.getX());
                            imgShow.setY(cardImageView.getY() + MyUtils.dip2px(getActivity(), 15));

                            ViewGroup.LayoutParams params = imgShow.getLayoutParams();
                            params.width = cardImageView.getFront().getWidth();
                            params.height = cardImageView.getFront().getHeight();
                            imgShow.setLayoutParams(params);

                            FadeOutAnimation flowAnim = new FadeOutAnimation(galleryFlow).setDuration(1000);
                            flowAnim.animate();
                            imgShow.setVisibility(View.VISIBLE);

                            // After 2000 ms the copy is carried to the front of the row's first
                            // card, where initCardViews has by then placed the picked card.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {


                                    final TransferAnimation transferAnimation = new TransferAnimation(imgShow).setDestinationView(((CardImageView) llPais.getChildAt(0)).getFront());
                                    transferAnimation.setListener(new AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // getString throws once the user has left.
                                            if (!isAdded()) {
                                                return;
                                            }
                                            new FadeOutAnimation(imgShow).setDuration(1000).animate();
                                            new FadeInAnimation(hsvPais).setDuration(1000).animate();
                                            new FadeOutAnimation(tvPaiName).setDuration(1000).animate();
                                            new FadeOutAnimation(tvPaiMean).setDuration(1000).animate();


                                            String[] numerals = {"一", "二", "三"};
                                            // times is 0 to 2 here, so the index stays within the
                                            // three numerals.
                                            tvTip.setText(getString(R.string.divination_tip, numerals[times]));

                                            // Lifts the block on moves so the next drag can start
                                            // a reveal.
                                            isStartOpen = false;

                                            new FadeOutAnimation(rlBottom).setDuration(2000).animate();

                                            // The results strip fades in during the first round
                                            // only.
                                            if (times == 0) {
                                                new FadeInAnimation(llResults).setDuration(2000).animate();
                                            }
                                            new FadeInAnimation(tvTip).setDuration(2000).animate();
                                            imgArrow.setVisibility(View.VISIBLE);

                                            // Arrow hint slides right while fading in and out, restarting until the
                                            // drag hides the arrow or the user leaves
                                            final AnimatorSet animatorSet = new AnimatorSet();
                                            // Runs from 100 px to screenW - 360 px, e.g. 100 to
                                            // 720 on a 1080 px screen, while the alpha fades in
                                            // over 1000 ms and out over 1000 ms.
                                            android.animation.ObjectAnimator objectAnimatorArrow = android.animation.ObjectAnimator.ofFloat(imgArrow, "translationX", 100, screenW - 360);
                                            objectAnimatorArrow.setDuration(2000);
                                            AnimatorSet arrowBlink = new AnimatorSet();
                                            android.animation.ObjectAnimator arrowFadeIn = android.animation.ObjectAnimator.ofFloat(imgArrow, "alpha", 0, 1);
                                            arrowFadeIn.setDuration(1000);
                                            android.animation.ObjectAnimator arrowFadeOut = android.animation.ObjectAnimator.ofFloat(imgArrow, "alpha", 1, 0);
                                            arrowFadeOut.setDuration(1000);
                                            arrowBlink.playSequentially(arrowFadeIn, arrowFadeOut);
                                            animatorSet.playTogether(objectAnimatorArrow, arrowBlink);
                                            animatorSet.addListener(new android.animation.Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(android.animation.Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(android.animation.Animator animation) {
                                                    if (imgArrow.getVisibility() == View.VISIBLE && isAdded()) {
                                                        animatorSet.start();
                                                    }
                                                }

                                                @Override
                                                public void onAnimationCancel(android.animation.Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(android.animation.Animator animation) {

                                                }
                                            });
                                            animatorSet.start();


                                        }
                                    });
                                    transferAnimation.animate();

                                }
                            }, 2000);


                        }
                    });
                    cardImageView.startAnimation();
                    // Posted to the handler, so the row is reordered and refaced on a later pass
                    // of the main loop, after the gallery card's flip has started.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {


                            initCardViews(position);


                        }
                    });
                }

            }
        });

        // The row gets only the drag listener; picks go through the gallery.
        hsvPais.setOnTouchListener(onTouchListener);
        imgResult1 = (ImageView) view.findViewById(R.id.img_divination_result_1);
        imgResult2 = (ImageView) view.findViewById(R.id.img_divination_result_2);
        imgResult3 = (ImageView) view.findViewById(R.id.img_divination_result_3);
        // Indexed by times: each round's grade image goes into resultShows[times], and
        // results[times] flips to it.
        results = new ImageView[]{imgResult1, imgResult2, imgResult3};

        imgResultShow1 = (ImageView) view.findViewById(R.id.img_divination_result_show_1);
        imgResultShow2 = (ImageView) view.findViewById(R.id.img_divination_result_show_2);
        imgResultShow3 = (ImageView) view.findViewById(R.id.img_divination_result_show_3);
        resultShows = new ImageView[]{imgResultShow1, imgResultShow2, imgResultShow3};

        tvAgain = (TextView) view.findViewById(R.id.tv_divination_again);
        // Starts the next round. It resets the reveal state, records the finished round's cards in
        // paisStr, deals a fresh list into the gallery and hides the row.
        tvAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOpenAll = false;
                // Only rounds 0 and 1 can be followed by another, which gives three rounds in all.
                if (times <= 1) {

                    if (times == 0) {
                        MobclickAgent.onEvent(getActivity(), "DivineGameContinue2");
                    } else if (times == 1) {
                        MobclickAgent.onEvent(getActivity(), "DivineGameContinue3");
                    }

                    // With index at 0, the animator's first value, 1, differs from it, so card 1
                    // flips again.
                    index = 0;
                    position = 1;
                    seekBar.setVisibility(View.VISIBLE);

                    isStartOpen = false;
                    tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");
                    tvTip.setVisibility(View.VISIBLE);
                    // The finished round's list text is appended before the list is refilled.
                    paisStr += pais.toString() + ",";
                    pais.clear();
                    // The same list object is refilled, so it stays shared with the new adapter.
                    pais.addAll(YaPaiUtils.init());
                    adapter = new GalleryFlowAdapter3(pais, getActivity());

                    galleryFlow.setAdapter(adapter);
                    galleryFlow.setClickable(true);
                    isItemClickable = true;
                    galleryFlow.setVisibility(View.VISIBLE);
                    galleryFlow.setSelection(1);
                    // The row stays hidden until the next pick's transfer ends and fades it back
                    // in.
                    hsvPais.setVisibility(View.GONE);
                    // Raised after the analytics calls, which name the round about to start as
                    // times + 2.
                    times++;
                    tvAgain.setVisibility(View.INVISIBLE);


                }
            }
        });

        // Disabled, so the user can't drag it; its listener still moves the gallery whenever its
        // progress changes.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                galleryFlow.setSelection(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        initLlView();


    }

    /**
     * Maps the five grade strings, in the order of the cases, to result_1 through result_5.
     */
    private int getResultImgId(String result) {
        int[] imgIds = {R.drawable.result_1, R.drawable.result_2, R.drawable.result_3, R.drawable.result_4, R.drawable.result_5};
        int imgIndex = 0;
        // Any other string keeps imgIndex 0; a null string throws NullPointerException from the
        // switch.
        switch (result) {
            case "上上":
                imgIndex = 0;
                break;
            case "上中":
                imgIndex = 1;
                break;
            case "中平":
                imgIndex = 2;
                break;
            case "中下":
                imgIndex = 3;
                break;
            case "下下":
                imgIndex = 4;
                break;
        }
        return imgIds[imgIndex];
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Moves the picked Pai to the front of pais in place, then sets every row card's face from
     * that order, open if its Pai is marked opened.
     */
    public void initCardViews(int position) {
        Log.d("初始数列", pais.toString());
        // Position 0 is already first. E.g. [A,B,C,D] with position 2 becomes [C,A,B,D].
        if (position > 0) {
            Pai picked = pais.remove(position);
            picked.setOpened(true);
            List<Pai> list = new ArrayList<Pai>();
            list.add(0, picked);
            list.addAll(pais);
            pais.clear();
            pais.addAll(list);
        }
        // Needs llPais to hold at least pais.size() CardImageViews, as initLlView builds them.
        for (int i = 0; i < pais.size(); i++) {
            CardImageView cardImageView = (CardImageView) llPais.getChildAt(i);
            Pai pai = pais.get(i);


            // E.g. a Pai with top 2 and bottom 5 reads cardImgIds[1][4], which is card_2_5.
            cardImageView.setFrontImage(cardImgIds[pai.getTop() - 1][pai.getBottom() - 1]);

            if (pai.isOpened()) {
                cardImageView.open();
            } else {
                cardImageView.close();
            }
        }
        // Scrolls back fully left, so the next reveal's scrollX == 0 check can pass.
        hsvPais.scrollTo(0, hsvPais.getScrollY());
        Log.d("选中后数列", pais.toString());


    }

    /**
     * Builds the card row with one CardImageView per Pai, each 102 x 170 dp, inside 5 dp side
     * padding.
     */
    public void initLlView() {
        // A row that already has 32 or more children is left as is; otherwise it is cleared and
        // refilled.
        if (llPais.getChildCount() < 32) {
            llPais.removeAllViews();
            int space = MyUtils.dip2px(getActivity(), 5);
            llPais.setPadding(space, 0, space, 0);
            int height = MyUtils.dip2px(getActivity(), 15);
            for (int i = 0; i < pais.size(); i++) {
                CardImageView cardImageView = new CardImageView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MyUtils.dip2px(getActivity(), 102), MyUtils.dip2px(getActivity(), 170));

                cardImageView.setLayoutParams(params);


                llPais.addView(cardImageView);


            }
        }
    }

    /**
     * Opens every card still closed and sets isOpenAll. It runs when the long slide starts and
     * again in finishAnim, where cards already opened are skipped.
     */
    private void openAll() {
        for (int i = 0; i < llPais.getChildCount(); i++) {
            CardImageView cardImageView = (CardImageView) llPais.getChildAt(i);
            if (!cardImageView.isOpened()) {
                cardImageView.open();
            }

        }
        isOpenAll = true;
    }

    /**
     * Ends a reveal: scores the round with YaPaiUtils from the reordered pais and shows its grade
     * in the round's slot. It then either offers another round or, after the third, builds and
     * stores the record.
     */
    private void finishAnim() {
        openAll();
        // endTimes now equals times, which the cancel handler reads as the round being revealed.
        endTimes++;
        // Rounds 0 and 1 are scored here and offer tvAgain; round 2 takes the final branch, once.
        if (times < 2) {

            int score = YaPaiUtils.done(pais);
            scores += score + ",";

            String doneStr = YaPaiUtils.doneString(pais);
            resultStr += doneStr;
            String[] ordinals = {"二", "三"};


            // getResultImgId picks the image for this round's grade string.
            resultShows[times].setImageResource(getResultImgId(doneStr));
            new FlipHorizontalToAnimation(results[times]).setFlipToView(resultShows[times]).setDirection(500).animate();

            isStartOpen = false;

            tvAgain.setVisibility(View.VISIBLE);
            // ordinals[times] names the next round: times 0 gives "二". getResources() throws once
            // the user has left during the reveal.
            if (isAdded()) {
                tvAgain.setText(getResources().getString(R.string.divination_again, ordinals[times]));
            }


        } else if (!isFinished) {

            // From here on, cancel leaves directly, and the final branch can't run again.
            isFinished = true;
            Log.d("", "三次执行完");
            isStartOpen = false;
            tvCancel.setText("完成");


            int score = YaPaiUtils.done(pais);
            scores += score + ",";

            String doneStr = YaPaiUtils.doneString(pais);
            resultStr += doneStr;

            String[] ordinals = {"二", "三"};


            resultShows[times].setImageResource(getResultImgId(doneStr));
            new FlipHorizontalToAnimation(results[times]).setFlipToView(resultShows[times]).setDirection(500).animate();
            tvInfo.setVisibility(View.VISIBLE);

            // The image URL is built from all three grades joined in resultStr.
            resultImgUrl = YaPaiUtils.getSmallResultImgUrl(resultStr);
            Log.d("生成的图片url", resultImgUrl);
            // Loading is asynchronous; the record below is saved without waiting for the image.
            ImageLoader.getInstance().displayImage(resultImgUrl, imgResult, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // The user may have left before the image arrived.
                    if (!isAdded()) {
                        return;
                    }
                    // Target width is the screen width minus 40 dp; this local screenW hides the
                    // field.
                    int screenW = getActivity().getWindowManager().getDefaultDisplay().getWidth() - MyUtils.dip2px(getActivity(), 40);
                    int height = bitmap.getHeight();

                    Bitmap b = BitmapUtils.zoomBitmap(bitmap, screenW, 0);
                    int newH = b.getHeight();

                    ViewGroup.LayoutParams params = imgResult.getLayoutParams();
                    // height * (newH / height) comes back to newH up to float rounding, e.g. 400 *
                    // (600 / 400f) = 600, so the view takes the scaled bitmap's height.
                    height *= ((float) newH / height);
                    params.height = height;
                    imgResult.setImageBitmap(b);
                    imgResult.setVisibility(View.VISIBLE);


                    FadeOutAnimation hideTop = new FadeOutAnimation(rlTopBar);
                    hideTop.animate();


                    LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) tvInfo.getLayoutParams();
                    // These margins are in pixels.
                    llparams.setMargins(0, 40, 0, 0);
                    tvInfo.setLayoutParams(llparams);
                    tvInfo.setVisibility(View.VISIBLE);

                    llContent.postInvalidate();
                    // Moves llContent up so llResults ends 70 dp from the top: with llResults at y
                    // 900 and 70 dp = 210 px, disY is -690.
                    float disY = -(llResults.getY() - MyUtils.dip2px(getActivity(), 70));


                    android.animation.ObjectAnimator objectAnimator = android.animation.ObjectAnimator.ofFloat(llContent, "translationY", 0, disY).setDuration(2000);

                    objectAnimator.start();


                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            // scores can't be empty here, since this branch just appended to it; e.g. "3,5,7,"
            // becomes "3,5,7".
            scores = scores.substring(0, scores.length() - 1);
            // Closes the list started as "[" with the third round's cards.
            paisStr += pais.toString() + "]";
            divination = new Divination();
            divination.setPais(paisStr);
            Log.d("paiArray.toString()   ", paisStr);
            // With no signed-in user, the record is saved with an empty user id.
            AVUser avUser = AvosUserUtils.getCurrentUser();
            String userId = "";
            if (avUser != null) {
                userId = avUser.getUsername();
            }
            divination.setUserId(userId);
            divination.setQuestion(question);
            divination.setResult(resultStr);
            divination.setScores(scores);
            // Saved locally first, then remotely; the remote callback fills avObjId for the detail
            // screen.
            DBHelper.getInstance(getActivity()).addDivination(divination);

            AvosUserUtils.addDivination(divination, new AvosUserUtils.OnCompleteListener<AVObject>() {
                @Override
                public void onComplete(AVObject avObject) {
                    // A null result leaves avObjId empty.
                    if (avObject != null) {
                        avObjId = avObject.getObjectId();
                    }
                }
            });


        }

    }

}
