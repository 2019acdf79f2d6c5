// Stand-in for the CircleIndicator library (not served for android.support): one dot a page of a ViewPager, the current page's dot marked.
package me.relex.circleindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CircleIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager _viewPager;
    private ViewPager.OnPageChangeListener _listener;

    /**
     * attrs only reaches View; the library reads its ci_* dot size, margin, drawable and animator
     * attributes.
     */
    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        _viewPager = viewPager;
        _viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    /** The pager's page events are forwarded to this listener. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        _listener = listener;
    }

    public int getPageCount() {
        return (_viewPager == null || _viewPager.getAdapter() == null) ? 0 : _viewPager.getAdapter().getCount();
    }

    public int getCurrentPage() {
        return _viewPager == null ? -1 : _viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (_listener != null)
            _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
        if (_listener != null)
            _listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (_listener != null)
            _listener.onPageScrollStateChanged(state);
    }

    /**
     * Fixed white and gray circles, unanimated; the library draws ci_drawable dots and animates
     * selection.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float left = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            _paint.setColor(i == getCurrentPage() ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(left + i * step, getHeight() / 2f, radius, _paint);
        }
    }
}
