package com.mivaria.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivaria.operate.support.Res;

/**
 * A check box drawn as an arrow: pointing down while unchecked (folded, tap to unfold) and up
 * while checked (unfolded, tap to fold up). Used in layouts by its full class name.
 */
public class FoldUpArrow extends CheckBox {

  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path path = new Path();

  public FoldUpArrow(Context context) {
    this(context, null);
  }

  public FoldUpArrow(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FoldUpArrow(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Removes the default box and background so only the drawn arrow shows.
    setButtonDrawable(null);
    setBackground(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeWidth(Res.dip2px(1.5f));
    paint.setColor(0xff999999);
  }

  public void setCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    setOnCheckedChangeListener(listener);
  }

  public void setCheck(boolean checked) {
    setChecked(checked);
  }

  @Override
  public void setChecked(boolean checked) {
    super.setChecked(checked);
    // Redraws so the arrow turns as the state changes.
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int size = Res.dip2px(20);
    // 20 dp unless the parent's spec requires another size.
    setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float w = getWidth(), h = getHeight();
    // E.g. a 20 dp square: half is 5 dp, so the arrow is 10 dp wide and 5 dp tall around the
    // centre.
    float half = Math.min(w, h) / 4;
    float cx = w / 2, cy = h / 2;
    // The tip is below the centre when pointing down, above it when pointing up.
    float tip = isChecked() ? cy - half / 2 : cy + half / 2;
    float wing = isChecked() ? cy + half / 2 : cy - half / 2;
    path.reset();
    path.moveTo(cx - half, wing);
    path.lineTo(cx, tip);
    path.lineTo(cx + half, wing);
    canvas.drawPath(path, paint);
  }
}
