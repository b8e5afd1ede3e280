/*
 * Shows a splash image matching the current orientation, then opens ActMain after a fixed delay
 * and finishes itself with a fade. It also sets the application's synchronizedOnStartUp flag and
 * records a screen view. The delayed start is posted through one Handler, which onDestroy clears
 * together with the background drawable.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.splunk.mint.Mint;

public class ActSplashScreen extends Activity {
 
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 2000;
    /**
     * Created during activity construction on the main thread, so the posted Runnable runs on the
     * UI thread; onDestroy uses the same handler to drop it.
     */
    private Handler mHandler = new Handler();
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT < 17 ){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }   
    }     
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 17 ){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } 
        Mint.leaveBreadcrumb("ActSplashScreen");
        setContentView(R.layout.activity_splash);
        ((GlobalApplicationState)getApplication()).synchronizedOnStartUp = true;
        ((GlobalApplicationState)getApplication()).doTrackingScreen(getResources().getString(R.string.track_splash_screen));  
        
        int orientation = this.getResources().getConfiguration().orientation;
        Configuration config = getResources().getConfiguration();
        // Landscape gets its own drawable; any other orientation value falls back to the portrait
        // image.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            findViewById(R.id.splash_rel_layout).setBackgroundResource(R.drawable.start_landscape);
        }else {
            findViewById(R.id.splash_rel_layout).setBackgroundResource(R.drawable.start);            
        }
    
        // The Runnable fires after SPLASH_TIME_OUT, 2000 ms, unless onDestroy has removed it
        // first.
        mHandler.postDelayed(new Runnable() {
 
		@Override
            public void run() {
                // Start your app main activity
                Intent intent = new Intent(ActSplashScreen.this, ActMain.class);
                startActivity(intent);
                finish();
                // Called right after startActivity and finish so that the fade animations replace
                // the default transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out); 
            }
        }, SPLASH_TIME_OUT);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before its time hands over to nothing.
        mHandler.removeCallbacksAndMessages(null);
        // Clearing the drawable's callback and removing the background stops the drawable from
        // keeping a reference to the view; System.gc below only requests a collection.
        findViewById(R.id.splash_rel_layout).getBackground().setCallback(null);
        findViewById(R.id.splash_rel_layout).setBackgroundDrawable(null);
        System.gc();
    }
}
