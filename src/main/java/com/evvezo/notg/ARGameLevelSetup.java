/*
 * Builds a level description from a parsed property-list map, or returns null when a required
 * section is missing or has the wrong type. initWithFile parses a file with PlistParser and hands
 * the map to initWithDicionary, which fills a fresh instance in a fixed order: field size and tile
 * map, construction objects, win and lose criteria, waves, then the optional object options,
 * profiles and drop lists. Criteria, waves, object settings and profiles are built by the
 * ARConditionCriteria, ARGameWaveSetup, ARGameLvlObjectSetup and ARPrimitiveProfile factories,
 * while construction objects and drops are kept as the maps read. A local status flag carries
 * section failures to the null checks that follow each required list and to the final one.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.cocos2d.utils.PlistParser;

public class ARGameLevelSetup
{
	private ArLogging log = new ArLogging();

	/**
	 * Raw ConstructionObjects map, stored as read from the dictionary.
	 */
	private HashMap	userObjects;
	/**
	 * Maps each ObjectOptions key to the ARGameLvlObjectSetup built from its entry; stays null
	 * when the level has no ObjectOptions.
	 */
	private HashMap	objectsSettings;
	/**
	 * ARGameWaveSetup objects in the order of the WaveOptions list.
	 */
	private ArrayList waveDefinition;
	
	private Integer	gameFieldWidth;
	private Integer	gameFieldHeight;
	/**
	 * Tile map path, already prefixed with resources/TileMaps/.
	 */
	private String	tileMap;
	/**
	 * Maps each Profiles key to an ARPrimitiveProfile; null when Profiles is absent, and also when
	 * ObjectOptions is absent, because parsing returns before reaching Profiles.
	 */
	private HashMap levelPrimitiveProfiles;

	/**
	 * AvailableDrops map as read, from keys to lists of drop names; null when absent.
	 */
	private HashMap availableDrops;
	
	/**
	 * ARConditionCriteria built from CriteriaWin; entries whose factory returns null are left out.
	 */
	private ArrayList	criteriaWinList;
	private ArrayList	criteriaLostList;
	
	/**
	 * Set to 1.0 by initWithDicionary, which reads no key for it.
	 */
	private float 	attackMult;
	/**
	 * Not filled by initWithDicionary; within this class only setWeather assigns it.
	 */
	private String   	weather;
	
	/**
	 * Private so that instances come from initWithFile or initWithDicionary.
	 */
	private ARGameLevelSetup()
	{
		super();
	}
	
	public HashMap getObjectsSettings()
	{
		return objectsSettings;
	}
	
	public void setObjectsSettings( HashMap objectsSettings )
	{
		this.objectsSettings = objectsSettings;
	}
	
	public ArrayList getWaveDefinition()
	{
		return waveDefinition;
	}
	
	public void setWaveDefinition( ArrayList waveDefinition )
	{
		this.waveDefinition = waveDefinition;
	}
	
	public HashMap getUserObjects()
	{
		return userObjects;
	}
	
	public void setUserObjects( HashMap userObjects )
	{
		this.userObjects = userObjects;
	}
	
	public Integer getGameFieldWidth()
	{
		return gameFieldWidth;
	}
	
	public void setGameFieldWidth( Integer gameFieldWidth )
	{
		this.gameFieldWidth = gameFieldWidth;
	}
	
	public Integer getGameFieldHeight()
	{
		return gameFieldHeight;
	}
	
	public void setGameFieldHeight( Integer gameFieldHeight )
	{
		this.gameFieldHeight = gameFieldHeight;
	}
	
	public String getTileMap()
	{
		return tileMap;
	}
	
	public void setTileMap( String tileMap )
	{
		this.tileMap = tileMap;
	}
	
	public HashMap getLevelPrimitiveProfiles()
	{
		return levelPrimitiveProfiles;
	}
	
	public void setLevelPrimitiveProfiles( HashMap levelPrimitiveProfiles )
	{
		this.levelPrimitiveProfiles = levelPrimitiveProfiles;
	}
	
	public ArrayList getCriteriaWinList()
	{
		return criteriaWinList;
	}
	
	public void setCriteriaWinList( ArrayList criteriaWinList )
	{
		this.criteriaWinList = criteriaWinList;
	}
	
	public ArrayList getCriteriaLostList()
	{
		return criteriaLostList;
	}
	
	public void setCriteriaLostList( ArrayList criteriaLostList )
	{
		this.criteriaLostList = criteriaLostList;
	}

	public float getAttackMult()
	{
		return attackMult;
	}

	public void setAttackMult( float attackMult )
	{
		this.attackMult = attackMult;
	}

	public HashMap getAvailableDrops()
	{
		return availableDrops;
	}

	public void setAvailableDrops( HashMap availableDrops )
	{
		this.availableDrops = availableDrops;
	}

	public String getWeather()
	{
		return weather;
	}

	public void setWeather( String weather )
	{
		this.weather = weather;
	}
	
	
	/**
	 * A parse error is printed and leaves the empty map in place, which initWithDicionary turns
	 * into a null result, so callers see a bad file as a null level.
	 */
	public static ARGameLevelSetup initWithFile( String fileName )
	{
		HashMap setup = new HashMap();

		try
		{
		    // use PlistParser to parse pList
		    setup = PlistParser.parse( fileName );
		}
		catch ( Exception ex )
		{
		    //exception occured
			System.out.println( "Exception occured: " + ex );
		}

		
		return initWithDicionary( setup );
	}
	
	
	/**
	 * Returns null unless GameField.Width, GameField.Height, TileMap, ConstructionObjects,
	 * CriteriaWin, CriteriaLost and WaveOptions are all present and well typed; an empty input map
	 * also gives null.
	 */
	public static ARGameLevelSetup initWithDicionary( HashMap levelSetupPlist )
	{
		ARGameLevelSetup gameLevelSetup =  new ARGameLevelSetup();
		boolean status = false;
		
		// Default multiplier; no key in the dictionary overrides it.
		gameLevelSetup.attackMult = 1.0f;
		
		if ( !levelSetupPlist.isEmpty() )
		{
			try
			{
				// Looked up by the literal dotted key, so the map must hold an entry named exactly
				// GameField.Width.
				Integer num = ( Integer )levelSetupPlist.get( "GameField.Width" );

				if ( num != null )
				{
					gameLevelSetup.setGameFieldWidth( num );
				}
				else
				{
					return null;
				}
	
				num = ( Integer )levelSetupPlist.get( "GameField.Height" );
		
				if ( num != null )
				{
					gameLevelSetup.setGameFieldHeight( num );
				}
				else
				{
					return null;
				}
	
				String str = ( String )levelSetupPlist.get( "TileMap" );
				
				if ( str != null )
				{
					// Example: TileMap level1.tmx is stored as resources/TileMaps/level1.tmx.
					gameLevelSetup.setTileMap( "resources/TileMaps/" + str );
				}
				else
				{
					return null;				
				}
	
				HashMap dict = ( HashMap )levelSetupPlist.get( "ConstructionObjects" );
	
				if ( dict != null )
				{
					//manually verify values
					Set <String> valuesSet = dict.keySet();
					Iterator<String> valuesIterator = valuesSet.iterator();
					
					while ( valuesIterator.hasNext() )
					{
						try
						{
							// The cast only checks the type; the first value that is not an
							// Integer is logged and ends the check, and the map is stored either
							// way.
							Integer integer = ( Integer )dict.get( valuesIterator.next() );
						}
						catch( ClassCastException e )
						{
							gameLevelSetup.log.warn( "", e );
							break;
						}
					}
					gameLevelSetup.setUserObjects( dict );
				}
				else
				{
					return null;
				}
	
				// status turns true only once the list is found, so an empty CriteriaWin list
				// passes and leaves an empty win list.
				status = false;			
				ArrayList arr = ( ArrayList )levelSetupPlist.get( "CriteriaWin" );
				
				if ( arr != null )
				{
					gameLevelSetup.setCriteriaWinList( new ArrayList() );
	
					status = true;
					
					Iterator <HashMap> arrIterator = arr.iterator();

					while ( arrIterator.hasNext () )
					{
						HashMap criteriaDict = null;

						try
						{
							// Assigning to a HashMap casts the element, so a list item that is not
							// a map throws here and rejects the whole level.
							criteriaDict = arrIterator.next(); 
						}
						catch( ClassCastException e )
						{
							gameLevelSetup.log.warn( "", e );
							status = false;
							break;
						}
						
						// A criterion that fails to build is skipped rather than failing the
						// level.
						ARConditionCriteria criteria = ARConditionCriteria.initWithDict( criteriaDict );
						
						if ( criteria != null )
						{
							gameLevelSetup.getCriteriaWinList().add( criteria );
						}
					}
				}
				else
				{
					return null;				
				}
	
				if ( status == false )
				{
					return null;				
				}
	
				status = false;
				// Parsed under the same rules as CriteriaWin.
				arr = ( ArrayList )levelSetupPlist.get( "CriteriaLost" );
				
				if ( arr != null )
				{
					status = true;
				
					gameLevelSetup.setCriteriaLostList( new ArrayList() );

					Iterator <HashMap> arrIterator = arr.iterator();
					
					while ( arrIterator.hasNext () )
					{
						HashMap criteriaDict = null;

						try
						{
							criteriaDict = arrIterator.next(); 
						}
						catch( ClassCastException e )
						{
							gameLevelSetup.log.warn( "", e );
							status = false;
							break;
						}
						
						ARConditionCriteria criteria = ARConditionCriteria.initWithDict( criteriaDict );
						
						if ( criteria != null )
						{
							gameLevelSetup.getCriteriaLostList().add( criteria );
						}
					}
				}
				else
				{
					return null;				
				}
	
				if ( status == false )
				{
					return null;				
				}
	
				status = false;
				ArrayList wavesOptions = ( ArrayList )levelSetupPlist.get( "WaveOptions" );
				
				if ( wavesOptions != null )
				{
					status = true;
					
					gameLevelSetup.setWaveDefinition( new ArrayList() );
	
					Iterator <HashMap> wavesIterator = wavesOptions.iterator();
	
					HashMap currentWaveOptions;
					ARGameWaveSetup wave;
	
					while ( wavesIterator.hasNext () )
					{
						try
						{
							currentWaveOptions = wavesIterator.next(); 
						}
						catch( ClassCastException e )
						{
							gameLevelSetup.log.warn( "", e );
							status = false;
							break;
						}
						
						// Unlike criteria, a wave that fails to build rejects the whole level.
						wave = ARGameWaveSetup.waveWithDictionary( currentWaveOptions );
						
						if ( wave == null )
						{
							status = false;
							break;
						}
						
						gameLevelSetup.getWaveDefinition().add( wave );
					}
				}
				else
				{
					return null;				
				}
	
				if ( status == false )
				{
					return null;				
				}
	
				// When present, this section is rebuilt into a new map of ARGameLvlObjectSetup
				// objects; when absent, objectsSettings, levelPrimitiveProfiles and availableDrops
				// stay null in the returned level.
				dict = ( HashMap )levelSetupPlist.get( "ObjectOptions" );
				
				if ( dict != null )
				{
					gameLevelSetup.setObjectsSettings( new HashMap() );
					
					Iterator dictIterator = dict.keySet().iterator();
					ARGameLvlObjectSetup object;
					
					while ( dictIterator.hasNext() )  
					{
						//first get current key
						String currentKey = null;
						HashMap elementDict = null;

						try
						{
							// A key that is not a String or an entry that is not a map sets status
							// false; the sections below are still read, but the final check
							// returns null.
							currentKey  = ( String )dictIterator.next();      
							
							elementDict = ( HashMap )dict.get( currentKey );          
						}
						catch( ClassCastException e )
						{
							gameLevelSetup.log.warn( "", e );
							status = false;
							break;
						}
						
						//Add same key-value pair to HashMap
						object = ARGameLvlObjectSetup.objectWithDictionary( elementDict );
						// Whatever objectWithDictionary returns, null included, is stored under
						// the key.
						gameLevelSetup.getObjectsSettings().put( currentKey, object );      
					} 
				}
				else
				{
					// without object options the remaining sections are skipped
					return gameLevelSetup;
				}

				dict = ( HashMap )levelSetupPlist.get( "Profiles" );
				
				if ( dict != null )
				{
					gameLevelSetup.setLevelPrimitiveProfiles( new HashMap() );
					
					Iterator dictIterator = dict.keySet().iterator();
					ARPrimitiveProfile object;
					
					while ( dictIterator.hasNext() )  
					{
						//first get current key
						String currentKey = null;
						HashMap elementDict = null;

						try
						{
							currentKey  = ( String )dictIterator.next();      
							
							elementDict = ( HashMap )dict.get( currentKey );          
						}
						catch( ClassCastException e )
						{
							gameLevelSetup.log.warn( "", e );
							status = false;
							break;
						}
						
						//Add same key-value pair to HashMap
						object = ARPrimitiveProfile.profileWithDictionary( elementDict );

						// Profiles that fail to build are left out without rejecting the level.
						if ( object != null )
						{
							gameLevelSetup.getLevelPrimitiveProfiles().put( currentKey, object );      
						}
					} 
				}

				// AvailableDrops is optional. Each value must be a list of names, otherwise the
				// level is rejected. The map is stored unchanged.
				dict = ( HashMap )levelSetupPlist.get( "AvailableDrops" );
				
				if ( dict != null )
				{
					//Iterate map
					Iterator iterator = dict.keySet().iterator();

					while( iterator.hasNext() ) 
					{
						//get key
						String key = ( String )iterator.next();
						// A key that is not a String or a value that is not a list throws
						// ClassCastException, which the outer catch turns into a null result.
						ArrayList levelArr = ( ArrayList )dict.get( key );
						
						Iterator arrIterator = levelArr.iterator();
						
						while ( arrIterator.hasNext () )
						{
							Object dropName = arrIterator.next();
								
							if ( dropName instanceof String == false )
							{
								status = false;
								break;
							}
						}
						if ( status == false )
						{
							break;
						}					
					}
					gameLevelSetup.setAvailableDrops( dict );
				}
			}
			catch( ClassCastException e )
			{
				// Any mistyped top-level value ends up here: it is logged and the level is
				// rejected.
				gameLevelSetup.log.warn( "", e );
				status = false;
			}
		}
		else
		{
			return null;
		}
		
		// status is true here only if the waves succeeded and no later section cleared the flag.
		if ( status == false )
		{
			return null;
		}
		
		return gameLevelSetup;
	}
}
