package com.brimelio.vendetta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** 
 * <p>
 * Simple text progress bar implemented as an extended Android ProgressBar. 
 * </p>
 */
public class TextProgressBar extends ProgressBar {
  
  // Class properties
  private String text = "";
  private Paint textPaint = new Paint();
  
  /**
   * Constructor for this custom view
   * 
   * @param context Context object
   */
  public TextProgressBar(Context context) {
    super(context);
    textPaint.setColor(Color.BLACK);
    textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
  }
  
  /**
   * Constructor for this custom view
   * 
   * @param context Context object
   * @param attrs Attribute set
   */
  public TextProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    textPaint.setColor(Color.BLACK);
    textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
  }
  
  /**
   * Constructor for this custom view
   * 
   * @param context Context object
   * @param attrs Attribute set
   * @param defStyle Definition style
   */
  public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    textPaint.setColor(Color.BLACK);
    textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
  }
  
  /**
   * Draw the view
   * 
   * @param canvas Canvas object
   */
  @Override
  synchronized protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Rect bounds = new Rect();
    textPaint.getTextBounds(text, 0, text.length(), bounds);
    int x = getWidth() / 2 - bounds.centerX();
    int y = getHeight() / 2 - bounds.centerY();
    canvas.drawText(text, x, y, textPaint);
  }
  
  /**
   * Set the text for the progress bar
   * 
   * @param text String
   */
  synchronized public void setText(String text) {
    this.text = text;
    postInvalidate();
  }
  
  /**
   * Set the paint color for the text
   * 
   * @param color int
   */
  public void setTextColor(int color) {
    textPaint.setColor(color);
    
    // Invalidate the drawable state so it always draws the new color
    this.drawableStateChanged();
    postInvalidate();
  }
  
}
