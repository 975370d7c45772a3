package com.fennovo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling stops when it is disabled. Children still receive touches because
 * interception is declined.
 */
public class ControlableScrollView extends ScrollView{

  public ControlableScrollView(Context context) {
    super(context);
  }

  public ControlableScrollView(Context context,AttributeSet attrs,int defStyle) {
    super(context, attrs, defStyle);
  }

  public ControlableScrollView(Context context,AttributeSet attrs) {
    super(context, attrs);
  }

  /** Touch events are only intercepted for scrolling while the view is enabled. **/
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
      if(isEnabled())
      {
          return super.onInterceptTouchEvent(ev);
      }else{
          return false;
      }
  }

  /** A drag over content that takes no touches scrolls only while the view is enabled. **/
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
      return isEnabled() && super.onTouchEvent(ev);
  }

}
