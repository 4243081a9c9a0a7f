/*
 * Turns Android touch events on this SurfaceView into MOMLib.touch calls. Every reported event
 * increments mTouchSerial. Down and up events report only the pointer that changed, while move
 * events report every pointer with one shared serial.
 */
package com.zalmelix.mom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class MOMView extends SurfaceView
{
    public MOMView(Context context)
    {
        super(context);
    }
    
   	private int mTouchSerial = 0;
   	
   	private int getIndex(MotionEvent event) {
   		// Extracts the pointer index from the action bits; for action 0x0105 (pointer 1 going
   		// down) this gives (0x0105 & 0xff00) >> 8 = 1.
   		return (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
   	}
   	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = (event.getAction() & MotionEvent.ACTION_MASK);
        float x = event.getX();
        float y = event.getY();
        int i = 0;
        int pointerId = 0;
        int pointerCount = event.getPointerCount();
        
        switch (action) {
        case MotionEvent.ACTION_POINTER_DOWN:
        	i = getIndex(event);
        	if (i < 0) return true;
        	// fall through
        case MotionEvent.ACTION_DOWN:
        	// Now, i is the Pointer Index which triggered the event
        	// A single pointer starts a new touch serial
        	if (1 == pointerCount) {
        		// Only a first finger restarts numbering, so the serial keeps rising across a
        		// multi-finger gesture.
        		mTouchSerial = 0;
        	}
        	mTouchSerial++;
        	x = event.getX(i);
        	y = event.getY(i);
        	pointerId = event.getPointerId(i);
        	// Secondary pointers are reported with the plain ACTION_DOWN code, and ups below are
        	// mapped the same way, so native code sees only down, up and move codes.
        	MOMLib.touch(MotionEvent.ACTION_DOWN, mTouchSerial, pointerId, pointerCount, x, y);
        	break;
        case MotionEvent.ACTION_POINTER_UP:
        	i = getIndex(event);
        	if (i < 0) return true;
        	// fall through
        case MotionEvent.ACTION_UP:
        	// Now, i is the Pointer Index which triggered the event
        	mTouchSerial++;
        	x = event.getX(i);
        	y = event.getY(i);
        	pointerId = event.getPointerId(i);
        	MOMLib.touch(MotionEvent.ACTION_UP, mTouchSerial, pointerId, pointerCount, x, y);
        	break;
        case MotionEvent.ACTION_MOVE:
        	mTouchSerial++;
        	for (i = 0; i < pointerCount; i++) {
            	x = event.getX(i);
            	y = event.getY(i);
            	pointerId = event.getPointerId(i);
            	MOMLib.touch(action, mTouchSerial, pointerId, pointerCount, x, y);
        	}
        	return true;
    	default:
    		break;
        }
        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true;
    }   	
}
