package com.evvezo.notg;

import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

/**
 * Horizontal slider. Values 0..maxValue map onto thumb x positions along the track width, and it
 * takes touches through the shared targeted dispatcher.
 */
public class ARSlider extends CCSprite implements CCTouchDelegateProtocol {

	
	public static final Integer SW_SLIDER_DEFAULT_MAX = 100; 
	
	private ARSliderProtocol delegate;
	private CCSprite sliderThumb;
    private CCSprite fillTrack;
	private Integer maxValue;
	/**
	 * This is null until setCurrentValue is called or the thumb is dragged.
	 */
	private Integer currentValue;

	public static final Integer AR_SLIDER_MARGIN_LEFT_RIGHT = 3;
	public static final Integer AR_SLIDER_MIN_TOUCH_SIZE = 40;
    
	/**
	 * This is the track width in pixels. valueToPos and posToValue divide by it, so it must be set
	 * before any value is mapped.
	 */
	private Integer thumbSliderLength;
    private Integer thumbPos;

	public ARSliderProtocol getDelegate() {
		return delegate;
	}

	public void setDelegate(ARSliderProtocol delegate) {
		this.delegate = delegate;
	}

	
	public CCSprite getSliderThumb() {
		return sliderThumb;
	}



	public void setSliderThumb(CCSprite sliderThumb) {
		this.sliderThumb = sliderThumb;
	}



	public CCSprite getFillTrack() {
		return fillTrack;
	}



	public void setFillTrack(CCSprite fillTrack) {
		this.fillTrack = fillTrack;
	}



	public Integer getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Integer maxValue) {
		this.maxValue = maxValue;
	}

	public Integer getCurrentValue() {
		return currentValue;
	}

    /**
     * Creates the slider with its background track; use makeSlider() to get a
     * fully set up slider.
     */
    private ARSlider( )
    {
        // Sliding track
        CCSprite sliderBg = CCSprite.sprite("resources/Screens/scroll_bg.png");        
        // The track is shifted right by the margin. The fill track uses the same offset so the two
        // line up.
        sliderBg.setPosition( CGPoint.make(AR_SLIDER_MARGIN_LEFT_RIGHT, 0f) );
        sliderBg.setAnchorPoint( CGPoint.zero() );
    	
    	// The slider's size is the track's own size; the margin is not added.
    	setContentSize( sliderBg.getContentSize() );
        addChild( sliderBg );

        return;
    }
    
    
    
    public static ARSlider makeSlider( ) {
    	
    	ARSlider slider = new ARSlider();
    	
    	String fillTrackPath = "resources/Screens/scroll_fill.png";
    	String thumbPath = "resources/Screens/scroll_tap.png";

    	
    	// Set attributes
        slider.setMaxValue(  SW_SLIDER_DEFAULT_MAX  );
        
    	// -----------------------
    	// Layout
    	// -----------------------
        slider.thumbSliderLength = (int)slider.getContentSize().width;
      
        slider.sliderThumb = CCSprite.sprite( thumbPath );
        slider.sliderThumb.setAnchorPoint( CGPoint.zero() );
        
        slider.setAnchorPoint( CGPoint.zero() );
        
        // The thumb starts at the max end (x = width - half thumb width) and is centred
        // vertically: y = (track height - thumb height) / 2.
        slider.sliderThumb.setPosition( CGPoint.ccp(
        		slider.getContentSize().width - slider.sliderThumb.getContentSize().width/2.0f,
        		-slider.sliderThumb.getContentSize().height/2.0f + slider.getContentSize().height/2.0f ) );
        
        slider.fillTrack = CCSprite.sprite( fillTrackPath );
        slider.fillTrack.setAnchorPoint( CGPoint.zero() );
        slider.fillTrack.setPosition( CGPoint.make(AR_SLIDER_MARGIN_LEFT_RIGHT, 0f) );
        
        // This needs both the thumb and the fill track to exist already.
        slider.arrangeFillTrack();

    	// Add and setup items
        slider.addChild( slider.fillTrack );
        slider.addChild( slider.sliderThumb );

        // Register with the shared touch dispatcher; removed again in onExit()
        CCTouchDispatcher.sharedDispatcher().addTargetedDelegate( slider, 0, true );        
        
        return slider;
    } 
    
    
    /**
     * Set Current Value
     * 
     * If value is set higher than max value, current value set equal to max value.
     * Positions the slider thumb accordingly.
     * @param val
     */
    public void setCurrentValue(Integer val) {
    	// Only the upper bound is clamped, so a negative value passes through. A null value throws
    	// on unboxing.
    	currentValue = Math.min(maxValue, val);
    	int posVal = valueToPos( currentValue ); // get the position from it.
    	// For example, with a track 200 wide, a thumb 20 wide and max 100, the value 100 maps to
    	// 200 and is capped at 199 - 10 = 189.
    	posVal = (int)Math.min(posVal, (thumbSliderLength-1) - ( sliderThumb.getContentSize().width/2.0f ) ); // keep the thumb within the slider bar
    	sliderThumb.setPosition( CGPoint.ccp(posVal, getContentSize().height / 2 - sliderThumb.getContentSize().height / 2) );
    	arrangeFillTrack();
    }
    
    // Unregisters from the touch dispatcher
    @Override
    public void onExit() {
    	CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
    	super.onExit();
    }

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		CGPoint nodeTouch = convertTouchToNodeSpaceAR( event );
        
		CGRect rect = sliderThumb.getBoundingBox();
	 
		
		 // If the control's width is too small, then automatically increase
	    // the size of the tappable area making the control easier to use.  The control will still be centered.
	    if (rect.size.width < AR_SLIDER_MIN_TOUCH_SIZE) {
	        // For example, a 20-wide thumb gets its origin moved 10 left and a width of 40, so the
	        // tap area stays centred on the thumb.
	        rect.origin.x -= (int)((AR_SLIDER_MIN_TOUCH_SIZE - rect.size.width)/2.0f);
	        rect.size.width = AR_SLIDER_MIN_TOUCH_SIZE;
	    } 
	
	     // If the control's height is too small, then automatically increase
	    // the size of the tappable area making the control easier to use.  The control will still be centered.
	    if (rect.size.height < AR_SLIDER_MIN_TOUCH_SIZE) {
	        rect.origin.y -= (int)((AR_SLIDER_MIN_TOUCH_SIZE - rect.size.height)/2.0f);
	        rect.size.height = AR_SLIDER_MIN_TOUCH_SIZE;
		}

		// Claim the touch only if it is inside the thumb rectangle
		return CGRect.containsPoint(rect, nodeTouch);
	}


	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		return false;
	}
	
	/*
	* *************************************************************************************
	* The values 0 and maxValue put the thumb at the very ends of the track, so the
	* thumb's center may sit half off the track at either end.
	* *************************************************************************************
	*/

	
	  
	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		// Nothing to do here
		return false;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {

		CGPoint nodeTouch = convertTouchToNodeSpaceAR( event );

		// Set up new position translated into value
		Integer newPos = (int)(nodeTouch.x - sliderThumb.getContentSize().width / 2);
		newPos = (int) Math.max( newPos, -sliderThumb.getContentSize().width / 2 ); // check if out of starting bounds and reset x if so    
		newPos = Math.min(newPos, (thumbSliderLength-1)); // check if out of the maximum bounds   
		moveThumbToPos( newPos );
		
		// Update the value and tell the delegate
		Integer newValue = posToValue( newPos );
		if( currentValue != newValue ) {
			currentValue = newValue;
			if( delegate != null) {
				// The delegate is told only when the value actually changes.
				delegate.sliderView( this, currentValue );
			}
		}

		return false;
	}
	

	/* Various helper functions
	 * ************************************************************
	 */
	
	/**
	 * Maps a value to a thumb position: 0 gives 0, maxValue gives the track length.
	 *  
	 * @param ivalue
	 * @return the thumb position
	 */
	private int valueToPos( int ivalue ) {
		// Integer division truncates. For example, with length 200 and max 100, the value 33 gives
		// 66.
		return (thumbSliderLength * ivalue) / maxValue;
	}

	private int posToValue( int pos ) {
		// Clamp the position to the track before mapping it to a value
		pos = Math.min( Math.max(pos, 0), thumbSliderLength-1);
		// Dividing by length - 1 makes the last pixel give exactly maxValue: with length 200 and
		// max 100, 199 gives 100 and 99 gives 49. A track 1 pixel wide would divide by zero.
		return (maxValue * pos) / (thumbSliderLength-1);
	}

	/*
	 * ************************************************************************************
	 *  Actual movement
	 * ************************************************************************************
	 */

	public void moveThumbToPos( int pos ) {        
		// Same cap as in setCurrentValue: at most length - 1 - half the thumb width.
		int posVal = (int)Math.min(pos, (thumbSliderLength-1) - ( sliderThumb.getContentSize().width/2.0f ) ); // keep the thumb within the slider bar

		sliderThumb.setPosition( CGPoint.ccp(posVal, 
				-sliderThumb.getContentSize().height / 2f + getContentSize().height/2f ));
		
		arrangeFillTrack();
	}
	
	
	private void arrangeFillTrack() {
		
		// Scale the fill track so it reaches the thumb
		float fillScale = (sliderThumb.getPosition().x - AR_SLIDER_MARGIN_LEFT_RIGHT)  / fillTrack.getContentSize().width;
		fillTrack.setScaleX( fillScale );
	}
	
	
}
