/*
 * Runs a four-page intro pager in which each page plays its entrance animation once, and swiping
 * is blocked while an animation runs. The first three pages receive their slide image and text
 * drawables as arguments; the last is a PageLastFragment with none. onPageSelected starts the
 * animation the first time a page is reached, and a delayed runnable plays page 0's after one
 * second. Both animation listeners clear and restore the shared canScroll flag, which the pager's
 * touch listener reads.
 */
package com.midevo.ieileen.app.divination.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midevo.ieileen.app.R;
import com.midevo.ieileen.app.divination.fragment.PageFragment;
import com.midevo.ieileen.app.divination.fragment.PageLastFragment;
import com.midevo.ieileen.app.divination.widget.MultiViewPager;
import com.nineoldandroids.animation.Animator;

public class DivinationStartupActivity extends FragmentActivity {

    private int index = 0;

    /**
     * Page order is set by this array, and the adapter returns these same instances by position.
     */
    private PageFragment[] fragments = new PageFragment[]{new PageFragment(), new PageFragment(),
            new PageFragment(), new PageLastFragment()};
    private int[] textResId = new int[]{R.drawable.divination_startup_slide_text_1,
            R.drawable.divination_startup_slide_text_2,
            R.drawable.divination_startup_slide_text_3};
    private int[] imgResId = new int[]{R.drawable.divination_startup_slide_1,
            R.drawable.divination_startup_slide_2,
            R.drawable.divination_startup_slide_3};
    /**
     * Marks pages whose animation has already started. Page 0 starts true because the delayed
     * runnable plays it, so swiping back to page 0 never replays it.
     */
    private boolean[] isSelected = new boolean[]{true,false,false,false};// 是否已经显示过动画
    /**
     * Cleared when an animation starts and set again when it ends; while it is false the touch
     * listener swallows every touch on the pager.
     */
    private boolean canScroll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        // Stops one short of the end because the last page takes no arguments and each resource
        // array has only three entries; entry i of each array belongs to page i.
        for (int i = 0; i < fragments.length - 1; i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("imgResId", imgResId[i]);
            bundle.putInt("textResId", textResId[i]);
            fragments[i].setArguments(bundle);
        }
        MultiViewPager pager = (MultiViewPager) findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(
                getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            // 不销毁页面，保留所有 fragment
            @Override
            public void destroyItem(ViewGroup container, int pos, Object obj) {
            }

        };
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the first visit to a page animates. For example, paging 0, 1, 2, 1 starts
                // the animations of pages 1 and 2 once each.
                if (!isSelected[position]) {
                    // After a restart the adapter holds the restored page, not fragments[position].
                    ((PageFragment) adapter.instantiateItem(pager, position)).startAnimation(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {
                            canScroll = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            canScroll = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }
                    });
                    isSelected[position] = true;
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch, so the pager never receives the drag while an
                // animation runs.
                return !canScroll;
            }
        });

        // The page listener is attached after setAdapter, so no page-selected callback fires for
        // the first page; this call starts page 0's animation after 1000 ms instead.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((PageFragment) adapter.instantiateItem(pager, 0)).startAnimation(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        canScroll = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        canScroll = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }
                });
            }
        }, 1000);
    }

}
