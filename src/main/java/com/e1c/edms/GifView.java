package com.e1c.edms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF from a raw resource, redrawn continuously and centred in the view.
 */
public class GifView extends View
{
    public long movieStart;
    public Movie mMovie;
    private int gifId;
    
    @SuppressWarnings("unused")
    public GifView(Context context)
    {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        final String NAMESPACE = "http://schemas.android.com/apk/res-auto"; // значение для NAMESPACE не важно, главное, чтобы совпадало и в своем xml-файле
        int srcId = attrs.getAttributeResourceValue(NAMESPACE, "src", 0);
        
        initializeView(srcId);
    }
    public GifView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        final String NAMESPACE = "http://schemas.android.com/apk/res-auto"; // значение для NAMESPACE не важно, главное, чтобы совпадало и в своем xml-файле
        int srcId = attrs.getAttributeResourceValue(NAMESPACE, "src", 0);
        
        initializeView(srcId);
    }
    
    private void initializeView(int srcId)
    {
        // 0 is the default returned when the "src" attribute is absent; mMovie then stays null and
        // onDraw draws nothing.
        if (srcId != 0)
        {
            try (InputStream stream = getContext().getResources().openRawResource(srcId))
            {
                mMovie = Movie.decodeStream(stream);
            }
            catch (IOException e)
            {
                // only closing the stream can throw here
            }
            this.gifId = srcId;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.TRANSPARENT); // прозрачный фон картинки
        super.onDraw(canvas);
        final long curTime = SystemClock.uptimeMillis();
        // Zero means no frame drawn yet, so the first draw starts the animation clock.
        if (movieStart == 0)
        {
            movieStart = curTime;
        }
        if (mMovie != null)
        {
            // у неанимированного GIF длительность равна 0
            int duration = mMovie.duration();
            // The check avoids a modulo by zero. Example: start 1000 ms, now 3500 ms, duration
            // 1000 ms gives frame time 500.
            int relTime = duration > 0 ? (int)((curTime - movieStart) % duration) : 0;
            mMovie.setTime(relTime);
            mMovie.draw(canvas, (getWidth() - mMovie.width())/2, (getHeight() - mMovie.height())/2);
            // Requests the next frame; without it the animation stops on the first frame drawn.
            invalidate();
        }
    }
    
    public void setGIFResource(int resId) {
        this.gifId = resId;
        initializeView(resId);
        // onDraw asks for the next frame only while a movie plays, so the new one is asked for here.
        invalidate();
    }
    public int getGIFResource() {
       return this.gifId;
    }
}
