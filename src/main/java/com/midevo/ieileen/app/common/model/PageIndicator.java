/*
 * Contract for a page indicator tied to a ViewPager: it receives page-change events itself, can be
 * attached at a starting position, and refreshes on demand.
 */
package com.midevo.ieileen.app.common.model;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener
{
  public void setViewPager(ViewPager view);
  
  public void setViewPager(ViewPager view, int initialPosition);

  public void setCurrentItem(int item);
  
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
  
  public void notifyDataSetChanged();
}
