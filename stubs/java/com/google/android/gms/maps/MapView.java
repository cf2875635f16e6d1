/*
 * Stand-in for Google Play services' MapView, which cannot run here. A plain view with no map
 * tiles: it fits the markers and lines it is given into its bounds, draws each line as a line and
 * each marker as its picture (or a dot of its hue) with its title. A tap on a marker shows the
 * info window that the InfoWindowAdapter builds, as the real map does; a tap on that window calls
 * the OnInfoWindowClickListener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapView extends FrameLayout {
    private static final float PADDING = 40f;
    private static final float TOUCH_RADIUS = 40f;
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoWindow;
    private Marker infoMarker;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8EFE0);
    }

    /**
     * These lifecycle calls do nothing here, while the real MapView needs each of them forwarded
     * from its activity.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public GoogleMap getMap() {
        return map;
    }

    /** [minLat, minLon, maxLat, maxLon] of everything on the map */
    private double[] bounds() {
        double[] b = {90, 180, -90, -180};
        for (Marker m : map.markers) grow(b, m.getPosition());
        for (PolylineOptions line : map.lines) for (LatLng p : line.getPoints()) grow(b, p);
        if (b[0] > b[2]) return new double[]{0, 0, 0, 0};
        return b;
    }

    private static void grow(double[] b, LatLng p) {
        b[0] = Math.min(b[0], p.latitude);
        b[1] = Math.min(b[1], p.longitude);
        b[2] = Math.max(b[2], p.latitude);
        b[3] = Math.max(b[3], p.longitude);
    }

    /**
     * There is no camera here: each point is placed by fitting all markers and lines into the
     * view. Adding one can therefore move the rest, both on screen and in Projection, unlike the
     * real map.
     */
    float[] toScreen(LatLng p) {
        double[] b = bounds();
        double span = Math.max(Math.max(b[2] - b[0], b[3] - b[1]), 1e-6);
        float size = Math.min(getWidth(), getHeight()) - 2 * PADDING;
        float x = getWidth() / 2f + (float) ((p.longitude - (b[1] + b[3]) / 2) / span * size);
        float y = getHeight() / 2f - (float) ((p.latitude - (b[0] + b[2]) / 2) / span * size);
        return new float[]{x, y};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (PolylineOptions line : map.lines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            for (int i = 1; i < line.getPoints().size(); i++) {
                float[] a = toScreen(line.getPoints().get(i - 1));
                float[] c = toScreen(line.getPoints().get(i));
                canvas.drawLine(a[0], a[1], c[0], c[1], paint);
            }
        }
        paint.setTextSize(24f);
        for (Marker m : map.markers) {
            float[] xy = toScreen(m.getPosition());
            drawIcon(canvas, m.getIcon(), xy[0], xy[1]);
            paint.setColor(Color.BLACK);
            if (m.getTitle() != null) canvas.drawText(m.getTitle(), xy[0] + 14, xy[1] + 8, paint);
        }
    }

    private void drawIcon(Canvas canvas, BitmapDescriptor icon, float x, float y) {
        int half = 12;
        if (icon != null && icon.resourceId != 0) {
            Drawable d = getResources().getDrawable(icon.resourceId);
            d.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
            d.draw(canvas);
            return;
        }
        Bitmap bitmap = icon != null && icon.path != null ? BitmapFactory.decodeFile(icon.path) : null;
        if (bitmap != null) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, 2 * half, 2 * half, true), x - half, y - half, null);
            return;
        }
        paint.setColor(Color.HSVToColor(new float[]{icon == null ? 0f : icon.hue, 0.9f, 0.9f}));
        canvas.drawCircle(x, y, half, paint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drags and pinches move nothing here, unlike the real map; only the lift of a touch is
        // acted on.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        if (infoWindow != null && event.getX() >= infoWindow.getLeft() && event.getX() <= infoWindow.getRight()
                && event.getY() >= infoWindow.getTop() && event.getY() <= infoWindow.getBottom()) {
            if (map.infoWindowClickListener != null) map.infoWindowClickListener.onInfoWindowClick(infoMarker);
            return true;
        }
        Marker nearest = null;
        float best = TOUCH_RADIUS;
        for (Marker m : map.markers) {
            float[] xy = toScreen(m.getPosition());
            float d = (float) Math.hypot(xy[0] - event.getX(), xy[1] - event.getY());
            if (d <= best) {
                best = d;
                nearest = m;
            }
        }
        hideInfoWindow();
        if (nearest != null) showInfoWindow(nearest);
        return true;
    }

    private void showInfoWindow(Marker marker) {
        View window = null;
        if (map.infoWindowAdapter != null) {
            window = map.infoWindowAdapter.getInfoWindow(marker);
            // The contents view is used as the whole window on a white background, not set inside
            // the real map's default window frame.
            if (window == null) window = map.infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or null from both calls, nothing shows here. The real map shows its
        // default window with a titled marker's title and snippet.
        if (window == null) return;
        window.setBackgroundColor(Color.WHITE);
        float[] xy = toScreen(marker.getPosition());
        window.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.max(0, Math.min(getWidth() - window.getMeasuredWidth(), (int) xy[0] - window.getMeasuredWidth() / 2));
        lp.topMargin = Math.max(0, (int) xy[1] - window.getMeasuredHeight() - 16);
        addView(window, lp);
        infoWindow = window;
        infoMarker = marker;
    }

    void hideInfoWindow() {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = null;
        infoMarker = null;
    }
}
