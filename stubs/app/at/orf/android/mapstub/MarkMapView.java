// Stand-in for the map SDK's map view, which can't be had here: a plain view that draws one mark per coordinate,
// placed where it falls within the bounding box of all its marks (no tiles, no map service).
package at.orf.android.mapstub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MarkMapView extends View {

    public static class Mark {
        public final double latitude;
        public final double longitude;

        public Mark(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static final float MARK_RADIUS = 12f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Mark> marks = new ArrayList<>();

    public MarkMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    public List<Mark> getMarks() {
        return marks;
    }

    public void setMarks(List<Mark> marks) {
        this.marks = new ArrayList<>(marks);
        invalidate();
    }

    /** Where each mark falls in this view: longitude left to right, latitude bottom to top. */
    public List<PointF> getMarkPoints() {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (Mark mark : marks) {
            minLat = Math.min(minLat, mark.latitude);
            maxLat = Math.max(maxLat, mark.latitude);
            minLon = Math.min(minLon, mark.longitude);
            maxLon = Math.max(maxLon, mark.longitude);
        }
        float width = getWidth() - 2 * MARK_RADIUS;
        float height = getHeight() - 2 * MARK_RADIUS;
        List<PointF> points = new ArrayList<>();
        for (Mark mark : marks) {
            double x = maxLon > minLon ? (mark.longitude - minLon) / (maxLon - minLon) : 0.5;
            double y = maxLat > minLat ? (maxLat - mark.latitude) / (maxLat - minLat) : 0.5;
            points.add(new PointF(MARK_RADIUS + (float) x * width, MARK_RADIUS + (float) y * height));
        }
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (PointF point : getMarkPoints()) {
            canvas.drawCircle(point.x, point.y, MARK_RADIUS, paint);
        }
    }
}
