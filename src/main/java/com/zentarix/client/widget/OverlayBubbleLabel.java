/*
 * Draws a tutorial bubble: a 90 degree arc and a two-line arrowhead aimed at a target view, with
 * text beside them. The constructor reads the text, target id, quadrant and offsets from an array
 * resource. tryInit finds the target in the parent or the caller activity, computes all geometry
 * in window coordinates and shrinks the font until the text fits the parent's width. onDraw
 * retries tryInit until it succeeds, then draws the stored coordinates.
 */
package com.zentarix.client.widget;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.zentarix.client.ui.OverlayTutorialController;
import com.zentarix.client.ui.Typefaces;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class OverlayBubbleLabel extends View {

  private final Logger mLog = Logger.getLogger(OverlayBubbleLabel.class);

  private final static int MINIMAL_TEXT_SIZE = 8;
  private static final int BUBBLE_INDEX_TARGET = 4;
  private static final int BUBBLE_INDEX_OVERLAY_QUAD = 5;
  private static final int BUBBLE_INDEX_OVERLAY_OFFSET_X = 6;
  private static final int BUBBLE_INDEX_OVERLAY_OFFSET_Y = 7;
  /**
   * Quadrant 1 to 4: 1 and 4 put the text to the right, 1 and 2 put the pointer above the target.
   */
  private int mQuad;
  private int mTextHeight;
  private int mTextSize;
  private RectF mPointerRect;
  private int mArrowX_1;
  private int mArrowX_2;
  private int mArrowY_1;
  private int mArrowY_2;
  private int mAngleFrom;
  private int mTargetX;
  private int mTargetY;
  private int mTextX;
  private int mTextY;
  private Paint mPaint;
  private String mText;
  private int mLineThickness;
  private Activity mCallerActivity;
  private boolean mInited = false;
  private final int mTargetId;
  private int mOffsetX = 0;
  private int mOffsetY = 0;
  /**
   * X used instead of the target's horizontal center; -1 means use the center.
   */
  private int mForceLeft;
  private int mResId;

  public OverlayBubbleLabel(Activity context, Activity callerActivity, int resId) {
    this(context, callerActivity, resId, -1);
  }
  public OverlayBubbleLabel(Activity context, Activity callerActivity, int resId, int forceLeft) {
    super(context);
    mResId = resId;
    mLog.debug(null);

    mCallerActivity = callerActivity;
    mForceLeft = forceLeft;

    TypedArray a = getResources().obtainTypedArray(resId);

    // Needed entries are 0 text, 3 quadrant and 4 target id; index 5 overrides the quadrant, and 6
    // and 7 are pixel offsets read only when there are exactly eight entries.
    if(a.length()<5)
      throw new RuntimeException("Not enough params for bubble.");

    mText = a.getString(0);
    mTargetId = a.getResourceId(BUBBLE_INDEX_TARGET, -1);
    mQuad=a.length()>BUBBLE_INDEX_OVERLAY_QUAD
        ? a.getInt(BUBBLE_INDEX_OVERLAY_QUAD, a.getInt(3, -1))
        : a.getInt(3, -1);
    if(a.length()==8){
      mOffsetX = a.getDimensionPixelSize(BUBBLE_INDEX_OVERLAY_OFFSET_X,-1);
      mOffsetY = a.getDimensionPixelSize(BUBBLE_INDEX_OVERLAY_OFFSET_Y,-1);
    }
    a.recycle();


    mLineThickness =
        getResources().getDimensionPixelSize(R.dimen.bubble_rect_thickness);
    mTextSize = getResources().getDimensionPixelSize(R.dimen.bubble_text_size_overlay);

    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    setTextSize();
    mPaint.setTypeface(Typefaces.getRobotoMediumItalic(getContext()));
    mPaint.setColor(Color.WHITE);

    // A freshly constructed view has no parent, so this call returns at the parent check and setup
    // happens from onDraw.
    tryInit();
  }

  private String []getStrings(){
    return mText.split("\n");
  }

  private void setTextSize(){
    mPaint.setTextSize(mTextSize);
  }

  private boolean decreaseTextSize(){
    // The int field truncates the float result: 20 becomes 19.5, stored as 19, so each call lowers
    // the size by one.
    mTextSize-=0.5f;
    boolean fail = false;
    if(mTextSize<MINIMAL_TEXT_SIZE){
      fail = true;
    }

    if(fail){
      mTextSize = MINIMAL_TEXT_SIZE;
    }else{
      setTextSize();
    }
    return fail;
  }

  private int getTextLinePadding(){
    return (int)(0.4f*getTextHeight());
  }

  private int getTextHeight(){
    return mTextHeight;
  }

  /**
   * Measures the widest and tallest lines and starts the text 0.7 of the padding past the pointer
   * end; on the left side the width is subtracted too. With padding 20 and width 200 on the left,
   * the text starts 214 px left of the pointer end.
   */
  private int calculateTextDimensions(int pointerToX, int pointerToY, int mod_x, int textPadding){
    mLog.debug("try fit text, size=" + mTextSize);

    int textWidth=0;
    int textHeight=0;


    for (String str:getStrings()){
      Rect r=new Rect();
      mPaint.getTextBounds(str, 0, str.length(), r);
      int w=(r.right-r.left);
      int h=(r.bottom-r.top);
      if(w>textWidth)textWidth=w;
      if(h>textHeight)textHeight=h;
    }

    initTextHeight(textHeight);

    int xFix=(int) (0.7f*textPadding);
    if(mod_x<0){
      xFix+=textWidth;
    }

    mTextX = mod_x*xFix+pointerToX;
    mTextY = pointerToY;

    return textWidth;
  }

  private void fitText(int viewLeft, int viewRight, int pointerToX, int pointerToY, int mod_x){
    int textPadding=getResources().getDimensionPixelSize(R.dimen.bubble_text_padding);
    int leftBorder = viewLeft + textPadding;
    int rightBorder = viewRight-textPadding;

    // The -1 marks the first pass, which measures without shrinking; later passes shrink first,
    // and a true result from decreaseTextSize, meaning below the minimal size, ends the loop.
    int textWidth = -1;

    // shrink the font until the text fits between the borders or the minimal size is reached
    while(textWidth==-1 || decreaseTextSize()==false){
      textWidth = calculateTextDimensions(pointerToX, pointerToY, mod_x, textPadding);

      boolean textIsOut=(mTextX<leftBorder || (mTextX+textWidth)>rightBorder);

      if(!(textIsOut))
        break;
    }

  }

  public void tryInit(){
    if(mInited)
      return;

    View parent = (View) getParent();
    if(parent==null){
      return;
    }

    final int leftBorder=parent.getLeft();
    final int rightBorder=leftBorder+parent.getWidth();

    View target = parent.findViewById(mTargetId);
    // Falls back to the caller activity's views; if neither holds the target, setup is retried on
    // the next draw.
    if(target==null)
      target=mCallerActivity.findViewById(mTargetId);

    if(target==null)
      return;

    int size_pointer = getResources().getDimensionPixelSize(R.dimen.bubble_pointer_arrow);

    int textPadding=getResources().getDimensionPixelSize(R.dimen.bubble_text_padding);

    int x = -1;
    int y = -1;

    int []pos=new int[2];
    target.getLocationInWindow(pos);

    x = pos[0];
    y = pos[1];


    if(OverlayTutorialController.isPlayerScreenSliderBubble(mResId)){
      int rightOfScreenX = parent.getWidth()/2;
      // Slider bubbles always point up: right when the forced x is in the parent's left half, else
      // left. With width 1080, a forced x of 300 gives quadrant 1.
      mQuad = mForceLeft<rightOfScreenX?1:2;
    }

    if(mResId==R.array.tutorial_screen_7_bubble || OverlayTutorialController.isPlayerScreenSliderBubble(mResId)){
      int br=Utils.findNearestCharToMid(mText, " ");
      if(br!=-1){
        // Replaces the one character at the returned index with a line break, splitting the text
        // in two lines.
        mText=mText.substring(0,br)+"\n"+mText.substring(br+1);
      }
    }

    boolean isRight=mQuad==1 || mQuad==4;
    boolean isUp=mQuad==1 || mQuad==2;
    int mod_x=isRight?1:-1;
    int mod_y=isUp?1:-1;

    if(mForceLeft==-1)
      mTargetX= x + (target.getWidth()/2);
    else
      mTargetX = mForceLeft;
    mTargetY = isUp?y-size_pointer/2:y + target.getHeight() + size_pointer / 2;

    mTargetX += mOffsetX;
    mTargetY += mOffsetY;

    // Start angle of the 90 degree arc: quadrant 1 gives 180, 2 gives 270, 3 gives 0, 4 gives 90.
    mAngleFrom=(90*(mQuad+1)) % 360;

    int pointerWidth=getResources().getDimensionPixelSize(R.dimen.bubble_pointer_width);
    int pointerHeight=getResources().getDimensionPixelSize(R.dimen.bubble_pointer_height);

    int pointerTo_x=mTargetX+mod_x*pointerWidth;
    int pointerTo_y=mTargetY-mod_y*pointerHeight;

    int rectFrom_x=mTargetX;
    int rectFrom_y=pointerTo_y;
    int rectTo_x=pointerTo_x+mod_x*pointerWidth;
    int rectTo_y=mTargetY+mod_y*pointerHeight;

    mPointerRect = BubbleLabel.smartRectF(rectFrom_x, rectFrom_y, rectTo_x, rectTo_y);

    // 54 degrees in radians
    double angle = 0.9424777960769379;
    double div_angle = Math.tan(angle);

    // Each arm is size_pointer long on one axis and size_pointer / tan(54°), about size_pointer /
    // 1.376, on the other; a size of 20 gives 20 by 14.
    mArrowX_1=(int)(mTargetX-(size_pointer/div_angle)*mod_x);
    mArrowY_1=mTargetY-size_pointer*mod_y;
    mArrowX_2=mTargetX+size_pointer*mod_x;
    mArrowY_2=(int)(mTargetY-(size_pointer/div_angle)*mod_y);


    fitText(leftBorder, rightBorder, pointerTo_x, pointerTo_y, mod_x);

    mInited=true;
  }

  private void initTextHeight(int textHeight){
    mTextHeight = textHeight;
  }

  @Override

  protected void onDraw(Canvas canvas){
    tryInit();

    if(!mInited)
      return;

    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(mLineThickness);

    canvas.drawArc(mPointerRect, mAngleFrom, 90, false, mPaint);

    canvas.drawLine(mTargetX, mTargetY, mArrowX_1, mArrowY_1, mPaint);
    canvas.drawLine(mTargetX, mTargetY, mArrowX_2, mArrowY_2, mPaint);

    mPaint.setStrokeWidth(0f);

    int lineHeight=getTextHeight();
    int padding=getTextLinePadding();

    // lines are drawn upwards from the last one
    String[] strings = getStrings();
    for (int str_id = 0; str_id < strings.length; str_id++){
      // Each earlier line sits higher by line height plus padding (0.4 of the height); with height
      // 30 that step is 42 px. All baselines shift down by a third of the height minus one pixel.
      canvas.drawText(strings[strings.length - 1 - str_id], mTextX, (mTextY - (padding+lineHeight)*str_id)+lineHeight*0.33f -1f, mPaint);
    }
  }
}
