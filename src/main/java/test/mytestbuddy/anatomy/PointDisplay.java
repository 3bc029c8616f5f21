/*
 * Shows a score string on a TextView in three timed steps posted to the view's queue. At once the
 * view becomes visible, the rotate animation starts and the text is set; after 1200 ms the
 * fade-out animation starts; after 3000 ms the view is hidden. The three Runnables live in static
 * fields shared by all calls, so RemovePoint can cancel whichever of them are still queued before
 * a new display begins.
 */
package test.mytestbuddy.anatomy;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class PointDisplay {
	
	/**
	 * Static and overwritten by each ShowPoint call, so only the latest call's three steps are
	 * held for RemovePoint to cancel.
	 */
	private static Runnable hideStep, showStep, fadeStep;
	
	public static void ShowPoint(final TextView tvScore, final Context context, final String Point){
		// Cancels every step of an earlier call that has not run yet, and hides the view.
		RemovePoint(tvScore);
		
		tvScore.postDelayed(showStep = new Runnable() {
			  @Override
			  public void run() {
			     tvScore.setVisibility(View.VISIBLE);
			     
			     final Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
			     tvScore.startAnimation(animation);
			     
			     tvScore.setText(Point);
			  }
			}, 0);
		
		
		
		 tvScore.postDelayed(fadeStep = new Runnable() {
			  @Override
			  public void run() {			    
				 Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			     tvScore.startAnimation(animation);
			  }
		 }, 1200);
		
		 
		tvScore.postDelayed(hideStep = new Runnable() {
			  @Override
			  public void run() {	
			     tvScore.setVisibility(View.GONE);
			  }
		 }, 3000);
	
	}
	
	/**
	 * Cancels the queued steps, then hides the view at once.
	 */
	public static void RemovePoint(final TextView tvScore){
		tvScore.removeCallbacks(showStep);
		tvScore.removeCallbacks(fadeStep);
		tvScore.removeCallbacks(hideStep);
		tvScore.clearAnimation();
		tvScore.setVisibility(View.GONE);
	}
}
