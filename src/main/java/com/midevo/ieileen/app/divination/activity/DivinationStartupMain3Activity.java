/*
 * Runs a three-round pai drawing sequence. In each round a fixed deck of 32 pai loads into a
 * gallery. Tapping a card reveals the first pai and flies its face into the first slot of a
 * horizontal card strip. A rightward drag then flips the next cards and slides the strip to its
 * end before the round is scored. Fields such as times, isStartOpen, index and pais are shared by
 * many listeners, so each round runs in order: item click, delayed transfer, drag-started open,
 * finishAnim, then the again button. A sample record is fetched at startup, and once loaded its
 * fields replace the built-in defaults sent to DivinationMainActivity.
 */
package com.midevo.ieileen.app.divination.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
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

public class DivinationStartupMain3Activity extends Activity {

	/** 按下时的横坐标 **/
	private float start = 0;
	/**
	 * results are the three round slots shown before a grade is known, and resultShows are the
	 * grade images they flip to; both are indexed by times.
	 */
	private ImageView[] results, resultShows;
	private ImageView imgResult1, imgResult2, imgResult3, imgResultShow1,
			imgResultShow2, imgResultShow3, imgResult, imgShow, imgTemp;
	private TextView tvAgain, tvTip, tvCancel, tvPaiName, tvPaiMean, tvInfo;
	private LinearLayout llResults, llPais, llContent;
	private RelativeLayout rlTopBar, rlBottom;
	private SeekBar seekBar;
	/**
	 * Counts retries taken: 0 in the first round, rising to 2 in the third. It indexes results,
	 * resultShows, inputs and the round labels.
	 */
	private int times = 0;
	/**
	 * scores gathers each round's score as "n,", resultStr joins the round grade strings, and
	 * paisStr collects each round's pai list, opened with "[" here and closed in finishAnim.
	 */
	private String scores = "", resultStr = "", question = "",
			paisStr = "[", avObjId = "";
	private Dialog dialog;
	/**
	 * True from the drag that starts an open until the round's cards are placed; while it is true
	 * the strip's touch listener swallows moves, so a second open cannot start.
	 */
	private boolean isStartOpen = false;
	/** 容器 */
	private HorizontalScrollView hsvPais;
	/**
	 * index is the last card index handed to setCardAnimTime, so a value repeated by the animator
	 * flips a card only once; the again button resets it to 0.
	 */
	private int index = -1, position = 1, screenW;

	private GalleryFlow3 galleryFlow;
	private List<Pai> pais;
	private Map<Integer, Yao> yaos;
	private GalleryFlowStartUpAdapter adapter;
	private View.OnTouchListener onTouchListener;

	private int cardWidth, cardAnimTime = 0;
	// 属性动画
	private ObjectAnimator slideAnimator, flipAnimator;
	private ImageView imgArrow;

	public int getCardAnimTime() {
		return cardAnimTime;
	}

	private boolean isFinished, isItemClickable = true;
	/**
	 * Setter driven by flipAnimator through the "cardAnimTime" property name, called each frame
	 * with values from 1 to 6. An int animator repeats values across frames, so the index check
	 * starts each flip once; e.g. frames 1,1,2,2,3 flip cards 1, 2 and 3. Card 0 is never flipped
	 * here, and cards past index 6 would get a 200 ms flip.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setCardAnimTime(int cardAnimTime) {
		this.cardAnimTime = cardAnimTime;
		if (index != cardAnimTime && cardAnimTime > 0) {
			index = cardAnimTime;
			// Expects the strip child at this index to be a CardImageView built by initLlView.
			CardImageView cardImageView = (CardImageView) llPais.getChildAt(cardAnimTime);
			if (index > 6) {
				cardImageView.setDuration(200);
			}
			cardImageView.startAnimation();

		}
	}

	/**
	 * Face drawables are indexed [top - 1][bottom - 1] in initCardViews. Only the upper triangle
	 * is filled, so a pai with top 2 and bottom 5 shows card_2_5, while any pair with top above
	 * bottom maps to 0.
	 */
	private int[][] cardImgIds = new int[][] {
			new int[] { R.drawable.card_1_1, R.drawable.card_1_2,
					R.drawable.card_1_3, R.drawable.card_1_4,
					R.drawable.card_1_5, R.drawable.card_1_6 },
			new int[] { 0, R.drawable.card_2_2, R.drawable.card_2_3,
					R.drawable.card_2_4, R.drawable.card_2_5,
					R.drawable.card_2_6 },
			new int[] { 0, 0, R.drawable.card_3_3, R.drawable.card_3_4,
					R.drawable.card_3_5, R.drawable.card_3_6 },
			new int[] { 0, 0, 0, R.drawable.card_4_4, R.drawable.card_4_5,
					R.drawable.card_4_6 },
			new int[] { 0, 0, 0, 0, R.drawable.card_5_5, R.drawable.card_5_6 },
			new int[] { 0, 0, 0, 0, 0, R.drawable.card_6_6 } };

	private AVObject avDivination = null;
	private AVUser user;
	private Handler handler;
	private Divination divination;
	/**
	 * Three fixed decks, one per round, each holding 32 pairs of values from 1 to 6 with the first
	 * never above the second. Round n is built with YaPaiUtils.init(inputs[n]), and 32 matches the
	 * card count initLlView checks for.
	 */
	private int[][][] inputs = new int[][][] {
			{ { 2, 3 }, { 1, 5 }, { 1, 1 }, { 2, 2 }, { 3, 6 }, { 4, 6 },
					{ 6, 6 }, { 1, 4 }, { 4, 4 }, { 6, 6 }, { 3, 3 }, { 1, 6 },
					{ 1, 3 }, { 4, 6 }, { 5, 5 }, { 2, 4 }, { 1, 5 }, { 2, 2 },
					{ 5, 6 }, { 3, 4 }, { 3, 5 }, { 1, 6 }, { 1, 1 }, { 2, 6 },
					{ 4, 5 }, { 1, 3 }, { 5, 6 }, { 1, 2 }, { 5, 5 }, { 3, 3 },
					{ 2, 5 }, { 4, 4 } },
			{ { 2, 4 }, { 2, 2 }, { 1, 2 }, { 5, 6 }, { 1, 6 }, { 2, 3 },
					{ 1, 5 }, { 3, 3 }, { 5, 6 }, { 2, 5 }, { 4, 6 }, { 3, 5 },
					{ 1, 1 }, { 3, 6 }, { 5, 5 }, { 6, 6 }, { 1, 3 }, { 4, 4 },
					{ 4, 5 }, { 6, 6 }, { 4, 6 }, { 1, 3 }, { 3, 3 }, { 1, 5 },
					{ 5, 5 }, { 1, 4 }, { 1, 1 }, { 2, 6 }, { 4, 4 }, { 3, 4 },
					{ 1, 6 }, { 2, 2 } },
			{ { 6, 6 }, { 1, 2 }, { 1, 6 }, { 4, 6 }, { 4, 6 }, { 3, 4 },
					{ 1, 6 }, { 1, 1 }, { 2, 2 }, { 3, 6 }, { 3, 5 }, { 1, 3 },
					{ 2, 3 }, { 2, 5 }, { 4, 5 }, { 1, 1 }, { 3, 3 }, { 1, 5 },
					{ 2, 2 }, { 4, 4 }, { 1, 5 }, { 1, 3 }, { 5, 6 }, { 2, 6 },
					{ 5, 5 }, { 1, 4 }, { 5, 5 }, { 6, 6 }, { 5, 6 }, { 3, 3 },
					{ 2, 4 }, { 4, 4 } } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_divination_startup_game);
		initView();
	}

	private void initView() {
		question = "问去日本。";
		handler = new Handler();
		// 查询固定的示例占卜记录
		AVQuery.getQuery("Divination")
				.whereEqualTo("objectId", "5523abfde4b04c5e454a3d01")
				.include("user").findInBackground(new FindCallback<AVObject>() {
					// Runs when the background query completes. On an error or an empty result the
					// fields keep their defaults, and until this runs the info button sends its
					// built-in values.
					public void done(List<AVObject> avObjects,
							AVException avException) {
						if (avException == null) {
							if (avObjects != null) {
								if (!avObjects.isEmpty()) {
									avDivination = avObjects.get(0);
									question = avDivination
											.getString("question");
									user = avDivination.getAVUser("user");
								}

							}
						}
					}
				});
		// Cancel confirmation: confirm opens DivinationMainActivity and finishes this screen,
		// while cancel only hides the dialog.
		dialog = new Dialog(this, R.style.show_msg_dialog);
		dialog.setContentView(R.layout.dialog_divination_cancle2);
		TextView tvLogout = (TextView) dialog
				.findViewById(R.id.tv_user_logout_logout);
		TextView tvLogoutCancel = (TextView) dialog
				.findViewById(R.id.tv_user_logout_cancle);
		tvLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.hide();
				startActivity(new Intent(DivinationStartupMain3Activity.this,
						DivinationMainActivity.class));
				finish();
			}
		});
		tvLogoutCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.hide();
			}
		});
		// Card width is a third of the screen after a 25 dp margin. For example, if screenW is
		// 1080 and dip2px(25) is 75, then cardWidth = (1080 - 75) / 3 = 335.
		screenW = getWindowManager().getDefaultDisplay().getWidth();
		cardWidth = (screenW - MyUtils.dip2px(this, 25)) / 3;
		tvTip = (TextView) findViewById(R.id.tv_divination_main_tip);
		tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");
		rlTopBar = (RelativeLayout) findViewById(R.id.rl_divination_main_top_bar);
		llPais = (LinearLayout) findViewById(R.id.ll_divination_main_2);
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
		// 绑定箭头
		imgArrow = (ImageView) findViewById(R.id.img_divination_first_arrow);
		// 查看详情
		tvInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DivinationStartupMain3Activity.this,
						DivinationMainActivity.class);
				Bundle bundle = new Bundle();
				// 占卜人页面显示。
				String divinationId = "D93DE516-0871-49A0-8AFA-E7E2447C59E7";
				String userId = "5525ebade4b0b72cde12e817";
				String userName = "张爱玲";
				String time = "";
				String masterAnswer = "这是张爱玲赴日会友前所卜得一支牙牌签。这支签定性为“中下、下下、中平”，总体是一支不吉的签。整篇签文可以分为三部分：一是“总判”，二是“解语”，三是“断语”。其中“总判”是这支签吉凶的总体判词；“解语”是对判词的注解；“断语”更多地是告诉求测者应该怎么应对。\n"
						+ "首先，来看“总判”。“总判”可分为两部分，前面两句“求人不如求己。他乡何似故乡。”是定性，后面四句诗“蓦地起波澜。纡回蜀道难。黄金能解危。八九得平安。”是细化。“求人不如求己。他乡何似故乡。”这两句定性的诗，明确地告诉求测人，到远方寻求帮助是不吉的，会徒劳无功，不如打消远行的念头，留 在原地靠自己努力。“蓦地起波澜。纡回蜀道难。黄金能解危。八九得平安。”这四句诗则把前面两句定性的诗更加具象化，诗的前两句“蓦地起波澜。纡回蜀道难”告诉求测者，这次远行旅途和办事都不顺，就象李白在《蜀道难》一诗中描写的一样艰难，还会平地起风波。如果坐船还可能遇到风浪，受到颠簸之苦。诗的后面两句“黄金能解危。八九得平安。”则告诉求测者，这次远行不至于有灭顶之灾，最终还是能得到平安的，但需要破财。得到平安的时间可能在阴历八、九月间。\n"
						+ "其次，我们来看“解语”：“人情更比秋云薄，蜀道何如友道崎；故园荒径犹堪念，何必风霜访故知。”“解语”告诉求测者，你求助的远方的朋友帮不上你的忙，而且这个朋友不是一个很重情义的人，留在原地虽然境况也不怎么好，但还是平顺的，但如果大老远去找这个朋友，不断办不成事，而且要受风霜之苦，是没有必要的。\n"
						+ "再次，看看“断语”：“积雪为山，囊萤作灯，小者有用，大恐不胜；临深履薄，战战兢兢，三数俱卑，宜小不宜大；临履战兢，占者当如是也。”这个断语主要是告诉求测者如何应对这次远行。它告诫求测者，这个签三数分别为“中下、下下、中平”，都属于不太吉利之数，因此做事切不可求大、贪功，而是要从细微处下功夫，积少成多，积小成大，行事须循序渐进，非常小心谨慎。\n";
				String result = "中下下下中平";

				// The defaults above are sent unless the sample record has loaded; if it has, its
				// fields replace them, and the user comes from the same query through
				// include("user").
				if (avDivination != null) {
					question = avDivination.getString("question");
					divinationId = avDivination.getString("divination_id");
					userId = user.getObjectId();
					userName = user.getString("nickName");
					time = "";
					masterAnswer = avDivination.getString("master_answer");
					result = avDivination.getString("result");
				}
				bundle.putString("question", question);
				bundle.putString("divinationId", divinationId);
				// avId is always the fixed object id, whether or not the record loaded.
				bundle.putString("avId", "5523abfde4b04c5e454a3d01");
				bundle.putString("userId", userId);
				bundle.putString("userName", userName);
				bundle.putString("time", time);
				bundle.putString("masterAnswer", masterAnswer);
				bundle.putString("result", result);
				bundle.putInt("type", 1);
				bundle.putBoolean("isEileen", true);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});

		// 取消占卜
		tvCancel = (TextView) findViewById(R.id.tv_divination_main_cancle);
		tvCancel.setOnClickListener(new View.OnClickListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
		tvPaiName = (TextView) findViewById(R.id.tv_divination_pai_name);
		galleryFlow = (GalleryFlow3) findViewById(R.id.gallery_flow_divination);
		// First round: deck 0 is built and passed through YaPaiUtils.done before yaos is read, and
		// the seek bar gets one step per pai.
		pais = YaPaiUtils.init(inputs[0]);
		YaPaiUtils.done(pais);
		yaos = YaPaiUtils.getYaos();
		seekBar.setMax(pais.size());
		adapter = new GalleryFlowStartUpAdapter(pais, this);
		galleryFlow.setAdapter(adapter);

		// 开启动画监听
		onTouchListener = new View.OnTouchListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN records the x where a drag began. A later ACTION_MOVE to its right,
				// while the strip is scrolled fully left, starts the open sequence once.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					start = event.getX();
					break;
				}
				case MotionEvent.ACTION_MOVE: {

					if (!isStartOpen) {
						if (event.getX() - start > 0
								&& hsvPais.getScrollX() == 0 && !isStartOpen) {
							isStartOpen = true;
							imgArrow.setVisibility(View.GONE);
							new FadeOutAnimation(tvTip).setDuration(500)
									.animate();
							// Open step one runs two animations in parallel: the strip scrolls a
							// third of a screen over 1 s, and flipAnimator walks cardAnimTime from
							// 1 to 6, flipping cards 1 to 6 in turn.
							slideAnimator = ObjectAnimator
									.ofInt(hsvPais, "scrollX", 0,
											screenW / 3)
									.setDuration(1000);
							slideAnimator
									.setInterpolator(AnimationUtils
											.loadInterpolator(
													DivinationStartupMain3Activity.this,
													android.R.anim.accelerate_interpolator));
							slideAnimator.start();

							flipAnimator = ObjectAnimator.ofInt(
									DivinationStartupMain3Activity.this,
									"cardAnimTime", 1, 6).setDuration(1000);
							flipAnimator
									.setInterpolator(AnimationUtils
											.loadInterpolator(
													DivinationStartupMain3Activity.this,
													android.R.anim.linear_interpolator));
							flipAnimator.addListener(new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(
										Animator animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									// Step two, after the flips, slides from the current scroll to
									// the strip's right end (llPais width minus screen width).
									// E.g. a 3400 px strip on a 1080 px screen ends at 2320. The
									// slide's start opens every remaining card, and its end scores
									// the round in finishAnim.
									slideAnimator = ObjectAnimator
											.ofInt(hsvPais,
													"scrollX",
													hsvPais.getScrollX(),
													llPais.getWidth()
															- screenW)
											.setDuration(2000);
									slideAnimator
											.setInterpolator(AnimationUtils
													.loadInterpolator(
															DivinationStartupMain3Activity.this,
															android.R.anim.accelerate_decelerate_interpolator));
									slideAnimator
											.addListener(new Animator.AnimatorListener() {

												@Override
												public void onAnimationStart(
														Animator animation) {
													openAll();
												}

												@Override
												public void onAnimationRepeat(
														Animator animation) {
												}

												@Override
												public void onAnimationEnd(
														Animator animation) {
													finishAnim();
												}

												@Override
												public void onAnimationCancel(
														Animator animation) {
												}
											});
									slideAnimator.start();
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}
							});
							flipAnimator.start();
						}
					} else {
						// 展开动画进行中，拦截滑动
						return true;
					}
				}
				}
				// Returning false lets the scroll view handle the touch as usual; only the moves
				// swallowed during an open are consumed.
				return false;
			}
		};
		galleryFlow
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int position, long id) {
						// Keeps the disabled seek bar in step with the gallery; a changed progress
						// reaches onProgressChanged, which selects the same gallery position.
						seekBar.setProgress(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                // Clicks are shut off here, and isItemClickable lets only the first tap of a round
                // through; the again button restores both.
                galleryFlow.setClickable(false);
				if (isItemClickable) {
					isItemClickable = false;

					// The revealed pai is always the list's first, whatever position was tapped,
					// and its name and meaning are shown only when a name exists.
					Pai pai = pais.get(0);
					pai.setOpened(true);
					String name = YaPaiUtils.getPaiName(pai);
					String mean = YaPaiUtils.getPaiMean(pai);
					final CardImageView cardImageView = (CardImageView) view;
					if (!TextUtils.isEmpty(name)) {
						tvPaiName.setText("【" + name + "】");
						tvPaiMean.setText(mean);
					}
					new FadeOutAnimation(seekBar).setDuration(500).animate();
					new FadeOutAnimation(tvTip).setDuration(500).animate();
					new FadeInAnimation(tvPaiName).setDuration(1000).animate();
					new FadeInAnimation(tvPaiMean).setDuration(1000).animate();
					cardImageView
							.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener() {

								@Override
								public void onEnd() {
									// After the tapped card's own animation, imgShow is laid over
									// it at the same size, 15 dp lower, so it stands in for the
									// card while the gallery fades out.
									imgShow.setImageResource(cardImageView
											.getFrontImgResId());
									imgShow.setX(cardImageView.getX());
									imgShow.setY(cardImageView.getY()
											+ MyUtils.dip2px(
													DivinationStartupMain3Activity.this,
													15));
									ViewGroup.LayoutParams lp = imgShow.getLayoutParams();
									lp.width = cardImageView.getFront()
											.getWidth();
									lp.height = cardImageView.getFront()
											.getHeight();
									imgShow.setLayoutParams(lp);
									new FadeOutAnimation(galleryFlow)
											.setDuration(1000).animate();
									imgShow.setVisibility(View.VISIBLE);
									// 延时从取卦那里飞过去
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											new TransferAnimation(imgShow)
													.setDestinationView(
															((CardImageView) llPais
																	.getChildAt(0))
																	.getFront())
													.setListener(
															new AnimationListener() {

																@Override
																public void onAnimationEnd(
																		Animation animation) {
																	new FadeOutAnimation(
																			imgShow)
																			.setDuration(
																					1000)
																			.animate();
																	new FadeInAnimation(
																			hsvPais)
																			.setDuration(
																					1000)
																			.animate();
																	new FadeOutAnimation(
																			tvPaiName)
																			.setDuration(
																					1000)
																			.animate();
																	new FadeOutAnimation(
																			tvPaiMean)
																			.setDuration(
																					1000)
																			.animate();
																	String[] v = new String[] {
																			"一", "二",
																			"三" };
																	// The tip names the round by times: 0 gives 一, 1
																	// gives 二, 2 gives 三.
																	tvTip.setText(getString(
																			R.string.divination_tip,
																			v[times]));
																	// Clearing isStartOpen re-arms the strip's drag so
																	// this round's open sequence can start.
																	isStartOpen = false;
																	new FadeOutAnimation(
																			rlBottom)
																			.setDuration(
																					2000)
																			.animate();
																	// The results row fades in only in the first round.
																	if (times == 0) {
																		new FadeInAnimation(
																				llResults)
																				.setDuration(
																						2000)
																				.animate();
																	}
																	new FadeInAnimation(
																			tvTip)
																			.setDuration(
																					2000)
																			.animate();
                                                                    imgArrow.setVisibility(View.VISIBLE);
                                                                    // 箭头循环滑动并淡入淡出
                                                                    AnimatorSet set = new AnimatorSet();
                                                                    // The arrow slides from x 100 to screenW - 360 over
                                                                    // 2 s while its alpha rises in the first second and
                                                                    // falls in the second; e.g. on a 1080 px screen it
                                                                    // ends at 720.
                                                                    ObjectAnimator arrowAnimator = ObjectAnimator.ofFloat(imgArrow, "translationX", 100, screenW - 360);
                                                                    arrowAnimator.setDuration(2000);
                                                                    AnimatorSet setFade = new AnimatorSet();
                                                                    ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(imgArrow, "alpha", 0f, 1f);
                                                                    fadeInAnimator.setDuration(1000);
                                                                    ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(imgArrow, "alpha", 1f, 0f);
                                                                    fadeOutAnimator.setDuration(1000);

                                                                    setFade.playSequentially(fadeInAnimator, fadeOutAnimator);
                                                                    set.playTogether(arrowAnimator, setFade);
                                                                    set.addListener(new Animator.AnimatorListener(){

                                                                        @Override
                                                                        public void onAnimationStart(Animator animation) {

                                                                        }

                                                                        @Override
                                                                        public void onAnimationEnd(Animator animation) {
                                                                            // Loops while the arrow shows; a drag hides it.
                                                                            if (imgArrow.getVisibility() == View.VISIBLE && !isDestroyed()) {
                                                                                set.start();
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onAnimationCancel(Animator animation) {

                                                                        }

                                                                        @Override
                                                                        public void onAnimationRepeat(Animator animation) {

                                                                        }
                                                                    });
                                                                    set.start();
																}
															}).animate();

										}
									}, 2000);
								}
							}).startAnimation();
					// Posted so it runs after this click handler returns. It binds the strip cards
					// to the current deck with position 0, which keeps the order and shows the
					// first pai opened as marked above.
					handler.post(new Runnable() {

						@Override
						public void run() {
							initCardViews(0);
						}
					});
				}
			}
		});

		hsvPais.setOnTouchListener(onTouchListener);

		imgResult1 = (ImageView) findViewById(R.id.img_divination_result_1);
		imgResult2 = (ImageView) findViewById(R.id.img_divination_result_2);
		imgResult3 = (ImageView) findViewById(R.id.img_divination_result_3);
		results = new ImageView[] { imgResult1, imgResult2, imgResult3 };
		imgResultShow1 = (ImageView) findViewById(R.id.img_divination_result_show_1);
		imgResultShow2 = (ImageView) findViewById(R.id.img_divination_result_show_2);
		imgResultShow3 = (ImageView) findViewById(R.id.img_divination_result_show_3);
		resultShows = new ImageView[] { imgResultShow1, imgResultShow2,
				imgResultShow3 };
		tvAgain = (TextView) findViewById(R.id.tv_divination_again);
		tvAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Allows two retries: times 0 and 1 load inputs[1] and inputs[2]. Once times
				// reaches 2, taps do nothing.
				if (times <= 1) {
					index = 0;
					position = 1;
					seekBar.setVisibility(View.VISIBLE);
					isStartOpen = false;
					tvTip.setText("集中注意力，默念占卜问题，点选一张牙牌。");
					tvTip.setVisibility(View.VISIBLE);
					// The finished deck is appended to paisStr before the list is refilled in
					// place. This keeps the same list object that initCardViews and finishAnim
					// read.
					paisStr = paisStr + pais.toString() + ",";
					pais.clear();
					pais.addAll(YaPaiUtils.init(inputs[times + 1]));
					adapter = new GalleryFlowStartUpAdapter(pais,
							DivinationStartupMain3Activity.this);
					galleryFlow.setAdapter(adapter);
                    galleryFlow.setClickable(true);
					isItemClickable = true;
					galleryFlow.setVisibility(View.VISIBLE);
					galleryFlow.setSelection(1);
					hsvPais.setVisibility(View.GONE);
					times++;
					tvAgain.setVisibility(View.INVISIBLE);
				}
			}
		});
		// The bar only mirrors the gallery: while disabled it takes no user drags, and its
		// listener just forwards progress to the gallery.
		seekBar.setEnabled(false);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				galleryFlow.setSelection(progress);
			}
		});
		initLlView();
	}

	/**
	 * Maps one grade string to its result picture; e.g. "中下" gives index 3 and result_4. A string
	 * matching none of the five cases keeps index 0 and gets result_1.
	 */
	private int getResultImgId(String string) {
		int[] imgIds = new int[] { R.drawable.result_1, R.drawable.result_2,
				R.drawable.result_3, R.drawable.result_4, R.drawable.result_5 };
		int index = 0;
		switch (string) {
		case "上上":
			index = 0;
			break;
		case "上中":
			index = 1;
			break;
		case "中平":
			index = 2;
			break;
		case "中下":
			index = 3;
			break;
		case "下下":
			index = 4;
			break;
		}
		return imgIds[index];
	}

	/**
	 * 初始化卡牌视图，选中的牌移到首位
	 */
	public void initCardViews(int position) {
		Log.d("初始数列", pais.toString());
		// With position 3, that pai is removed, opened and put at index 0 while the others keep
		// their order; position 0 skips this step.
		if (position > 0) {
			Pai pai = pais.remove(position);
			pai.setOpened(true);
			List<Pai> paiTemps = new ArrayList<Pai>();
			paiTemps.add(0, pai);
			paiTemps.addAll(pais);
			pais.clear();
			pais.addAll(paiTemps);
		}
		// Each strip card i gets the face of pais[i] and is opened or closed to match, so the
		// strip needs at least pais.size() card children.
		for (int i = 0; i < pais.size(); i++) {
			CardImageView cardImageView = (CardImageView) llPais.getChildAt(i);
			Pai pai = pais.get(i);
			cardImageView.setFrontImage(cardImgIds[pai.getTop() - 1][pai
					.getBottom() - 1]);
			if (pai.isOpened()) {
				cardImageView.open();
			} else {
				cardImageView.close();
			}
		}
		// Scrolls the strip back to its left edge, which the drag check requires before a new open
		// can start.
		hsvPais.scrollTo(0, hsvPais.getScrollY());
		Log.d("选中后数列", pais.toString());
	}

	/**
	 * Builds the strip's card views, one per pai at 102 by 170 dp, only when fewer than 32 exist.
	 * The cards other methods reach by index are therefore built once for the 32-pai decks.
	 */
	public void initLlView() {
		if (llPais.getChildCount() < 32) {
			llPais.removeAllViews();
			int padding = MyUtils.dip2px(this, 5);
			llPais.setPadding(padding, 0, padding, 0);
			for (int i = 0; i < pais.size(); i++) {
				CardImageView cardImageView = new CardImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						MyUtils.dip2px(this, 102), MyUtils.dip2px(this, 170));
				cardImageView.setLayoutParams(params);
				llPais.addView(cardImageView);
			}
		}
		CardImageView cardImageView = (CardImageView) llPais.getChildAt(pais.size() - 1);
		cardImageView.setOnAnimationEndListener(new CardImageView.OnAnimationEndListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onEnd() {
			}
		});
	}


	/**
	 * Opens every strip card not yet open. It is called at the start of the long slide and again
	 * in finishAnim, where the isOpened check skips cards already open.
	 */
	private void openAll() {
		for (int i = 0; i < llPais.getChildCount(); i++) {
			CardImageView card = (CardImageView) llPais.getChildAt(i);
			if (!card.isOpened()) {
				card.open();
			}
		}
	}

	/**
	 * Ends a round once the slide reaches the strip's end. Rounds with times 0 and 1 record the
	 * score and grade, flip that round's slot and offer a retry labelled 二 or 三. The third round
	 * does the same once, guarded by isFinished, then shows the result picture and closes the
	 * record strings.
	 */
	private void finishAnim() {
		openAll();
		if (times < 2) {
			int score = YaPaiUtils.done(pais);
			// Each score is stored as "n," so the whole list can be trimmed once at the end.
			this.scores = this.scores + score + ",";
			String result = YaPaiUtils.doneString(pais);
			resultStr = resultStr + result;
			String[] v = new String[] { "二", "三" };
			resultShows[times].setImageResource(getResultImgId(result));
			new FlipHorizontalToAnimation(results[times])
					.setFlipToView(resultShows[times]).setDuration(500)
					.animate();
			isStartOpen = false;
			tvAgain.setVisibility(View.VISIBLE);
			tvAgain.setText(getResources().getString(R.string.divination_again,
					v[times]));
		} else if (!isFinished) {
			isFinished = true;
			isStartOpen = false;
			tvCancel.setText("完成");
			int score = YaPaiUtils.done(pais);
			scores = scores + score + ",";
			String result = YaPaiUtils.doneString(pais);
			resultStr = resultStr + result;
			resultShows[times].setImageResource(getResultImgId(result));
			new FlipHorizontalToAnimation(results[times])
					.setFlipToView(resultShows[times]).setDuration(500)
					.animate();
			// 设置翻牌完毕后默认显示卦象
			tvInfo.setVisibility(View.VISIBLE);
			// The result picture is loaded by URI from a drawable resource, and the layout and
			// content scroll happen only when loading completes.
			ImageLoader.getInstance().displayImage(
					"drawable://" + R.drawable.divination_startup_result, imgResult,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void onLoadingComplete(String url, View view,
								Bitmap bitmap) {
							ViewGroup.LayoutParams params = imgResult.getLayoutParams();
							// The target width is the screen width less 40 dp, and the bitmap is
							// scaled to it before display.
							int width = getWindowManager().getDefaultDisplay()
									.getWidth()
									- MyUtils.dip2px(
											DivinationStartupMain3Activity.this,
											40);
							int oldHeight = bitmap
									.getHeight();
							// 先缩放原图
							Bitmap temp = BitmapUtils.zoomBitmap(bitmap, width,
									0);
							int newHeight = temp.getHeight();
							// oldHeight cancels out, so this is the scaled height: e.g. 800 and
							// 1200 give 800 * 1.5 = 1200.
							params.height = (int) ((float) oldHeight * ((float) newHeight / oldHeight));
							imgResult.setImageBitmap(temp);
							imgResult.setVisibility(View.VISIBLE);
							new FadeOutAnimation(rlTopBar).animate();
							LinearLayout.LayoutParams infoParams = (LinearLayout.LayoutParams) tvInfo
									.getLayoutParams();
							infoParams.setMargins(0, 40, 0, 0);
							tvInfo.setLayoutParams(infoParams);
							tvInfo.setVisibility(View.VISIBLE);
							llContent.postInvalidate();
							// Lifts the content so the results row ends 70 dp from the top. E.g.
							// with llResults at y 900 and 70 dp as 210 px, llContent moves up 690
							// px over 2 s.
							float offset = llResults.getY() - MyUtils
									.dip2px(DivinationStartupMain3Activity.this,
											70);
							ObjectAnimator animator = ObjectAnimator
									.ofFloat(llContent, "translationY", 0,
											-offset).setDuration(2000);
							animator.start();
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
			// Drops the trailing comma, so example scores "5,3,7," become "5,3,7". paisStr then
			// holds "[", each round's list separated by commas, and a closing "]".
			scores = this.scores.substring(0, scores.length() - 1);
			paisStr += (pais.toString() + "]");
			// Only the pai record is set on the Divination here.
			divination = new Divination();
			divination.setPais(paisStr);
			Log.d("paiArray.toString()   ", paisStr);
		}
	}
}
