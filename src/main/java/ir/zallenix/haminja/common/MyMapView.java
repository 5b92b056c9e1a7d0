package ir.zallenix.haminja.common;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

/**
 * The app's map: OpenStreetMap tiles, pinch zoom instead of zoom buttons, and opening at the
 * same default point NearMeActivity falls back to.
 */
public class MyMapView extends MapView {

    public MyMapView(Context context) {
        super(context);
        setup();
    }

    public MyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setTileSource(TileSourceFactory.MAPNIK);
        setTilesScaledToDpi(true);
        setMultiTouchControls(true);
        getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        getController().setZoom(15.0);
        getController().setCenter(new GeoPoint(37.3985043, 57.9322637));
    }
}
