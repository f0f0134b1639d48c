/*
 * Runs a three-round card-drawing screen. The user picks one card from a gallery; that card flips
 * and glides into the first slot of a horizontal row. A rightward drag on the row then scrolls it
 * sideways while the remaining cards flip one by one. When the row's last card finishes flipping,
 * the round is scored through YaPaiUtils, a result slot flips to the level image, and another
 * round is offered until the third. After the third round the joined card orders, levels and
 * scores are saved, a result image loads and the content slides up, with round state shared
 * through fields that click, touch and animation callbacks read and reset.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs a "question" argument, since initView reads it from getArguments() directly when the view
 * is created.
 */
public class DivinationMainFragment5_old extends BaseFragment {

    /**
     * Root inflated view; every findViewById in initView searches it.
     */
    private View view;
    private RelativeLayout rlTopBar;
    private GalleryFlow3 galleryFlow;
    private List<Pai> pais;
    private GalleryFlowAdapter3 adapter;
    private TextView tvPaiName;
    private TextView tvPaiMean;
    private TextView tvAgain;
    private HorizontalScrollView hsvPais;
    private LinearLayout llPais;
    private ImageView imgShow;
    private ImageView imgTemp;
    /**
     * results[i] is the face-down slot for round i and resultShows[i] is the view it flips to;
     * both are indexed by times.
     */
    private ImageView[] results;
    private ImageView imgResultShow1;
    private ImageView imgResultShow2;
    private ImageView imgResultShow3;
    private ImageView[] resultShows;
    /**
     * X of the last ACTION_DOWN on the row, compared on each move to detect a rightward drag.
     */
    private float downX = 0;
    /**
     * Number of rounds finished before the current one: 0, 1 or 2. It indexes results, resultShows
     * and the numeral arrays, and tvAgain stops raising it at 2.
     */
    private int times = 0;
    private SeekBar seekBar;
    /**
     * Round scores, each followed by a comma until the final round trims the last one.
     */
    private String scores = "";
    /**
     * Level text of each round, appended with no separator between rounds.
     */
    private String resultStr = "";
    private LinearLayout llContent;
    private LinearLayout llResults;

    private String question = "";
    private TextView tvCancel;
    /**
     * Starts as "[", gains each finished round's card list plus "," on every retry, and the last
     * list plus "]" at the end, giving "[p1,p2,p3]" with each p a list's toString.
     */
    private String paisStr = "[";
    private View.OnTouchListener onTouchListener;
    private int screenW;
    private int cardWidth;
    /**
     * True while a sweep runs; the touch listener consumes moves while it is set, and it is
     * cleared after the transfer animation and after each round is scored.
     */
    private boolean isStartOpen = false;
    /**
     * Last child index handed to a flip by setCardAnimTime, so repeated animator frames with the
     * same value flip a card only once.
     */
    private int index = -1;
    private RelativeLayout rlBottom;
    private TextView tvTip;
    private ImageView imgResult;
    private ImageView imgResult1;
    private ImageView imgResult2;
    private ImageView imgResult3;
    private Handler handler;
    private TextView tvInfo;
    /**
     * Cloud object id from the save callback; it stays empty unless that callback returns a
     * non-null object, and it is passed to the detail fragment.
     */
    private String avObjId = "";
    /**
     * Built only in the final round; tvInfo's click handler reads it.
     */
    private Divination divination;
    private int position = 1;
    /**
     * Set once in the final round so the save block runs once; it also lets the cancel button
     * leave without a dialog.
     */
    private boolean isFinished;
    /**
     * Property driven by the flip animator through setCardAnimTime.
     */
    private int cardAnimTime = 0;
    /**
     * Lets only the first gallery click of a round start a flip; tvAgain sets it back to true.
     */
    private boolean isItemClickable = true;

    public DivinationMainFragment5_old() {

    }


    public int getCardAnimTime() {
        return cardAnimTime;
    }

    /**
     * The flip animator calls this on every frame with values rising linearly from 1 to 31 over 20
     * seconds. Each new value flips the llPais child at that index, so child 0, which holds the
     * picked card, is never flipped here. Example: frames delivering 4, 4, 5 flip child 4 once,
     * then child 5. The method name must match the "cardAnimTime" string given to
     * ObjectAnimator.ofInt.
     */
    public void setCardAnimTime(int cardAnimTime) {
        this.cardAnimTime = cardAnimTime;
        if (index != cardAnimTime && cardAnimTime > 0) {
            index = cardAnimTime;
            CardImageView cardImageView = (CardImageView) llPais.getChildAt(cardAnimTime);
            cardImageView.startAnimation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_divination_main5, null);
        // Created on the main thread in onCreateView; it posts the delayed transfer and the
        // initCardViews call.
        handler = new Handler();
        initView();
        return view;
    }

    private void initView() {
        // Display width in pixels; the sweep scrolls to llPais width minus this value, which is
        // the row's last scroll position.
        screenW = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        cardWidth = (screenW - MyUtils.dip2px(getActivity(), 25)) / 3;
        // getArguments() is dereferenced directly, so the argument bundle must exist; the question
        // is stored with the saved divination.
        question = this.getArguments().getString("question");
        tvTip = (TextView) view.findViewById(R.id.tv_divination_main_tip);
        tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");
        rlTopBar = (RelativeLayout) view.findViewById(R.id.rl_divination_main_top_bar);
        llPais = (LinearLayout) view.findViewById(R.id.ll_divination_main_2);
        llPais.setDrawingCacheEnabled(false);
        llPais.setAnimationCacheEnabled(false);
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
        // Pops two entries before replacing the content with the detail fragment, so the detail
        // takes the place of this screen and the entry beneath it on the back stack.
        tvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DivinationInfoPrivateFragment fragment = new DivinationInfoPrivateFragment();
                Bundle bundle = new Bundle();
                // divination is built only in the final round of initLlView, which is also where
                // tvInfo is made visible.
                bundle.putString("divinationId", divination.getId());
                bundle.putString("question", divination.getQuestion());
                bundle.putString("avId", avObjId);
                bundle.putString("resultImgUrl", "http://ww1.sinaimg.cn/bmiddle/5a3ccd6bgw1epuxqslbllj206406sq2y.jpg");
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frgment_main_content, fragment)
                        .addToBackStack("main").commit();
            }
        });
        tvCancel = (TextView) view.findViewById(R.id.tv_divination_main_cancle);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v) {
                // After the third round the screen leaves at once by popping the same two entries
                // tvInfo's handler pops; before that, a confirmation dialog asks first.
                if (isFinished) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity(), R.style.mdialog).setMessage("命运掌握在自己手中，您确定要放弃此次占卜吗？");
                    // The negative button gives up and pops both entries; the positive button only
                    // closes the dialog.
                    builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });
                    builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        tvPaiName = (TextView) view.findViewById(R.id.tv_divination_pai_name);
        galleryFlow = (GalleryFlow3) view.findViewById(R.id.gallery_flow_divination);
        // pais holds the deck in gallery order, and the seek bar's range is its size.
        pais = YaPaiUtils.init();
        seekBar.setMax(pais.size());
        adapter = new GalleryFlowAdapter3(pais, getActivity());
        galleryFlow.setAdapter(adapter);
        // Attached to the card row hsvPais; it detects the drag that starts each round's sweep.
        onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isStartOpen) {
                            return true;
                        }
                        // A sweep starts only on a rightward move while the row sits at scroll 0
                        // and no sweep is running.
                        if (event.getX() - downX > 0 && hsvPais.getScrollX() == 0 && !isStartOpen) {
                            isStartOpen = true;
                            new FadeOutAnimation(tvTip).setDuration(500).animate();
                            // Scrolls from 0 to the row's last position over 20 s linearly. This
                            // keeps it in step with the flip animator below, which uses the same
                            // duration and interpolator.
                            ObjectAnimator slideAnimator = ObjectAnimator.ofInt(hsvPais, "scrollX", 0, llPais.getWidth() - screenW).setDuration(20000);
                            slideAnimator.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.linear_interpolator));
                            slideAnimator.start();

                            // Drives setCardAnimTime from 1 to 31 over the same 20 s; the last
                            // card's flip then ends the round through the listener set in
                            // initLlView.
                            ObjectAnimator flipAnimator = ObjectAnimator.ofInt(DivinationMainFragment5_old.this, "cardAnimTime", 1, 31).setDuration(20000);
                            flipAnimator.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.linear_interpolator));
                            flipAnimator.start();
                            break;
                        }
                        break;
                }
                // Returning false on down and on the starting move leaves normal handling to the
                // scroll view.
                return false;
            }
        };
        galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seekBar.setProgress(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                galleryFlow.setClickable(false);
                // Once this flag is false only tvAgain clears the block, so a second tap in the
                // same round does nothing.
                if (isItemClickable) {
                    isItemClickable = false;
                    // Marks the picked card opened before initCardViews moves it to the row's
                    // head.
                    pais.get(position).setOpened(true);
                    final String paiName = YaPaiUtils.getPaiName(pais.get(position));
                    String paiMean = YaPaiUtils.getPaiMean(pais.get(position));
                    final CardImageView cardImageView = (CardImageView) view;
                    if (!TextUtils.isEmpty(paiName)) {
                        tvPaiName.setText("【" + paiName + "】");
                        tvPaiMean.setText(paiMean);
                    }
                    new FadeOutAnimation(seekBar).setDuration(500).animate();
                    new FadeOutAnimation(tvTip).setDuration(500).animate();
                    new FadeInAnimation(tvPaiName).setDuration(1000).animate();
                    new FadeInAnimation(tvPaiMean).setDuration(1000).animate();
                    cardImageView.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener() {
                        @Override
                        public void onEnd() {
                            // The user may have left while the card turned.
                            if (!isAdded()) {
                                return;
                            }
                            // Places imgShow exactly over the turned card, 15 dp lower and at the
                            // card front's size, then fades the gallery so the overlay stands in
                            // for the card.
                            imgShow.setImageResource(cardImageView.getFrontImgResId());
                            imgShow.setX(cardImageView.getX());
                            imgShow.setY(cardImageView.getY() + MyUtils.dip2px(getActivity(), 15));
                            ViewGroup.LayoutParams params = imgShow.getLayoutParams();
                            params.width = cardImageView.getFront().getWidth();
                            params.height = cardImageView.getFront().getHeight();
                            imgShow.setLayoutParams(params);
                            new FadeOutAnimation(galleryFlow).setDuration(1000).animate();
                            imgShow.setVisibility(View.VISIBLE);
                            // After 2 s the overlay glides onto the front of llPais child 0, where
                            // initCardViews has placed the picked card by then.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new TransferAnimation(imgShow).setDestinationView(((CardImageView) llPais.getChildAt(0)).getFront()).setListener(new AnimationListener() {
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
                                            String[] numerals = new String[]{"一", "二", "三"};
                                            // times is 0 to 2 here and picks the round numeral
                                            // shown in the tip.
                                            tvTip.setText(getString(R.string.divination_tip, numerals[times]));
                                            // Clears the flag so the user can drag the row to
                                            // start the sweep.
                                            isStartOpen = false;
                                            new FadeOutAnimation(rlBottom).setDuration(2000).animate();
                                            // The results strip fades in on the first round only;
                                            // later rounds find it already shown.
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
                    // Posted rather than run inline, so the row is reordered on a later pass of
                    // the loop, after the flip has started and before the transfer targets child
                    // 0.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initCardViews(position);
                        }
                    });
                }
            }
        });
        hsvPais.setOnTouchListener(onTouchListener);
        imgResult1 = (ImageView) view.findViewById(R.id.img_divination_result_1);
        imgResult2 = (ImageView) view.findViewById(R.id.img_divination_result_2);
        imgResult3 = (ImageView) view.findViewById(R.id.img_divination_result_3);
        results = new ImageView[]{imgResult1, imgResult2, imgResult3};
        imgResultShow1 = (ImageView) view.findViewById(R.id.img_divination_result_show_1);
        imgResultShow2 = (ImageView) view.findViewById(R.id.img_divination_result_show_2);
        imgResultShow3 = (ImageView) view.findViewById(R.id.img_divination_result_show_3);
        resultShows = new ImageView[]{imgResultShow1, imgResultShow2, imgResultShow3};

        tvAgain = (TextView) view.findViewById(R.id.tv_divination_again);
        tvAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only for times 0 and 1, giving three rounds at most; the button is shown
                // again only after the next round is scored.
                if (times <= 1) {
                    // Resets the flip index so every value of the next sweep counts as new.
                    index = 0;
                    position = 1;
                    seekBar.setVisibility(View.VISIBLE);
                    isStartOpen = false;
                    DivinationMainFragment5_old.this.tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");
                    tvTip.setVisibility(View.VISIBLE);
                    // Records the finished round's card order before the deck is rebuilt.
                    paisStr = paisStr + pais.toString() + ",";
                    // Clearing and refilling keeps the same list instance that the scoring
                    // listener from initLlView reads; the adapter is rebuilt over it.
                    pais.clear();
                    pais.addAll(YaPaiUtils.init());
                    adapter = new GalleryFlowAdapter3(pais, getActivity());
                    galleryFlow.setAdapter(adapter);
                    galleryFlow.setClickable(true);
                    isItemClickable = true;
                    galleryFlow.setVisibility(View.VISIBLE);
                    galleryFlow.setSelection(1);
                    hsvPais.setVisibility(View.GONE);
                    // times rises only here, so the next scoring writes to the next result slot.
                    times++;
                    tvAgain.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The user cannot drag the bar; it only follows the gallery.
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
        // The row's children must exist before any click, since initCardViews and the sweep index
        // into them.
        initLlView();
    }

    /**
     * Any text outside the five listed values keeps index 0 and shows result_1. A null argument
     * throws NullPointerException from the string switch.
     */
    private int getResultImgId(String result) {
        int imgIndex = 0;
        // Ids are in the same order as the cases, so each case only picks a position.
        int[] imgIds = new int[]{R.drawable.result_1, R.drawable.result_2, R.drawable.result_3, R.drawable.result_4, R.drawable.result_5};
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
     * Moves the picked card to the head of pais, then paints each row child with the face of the
     * card at the same index. Example: pais [A,B,C,D] with position 2 becomes [C,A,B,D]; position
     * 0 leaves the list as it is, with its head already opened by the click. Each child is opened
     * or closed to match isOpened, and the row scrolls back to its start for the sweep. llPais
     * must hold at least pais.size() children.
     */
    public void initCardViews(int position) {
        Log.d("初始数列", pais.toString());
        if (position > 0) {
            Pai picked = pais.remove(position);
            picked.setOpened(true);
            List<Pai> list = new ArrayList<>();
            list.add(0, picked);
            list.addAll(pais);
            pais.clear();
            pais.addAll(list);
        }
        for (int i = 0; i < pais.size(); i++) {
            CardImageView cardImageView = (CardImageView) llPais.getChildAt(i);
            Pai pai = pais.get(i);
            // The face comes from cardImgIds by the card's two values, each 1 to 6; for example
            // top 2 and bottom 5 read row 1, column 4, which is card_2_5.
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

    /**
     * Upper-triangular table indexed by row top-1 and column bottom-1. Cells below the diagonal
     * hold 0, so only pairs with top no greater than bottom map to a drawable.
     */
    private int[][] cardImgIds = new int[][]{
            {R.drawable.card_1_1, R.drawable.card_1_2, R.drawable.card_1_3, R.drawable.card_1_4, R.drawable.card_1_5, R.drawable.card_1_6},
            {0, R.drawable.card_2_2, R.drawable.card_2_3, R.drawable.card_2_4, R.drawable.card_2_5, R.drawable.card_2_6},
            {0, 0, R.drawable.card_3_3, R.drawable.card_3_4, R.drawable.card_3_5, R.drawable.card_3_6},
            {0, 0, 0, R.drawable.card_4_4, R.drawable.card_4_5, R.drawable.card_4_6},
            {0, 0, 0, 0, R.drawable.card_5_5, R.drawable.card_5_6},
            {0, 0, 0, 0, 0, R.drawable.card_6_6}};

    /**
     * Builds one 102 by 170 dp card view per deck entry when the row has fewer than 32 children,
     * then hooks the round's scoring onto the last child's flip end. initView calls it once, so
     * the same listener serves all three rounds.
     */
    public void initLlView() {
        if (llPais.getChildCount() < 32) {
            llPais.removeAllViews();
            int space = MyUtils.dip2px(getActivity(), 5);
            llPais.setPadding(space, 0, space, 0);
            MyUtils.dip2px(getActivity(), 15);
            for (int i = 0; i < pais.size(); i++) {

                CardImageView cardImageView = new CardImageView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MyUtils.dip2px(getActivity(), 102), MyUtils.dip2px(getActivity(), 170));
                cardImageView.setLayoutParams(params);
                llPais.addView(cardImageView);

            }
        }
        // The last child flips last in the sweep, so its animation end marks the end of the round.
        final CardImageView cardImageView = (CardImageView) llPais.getChildAt(pais.size() - 1);
        cardImageView.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onEnd() {
                // Rounds one and two: score the round, show its level and offer a retry.
                if (times < 2) {
                    int score = YaPaiUtils.done(pais);
                    // Scores gather as "s1,s2," with a trailing comma that the final round
                    // removes.
                    scores = scores + score + ",";
                    String doneStr = YaPaiUtils.doneString(pais);
                    resultStr = resultStr + doneStr;
                    // numerals[times] names the next round; for example times 0 offers round two.
                    String[] numerals = new String[]{"二", "三"};
                    resultShows[times].setImageResource(getResultImgId(doneStr));
                    new FlipHorizontalToAnimation(results[times]).setFlipToView(resultShows[times]).setDirection(500).animate();
                    isStartOpen = false;
                    tvAgain.setVisibility(View.VISIBLE);
                    // The label needs the fragment to be attached; the scoring above runs either
                    // way.
                    if (isAdded()) {
                        tvAgain.setText(getResources().getString(R.string.divination_again, numerals[times]));
                    }
                } else {
                    // Keeps the save below from running twice if the last card's flip ends again.
                    if (!isFinished) {
                        isFinished = true;
                        Log.d("", "三次执行完");
                        isStartOpen = false;
                        // With isFinished set, the cancel button now leaves without a dialog.
                        tvCancel.setText("完成");
                        int score = YaPaiUtils.done(pais);
                        scores = scores + score + ",";

                        String doneStr = YaPaiUtils.doneString(pais);
                        resultStr = resultStr + doneStr;
                        String[] numerals = new String[]{"二", "三"};

                        resultShows[times].setImageResource(getResultImgId(doneStr));
                        new FlipHorizontalToAnimation(results[times]).setFlipToView(resultShows[times]).setDirection(500).animate();
                        tvInfo.setVisibility(View.VISIBLE);
                        // The result image loads asynchronously; the layout changes wait for
                        // onLoadingComplete.
                        ImageLoader.getInstance().displayImage("http://files.example/result.png", imgResult, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                // The user may have left before the image arrived.
                                if (!isAdded()) {
                                    return;
                                }
                                // Target width is the display width minus 40 dp.
                                int screenW = getActivity().getWindowManager().getDefaultDisplay().getWidth() - MyUtils.dip2px(getActivity(), 40);
                                int bitmapHeight = bitmap.getHeight();
                                Bitmap b = BitmapUtils.zoomBitmap(bitmap, screenW, 0);//屏幕真实宽  跟控件是两回事
                                int newBitmapHeight = b.getHeight();
                                // Works out to the scaled bitmap's height: a 600 px source scaled
                                // to 450 px gives 600 * (450/600) = 450.
                                int newHeight = (int) (bitmapHeight * ((float) newBitmapHeight / bitmapHeight));

                                imgResult.getLayoutParams().height = newHeight;
                                imgResult.setImageBitmap(b);
                                imgResult.setVisibility(View.VISIBLE);
                                new FadeOutAnimation(rlTopBar).animate();
                                LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) tvInfo.getLayoutParams());
                                // These margins are in pixels, not dp.
                                params.setMargins(0, 40, 0, 0);
                                tvInfo.setLayoutParams(params);
                                tvInfo.setVisibility(View.VISIBLE);
                                llContent.postInvalidate();

                                // Slides the content up so llResults ends 70 dp below its top.
                                // With llResults at y 900 and 70 dp equal to 210 px, the content
                                // moves up 690 px.
                                float top = llResults.getY() - MyUtils.dip2px(getActivity(), 70);
                                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(llContent, "translationY", 0, -top).setDuration(2000);
                                objectAnimator.start();
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });


                        // Trims the trailing comma, so "3,5,2," becomes "3,5,2".
                        scores = scores.substring(0, scores.length() - 1);
                        // Closes the bracket opened in the field, after the two lists tvAgain
                        // already appended.
                        paisStr = paisStr + pais.toString() + "]";
                        divination = new Divination();
                        divination.setPais(paisStr);
                        Log.d("paiArray.toString()   ", paisStr);
                        // With no logged-in user, the user id stays empty.
                        AVUser avUser = AvosUserUtils.getCurrentUser();
                        String userId = "";
                        if (avUser != null) {
                            userId = avUser.getUsername();
                        }
                        divination.setUserId(userId);
                        divination.setQuestion(question);
                        divination.setResult(resultStr);
                        divination.setScores(scores);
                        // Saved locally first, then sent through AvosUserUtils.addDivination;
                        // avObjId stays empty if the callback gets null.
                        DBHelper.getInstance(getActivity()).addDivination(divination);
                        AvosUserUtils.addDivination(divination, new AvosUserUtils.OnCompleteListener<AVObject>() {
                            @Override
                            public void onComplete(AVObject avObject) {
                                if (avObject != null) {
                                    avObjId = avObject.getObjectId();
                                }

                            }
                        });

                    }

                }
            }
        });
    }
}
