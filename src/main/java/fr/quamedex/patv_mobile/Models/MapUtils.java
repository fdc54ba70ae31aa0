package fr.quamedex.patv_mobile.Models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Marker icons for the location map.
 */
public class MapUtils {

    /**
     * Diameter of the dot marker, in dp.
     */
    private static final int POINT_DIAMETER_DP = 12;

    /**
     * The drawable tinted with color, at its own size. The drawable is mutated first, so other
     * users of the same resource keep their colours.
     */
    public static BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable, int color) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        Bitmap bitmap = Bitmap.createBitmap(tinted.getIntrinsicWidth(), tinted.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        tinted.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        tinted.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * A small dot of color with a white rim, for the positions before the latest one.
     */
    public static BitmapDescriptor getMarkerPoint(int color) {
        int diameter = Math.round(POINT_DIAMETER_DP * Resources.getSystem().getDisplayMetrics().density);
        float radius = diameter / 2f;
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius * 0.7f, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
