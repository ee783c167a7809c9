/*
 * Shows a popup with effect and music volume sliders, a Yes/No check box pair for the Facebook
 * setting, and footer buttons that leave the dialogue. The sliders change the shared audio engine
 * at once through sliderView. Each footer button then closes the popup, copies the engine volumes
 * into the game controller, plays a tap sound and calls back the creator. The callback is found by
 * reflection: onTouchSelector names a method on onTouchTarget taking one String, and that method
 * receives one of the three status constants. The in-game flag decides whether Back and Restart
 * buttons appear next to Main menu.
 */
package com.evvezo.notg;

import java.lang.reflect.Method;

import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class ARGameOptionsDialogue extends ARBasePopup implements ARSliderProtocol
{
	private ArLogging log = new ArLogging();
	private CCMenu  menu;
	/**
	 * When true the footer offers Back to game, Main menu and Restart Level; otherwise it offers
	 * only Main menu.
	 */
	private boolean	inGameFlag;
	private Object	onTouchTarget;
	/**
	 * Name of a one-String-argument method on onTouchTarget's own class; it is looked up with
	 * getDeclaredMethod, so inherited methods are not found.
	 */
	private String	onTouchSelector;
	
	private static final String CHECKED_ICON_PATH = "resources/Screens/scroll_tap.png";
	
    /**
     * Status strings passed to the callback to say which button closed the dialogue.
     */
    public static final String gOptionsDlgStatusBack = "OPT_DLG_BACK";
    public static final String gOptionsDlgStatusRestart = "OPT_DLG_RESTART";
    public static final String gOptionsDlgStatusMainMenu = "OPT_DLG_MENU";
    
	private ArCheckBox checkBoxNo;
	private ArCheckBox checkBoxYes;
	
	private ARSlider	effectSlider;
	private ARSlider	musicSlider;
	
	private ARGameOptionsDialogue()
	{
		super();
	}
	
	/**
	 * Target, selector and flag are stored first; readyForContentWithTitleRect reads inGameFlag to
	 * choose the footer buttons.
	 */
	public static ARGameOptionsDialogue initOptionsInGame( boolean inGame, Object target, String selector )
	{
		ARGameOptionsDialogue gameOptionsDialogue =  new ARGameOptionsDialogue();
		
		gameOptionsDialogue.onTouchTarget = target;
		gameOptionsDialogue.onTouchSelector = selector;
		
		gameOptionsDialogue.inGameFlag = inGame;
		gameOptionsDialogue.arrangeBackgroundSprites();
		
		return gameOptionsDialogue;
	}
	
	/**
	 * Fixed body size of 150 by 100, whatever maxTextSize holds.
	 */
	public CGSize measureBody( CGSize maxTextSize )
	{
		return CGSize.make( 150.0f, 100.0f );
	}
	
	public void readyForContentWithTitleRect( CGRect headerRect, CGRect bodyRect, CGRect footerRect )
	{
		CCLabel optionsCaptionLabel = CCLabel.makeLabel( "Game Options", "resources/Fonts/FEASFBRG.TTF", 24 );
		optionsCaptionLabel.setPosition( CGPoint.ccp( headerRect.origin.x + ( headerRect.size.width / 2.0f ), headerRect.origin.y + ( headerRect.size.height / 3.0f ) ) );

		CCLabel effectVolumeLabel = CCLabel.makeLabel( "Effect Volume", "resources/Fonts/FEASFBRG.TTF", 18 );
		// Rows are placed up from the body origin in multiples of label height: with labels 20
		// high the effect row sits 90 above the origin, the music row 45 and the Facebook row 5.
		effectVolumeLabel.setPosition( CGPoint.ccp( bodyRect.origin.x + ( effectVolumeLabel.getContentSize().width / 2.0f ) + 30.0f, 
				bodyRect.origin.y + ( effectVolumeLabel.getContentSize().height * 4.0f ) + 10.0f ) );

		effectSlider = ARSlider.makeSlider();
		// The slider centre is the label's right edge plus half the slider width, so the slider
		// starts where the label ends.
		effectSlider.setPosition( CGPoint.ccp( effectVolumeLabel.getPosition().x + ( effectVolumeLabel.getContentSize().width / 2.0f ) + 
				( effectSlider.getContentSize().width / 2.0f ), effectVolumeLabel.getPosition().y ) );
        effectSlider.setDelegate( this );
        // Engine volume from 0.0 to 1.0 is shown as 0 to 100: 0.75 becomes 75, and the int cast
        // drops any fraction.
        effectSlider.setCurrentValue( ( int )( ARSimpleAudioEngine.sharedEngine().getEffectsVolume() * 100.0f ) );
        addChild( effectSlider );

        CCLabel musicVolumeLabel = CCLabel.makeLabel( "Music Volume", "resources/Fonts/FEASFBRG.TTF", 18 );
		musicVolumeLabel.setPosition( CGPoint.ccp( bodyRect.origin.x + ( musicVolumeLabel.getContentSize().width / 2.0f ) + 30.0f, 
				bodyRect.origin.y + ( musicVolumeLabel.getContentSize().height ) + 25.0f ) );

		musicSlider = ARSlider.makeSlider();
		// Placed from the effect label rather than the music label, so both sliders share one
		// column.
		musicSlider.setPosition( CGPoint.ccp( effectVolumeLabel.getPosition().x + ( effectVolumeLabel.getContentSize().width / 2.0f ) + 
				( musicSlider.getContentSize().width / 2.0f ), musicVolumeLabel.getPosition().y ) );
        musicSlider.setDelegate( this );
        musicSlider.setCurrentValue( ( int )( ARSimpleAudioEngine.sharedEngine().getSoundsVolume() * 100.0f ) );
        addChild( musicSlider );
        
        CCLabel facebookLbl = CCLabel.makeLabel( "Facebook", "resources/Fonts/FEASFBRG.TTF", 18 );
		facebookLbl.setPosition( CGPoint.ccp( bodyRect.origin.x + ( musicVolumeLabel.getContentSize().width / 2.0f ) + 30.0f, 
				bodyRect.origin.y + ( facebookLbl.getContentSize().height ) - 15.0f ) );

        // Both boxes are given this dialogue and the selector changeImg, which keeps them
        // exclusive.
        checkBoxYes = ArCheckBox.initCheckBox( this, "changeImg", CHECKED_ICON_PATH, null, " Yes " );
        checkBoxYes.setPosition( CGPoint.ccp( 0.0f, 0.0f ) );
        
        checkBoxNo = ArCheckBox.initCheckBox( this, "changeImg", CHECKED_ICON_PATH, null, " No " );
        checkBoxNo.setPosition( CGPoint.ccp( 80.0f, 0.0f ) );
        
        // The two boxes start in opposite states, taken from the stored Facebook setting, which
        // is set when the brag is skipped.
        checkBoxYes.setChecked( !ARGameController.gameController().getFacebookReport() );
        checkBoxNo.setChecked( !checkBoxYes.isChecked() );
        
        CCMenu checkBoxMenu = CCMenu.menu( checkBoxYes, checkBoxNo );
        // The box menu takes the sliders' x and the Facebook label's y, and the two boxes sit 80
        // apart inside it.
        checkBoxMenu.setPosition( CGPoint.ccp( musicSlider.getPosition().x, facebookLbl.getPosition().y ) );
        
        addChild( optionsCaptionLabel );
        addChild( effectVolumeLabel );
        addChild( musicVolumeLabel );
        addChild( facebookLbl );
        addChild( checkBoxMenu );

        
        /* Add Menu Section with dynamic length */
		ARMenuButton mainMenuButton = ARMenuButton.transparentButtonWithLightTitle( "Main menu", this, "mainMenu" );
		menu = null;
		
		if ( inGameFlag == true )
		{
			ARMenuButton backButton = ARMenuButton.transparentButtonWithLightTitle( "Back to game", this, "backTogame" );
			backButton.setPosition( CGPoint.ccp( 0.0f, backButton.getContentSize().height / 2.0f ) );
			
			mainMenuButton.setPosition( CGPoint.ccp( backButton.getContentSize().width + 2.0f, mainMenuButton.getContentSize().height / 2.0f ) );

			ARMenuButton restartButton = ARMenuButton.transparentButtonWithLightTitle( "Restart Level", this, "restartLevel" );
			restartButton.setPosition( CGPoint.ccp( mainMenuButton.getPosition().x + restartButton.getContentSize().width + 2.0f, restartButton.getContentSize().height / 2.0f) );
			
	        menu = CCMenu.menu( backButton, mainMenuButton, restartButton );
	        // Buttons run left to right with 2-point gaps, and shifting the menu left by the Main
	        // menu button's offset puts that button on the footer centre. Example: a Back button
	        // 100 wide puts Main menu at x 102, so the menu sits at the centre minus 102.
	        menu.setPosition( CGPoint.ccp( footerRect.origin.x + ( footerRect.size.width / 2.0f ) - ( mainMenuButton.getPosition().x - backButton.getPosition().x ), footerRect.origin.y + 30.0f ) );
		}
		else
		{
			mainMenuButton.setPosition( CGPoint.ccp( 0.0f, mainMenuButton.getContentSize().height / 2.0f ) );
	        menu = CCMenu.menu( mainMenuButton );
	        menu.setPosition( CGPoint.ccp( footerRect.origin.x + ( footerRect.size.width / 2.0f ), footerRect.origin.y + 30.0f ) );
		}
        addChild( menu );
	}
	
	/**
	 * Receives slider values from 0 to 100 and applies them to the engine at once, so 75 becomes
	 * 0.75. The music slider drives the engine's sound volume, which is the value getSoundsVolume
	 * supplied at setup.
	 */
	public void sliderView( ARSlider slider, Integer value )
	{
		if ( slider == effectSlider )
		{
			ARSimpleAudioEngine.sharedEngine().setEffectsVolume( value / 100.0f );
		}
		if ( slider == musicSlider )
		{
			ARSimpleAudioEngine.sharedEngine().setSoundVolume( value / 100.0f );
		}
	}
	
	public void backTogame( Object obj )
	{
		// Footer touch is turned off first so that further taps on its buttons are ignored while
		// the popup closes.
		menu.setIsTouchEnabled( false );
		close();
		// sliderView changes only the engine, so the volumes are copied into the controller here:
		// the effects volume as sound and the sounds volume as music.
		ARGameController.gameController().setSoundVolume( ARSimpleAudioEngine.sharedEngine().getEffectsVolume() );
		ARGameController.gameController().setMusicVolume( ARSimpleAudioEngine.sharedEngine().getSoundsVolume() );
		ARSimpleAudioEngine.sharedEngine().playEffect( "resources/SoundFX/button_tap.wav" );
		
		// Only the in-game dialogue reports Back, and without a target no callback runs.
		if ( ( inGameFlag == true ) && ( onTouchTarget != null ) )
		{
			try
		    {
		        Class clazz = onTouchTarget.getClass();

		        Class argTypes[] = new Class[1];
		        argTypes[ 0 ] = java.lang.String.class;
		        
		        // Any lookup or invocation failure, including an exception thrown by the callback,
		        // is caught and logged after the popup has closed.
		        Method method = clazz.getDeclaredMethod( onTouchSelector, argTypes );
		        method.invoke( onTouchTarget, gOptionsDlgStatusBack );
		    }
			catch( Exception e )
		    {
				log.error( "Can't call " + onTouchSelector, e );
		    }
		}
	}
	
	/**
	 * Same steps as backTogame, but the callback runs whether or not the dialogue is in game and
	 * carries the main-menu status.
	 */
	public void mainMenu( Object obj )
	{
		menu.setIsTouchEnabled( false );
		close();
		ARGameController.gameController().setSoundVolume( ARSimpleAudioEngine.sharedEngine().getEffectsVolume() );
		ARGameController.gameController().setMusicVolume( ARSimpleAudioEngine.sharedEngine().getSoundsVolume() );
		ARSimpleAudioEngine.sharedEngine().playEffect( "resources/SoundFX/button_tap.wav" );
		
		if ( onTouchTarget != null )
		{
			try
		    {
		        Class clazz = onTouchTarget.getClass();

		        Class argTypes[] = new Class[1];
		        argTypes[ 0 ] = java.lang.String.class;
		        
		        Method method = clazz.getDeclaredMethod( onTouchSelector, argTypes );
		        method.invoke( onTouchTarget, gOptionsDlgStatusMainMenu );
		    }
			catch( Exception e )
		    {
				log.error( "Can't call " + onTouchSelector, e );
		    }
		}
	}
	
	/**
	 * Same steps, reporting the restart status; the Restart button exists only in the in-game
	 * layout.
	 */
	public void restartLevel( Object obj )
	{
		menu.setIsTouchEnabled( false );
		close();
		ARGameController.gameController().setSoundVolume( ARSimpleAudioEngine.sharedEngine().getEffectsVolume() );
		ARGameController.gameController().setMusicVolume( ARSimpleAudioEngine.sharedEngine().getSoundsVolume() );
		ARSimpleAudioEngine.sharedEngine().playEffect( "resources/SoundFX/button_tap.wav" );

		if ( onTouchTarget != null )
		{
			try
		    {
		        Class clazz = onTouchTarget.getClass();

		        Class argTypes[] = new Class[1];
		        argTypes[ 0 ] = java.lang.String.class;
		        
		        Method method = clazz.getDeclaredMethod( onTouchSelector, argTypes );
		        method.invoke( onTouchTarget, gOptionsDlgStatusRestart );
		    }
			catch( Exception e )
		    {
				log.error( "Can't call " + onTouchSelector, e );
		    }
		}
	}
	
	/**
	 * Keeps the pair mutually exclusive: the tapped box keeps its new state and the other takes
	 * the opposite. The No state is then saved, as the stored setting skips the brag.
	 */
	public void changeImg( Object obj )
	{
		// obj is the box that was tapped.
		if ( obj == checkBoxNo )
		{
			checkBoxYes.setChecked( !checkBoxNo.isChecked() );
		}
		else
		{
			checkBoxNo.setChecked( !checkBoxYes.isChecked() );
		}
		
		ARGameController.gameController().setFacebookReport( checkBoxNo.isChecked() );
	}
}
