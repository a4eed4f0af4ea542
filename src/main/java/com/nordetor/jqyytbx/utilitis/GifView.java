/*
 * Decodes a GIF resource into a Movie and sizes the view to the movie's frame. On every draw it
 * picks the frame for the time elapsed since the first draw, then invalidates to draw again, so it
 * animates continuously while a movie is set.
 */
package com.nordetor.jqyytbx.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource (setMovieResource) in a loop. Draws nothing when the resource can't be
 * decoded.
 */
public class GifView extends View {
    public Movie movie;
    public long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie 只能软件绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        // Zero marks the clock as unset, and onDraw starts it on the first frame it draws.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(movie.width(), movie.height());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (movie == null) return;
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) movieStart = now;
        int duration = movie.duration();
        // The elapsed time wraps at the movie's length, so with a 1200 ms movie, 2500 ms after the
        // start shows time 100. A zero duration always shows time 0 and avoids a modulo by zero.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        movie.draw(canvas, 0, 0);
        // Requesting the next draw at once keeps the animation running for as long as the view is
        // drawn.
        invalidate();
    }
}
