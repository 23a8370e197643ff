/*
 * Resets a touched view to the width and height the given LinearLayout had when the listener was
 * built, once the finger lifts. The size is read once in the constructor and written back on each
 * ACTION_UP.
 */
package cz.solvivel.citybee;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ActionButtonListener implements View.OnTouchListener {
	
	private LinearLayout layout;
	private ViewGroup.LayoutParams params;
	
	private int status;
    private static final int START_DRAGGING = 0;
    private static final int STOP_DRAGGING = 1;
 
    
    float limitX = 50;
    float limitY = 50;
    
    int origHeight;
    int origWidth;
    
    ImageButton btn;
 
    /**
     * The size is a snapshot: later changes to the layout's params are not seen.
     */
    public ActionButtonListener(ImageButton btn, LinearLayout linearLayout) {
        this.btn = btn;
        
        ViewGroup.LayoutParams par = linearLayout.getLayoutParams();
        origHeight = par.height;
        origWidth = par.width;
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	
    	ViewGroup.LayoutParams par =  view.getLayoutParams();
    	
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
        	
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
        	
        	int x_cord = Math.round(event.getX());
            int y_cord = Math.round(event.getY());
        	
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
        	
        	// return the original size
        	
        	par.width = origWidth;
        	par.height = origHeight;
            // Setting the params again, rather than only changing their fields, makes the view lay
            // itself out anew.
            view.setLayoutParams(par);
        	
        }
        
        // False leaves the event unconsumed, so the view's own touch and click handling still
        // runs.
        return false;
    }
}
