/*
 * Hosts the game in a full-screen landscape cocos2d GL view and drives its lifecycle. onCreate
 * registers the accelerometer, attaches the shared director to the view, enables analytics and
 * starts the game controller. The pause, resume and destroy callbacks pause, resume or stop the
 * shared audio engine and director together, and pause and resume also drop and re-add the sensor
 * listener. onSensorChanged turns two big jumps in acceleration that arrive within a second of
 * each other into a shake notification.
 */
package com.evvezo.notg;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;

public class MainActivity extends Activity implements SensorEventListener {
	
    private CCGLSurfaceView mGLSurfaceView;
    private ArLogging log = new ArLogging();

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Window in milliseconds: a second big jump must follow the first within this time to count as
     * a shake.
     */
    private static final int SENSOR_INTERVAL = 1000;
    // prevent sm false alarms
    private float prevX = 0, prevY = 0, prevZ = 0;
    /**
     * Time of the last unpaired big jump, or 0 when none is waiting; starting at 0 means the first
     * jump can never fire a shake on its own.
     */
    private long lastTime = 0;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener is registered before the view exists, so sensor events may arrive while the
        // rest of setup is still running.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        mGLSurfaceView = new CCGLSurfaceView(this);
        setContentView(mGLSurfaceView);
   
        // The view must be attached before the director settings below are applied to it.
        CCDirector.sharedDirector().attachInView(mGLSurfaceView);

        CCDirector.sharedDirector().setLandscape(true);
        CCDirector.sharedDirector().setDisplayFPS(false);
        CCDirector.sharedDirector().setAnimationInterval(1.0f / 60.0f);   
        CCDirector.sharedDirector().setContext(this);

        // initializing FLURRY Analytics here
        ARFlurryAnalytics.flurryAnalytics().init();
        ARFlurryAnalytics.flurryAnalytics().setAnalyticsEnabled(true);

        ARGameController game = ARGameController.gameController();
        game.initSettings(this);
        game.start();
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }


    @Override
    public void onPause()
    {
        // Sound, director and the accelerometer listener stop before super.onPause; onResume
        // restarts them after super.onResume.
        ARSimpleAudioEngine.sharedEngine().pauseSound();
        CCDirector.sharedDirector().onPause();
        mSensorManager.unregisterListener(this);
        super.onPause();
        
    
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        ARSimpleAudioEngine.sharedEngine().resumeSound();
        CCDirector.sharedDirector().onResume();
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    @Override
    public void onDestroy()
    {
        ARSimpleAudioEngine.sharedEngine().stopSound();
        CCDirector.sharedDirector().end();

        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// Sends the task to the background instead of finishing the activity, so onDestroy is not
    	// run by the back key.
    	moveTaskToBack( true );
    }	
    public void onAccuracyChanged(Sensor sensor, int accuracy) {} 
    
    
    public void onSensorChanged(SensorEvent event) {
    	
    	float x = event.values[0];
    	float y = event.values[1];
    	float z = event.values[2];
    	
    	// Compares the sums of the three axes, not each axis; e.g. a sum going from 9.8 to 16.0
    	// gives 6.2, which passes the threshold.
    	float dif = Math.abs((x + y + z) - (prevX + prevY  + prevZ));
    	
    	if (dif > 5) {
           	if ((System.currentTimeMillis() - lastTime) < SENSOR_INTERVAL ){
        		// Second big jump inside the window: post the shake and reset lastTime so a third
        		// jump starts a new pair.
        		ARNotificationCenter.getInstance().postNotificationName("NC_SHAKE_START");
        		lastTime = 0;
        	}
       		else
       			lastTime = System.currentTimeMillis() ;
       		// The baseline moves only on big jumps, so slow drift builds up until it crosses the
       		// threshold.
       		prevX = x;
       		prevY = y;
       		prevZ = z;
    	}
    }
}
