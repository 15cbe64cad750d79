/*
 * Holds the dimming overlay, the corner frame and the laser line over one rect and one props map,
 * and forwards every update to all three. Children are added on the first layout in that order, so
 * later ones paint on top. The one-argument constructor creates no children.
 */
package com.evtenex.universal.camera.barcodescanner;

import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;

public class ViewFinderGroup extends ViewGroup {

    private boolean viewFinderAdded;
    private boolean laserViewAdded;
    private boolean transparencyAdded;
    private ViewFinder viewFinder;
    private LaserView laserView;
    private TransparencyView transparencyView;

    public ViewFinderGroup(Context context) {
        super(context);
    }

    public ViewFinderGroup(ThemedReactContext reactContext, RectF viewRect, ReadableMap viewFinderProps) {
        super(reactContext);

        viewFinder = new ViewFinder(reactContext, viewRect, viewFinderProps);
        laserView = new LaserView(reactContext, viewRect, viewFinderProps);
        transparencyView = new TransparencyView(reactContext, viewRect, viewFinderProps);
    }

    /**
     * All three children are created together, so checking viewFinder covers the others.
     */
    public void setViewFinderRect(RectF viewFinderRect) {
        if(viewFinder != null) {
            viewFinder.setViewFinderRect(viewFinderRect);
            laserView.setViewFinderRect(viewFinderRect);
            transparencyView.setViewFinderRect(viewFinderRect);
        }
    }

    public void setViewFinderProps(ReadableMap props) {
        if(viewFinder != null) {
            viewFinder.setViewFinderProps(props);
            laserView.setViewFinderProps(props);
            transparencyView.setViewFinderProps(props);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The flags keep addView from running again on later layout passes.
        if(!transparencyAdded) {
            transparencyAdded = true;
            addView(transparencyView);
        }

        if(!viewFinderAdded) {
            viewFinderAdded = true;
            addView(viewFinder);
        }

        if(!laserViewAdded) {
            laserViewAdded = true;
            addView(laserView);
        }

        // Each child fills the group, in the group's own coordinates.
        transparencyView.layout(0, 0, r - l, b - t);
        viewFinder.layout(0, 0, r - l, b - t);
        laserView.layout(0, 0, r - l, b - t);
    }
}
