/*
 * Runs a three-round divination game with cards. Each round's order of Pai comes from a fixed
 * sequence in inputs. In a round, the user taps a gallery card. The first Pai's name and meaning
 * are shown, and the card image moves to the head of a horizontal row. A rightward swipe on that
 * row then starts two 20-second animators: one scrolls the row, and the other steps an index
 * through setCardAnimTime to flip each card in turn. At the end of each group of cards, the flip
 * animator pauses while the row scrolls back. When the last card flips, the round is scored and a
 * result badge turns over. The "again" button loads the next sequence. After the third round, a
 * result image is shown and tapping the info text opens DivinationMainActivity. The fields times,
 * isStartOpen, index, pais and yaos carry state between these listeners.
 */
package com.midevo.ieileen.app.divination.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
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

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.BitmapUtils;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.divination.adapter.GalleryFlowStartUpAdapter;
import com.midevo.ieileen.app.divination.module.Divination;
import com.midevo.ieileen.app.divination.widget.CardImageView;
import com.midevo.ieileen.app.divination.widget.GalleryFlow3;
import com.midevo.ieileen.app.divination.yapai.Pai;
import com.midevo.ieileen.app.divination.yapai.YaPaiUtils;
import com.midevo.ieileen.app.divination.yapai.Yao;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.FadeInAnimation;
import com.easyandroidanimations.library.FadeOutAnimation;
import com.easyandroidanimations.library.FlipHorizontalToAnimation;
import com.easyandroidanimations.library.TransferAnimation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DivinationStartupMain1Activity extends Activity {

    private GalleryFlowStartUpAdapter adapter;

    //原牙牌列表
    private List<Pai> pais;

    private TextView tvTip;
    private TextView tvPaiName;
    private TextView tvPaiMean;
    private TextView tvInfo;


    private TextView tvCancel;
    /**
     * Created on the first rightward swipe of each round and null before that; group-end listeners
     * cancel it, then restart it at its saved play time.
     */
    private ObjectAnimator slideAnimator;
    private GalleryFlow3 galleryFlow;

    private LinearLayout llPais;
    private HorizontalScrollView hsvPais;
    private RelativeLayout rlTopBar;
    private LinearLayout llContent;

    //三个结果
    private ImageView imgResult1, imgResult2, imgResult3;
    private ImageView imgResultShow1, imgResultShow2, imgResultShow3;
    private ImageView imgTemp;
    private ImageView imgShow;
    private LinearLayout llResults;
    private RelativeLayout rlBottom;
    private ImageView imgResult;
    private ImageView[] results;
    private ImageView[] resultShows;
    private SeekBar seekBar;
    /**
     * Drives the cardAnimTime property, so each frame calls setCardAnimTime with the current card
     * index.
     */
    private ObjectAnimator flipAnimator;
    /**
     * Makes the third-round completion branch in initLlView run only once, even if the last card's
     * flip ends again.
     */
    private boolean isFinished;

    private int screenW;
    private int cardWidth;   //item的尺寸
    private TextView tvAgain;
    /**
     * X of the latest ACTION_DOWN on the row; a move compares against it to detect a rightward
     * drag.
     */
    private float start = 0.0f;
    //已重新占卜的次数
    private int times = 0;
    private Handler handler;

    /**
     * Each round appends "score,"; after the third round the trailing comma is cut, e.g. "3,5,2,"
     * becomes "3,5,2".
     */
    private String scores = "";
    private String resultStr = "";
    private String question = "";

    /**
     * Opened with "[" here; the replay handler appends each finished round's pais text plus ",",
     * and the last round adds its text plus "]", giving "[r0,r1,r2]".
     */
    private String paisStr = "[";
    /**
     * Groups keyed by the index of their first card, read from YaPaiUtils.getYaos after done has
     * run on the current pais; reloaded for every round.
     */
    private Map<Integer, Yao> yaos;
    private Divination divination;

    private String avObjId = "";
    /**
     * True from the swipe that starts the automatic run until the round ends or the next card is
     * placed; while true, moves on the row are consumed.
     */
    private boolean isStartOpen = false;
    /**
     * Last card index handled by setCardAnimTime; starts at -1 and is reset to 0 on replay, so the
     * first value 1 always counts as new.
     */
    private int index = -1;
    private int position = 1;

    private int cardAnimTime = 0;
    /**
     * Allows one gallery tap per round; cleared on the first tap and set again by the replay
     * handler.
     */
    private boolean isItemClickable = true;

    /**
     * ObjectAnimator finds this getter and setCardAnimTime by reflection from the property name
     * "cardAnimTime", so both must stay public with these names.
     */
    public int getCardAnimTime() {
        return cardAnimTime;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setCardAnimTime(int cardAnimTime) {
        this.cardAnimTime = cardAnimTime;
        Log.d(yaos.toString(), index + "");
        //当缓慢索引与当前索引不一致，且当前索引大于0时
        if (index != cardAnimTime && cardAnimTime > 0) {
            // An int animator yields the same value over many frames; storing it in index makes
            // each card start its flip only once.
            index = cardAnimTime;
            // The key is treated as the first card of a group of size cards. When that card
            // starts, the scroll position is remembered and the group's last card, at index + size
            // - 1, gets an end listener. For example, key 4 with 3 cards watches child 6. A group
            // ending at the last card sets none, so that card keeps the round-end listener.
            if (yaos.containsKey(index) && index + yaos.get(index).getPais().size() < pais.size()) {
                Yao yao = yaos.get(index);
                // Scroll position taken when the group's first card starts; the pause listener
                // scrolls back to it.
                final int scrollXCurrent = hsvPais.getScrollX();

                final int size = yao.getPais().size();

                final CardImageView groupLastCard = (CardImageView) llPais.getChildAt(index + size - 1);

                //如果索引对应的最后一张牌已经翻好，那么暂停整个动画，滚回原位后再继续
                groupLastCard.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener() {
                    @Override
                    public void onEnd() {
                        Log.d("anim", "anim pause");
                        // Play times are saved before cancel because start() rewinds to zero;
                        // restoring them after the restart resumes both animators where they
                        // stopped.
                        final long slidePlayTime = slideAnimator.getCurrentPlayTime();
                        final long flipPlayTime = flipAnimator.getCurrentPlayTime();

                        slideAnimator.cancel();
                        flipAnimator.cancel();

                        // Over one second, scrolls from where the slide stopped back to the
                        // position saved when the group began, so the whole group is in view.
                        ObjectAnimator objectAnimator =
                                ObjectAnimator.ofInt(hsvPais, "scrollX", new int[]{hsvPais.getScrollX(), scrollXCurrent});
                        objectAnimator.setInterpolator(AnimationUtils.loadInterpolator
                                (DivinationStartupMain1Activity.this, android.R.anim.accelerate_decelerate_interpolator));
                        objectAnimator.setDuration(1000);
                        objectAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Both animators are restarted and then jumped to their saved
                                // times, so the scroll and the flip index stay in step.
                                slideAnimator.start();
                                flipAnimator.start();
                                slideAnimator.setCurrentPlayTime(slidePlayTime);
                                flipAnimator.setCurrentPlayTime(flipPlayTime);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                        objectAnimator.start();

                    }
                });
            }
            // The child index equals the animated value, so values 1 to 31 flip the cards after
            // card 0, which the gallery tap already opened.
            CardImageView cardImageView = (CardImageView) llPais.getChildAt(cardAnimTime);
            cardImageView.startAnimation();
        }

    }

    /**
     * Front images indexed [top - 1][bottom - 1]; cells whose row is greater than their column
     * hold 0, so only a Pai whose top is not greater than its bottom maps to a drawable, as in
     * every pair in inputs.
     */
    private int[][] cardImgIds = new int[][]{
            {R.drawable.card_1_1, R.drawable.card_1_2, R.drawable.card_1_3,
                    R.drawable.card_1_4, R.drawable.card_1_5, R.drawable.card_1_6},
            {0, R.drawable.card_2_2, R.drawable.card_2_3,
                    R.drawable.card_2_4, R.drawable.card_2_5, R.drawable.card_2_6,},
            {0, 0, R.drawable.card_3_3,
                    R.drawable.card_3_4, R.drawable.card_3_5, R.drawable.card_3_6},
            {0, 0, 0,
                    R.drawable.card_4_4, R.drawable.card_4_5, R.drawable.card_4_6},
            {0, 0, 0,
                    0, R.drawable.card_5_5, R.drawable.card_5_6},
            {0, 0, 0,
                    0, 0, R.drawable.card_6_6},};

    private AVUser user;
    private AVObject avDivination = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_divination_startup_game);
        initView();
    }

    /**
     * Loads the first round's Pai into the gallery, starts a background fetch of a stored
     * divination record, and attaches every listener that drives the rounds.
     */
    private void initView() {
        // Default question, kept if the background query fails or returns nothing.
        question = "问去日本。";

        handler = new Handler();
        // Fetches one record by a fixed objectId with its user pointer included, so getAVUser
        // returns a filled user; on error or an empty result, avDivination stays null.
        AVQuery<AVObject> avQuery = AVQuery.getQuery("Divination");
        avQuery.whereEqualTo("objectId", "5523abfde4b04c5e454a3d01").include("user");
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null && avObjects != null && !avObjects.isEmpty()) {
                    avDivination = avObjects.get(0);
                    question = avDivination.getString("question");
                    user = avDivination.getAVUser("user");
                }
            }
        });
        // Used as the viewport width when the swipe computes the slide end, llPais width minus
        // screenW.
        screenW = getWindowManager().getDefaultDisplay().getWidth();
        cardWidth = (screenW - MyUtils.dip2px(this, 25)) / 3;
        tvTip = (TextView) findViewById(R.id.tv_divination_main_tip);
        tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");
        rlTopBar = (RelativeLayout) findViewById(R.id.rl_divination_main_top_bar);
        llPais = (LinearLayout) findViewById(R.id.ll_divination_main_2);
        llPais.setDrawingCacheEnabled(false);
        llPais.setAnimationCacheEnabled(false);
        llContent = (LinearLayout) findViewById(R.id.ll_divination_main_content);
        hsvPais = (HorizontalScrollView) findViewById(R.id.hsc_divination_main);
        imgTemp = (ImageView) findViewById(R.id.img_divination_main_show_temp);
        imgShow = (ImageView) findViewById(R.id.img_divination_main_show);
        tvPaiMean = (TextView) findViewById(R.id.tv_divination_pai_mean);
        tvInfo = (TextView) findViewById(R.id.tv_divination_main_info);
        rlBottom = (RelativeLayout) findViewById(R.id.rl_divination_main_bottom);
        llResults = (LinearLayout) findViewById(R.id.ll_divination_main_results);
        imgResult = (ImageView) findViewById(R.id.img_divination_result);
        seekBar = (SeekBar) findViewById(R.id.seekBar_divination_main);
        // Builds the extras for DivinationMainActivity from the fetched record if it has arrived,
        // or from the built-in defaults otherwise.
        tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DivinationStartupMain1Activity.this, DivinationMainActivity.class);
                Bundle bundle = new Bundle();
                String divinationId = "D93DE516-0871-49A0-8AFA-E7E2447C59E7";
                String userId = "5525ebade4b0b72cde12e817";
                String userName = "张爱玲";
                String time = "2015-4-9";
                String masterAnswer = "这是张爱玲赴日会友前所卜得一支牙牌签。这支签定性为“中下、下下、中平”，总体是一支不吉的签。整篇签文可以分为三部分：一是“总判”，二是“解语”，三是“断语”。其中“总判”是这支签吉凶的总体判词；“解语”是对判词的注解；“断语”更多地是告诉求测者应该怎么应对。\n" +
                        "首先，来看“总判”。“总判”可分为两部分，前面两句“求人不如求己。他乡何似故乡。”是定性，后面四句诗“蓦地起波澜。纡回蜀道难。黄金能解危。八九得平安。”是细化。“求人不如求己。他乡何似故乡。”这两句定性的诗，明确地告诉求测人，到远方寻求帮助是不吉的，会徒劳无功，不如打消远行的念头，留 在原地靠自己努力。“蓦地起波澜。纡回蜀道难。黄金能解危。八九得平安。”这四句诗则把前面两句定性的诗更加具象化，诗的前两句“蓦地起波澜。纡回蜀道难”告诉求测者，这次远行旅途和办事都不顺，就象李白在《蜀道难》一诗中描写的一样艰难，还会平地起风波。如果坐船还可能遇到风浪，受到颠簸之苦。诗的后面两句“黄金能解危。八九得平安。”则告诉求测者，这次远行不至于有灭顶之灾，最终还是能得到平安的，但需要破财。得到平安的时间可能在阴历八、九月间。\n" +
                        "其次，我们来看“解语”：“人情更比秋云薄，蜀道何如友道崎；故园荒径犹堪念，何必风霜访故知。”“解语”告诉求测者，你求助的远方的朋友帮不上你的忙，而且这个朋友不是一个很重情义的人，留在原地虽然境况也不怎么好，但还是平顺的，但如果大老远去找这个朋友，不断办不成事，而且要受风霜之苦，是没有必要的。\n" +
                        "再次，看看“断语”：“积雪为山，囊萤作灯，小者有用，大恐不胜；临深履薄，战战兢兢，三数俱卑，宜小不宜大；临履战兢，占者当如是也。”这个断语主要是告诉求测者如何应对这次远行。它告诫求测者，这个签三数分别为“中下、下下、中平”，都属于不太吉利之数，因此做事切不可求大、贪功，而是要从细微处下功夫，积少成多，积小成大，行事须循序渐进，非常小心谨慎。\n";
                String result = "中下下下中平";
                // Values from the fetched record replace the defaults; avId stays the fixed
                // objectId used by the query.
                if (avDivination != null) {
                    question = avDivination.getString("question");
                    divinationId = avDivination.getString("divination_id");
                    userId = user.getObjectId();
                    userName = user.getString("nickName");
                    time = Utils.date2String(avDivination.getCreatedAt());
                    masterAnswer = avDivination.getString("master_answer");
                    result = avDivination.getString("result");

                }
                bundle.putString("question", question);
                bundle.putString("divinationId", divinationId);
                bundle.putString("avId", "5523abfde4b04c5e454a3d01");
                bundle.putString("userId", userId);
                bundle.putString("userName", userName);
                bundle.putString("time", time);
                bundle.putString("masterAnswer", masterAnswer);
                bundle.putString("result", result);
                bundle.putInt("type", 1);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing removes this activity, so going back from the next screen skips the
                // game.
                finish();
            }
        });

        tvCancel = (TextView) findViewById(R.id.tv_divination_main_cancle);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvPaiName = (TextView) findViewById(R.id.tv_divination_pai_name);

        galleryFlow = (GalleryFlow3) findViewById(R.id.gallery_flow_divination);

        // In both places where pais is loaded, getYaos is read only after done has run on the same
        // list.
        pais = YaPaiUtils.init(inputs[0]);
        YaPaiUtils.done(pais);
        yaos = YaPaiUtils.getYaos();
        // The max equals the card count, so a progress value is also a gallery position.
        seekBar.setMax(pais.size());
        adapter = new GalleryFlowStartUpAdapter(pais, this);
        galleryFlow.setAdapter(adapter);

        onTouchListener = new View.OnTouchListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        start = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Consuming moves while the run is active stops the user from scrolling
                        // the row by hand.
                        if (isStartOpen) {
                            return true;
                        }
                        //向右滑且尚未开始时，自动滚动并依次翻牌
                        if (event.getX() - start > 0 && hsvPais.getScrollX() == 0 && !isStartOpen) {
                            isStartOpen = true;
                            new FadeOutAnimation(tvTip).setDuration(500).animate();
                            // Ends with the row's right edge at the screen's right edge.
                            slideAnimator = ObjectAnimator.ofInt(hsvPais, "scrollX", new int[]{0, llPais.getWidth() - screenW})
                                    .setDuration(20000);
                            slideAnimator.setInterpolator(AnimationUtils.loadInterpolator(DivinationStartupMain1Activity.this, android.R.anim.linear_interpolator));
                            slideAnimator.start();

                            // With a linear interpolator the value is about 1 + 30 × fraction,
                            // e.g. 16 at the 10-second mark; the slide uses the same duration and
                            // interpolator, so flips keep pace with the scroll.
                            flipAnimator = ObjectAnimator.ofInt(DivinationStartupMain1Activity.this, "cardAnimTime", new int[]{1, 31}).setDuration(20000);
                            flipAnimator.setInterpolator(AnimationUtils.loadInterpolator(DivinationStartupMain1Activity.this, android.R.anim.linear_interpolator));
                            flipAnimator.start();
                        }

                        break;
                    default:
                        break;
                }
                // Returning false lets the HorizontalScrollView handle the touch as usual.
                return false;
            }
        };


        galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The seek bar only mirrors the gallery position; it is disabled for user input.
                seekBar.setProgress(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Guards against repeated taps: only the first tap per round gets past the
                // isItemClickable check.
                galleryFlow.setClickable(false);
                if (isItemClickable) {
                    isItemClickable = false;
                    // Whichever item is tapped, element 0 of pais is marked opened, and its name
                    // and meaning are shown.
                    pais.get(0).setOpened(true);
                } else {
                    return;
                }
                String paiName = YaPaiUtils.getPaiName(pais.get(0));
                String paiMean = YaPaiUtils.getPaiMean(pais.get(0));

                final CardImageView cardImageView = (CardImageView) view;
                // An empty name leaves the previous name and meaning text in place.
                if (!TextUtils.isEmpty(paiName)) {
                    tvPaiName.setText("【" + paiName + "】");
                    tvPaiMean.setText(paiMean);
                }

                new FadeOutAnimation(seekBar).setDuration(500).animate();
                new FadeOutAnimation(tvTip).setDuration(500).animate();

                new FadeInAnimation(tvPaiName).setDuration(1000).animate();
                new FadeInAnimation(tvPaiMean).setDuration(1000).animate();

                // Runs after the tapped card's flip finishes, and moves its face down to card 0 of
                // the row.
                cardImageView.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener() {
                    @Override
                    public void onEnd() {
                        imgShow.setImageResource(cardImageView.getFrontImgResId());
                        // imgShow is laid over the tapped card, 15 dp lower and sized like its
                        // front, so the card seems to lift off as the gallery fades.
                        imgShow.setX(cardImageView.getX());
                        imgShow.setY(cardImageView.getY() + MyUtils.dip2px(DivinationStartupMain1Activity.this, 15));

                        ViewGroup.LayoutParams params = imgShow.getLayoutParams();
                        params.width = cardImageView.getFront().getWidth();
                        params.height = cardImageView.getFront().getHeight();
                        imgShow.setLayoutParams(params);

                        new FadeOutAnimation(galleryFlow).setDuration(1000).animate();

                        imgShow.setVisibility(View.VISIBLE);

                        // After two seconds, imgShow moves onto the front of the row's first card;
                        // when the move ends, the row fades in and the swipe is allowed again.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new TransferAnimation(imgShow).setDestinationView(((CardImageView) llPais.getChildAt(0)).getFront())
                                        .setListener(new AnimationListener() {
                                            @Override
                                            public void onAnimationEnd(Animation animation) {

                                                new FadeOutAnimation(imgShow).setDuration(1000).animate();
                                                new FadeInAnimation(hsvPais).setDuration(1000).animate();
                                                new FadeOutAnimation(tvPaiName).setDuration(1000).animate();
                                                new FadeOutAnimation(tvPaiMean).setDuration(1000).animate();
                                                // times is 0 to 2 here, so the tip names the current
                                                // round with one of these three words.
                                                String[] v = new String[]{"一", "二", "三"};
                                                tvTip.setText(getString(R.string.divination_tip, v[times]));
                                                isStartOpen = false;

                                                new FadeOutAnimation(rlBottom).setDuration(2000).animate();
                                                // The result badges fade in on the first round only;
                                                // later rounds reuse the visible row.
                                                if (times == 0) {
                                                    new FadeInAnimation(llResults).setDuration(2000).animate();
                                                }
                                                new FadeInAnimation(tvTip).setDuration(2000).animate();

                                            }
                                        }).animate();
                            }
                        }, 2000);
                    }
                });
                // Posted so initCardViews runs after this click handler returns; it loads the new
                // pais into the row and scrolls it to 0, which the swipe check requires.
                cardImageView.startAnimation();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initCardViews(0);
                    }
                });
            }
        });
        hsvPais.setOnTouchListener(onTouchListener);

        imgResult1 = (ImageView) findViewById(R.id.img_divination_result_1);
        imgResult2 = (ImageView) findViewById(R.id.img_divination_result_2);
        imgResult3 = (ImageView) findViewById(R.id.img_divination_result_3);
        // Indexed by times, so round n flips results[n] over to resultShows[n].
        results = new ImageView[]{imgResult1, imgResult2, imgResult3};

        imgResultShow1 = (ImageView) findViewById(R.id.img_divination_result_show_1);
        imgResultShow2 = (ImageView) findViewById(R.id.img_divination_result_show_2);
        imgResultShow3 = (ImageView) findViewById(R.id.img_divination_result_show_3);
        resultShows = new ImageView[]{imgResultShow1, imgResultShow2, imgResultShow3};

        tvAgain = (TextView) findViewById(R.id.tv_divination_again);
        tvAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows two replays, so times goes 0→1→2 and there are three rounds in all.
                if (times > 1) {
                    return;
                }

                // Reset to 0 so that each flip value from 1 upward counts as new in the next
                // round.
                index = 0;
                position = 1;

                seekBar.setVisibility(View.VISIBLE);
                isStartOpen = false;
                tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");
                tvTip.setVisibility(View.VISIBLE);
                // The finished round's order is recorded before the list is cleared.
                paisStr += (pais.toString() + ",");
                pais.clear();
                // Read before times is incremented, so replay one loads inputs[1] and replay two
                // loads inputs[2].
                pais.addAll(YaPaiUtils.init(inputs[times + 1]));
                YaPaiUtils.done(pais);
                yaos = YaPaiUtils.getYaos();
                adapter = new GalleryFlowStartUpAdapter(pais, DivinationStartupMain1Activity.this);
                galleryFlow.setAdapter(adapter);
                galleryFlow.setClickable(true);
                isItemClickable = true;
                galleryFlow.setVisibility(View.VISIBLE);
                galleryFlow.setSelection(1);
                // The row stays hidden until the next tap's transfer animation fades it back in.
                hsvPais.setVisibility(View.GONE);
                times++;
                tvAgain.setVisibility(View.INVISIBLE);
            }
        });

        // Disabled, so the seek bar changes only when the gallery selection changes.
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

        // Must run after pais is loaded, because the row's child count and round-end listener
        // depend on pais.size().
        initLlView();
    }

    /**
     * Maps a two-character result to one of five images, e.g. "中下" → r = 3 → result_4; a string
     * matching no case keeps r = 0 and gives result_1.
     */
    private int getResultImgId(String result) {
        int r = 0;
        int[] imgIds = new int[]{R.drawable.result_1, R.drawable.result_2, R.drawable.result_3, R.drawable.result_4, R.drawable.result_5};
        switch (result) {
            case "上上":
                r = 0;
                break;
            case "上中":
                r = 1;
                break;
            case "中平":
                r = 2;
                break;
            case "中下":
                r = 3;
                break;
            case "下下":
                r = 4;
                break;
        }
        return imgIds[r];
    }

    /**
     * Optionally moves the Pai at position to the front, then shows every Pai in the row, open or
     * closed, and scrolls the row back to its start.
     */
    public void initCardViews(int position) {
        Log.d("初始数列", pais.toString());
        // E.g. position 5: that Pai is marked opened and becomes element 0; the others keep their
        // order behind it.
        if (position > 0) {
            Pai temp = pais.remove(position);
            temp.setOpened(true);
            List<Pai> list = new ArrayList<>();
            list.add(0, temp);
            list.addAll(pais);
            pais.clear();
            pais.addAll(list);

        }
        for (int i = 0; i < pais.size(); i++) {
            CardImageView cardImageView = (CardImageView) llPais.getChildAt(i);
            // Pause listeners of an earlier round go; the last card keeps the round-end listener.
            if (i < pais.size() - 1) {
                cardImageView.setOnAnimationEndListener(null);
            }
            Pai pai = pais.get(i);
            // Needs a top and bottom in 1 to 6; lower values or values above 6 fall outside the
            // table.
            cardImageView.setFrontImage(cardImgIds[pai.getTop() - 1][pai.getBottom() - 1]);
            if (pai.isOpened()) {
                cardImageView.open();
            } else {
                cardImageView.close();
            }
        }
        hsvPais.scrollTo(0, hsvPais.getScrollY());
        Log.d("选中后数列", pais.toString());
    }


    private int[][][] inputs =
            new int[][][]{
            {
            // 0进入界面时的摇牙牌序列
            {2, 3}, {1, 5}, {1, 1}, {2, 2}, {3, 6}, {4, 6},
            {6, 6}, {1, 4}, {4, 4}, {6, 6}, {3, 3}, {1, 6}, {1, 3},
            {4, 6}, {5, 5}, {2, 4}, {1, 5}, {2, 2}, {5, 6}, {3, 4},
            {3, 5}, {1, 6}, {1, 1}, {2, 6}, {4, 5}, {1, 3}, {5, 6},
            {1, 2}, {5, 5}, {3, 3}, {2, 5}, {4, 4}
    }, {
            // 1第二次占卜的序列
            {2, 4}, {2, 2}, {1, 2}, {5, 6}, {1, 6}, {2, 3},
            {1, 5}, {3, 3}, {5, 6}, {2, 5},
            {4, 6}, {3, 5}, {1, 1}, {3, 6}, {5, 5}, {6, 6},
            {1, 3}, {4, 4}, {4, 5}, {6, 6},
            {4, 6}, {1, 3}, {3, 3}, {1, 5}, {5, 5}, {1, 4},
            {1, 1}, {2, 6}, {4, 4}, {3, 4}, {1, 6}, {2, 2}
    }, {
            // 2第三次占卜的序列
            {6, 6}, {1, 2}, {1, 6}, {4, 6}, {4, 6}, {3, 4},
            {1, 6},{1, 1}, {2, 2}, {3, 6}, {3, 5}, {1, 3},
            {2, 3}, {2, 5}, {4, 5}, {1, 1},
            {3, 3}, {1, 5}, {2, 2}, {4, 4}, {1, 5}, {1, 3},
            {5, 6}, {2, 6}, {5, 5}, {1, 4}, {5, 5}, {6, 6},
            {5, 6}, {3, 3}, {2, 4}, {4, 4}
    }
    };

    private View.OnTouchListener onTouchListener;

    /**
     * Builds the row of cards once and attaches the listener that ends each round when the last
     * card finishes flipping.
     */
    public void initLlView() {
        // Children are built only while fewer than 32 exist; after that, the same views are reused
        // for later rounds.
        if (llPais.getChildCount() < 32) {
            llPais.removeAllViews();
            int space = MyUtils.dip2px(this, 5);
            llPais.setPadding(space, 0, space, 0);
            for (int i = 0; i < pais.size(); i++) {
                CardImageView cardImageView = new CardImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MyUtils.dip2px(this, 102), MyUtils.dip2px(this, 170));
                cardImageView.setLayoutParams(params);
                llPais.addView(cardImageView);
            }
        }

        // The listener stays on the last child every round, because initCardViews skips that card
        // and setCardAnimTime never targets it.
        final CardImageView cardImageView = (CardImageView) llPais.getChildAt(pais.size() - 1);
        cardImageView.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onEnd() {
                // Rounds one and two: score the round, turn its badge over, and offer a replay.
                if (times < 2) {
                    int score = YaPaiUtils.done(pais);

                    scores += (score + ",");
                    String str = YaPaiUtils.doneString(pais);
                    resultStr += str;
                    // Names the next round, e.g. times 0 gives "二" in the replay label.
                    String[] v = new String[]{"二", "三"};
                    resultShows[times].setImageResource(getResultImgId(str));
                    new FlipHorizontalToAnimation(results[times]).
                            setFlipToView(resultShows[times]).setDuration(500).animate();
                    isStartOpen = false;
                    tvAgain.setVisibility(View.VISIBLE);
                    tvAgain.setText(getResources().getString(R.string.divination_again, v[times]));
                } else {
                    // Third round: runs once, turns the last badge over, shows the result image,
                    // and packs the orders into a Divination.
                    if (isFinished) {
                        return;
                    }
                    isFinished = true;

                    Log.d("", "三次执行完");
                    isStartOpen = false;
                    tvCancel.setText("完成");
                    int score = YaPaiUtils.done(pais);

                    scores += (score + ",");
                    String str = YaPaiUtils.doneString(pais);
                    resultStr += str;
                    resultShows[times].setImageResource(getResultImgId(str));
                    new FlipHorizontalToAnimation(results[times]).
                            setFlipToView(resultShows[times]).setDuration(500).animate();
                    tvInfo.setVisibility(View.VISIBLE);


                    // Loads the drawable through the image loader; the view is resized and the
                    // content scrolled only after the bitmap arrives.
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.divination_startup_result, imgResult, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // This local screenW shadows the field and leaves 40 dp of margin.
                            int screenW = getWindowManager().getDefaultDisplay().getWidth() - MyUtils.dip2px(DivinationStartupMain1Activity.this, 40);
                            int bitmapHeight = bitmap.getHeight();

                            Bitmap b = BitmapUtils.zoomBitmap(bitmap, screenW, 0);

                            int newBitmapHeight = b.getHeight();

                            // Equals the scaled height up to float truncation, e.g. 1000 px scaled
                            // to 800 px gives 1000 × 0.8 = 800.
                            int newHeight = (int) (bitmapHeight * ((float) newBitmapHeight / bitmapHeight));
                            imgResult.getLayoutParams().height = newHeight;
                            imgResult.setImageBitmap(b);
                            imgResult.setVisibility(View.VISIBLE);

                            new FadeOutAnimation(rlTopBar).animate();

                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvInfo.getLayoutParams();
                            params.setMargins(0, 40, 0, 0);
                            tvInfo.setLayoutParams(params);
                            tvInfo.setVisibility(View.VISIBLE);

                            llContent.postInvalidate();
                            // Moves the content up so the results row ends 70 dp (converted by
                            // dip2px) below its top, making room for the result image.
                            float top = llResults.getY() - MyUtils.dip2px(DivinationStartupMain1Activity.this, 70);
                            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(llContent, "translationY", new float[]{0, -top}).setDuration(2000);
                            objectAnimator.start();
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });

                    // Cuts the trailing comma left by the last score.
                    scores = scores.substring(0, scores.length() - 1);
                    paisStr += (pais.toString() + "]");
                    // Only the orders of Pai are stored on this object; the scores and results
                    // stay in their own fields.
                    divination = new Divination();
                    divination.setPais(paisStr);
                    Log.d("paiArray.toString()   ", paisStr);
                }

            }
        });
    }
}
