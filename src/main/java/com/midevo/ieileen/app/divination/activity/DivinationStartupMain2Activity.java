/*
 * Runs a three-round card reading. Each round loads a 32-pair row from inputs into pais and lets
 * the user pick from a gallery. The deck is then revealed in a horizontal strip of CardImageViews
 * and scored with YaPaiUtils. A background query loads a stored Divination record whose fields,
 * once loaded, replace the default values sent when the info link opens DivinationMainActivity.
 * Control runs through chained callbacks: gallery click, card flip, transfer animation, a
 * rightward drag on the strip that animates the cardAnimTime property, then the last card's end
 * handler. That handler records the round and offers the next one. The callbacks share times,
 * isStartOpen, index, pais and the accumulating result strings.
 */
package com.midevo.ieileen.app.divination.activity;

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

/**
 * 占卜：选牌
 */
public class DivinationStartupMain2Activity extends Activity {

    /**
     * Gallery the user picks a card from; its selection is mirrored into seekBar.
     */
    private GalleryFlow3 galleryFlow;
    /**
     * Holds one CardImageView per entry of pais, in the same order; initCardViews assigns their
     * faces and open state.
     */
    private LinearLayout llPais;
    /**
     * Scrolls llPais; its touch listener starts the reveal when the user drags right at the left
     * edge.
     */
    private HorizontalScrollView hsvPais;
    private TextView tvTip;
    private TextView tvPaiName;
    private TextView tvPaiMean;
    private RelativeLayout rlBottom;
    private RelativeLayout rlTopBar;

    private TextView tvInfo;

    private LinearLayout llResults;
    private ImageView imgResult;// 结果图片

    private SeekBar seekBar;

    private TextView tvCancel;

    private ImageView imgResult1;

    private ImageView imgResult2;

    private ImageView imgResult3;

    /**
     * Parallel to resultShows and indexed by times: each finished round flips results[times] over
     * to resultShows[times].
     */
    private ImageView[] results;

    private ImageView imgResultShow1;
    private ImageView imgResultShow2;
    private ImageView imgResultShow3;
    private ImageView[] resultShows;
    private TextView tvAgain;// 再占一次

    private GalleryFlowStartUpAdapter adapter;

    /**
     * X of the last ACTION_DOWN on hsvPais, compared against ACTION_MOVE positions to detect a
     * rightward drag.
     */
    private float start = 0;

    private int screenW;

    /**
     * Zero-based round number, from 0 to 2; tvAgain increments it only while it is at most 1, so
     * three rounds are played in total.
     */
    private int times = 0;
    /**
     * Comma-separated round scores, each followed by a comma; the final round drops the trailing
     * one, e.g. "4,2,6," becomes "4,2,6".
     */
    private String scores = "";
    private String resultStr = "";
    private String question = "";
    /**
     * Starts with "[". tvAgain appends each finished deck plus a comma, and the last round appends
     * its deck plus "]", giving "[deck1,deck2,deck3]".
     */
    private String paisStr = "[";

    private ObjectAnimator flipAnimator;

    private ObjectAnimator slideAnimator;

    /**
     * True while a reveal is running after a drag; the touch listener then consumes moves so the
     * strip cannot scroll, and several callbacks clear it again.
     */
    private boolean isStartOpen = false;

    /**
     * Last card index handed to setCardAnimTime. It starts at -1 and is reset to 0 each new round,
     * so each card's flip is started only once per round.
     */
    private int index = -1;
    private Handler handler;
    private int position = 1;
    private ImageView imgShow;
    private ImageView imgTemp;
    private LinearLayout llContent;
    private String avObjId = "";

    /**
     * Driven by flipAnimator from 1 to 2 through the public setter below.
     */
    private int cardAnimTime = 0;

    public int getCardAnimTime()
    {
        return cardAnimTime;
    }

    /**
     * ObjectAnimator finds this setter by reflection for the "cardAnimTime" property and calls it
     * on every frame, often with a value it already received. The index check turns the stream
     * 1,1,...,2,2 into exactly two flips: child 1 when the value first becomes 1, child 2 when it
     * becomes 2. Child 0 is already open from the pick.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setCardAnimTime(int cardAnimTime)
    {
        this.cardAnimTime = cardAnimTime;
        Log.d("" + yaos.toString(), "" + index);
        // Skips 0 and any repeat of the value just handled.
        if (index != cardAnimTime && cardAnimTime > 0)
        {
            index = cardAnimTime;
            final CardImageView cardImageView = (CardImageView) llPais
                    .getChildAt(cardAnimTime);
            // Only the second animated card gets an end hook; when its flip finishes, the
            // remaining cards are opened at once and the strip slides across.
            if (cardAnimTime == 2)
            {
                cardImageView.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener()
                {
                    @Override
                    public void onEnd()
                    {
                        // Opens every card from index 2 to the end without its own animation.
                        // Opening the last card reaches the handler set in initLlView, which
                        // scores the round.
                        for (int i = index; i < pais.size(); i++)
                        {
                            CardImageView card = (CardImageView) llPais
                                    .getChildAt(i);
                            card.open();
                        }

                        // Animates scrollX from 0 to the strip width minus screen width. For
                        // example, 32 cards of 102dp plus 10dp padding is 3274dp, or 6548px at
                        // density 2; on a 720px screen the scroll ends at 5828px.
                        slideAnimator = ObjectAnimator.ofInt(hsvPais,
                                "scrollX",
                                new int[]{0, llPais.getWidth() - screenW})
                                .setDuration(1000);
                        slideAnimator.setInterpolator(AnimationUtils
                                .loadInterpolator(
                                        DivinationStartupMain2Activity.this,
                                        android.R.anim.linear_interpolator
                                ));
                        slideAnimator.start();
                        // Clears the drag lock so the strip scrolls normally after the slide.
                        isStartOpen = false;
                    }
                });
            }

            cardImageView.startAnimation();

        }
    }

    private Divination divination;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_divination_startup_game);


        // Must follow setContentView, because initView looks up every view from that layout.
        initView();
    }

    private AVUser user;

    private void initView()
    {
        // Default question, used until the background query below replaces it.
        question = "问去日本。";
        handler = new Handler();
        // Fetches one Divination record and includes its user pointer, so getAVUser returns a
        // populated user. The result arrives asynchronously and may come after the info link is
        // tapped; until then avDivination and user stay null.
        AVQuery<AVObject> query = AVQuery.getQuery("Divination");
        query.whereEqualTo("objectId", "5523abfde4b04c5e454a3d01");
        query.include("user");
        query.findInBackground(new FindCallback<AVObject>()
        {
            @Override
            public void done(List<AVObject> avObjects, AVException e)
            {
                // On an error or an empty result nothing changes and the defaults remain.
                if (e == null && avObjects != null && !avObjects.isEmpty())
                {
                    avDivination = avObjects.get(0);
                    question = avDivination.getString("question");
                    user = avDivination.getAVUser("user");
                }
            }
        });
        screenW = getWindowManager().getDefaultDisplay().getWidth();
        // A third of the screen width less 25dp, e.g. (1080 - 75) / 3 = 335px on a 1080px screen
        // at density 3.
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

        // Builds the bundle from defaults, overrides them from the fetched record when it has
        // loaded, opens the detail screen with type 1, and finishes so Back does not return here.
        tvInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(DivinationStartupMain2Activity.this, DivinationMainActivity.class);
                Bundle bundle = new Bundle();
                String divinationId = "D93DE516-0871-49A0-8AFA-E7E2447C59E7";
                String userId = "5525ebade4b0b72cde12e817";
                String userName = "张爱玲";
                String time = "2015-4-9";
                String masterAnswer = "这是张爱玲赴日会友前所卜得一支牙牌签。这支签定性为“中下、下下、中平”，总体是一支不吉的签。整篇签文可以分为三部分：一是“总判”，二是“解语”，三是“断语”。其中“总判”是这支签吉凶的总体判词；“解语”是对判词的注解；“断语”更多地是告诉求测者应该怎么应对。\n"
                        + "首先，来看“总判”。“总判”可分为两部分，前面两句“求人不如求己。他乡何似故乡。”是定性，后面四句诗“蓦地起波澜。纡回蜀道难。黄金能解危。八九得平安。”是细化。“求人不如求己。他乡何似故乡。”这两句定性的诗，明确地告诉求测人，到远方寻求帮助是不吉的，会徒劳无功，不如打消远行的念头，留 在原地靠自己努力。“蓦地起波澜。纡回蜀道难。黄金能解危。八九得平安。”这四句诗则把前面两句定性的诗更加具象化，诗的前两句“蓦地起波澜。纡回蜀道难”告诉求测者，这次远行旅途和办事都不顺，就象李白在《蜀道难》一诗中描写的一样艰难，还会平地起风波。如果坐船还可能遇到风浪，受到颠簸之苦。诗的后面两句“黄金能解危。八九得平安。”则告诉求测者，这次远行不至于有灭顶之灾，最终还是能得到平安的，但需要破财。得到平安的时间可能在阴历八、九月间。\n"
                        + "其次，我们来看“解语”：“人情更比秋云薄，蜀道何如友道崎；故园荒径犹堪念，何必风霜访故知。”“解语”告诉求测者，你求助的远方的朋友帮不上你的忙，而且这个朋友不是一个很重情义的人，留在原地虽然境况也不怎么好，但还是平顺的，但如果大老远去找这个朋友，不断办不成事，而且要受风霜之苦，是没有必要的。\n"
                        + "再次，看看“断语”：“积雪为山，囊萤作灯，小者有用，大恐不胜；临深履薄，战战兢兢，三数俱卑，宜小不宜大；临履战兢，占者当如是也。”这个断语主要是告诉求测者如何应对这次远行。它告诫求测者，这个签三数分别为“中下、下下、中平”，都属于不太吉利之数，因此做事切不可求大、贪功，而是要从细微处下功夫，积少成多，积小成大，行事须循序渐进，非常小心谨慎。\n";
                String result = "中下下下中平";
                // Only after a successful query; every value then comes from that record's columns
                // and its user.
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
                finish();
            }
        });

        tvCancel = (TextView) findViewById(R.id.tv_divination_main_cancle);
        // Only closes the screen; after the third round its label changes to a completion text.
        tvCancel.setOnClickListener(new View.OnClickListener()
        {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        tvPaiName = (TextView) findViewById(R.id.tv_divination_pai_name);

        galleryFlow = (GalleryFlow3) findViewById(R.id.gallery_flow_divination);

        // First round uses inputs[0]. YaPaiUtils.done runs on the new deck before getYaos is read,
        // the same order tvAgain repeats for later rounds.
        pais = YaPaiUtils.init(inputs[0]);
        YaPaiUtils.done(pais);
        yaos = YaPaiUtils.getYaos();

        // Maximum equals the deck size, so the progress can reach every gallery index.
        seekBar.setMax(pais.size());
        adapter = new GalleryFlowStartUpAdapter(pais, this);
        galleryFlow.setAdapter(adapter);

        hsvPais.setOnTouchListener(onTouchListener);

        galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                // Mirrors the selection; the seek bar's own listener sets the same position back
                // on the gallery.
                seekBar.setProgress(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id)
            {
                // Together with isItemClickable, this lets only the first click of a round
                // proceed; tvAgain re-enables both.
                galleryFlow.setClickable(false);

                if (isItemClickable)
                {
                    isItemClickable = false;

                    // The revealed card is always the first entry of pais, whatever position was
                    // clicked. The clicked view supplies only the flip animation and the image
                    // that travels to the strip.
                    pais.get(0).setOpened(true);

                    String paiName = YaPaiUtils.getPaiName(pais.get(0));
                    String paiMean = YaPaiUtils.getPaiMean(pais.get(0));
                    final CardImageView cardImageView = (CardImageView) view;
                    // Name and meaning are shown only when the name is non-empty; otherwise the
                    // previous text stays.
                    if (!TextUtils.isEmpty(paiName))
                    {
                        tvPaiName.setText("【" + paiName + "】");
                        tvPaiMean.setText(paiMean);
                    }
                    new FadeOutAnimation(seekBar).setDuration(500).animate();
                    new FadeOutAnimation(tvTip).setDuration(500).animate();
                    new FadeInAnimation(tvPaiName).setDuration(1000).animate();
                    new FadeInAnimation(tvPaiMean).setDuration(1000).animate();

                    cardImageView
                            .setOnAnimationEndListener(new CardImageView.OnAnimationEndListener()
                            {
                                @Override
                                public void onEnd()
                                {

                                    // Overlay imgShow copies the clicked card's face, position
                                    // (15dp lower) and front size, so it replaces that card while
                                    // the gallery fades out.
                                    imgShow.setImageResource(cardImageView.getFrontImgResId());
                                    imgShow.setX(cardImageView.getX());
                                    imgShow.setY(cardImageView.getY() + MyUtils.dip2px(DivinationStartupMain2Activity.this, 15));

                                    ViewGroup.LayoutParams params = imgShow.getLayoutParams();
                                    params.width = cardImageView.getFront().getWidth();
                                    params.height = cardImageView.getFront().getHeight();
                                    imgShow.setLayoutParams(params);

                                    new FadeOutAnimation(galleryFlow).setDuration(1000).animate();
                                    imgShow.setVisibility(View.VISIBLE);

                                    // Two seconds later the overlay travels onto the front of the
                                    // strip's first card, which initCardViews has already opened.
                                    handler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            new TransferAnimation(imgShow).
                                                    setDestinationView(((CardImageView) llPais
                                                            .getChildAt(0)).getFront())
                                                    .setListener(new AnimationListener()
                                                    {
                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            new FadeOutAnimation(imgShow).setDuration(1000).animate();
                                                            new FadeInAnimation(hsvPais).setDuration(1000).animate();
                                                            new FadeOutAnimation(tvPaiName).setDuration(1000).animate();
                                                            new FadeOutAnimation(tvPaiMean).setDuration(1000).animate();
                                                            // Labels the round by times, which stays within
                                                            // 0..2, so the three-entry array is never overrun.
                                                            String[] v = new String[]{"一", "二", "三"};
                                                            tvTip.setText(getString(R.string.divination_tip, v[times]));
                                                            isStartOpen = false;
                                                            new FadeOutAnimation(rlBottom).setDuration(2000).animate();
                                                            // The results row fades in only in the first round;
                                                            // in later rounds it is already visible.
                                                            if (times == 0) {
                                                                new FadeInAnimation(llResults).setDuration(2000).animate();
                                                            }
                                                            new FadeInAnimation(tvTip).setDuration(2000).animate();
                                                        }
                                                    }).animate();
                                        }
                                    }, 2000);
                                }
                            }).startAnimation();

                    // Posted so it runs after this click returns. Position 0 keeps the deck order,
                    // and the strip gets its faces before the transfer animation reaches the first
                    // card.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            initCardViews(0);
                        }
                    });
                }
            }
        });

        imgResult1 = (ImageView) findViewById(R.id.img_divination_result_1);
        imgResult2 = (ImageView) findViewById(R.id.img_divination_result_2);
        imgResult3 = (ImageView) findViewById(R.id.img_divination_result_3);
        // Result placeholders; each is flipped to the matching entry of resultShows when its round
        // ends.
        results = new ImageView[]{imgResult1, imgResult2, imgResult3};

        imgResultShow1 = (ImageView) findViewById(R.id.img_divination_result_show_1);
        imgResultShow2 = (ImageView) findViewById(R.id.img_divination_result_show_2);
        imgResultShow3 = (ImageView) findViewById(R.id.img_divination_result_show_3);
        resultShows = new ImageView[]{imgResultShow1, imgResultShow2, imgResultShow3};

        tvAgain = (TextView) findViewById(R.id.tv_divination_again);
        tvAgain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Allows two repeats (times 0 and 1); after the third round this does nothing.
                if (times <= 1)
                {
                    // Resetting index to 0 lets setCardAnimTime flip child 1 again, because 1
                    // differs from 0.
                    index = 0;
                    position = 1;

                    seekBar.setVisibility(View.VISIBLE);


                    isStartOpen = false;

                    tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");
                    tvTip.setVisibility(View.VISIBLE);
                    // Saves the finished deck before clearing; pais is refilled in place, so the
                    // list object the strip code reads stays the same.
                    paisStr += pais.toString() + ",";
                    pais.clear();
                    // Reads the next row before times is incremented, e.g. after the first round
                    // times is 0 and inputs[1] is loaded.
                    pais.addAll(YaPaiUtils.init(inputs[times + 1]));

                    YaPaiUtils.done(pais);
                    yaos = YaPaiUtils.getYaos();

                    // New adapter for the new deck; selecting index 1 puts the gallery back at its
                    // start.
                    adapter = new GalleryFlowStartUpAdapter(pais, DivinationStartupMain2Activity.this);
                    galleryFlow.setAdapter(adapter);
                    galleryFlow.setClickable(true);
                    isItemClickable = true;
                    galleryFlow.setVisibility(View.VISIBLE);
                    galleryFlow.setSelection(1);
                    // The strip stays hidden until the next pick. Its card views are reused, and
                    // initCardViews gives them new faces.
                    hsvPais.setVisibility(View.GONE);

                    times++;
                    tvAgain.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The user cannot drag the bar; it only reflects the gallery, and its change listener
        // moves the gallery to the same position.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                galleryFlow.setSelection(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // Needs pais to be loaded, since it sizes the strip and picks the last card from
        // pais.size().
        initLlView();
    }

    /**
     * Makes the third-round completion run once, even if the last card's end handler fires again.
     */
    private boolean isFinished;

    /**
     * Maps a verdict string to one of five result images. Any other string keeps r at 0 and yields
     * result_1. For example "中下" sets r to 3 and returns result_4. A null argument throws
     * NullPointerException, as a Java switch on a String dereferences it.
     */
    private int getResultImgId(String result)
    {
        int[] imgIds = new int[]{
                R.drawable.result_1, R.drawable.result_2,
                R.drawable.result_3, R.drawable.result_4,
                R.drawable.result_5
        };
        int r = 0;
        switch (result)
        {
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
            default:
                break;
        }

        return imgIds[r];
    }

    private int cardWidth;
    private List<Pai> pais;
    private Map<Integer, Yao> yaos;
    private boolean isItemClickable = true;

    private int[][] cardImgIds;

    {
        // Upper-triangular table indexed [top-1][bottom-1]: a card with top 2 and bottom 5 reads
        // row 1, column 4, which is card_2_5. Cells left of the diagonal hold 0, so top must not
        // exceed bottom.
        cardImgIds = new int[][]{
                {R.drawable.card_1_1, R.drawable.card_1_2, R.drawable.card_1_3,
                        R.drawable.card_1_4, R.drawable.card_1_5,
                        R.drawable.card_1_6},
                {0, R.drawable.card_2_2, R.drawable.card_2_3,
                        R.drawable.card_2_4, R.drawable.card_2_5,
                        R.drawable.card_2_6},
                {0, 0, R.drawable.card_3_3, R.drawable.card_3_4,
                        R.drawable.card_3_5, R.drawable.card_3_6},
                {0, 0, 0, R.drawable.card_4_4, R.drawable.card_4_5,
                        R.drawable.card_4_6},
                {0, 0, 0, 0, R.drawable.card_5_5, R.drawable.card_5_6},
                {0, 0, 0, 0, 0, R.drawable.card_6_6}};
    }

    /**
     * Null until the background query succeeds; the info link checks it before reading record
     * fields.
     */
    private AVObject avDivination = null;

    /**
     * One row per round, read as inputs[times] for the first round and inputs[times + 1] in
     * tvAgain. Each row holds 32 pairs with values from 1 to 6, the first never above the second,
     * which keeps them inside the filled cells of cardImgIds and matches the 32-card check in
     * initLlView.
     */
    private int[][][] inputs = new int[][][]{
            {{2, 3}, {1, 5}, {1, 1}, {2, 2}, {3, 6}, {4, 6}, {6, 6}, {1, 4},
                    {4, 4}, {6, 6}, {3, 3}, {1, 6}, {1, 3}, {4, 6}, {5, 5},
                    {2, 4}, {1, 5}, {2, 2}, {5, 6}, {3, 4}, {3, 5}, {1, 6},
                    {1, 1}, {2, 6}, {4, 5}, {1, 3}, {5, 6}, {1, 2}, {5, 5},
                    {3, 3}, {2, 5}, {4, 4},},
            {{2, 4}, {2, 2}, {1, 2}, {5, 6}, {1, 6}, {2, 3}, {1, 5}, {3, 3},
                    {5, 6}, {2, 5}, {4, 6}, {3, 5}, {1, 1}, {3, 6}, {5, 5},
                    {6, 6}, {1, 3}, {4, 4}, {4, 5}, {6, 6}, {4, 6}, {1, 3},
                    {3, 3}, {1, 5}, {5, 5}, {1, 4}, {1, 1}, {2, 6}, {4, 4},
                    {3, 4}, {1, 6}, {2, 2},},
            {{6, 6}, {1, 2}, {1, 6}, {4, 6}, {4, 6}, {3, 4}, {1, 6}, {1, 1},
                    {2, 2}, {3, 6}, {3, 5}, {1, 3}, {2, 3}, {2, 5}, {4, 5},
                    {1, 1}, {3, 3}, {1, 5}, {2, 2}, {4, 4}, {1, 5}, {1, 3},
                    {5, 6}, {2, 6}, {5, 5}, {1, 4}, {5, 5}, {6, 6}, {5, 6},
                    {3, 3}, {2, 4}, {4, 4}}};

    /**
     * When position is positive, moves that card to the front and marks it open. Then it re-faces
     * every strip card in deck order and scrolls back to the left. For example, position 3 on
     * [A,B,C,D,E] gives [D,A,B,C,E] with D open. Here it is only called with 0, which skips the
     * reorder.
     */
    public void initCardViews(int position)
    {
        Log.d("初始数列", pais.toString());
        if (position > 0)
        {
            Pai temp = pais.remove(position);
            temp.setOpened(true);
            // Rebuilt through a temporary list and copied back, so pais keeps its identity.
            List<Pai> list = new ArrayList<>();
            list.add(0, temp);
            list.addAll(pais);
            pais.clear();
            pais.addAll(list);
        }

        for (int i = 0; i < pais.size(); i++)
        {
            // Requires llPais to have at least pais.size() children, as built by initLlView.
            CardImageView cardImageView = (CardImageView) llPais.getChildAt(i);
            Pai pai = pais.get(i);

            cardImageView.setFrontImage(cardImgIds[pai.getTop() - 1][pai
                    .getBottom() - 1]);

            // Open cards show face up and the rest face down; right after a pick only the first
            // card is open.
            if (pai.isOpened())
            {
                cardImageView.open();
            } else
            {
                cardImageView.close();
            }
        }

        // Returns the strip to the left edge, where the touch listener's scrollX == 0 check lets a
        // rightward drag start the reveal.
        hsvPais.scrollTo(0, hsvPais.getScrollY());

        Log.d("选中后数列", pais.toString());

    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Start point for the direction test on later moves.
                    start = event.getX();
                    break;

                case MotionEvent.ACTION_MOVE:

                    if (isStartOpen)
                    {
                        // Consuming the move while the reveal runs keeps HorizontalScrollView from
                        // scrolling.
                        return true;
                    }

                    // Fires only for a rightward drag at the left edge: for example, down at x
                    // 100, a move at 140 with scrollX 0 starts the reveal; a leftward move, or any
                    // move once scrolled, does not.
                    if (event.getX() - start > 0 && hsvPais.getScrollX() == 0
                            && !isStartOpen)
                    {
                        isStartOpen = true;

                        new FadeOutAnimation(tvTip).setDuration(500).animate();

                        // "cardAnimTime" resolves to setCardAnimTime by reflection; the linear
                        // 1000 ms run from 1 to 2 flips cards 1 and 2 in turn.
                        flipAnimator = ObjectAnimator.ofInt(
                                DivinationStartupMain2Activity.this,
                                "cardAnimTime", new int[]{1, 2}).setDuration(
                                1000);
                        flipAnimator.setInterpolator(AnimationUtils
                                .loadInterpolator(
                                        DivinationStartupMain2Activity.this,
                                        android.R.anim.linear_interpolator
                                ));
                        flipAnimator.start();
                    }
                    break;

                default:
                    break;
            }
            // Returning false leaves the event to HorizontalScrollView, so normal scrolling works
            // outside the reveal.
            return false;
        }
    };

    /**
     * llPais 中的牌不足 32 张时重建牌视图，并设置最后一张牌翻开后的结算处理
     */
    public void initLlView()
    {
        // Rebuilds the strip only when it has fewer than 32 children; otherwise the existing cards
        // are reused. Each new card is 102 by 170dp, with 5dp padding at both ends.
        if (llPais.getChildCount() < 32)
        {
            llPais.removeAllViews();

            int space = MyUtils.dip2px(this, 5);
            llPais.setPadding(space, 0, space, 0);

            for (int i = 0; i < pais.size(); i++)
            {
                CardImageView cardImageView = new CardImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        MyUtils.dip2px(this, 102),
                        MyUtils.dip2px(this, 170));
                cardImageView.setLayoutParams(params);
                llPais.addView(cardImageView);
            }
        }

        // The last card carries the round-ending logic. Its listeners are set once and stay across
        // rounds, because the strip views are reused.
        final CardImageView cardImageView = (CardImageView) llPais.getChildAt(pais
                .size() - 1);

        cardImageView
                .setOnAnimationEndListener(new CardImageView.OnAnimationEndListener()
                {
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public void onEnd()
                    {
                        // Rounds 0 and 1: score the deck, record score and verdict, flip this
                        // round's result image, and offer the next round.
                        if (times < 2) {
                            int score = YaPaiUtils.done(pais);
                            scores += score + ",";
                            String str = YaPaiUtils.doneString(pais);
                            resultStr += str;

                            // For times 0 and 1, this picks the label of the round that comes
                            // next.
                            String[] v = new String[]{"二", "三"};

                            resultShows[times].setImageResource(getResultImgId(str));
                            new FlipHorizontalToAnimation(results[times])
                                    .setFlipToView(resultShows[times])
                                    .setDuration(500).animate();

                            isStartOpen = false;
                            tvAgain.setVisibility(View.VISIBLE);

                            tvAgain.setText(getResources().getString(
                                    R.string.divination_again,
                                    v[times]));
                        } else if (!isFinished) {
                            // Third round: set once so a repeated end event cannot append scores
                            // twice or trim the score string again.
                            isFinished = true;
                            Log.d("", "三次执行完");

                            isStartOpen = false;
                            // The close button now reads as completion.
                            tvCancel.setText("完成");
                            int score = YaPaiUtils.done(pais);
                            scores += score + ",";
                            String str = YaPaiUtils.doneString(pais);
                            resultStr += str;

                            resultShows[times].setImageResource(getResultImgId(str));
                            new FlipHorizontalToAnimation(results[times])
                                    .setFlipToView(resultShows[times])
                                    .setDuration(500).animate();
                            tvInfo.setVisibility(View.VISIBLE);

                            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.divination_startup_result, imgResult, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // change layout height
                                    int screenW = (getWindowManager().getDefaultDisplay().getWidth() -
                                            MyUtils.dip2px(DivinationStartupMain2Activity.this, 40));
                                    // Target width is the screen less 40dp, held in a local that
                                    // hides the field. newHeight is old height times the ratio of
                                    // new to old, which equals the zoomed height up to rounding:
                                    // 800 to 600 gives 800 * 0.75 = 600.
                                    int bitmapHeight = bitmap.getHeight();
                                    bitmap = BitmapUtils.zoomBitmap(bitmap, screenW, 0);
                                    int newBitmapHeight = bitmap.getHeight();
                                    int newHeight = (int) (bitmapHeight
                                            * ((float) newBitmapHeight / bitmapHeight));
                                    imgResult.getLayoutParams().height = newHeight;
                                    imgResult.setImageBitmap(bitmap);
                                    imgResult.setVisibility(View.VISIBLE);

                                    // Hides the top bar and drops tvInfo below the content before
                                    // the content slides up.
                                    new FadeOutAnimation(rlTopBar).animate();
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvInfo
                                            .getLayoutParams();
                                    // setMargins takes pixels, so this top margin is 40px whatever
                                    // the density.
                                    params.setMargins(0, 40, 0, 0);
                                    tvInfo.setLayoutParams(params);
                                    tvInfo.setVisibility(View.VISIBLE);
                                    llContent.postInvalidate();

                                    // Slides llContent up by llResults' y less 70dp over two
                                    // seconds. For example, y 900px with 70dp = 210px at density 3
                                    // gives a translation of -690px.
                                    float top = llResults.getY() - MyUtils.dip2px(DivinationStartupMain2Activity.this, 70);
                                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                                            llContent,
                                            "translationY",
                                            new float[]{0, -top})
                                            .setDuration(2000);
                                    objectAnimator.start();
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });

                            // A score and its comma were appended just above, so there is always a
                            // trailing comma to drop.
                            scores = scores.substring(0, scores.length() - 1);
                            // Closes the history, giving "[deck1,deck2,deck3]".
                            paisStr += pais.toString() + "]";
                            // The Divination object receives only the deck history here.
                            divination = new Divination();

                            divination.setPais(paisStr);

                            Log.d("paiArray.toString()   ", paisStr);
                        }

                    }
                });

        // Whenever the last card reports that it opened, its end handler runs, so opening it
        // through open() in setCardAnimTime still scores the round.
        cardImageView.setOpenListener(new CardImageView.OnOpenListener()
        {
            @Override
            public void onOpen()
            {
                cardImageView.getOnAnimationEndListener().onEnd();
            }
        });
    }
}
