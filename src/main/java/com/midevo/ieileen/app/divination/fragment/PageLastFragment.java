/*
 * Builds the last intro page with its own layout: it widens the page with right padding, shows a
 * fixed text bitmap, and offers start and skip buttons that each finish the host activity and open
 * another. Its startAnimation wraps the caller's listener, forwarding every event, and four
 * seconds after the animation starts it fades in both buttons and stores a startup flag. The
 * Handler is shared between that delayed task and onDestroyView, which cancels it.
 */
package com.midevo.ieileen.app.divination.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.common.utils.Utils;
import com.midevo.ieileen.app.divination.activity.DivinationMainActivity;
import com.midevo.ieileen.app.divination.activity.DivinationStartupMain3Activity;
import com.midevo.ieileen.app.divination.widget.WordView;
import com.midevo.ieileen.app.gallery.util.MyUtils;
import com.easyandroidanimations.library.FadeInAnimation;
import com.nineoldandroids.animation.Animator;
import com.umeng.analytics.MobclickAgent;

public class PageLastFragment extends PageFragment {

    private TextView tvStart;
    private TextView tvPass;
    private Handler handler;
    /**
     * Separate from PageFragment's private field; set here in onCreateView and used by the
     * startAnimation override below.
     */
    private WordView wordView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_page_last, container, false);
        // Screen width in pixels, compared with the page width below.
        int screenW = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        // If 425dp converts to 1275px and the screen is 1080px wide, padding is 195px; a screen
        // wider than the page gives a negative value.
        int pageWidth = MyUtils.dip2px(getActivity(),425);
        int padding = pageWidth - screenW;


        view.setPadding(0,0,padding,0);
        wordView = (WordView) view.findViewById(R.id.divination_startup_text);
        // Fixed text image; this page reads no arguments.
        wordView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.divination_startup_slide_text_4));

        tvStart = (TextView) view.findViewById(R.id.tv_divination_welcome_start_game);
        tvPass = (TextView) view.findViewById(R.id.tv_divination_welcome_pass  );

        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(),"DivineStartupStartGame");
                // finish only schedules the activity's end, so getActivity still works for the
                // startActivity that follows.
                getActivity().finish();
                startActivity(new Intent(getActivity(), DivinationStartupMain3Activity.class));
            }
        });
        tvPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(),"DivineStartup2Main");
                getActivity().finish();
                startActivity(new Intent(getActivity(), DivinationMainActivity.class));
            }
        });

        // Created during onCreateView, so delayed tasks run on the main thread's looper.
        handler = new Handler();

        return view;
    }

    @Override
    public void startAnimation(final Animator.AnimatorListener listener){
        wordView.startAnim(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The caller's listener must be non-null; every event is forwarded to it.
                listener.onAnimationStart(animation);
                // The 4000ms delay is measured from the animation start, not its end.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new FadeInAnimation(tvStart).setDuration(1000).animate();
                        new FadeInAnimation(tvPass).setDuration(1000).animate();
                        // Recorded only when the delayed task actually runs, so leaving the page
                        // before then stores nothing.
                        Utils.writeBooleanInfo2Xml(getActivity(),"divination_startup","startup",true);
                    }
                },4000);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat(animation);
            }
        });
    }

    // The buttons' delayed fade-in must not run once the intro has gone.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
