/*
 * Runs one level of a tile-map game built on cocos2d for Android: it places game primitives on a
 * grid, spawns them in waves, routes paths between cells, turns touches and shakes into throws and
 * hits, and keeps score and house hit points. Per-cell arrays hold the grid state: obstacle
 * counts, occupant sets and zone observers. Placement checks, queries, pathfinding and movement
 * all read and update these same arrays. The constructor sizes those arrays and enables touch, and
 * startWaves schedules onGameTick. Each tick fans out to every subscriber, including this
 * controller, whose gameTick drives the wave state machine. onGameTickProcessed then updates the
 * house bar, end criteria and combo window. stop and completeLevel cancel scheduling and input and
 * then release everything.
 */
package com.evvezo.notg;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCTMXTiledMap;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Implements the touch delegate protocol so the dispatcher delivers multi-touch events here, and
 * IGameTicker so it can subscribe itself to its own tick fan-out.
 */
public class ARGameLevelController implements CCTouchDelegateProtocol, IGameTicker
{
    protected ArLogging log = new ArLogging(); 
    
    /**
     * Seconds between scheduled onGameTick calls, about twenty ticks per second; the value is
     * passed to the scheduler in startWaves.
     */
    private final static float AR_EN_GAME_TICK_INTERVAL = 0.05f;
    
    /**
     * Wave states: CREATION is set while startNextWave builds a wave, IDLE waits out the wave's
     * idle time, RELAX spawns one primitive each time the current timeout elapses, and FINISHED
     * stops spawning after the last wave or after cancelWaves.
     */
    private final static int   AR_EN_WAVESTATE_CREATION = 0;
    private final static int   AR_EN_WAVESTATE_IDLE     = 1;
    private final static int   AR_EN_WAVESTATE_RELAX    = 2;
    
    private final static int   AR_EN_WAVESTATE_FINISHED = 3;
    
    /**
     * Retry delay used when no placement accepts the next primitive: getRandomTimeout adds up to
     * AR_SLEEP_INTERVAL_DELTA seconds to AR_SLEEP_INTERVAL.
     */
    private final static float AR_SLEEP_INTERVAL = 2.0f;
    private final static float AR_SLEEP_INTERVAL_DELTA = 1.0f;
    
    /**
     * Total shake animation time in seconds; onShakeEnded divides it evenly over its nine moves.
     */
    private final static int AR_SHAKE_TIME = 1;
    private final static int AR_SHAKE_MAX_DX = 10;
    private final static int AR_SHAKE_MAX_DY = 10;
    
    /**
     * Seconds between re-shows of the shake icon while shaking is allowed and the popup is hidden;
     * compared against shakeIconTimer in gameTick.
     */
    private final static double shakeIconTimeout = 10;
    
    public final static String gNcShakeEndedEv = "NC_SHAKE_START";
    public final static String gNcShakeStartedEv = "NC_SHAKE_START";
    
    /**
     * In-progress touches keyed by pointer id; ccTouchesBegan creates entries, ccTouchesEnded
     * removes them and disableTouch clears them all.
     */
    private HashMap<Integer, ARTouchData> activeToucheDict = new HashMap<Integer, ARTouchData>();
    
    
    
    /**
     * Level setup and tiled map layer
     */
    private ARGameLevelSetup levelSetup;
    private CCTMXTiledMap mapLayer;

    /**
     * Object list array
     */
    private ArrayList<ARGamePrimitive> objectList;
    /**
     * Maps each profile tag to the list of started primitives carrying it; startPrimitive fills
     * it, removePrimitive prunes it, and the House entry is read for hit points.
     */
    private HashMap objectListPerTag;
    
    /**
     * Level score
     */
    private Integer levelScore = 0;
    /**
     * Score carried into the level; the HUD and TotalScore show it plus levelScore.
     */
    private Integer levelStartScore;
    
    /**
     * Map size
     */
    private Integer mapWidth;
    private Integer mapHeight;
    
    /**
     * Profiles dictionaries
     */
    private HashMap globalPrimProfiles;
    private HashMap levelPrimProfiles;
    
    /**
     * A* path drawing
     */
    private Integer pathOpenListCapacity;
    private Integer pathOpenListCount;
    /**
     * Open list of cell indices during a path search, then reused as scratch space for the traced
     * path; only the first pathOpenListCount entries are live during the search.
     */
    private int [] pathOpenList;
    /**
     * Per cell, the packed value (cost << 3 | direction); 0 means unvisited, which is why the
     * start cell stores cost 1 rather than 0.
     */
    private int [] pathBackLog;
    
    private final static Integer AR_EN_MAPCELL_PRIM_MAX  = 2;    // by design 2 objects per cell are allowed
    private final static Integer AR_EN_MAPCELL_USED_EXCL = 255;  // marker that the map cell is exclusively occupied by the object
    /**
     * Per-cell obstacle count in row-major order, index x + y * mapWidth; a value of
     * AR_EN_MAPCELL_PRIM_MAX or more blocks shared placement and pathfinding, and
     * AR_EN_MAPCELL_USED_EXCL marks an exclusive occupant.
     */
    private int [] mapElementCounter2D;
    /**
     * Per-cell set of primitives covering the cell, or null once the cell is empty; exclusive
     * placement checks only for that null.
     */
    private Set  [] mapElementLayout2D;
    /**
     * Per-cell set of ARMapCellMonitorProtocol observers told when primitives enter or leave the
     * cell.
     */
    private Set  [] mapElementTriggers2D;
    
    /**
     * Profile tags read by this controller: OnePerCell gives exclusive occupancy and an unjittered
     * layer position, NotObstacle keeps a primitive out of the cell count, EmptyToPut needs an
     * empty cell in canPutPrim, Gummy drives combos, House supplies hit points, AnyCaseCell skips
     * the check in canPutProfile.
     */
    public static final String gPrimitiveExclusiveCellTag = "OnePerCell";
    public static final String gPrimitiveIsNotObstacle    = "NotObstacle";
    public static final String gPrimitiveExclusiveStayTag = "StayAfterDeath";
    public static final String gPrimitiveWantsEmptyToPutTag = "EmptyToPut";
    public static final String gPrimitiveSpawnAtTargetTag   = "SpawnAtTarget";
    public static final String gPrimitiveHasAnimPerDamageTag = "AnimPerDamage";
    public static final String gPrimitiveGummyTag = "Gummy";
    public static final String gPrimitiveHouseTag = "House";
    public static final String gPrimitiveAnyCaseCellTag = "AnyCaseCell";
    
    
    /**
     * Seconds a combo window stays open after a Gummy kill.
     */
    private static final int AR_COMBO_TIME = 3;
    
    /**
     * Criterias
     */
    private ArrayList criteriaWinList;
    private ArrayList criteriaLostList;
    
    /**
     * Wave processing
     */
    private Integer currentWaveNum;
    private Integer monstersInLvl;
    private ArrayList wavePrimitivesArray;
    /**
     * Profiles of primitives whose ADDSCORE bonus was applied, in kill order; calculateLevelResult
     * counts them by tag.
     */
    private LinkedList<ARPrimitiveProfile> killedPrimitiveProfiles;
    
    private ARGameWaveSetup currentWaveSetup;
    /**
     * Seconds since the last wave step; gameTick compares it with waveTimerTimeout, which holds
     * whichever idle, relax or retry delay is in force.
     */
    private double waveTimer;
    private double waveTimerTimeout;
    private Integer waveState;
    /**
     * Position in the wave's shuffled placement list where the next spawn search begins; it wraps
     * to 0 past the end.
     */
    private Integer currentPlacementIdx;
    
    /**
     * Shake popup 
     */
    private double shakeIconTimer;
    private ARShakeIconPopup shakeIconPopup;
    private boolean isShakeAllowed;
    
    /**
     * Skin cache to avoid loading skins from file system 
     * each time object with given profile is created
     */
    private HashMap skinCache;
    
    /**
     * Special primitive changes the game status
     * it sets up the flags if the criterias need to be checked
     */
    private boolean needToCheckCriteria;
    
    /**
     * game tick subscriptions
     */
    private Set gameTickReceivers;
    
    /**
     * Game House HP handlings
     */
    private Integer houseHitPoints = 0;
    
    
    /**
     * Combo related shits
     */
    private boolean isCombo;
    /**
     * Remaining combo seconds; each Gummy kill resets it to AR_COMBO_TIME, and onGameTickProcessed
     * counts it down only while isCombo is set.
     */
    private float comboTime;

    
    public int[] getPathOpenList()
    {
        return pathOpenList;
    }

    public void setPathOpenList(int[] pathOpenList)
    {
        this.pathOpenList = pathOpenList;
    }

    public int[] getPathBackLog()
    {
        return pathBackLog;
    }

    public void setPathBackLog(int[] pathBackLog)
    {
        this.pathBackLog = pathBackLog;
    }

    public Set[] getMapElementLayout2D()
    {
        return mapElementLayout2D;
    }

    public void setMapElementLayout2D(Set[] mapElementLayout2D)
    {
        this.mapElementLayout2D = mapElementLayout2D;
    }

    public Set[] getMapElementTriggers2D()
    {
        return mapElementTriggers2D;
    }

    public void setMapElementTriggers2D(Set[] mapElementTriggers2D)
    {
        this.mapElementTriggers2D = mapElementTriggers2D;
    }

    public void setPathOpenListCapacity(Integer pathOpenListCapacity)
    {
        this.pathOpenListCapacity = pathOpenListCapacity;
    }

    public Integer getLevelScore()
    {
        return levelScore;
    }

    public void setLevelScore(Integer levelScore)
    {
        this.levelScore = levelScore;
    }

    public Integer getLevelStartScore()
    {
        return levelStartScore;
    }

    public void setLevelStartScore(Integer levelStartScore)
    {
        this.levelStartScore = levelStartScore;
    }

    public ARGameLevelSetup getLevelSetup()
    {
        return levelSetup;
    }

    public void setLevelSetup(ARGameLevelSetup levelSetup)
    {
        this.levelSetup = levelSetup;
    }

    public CCTMXTiledMap getMapLayer()
    {
        return mapLayer;
    }

    public void setMapLayer(CCTMXTiledMap mapLayer)
    {
        this.mapLayer = mapLayer;
    }

    public Integer getMapWidth()
    {
        return mapWidth;
    }

    public void setMapWidth(Integer mapWidth)
    {
        this.mapWidth = mapWidth;
    }

    public Integer getMapHeight()
    {
        return mapHeight;
    }

    public void setMapHeight(Integer mapHeight)
    {
        this.mapHeight = mapHeight;
    }

    public HashMap getGlobalPrimProfiles()
    {
        return globalPrimProfiles;
    }

    public void setGlobalPrimProfiles(HashMap globalPrimProfiles)
    {
        this.globalPrimProfiles = globalPrimProfiles;
    }

    public HashMap getLevelPrimProfiles()
    {
        return levelPrimProfiles;
    }

    public void setLevelPrimProfiles(HashMap levelPrimProfiles)
    {
        this.levelPrimProfiles = levelPrimProfiles;
    }

    /**
     * Returns the live list rather than a copy; code that removes primitives while iterating it
     * should copy it first, as releaseAllPrimitives does.
     */
    public ArrayList getObjectList()
    {
        return objectList;
    }

    public void setObjectList(ArrayList objectList)
    {
        this.objectList = objectList;
    }

    public HashMap getObjectListPerTag()
    {
        return objectListPerTag;
    }

    public void setObjectListPerTag(HashMap objectListPerTag)
    {
        this.objectListPerTag = objectListPerTag;
    }

    public ArrayList getCriteriaWinList()
    {
        return criteriaWinList;
    }

    public void setCriteriaWinList(ArrayList criteriaWinList)
    {
        this.criteriaWinList = criteriaWinList;
    }

    public ArrayList getCriteriaLostList()
    {
        return criteriaLostList;
    }

    public void setCriteriaLostList(ArrayList criteriaLostList)
    {
        this.criteriaLostList = criteriaLostList;
    }

    
    public Integer getCurrentWaveNum()
    {
        return currentWaveNum;
    }

    public void setCurrentWaveNum(Integer currentWaveNum)
    {
        this.currentWaveNum = currentWaveNum;
    }

    public Integer getMonstersInLvl()
    {
        return monstersInLvl;
    }

    public void setMonstersInLvl(Integer monstersInLvl)
    {
        this.monstersInLvl = monstersInLvl;
    }

    public HashMap getSkinCache()
    {
        return skinCache;
    }

    public void setSkinCache(HashMap skinCache)
    {
        this.skinCache = skinCache;
    }

    public Set getGameTickReceivers()
    {
        return gameTickReceivers;
    }

    public void setGameTickReceivers(Set gameTickReceivers)
    {
        this.gameTickReceivers = gameTickReceivers;
    }

    public ARShakeIconPopup getShakeIconPopup()
    {
        return shakeIconPopup;
    }

    public void setShakeIconPopup(ARShakeIconPopup shakeIconPopup)
    {
        this.shakeIconPopup = shakeIconPopup;
    }

    public static ARGameLevelController initWithLevelSetup(ARGameLevelSetup level, CCTMXTiledMap map)
    {
        return new ARGameLevelController(level, map);
    }

    /**
     * Sizes every per-cell array from the level's field size; for example, a 20x15 field gives 300
     * cells and an open list of 150 entries. Life cycle and waves are set up before touch is
     * enabled, so touches cannot arrive before the object lists exist.
     */
    public ARGameLevelController(ARGameLevelSetup level, CCTMXTiledMap map)
    {
        this.levelSetup = level;
        this.mapLayer = map;
        
        this.setMapWidth(this.levelSetup.getGameFieldWidth());
        this.setMapHeight(this.levelSetup.getGameFieldHeight());
        
        // Cell map
        Integer cellCount = this.getMapWidth() * this.getMapHeight();
        // The open list holds at most half the cells; getPathFromPoint stops queuing new cells
        // once it is one short of this capacity.
        this.pathOpenListCapacity = cellCount / 2;
        
        this.setMapElementLayout2D(new HashSet [cellCount]);
        this.setMapElementTriggers2D(new HashSet [cellCount]);
        
        this.mapElementCounter2D = new int [cellCount];
        this.pathBackLog = new int [cellCount];
        this.pathOpenList = new int [this.pathOpenListCapacity];
        
        this.setGameTickReceivers(new HashSet());
        
        this.setSkinCache(new HashMap());
        
        this.initializeLifeCycle();
        this.initializeWaves();
        this.enableTouch();
    }

    /**
     * Adds prim to every cell of its w x h footprint, with cell as the top-left corner. Updates
     * the obstacle counters and fires enter observers for each covered cell, then records the
     * position and marks the primitive attached. The footprint is not bounds-checked here, so
     * placement is checked with canPutPrim or canPutProfile first.
     */
    public void occupyCell(Types.ARPointInt cell, ARGamePrimitive prim)
    {
        // Get object dimensions
        Integer w = prim.getProfile().getSize().width;
        Integer h = prim.getProfile().getSize().height;
        
        // A null cell indexes cell 0 but stores a null map position below.
        Integer idx = (cell == null) ? 0 : cell.x + cell.y * this.mapWidth;

        boolean exclusiveCell = prim.hasTag(gPrimitiveExclusiveCellTag);
        boolean notObstacle   = prim.hasTag(gPrimitiveIsNotObstacle);
        
        // Walks the footprint row by row; after w cells, idx jumps by mapWidth - w to the start of
        // the next row. With mapWidth 10, a 2x2 primitive at (3,4) covers indices 43, 44, 53 and
        // 54.
        if(w > 1 || h > 1)
        {
            for(Integer i = 0; i < h; i++)
            {
                for(Integer j = 0; j < w; j++)
                {
                    Set objInCellSet = mapElementLayout2D[idx];
                    
                    if(objInCellSet == null)
                    {
                        objInCellSet = new HashSet();
                        mapElementLayout2D[idx] = objInCellSet;
                    }
                    
                    objInCellSet.add(prim);
                    
                    // An exclusive occupant overwrites the count with the marker instead of adding
                    // to it, so the cell reads as full to canPutProfileShared and to the path
                    // search.
                    if(exclusiveCell)
                    {
                        mapElementCounter2D[idx] = AR_EN_MAPCELL_USED_EXCL;
                    }
                    else if(notObstacle == false)
                    {
                        this.incrementCellUsageIdx(idx);
                    } 
                    
                    this.observePrimitiveEnterCell(prim, idx);
                    idx++;
                }
                
                idx += (this.mapWidth - w);
            }
        }
        else // shortcut for 1x1 primitives
        {
            Set objInCellSet = mapElementLayout2D[idx];
            
            if(objInCellSet == null)
            {
                objInCellSet = new HashSet();
                mapElementLayout2D[idx] = objInCellSet;
            }
            
            // A 1x1 primitive already listed here has been occupied twice; the error is logged,
            // and the set still holds it only once.
            if(objInCellSet.contains(prim))
            {
                log.error("OCUPY: cell shall not contain the primitive ");
            }
             
            objInCellSet.add(prim);
            
            if(exclusiveCell)
            {
                mapElementCounter2D[idx] = AR_EN_MAPCELL_USED_EXCL;
            }
            else if(notObstacle == false)
            {
                this.incrementCellUsageIdx(idx);
            }

            this.observePrimitiveEnterCell(prim, idx);
        }
        
        prim.setMapPosition(cell);
        prim.setAttachedToMap(true);
    }

    /**
     * Reverses occupyCell over the footprint, starting at the primitive's stored map position.
     * Fires left observers for each cell, then marks the primitive detached; the map position
     * itself is kept.
     */
    public void releaseCellOccuppiedByPrim(ARGamePrimitive prim)
    {
        // Get object dimensions
        Integer w = prim.getProfile().getSize().width;
        Integer h = prim.getProfile().getSize().height;
        
        Integer idx = prim.getMapPosition().x + prim.getMapPosition().y * this.mapWidth;
        // An exclusive occupant's marker is no count: its cells are cleared, not decremented.
        boolean exclusiveCell = prim.hasTag(gPrimitiveExclusiveCellTag);

        if(w > 1 || h > 1)
        {
            for(Integer i = 0; i < h; i++)
            {
                for(Integer j = 0; j < w; j++)
                {
                    // In the multi-cell walk, the count drops before prim leaves the cell set, so
                    // decrementCellUsageIdx still sees a non-empty set and decrements instead of
                    // resetting.
                    if(exclusiveCell)
                        mapElementCounter2D[idx] = 0;
                    else
                        this.decrementCellUsageIdx(idx);
                    
                    
                    Set objInCellSet = mapElementLayout2D[idx];
                    if(objInCellSet != null)
                    {
                        objInCellSet.remove(prim);
                        if(objInCellSet.size() == 0)
                        {
                            mapElementLayout2D[idx] = null;
                        }
                    }
                    
                    this.observePrimitiveLeftCell(prim, idx);
                    idx++;
                }
                
                idx += (this.mapWidth - w);
            }
        }
        else // shortcut for 1x1 primitives
        {
            // In the 1x1 path prim is removed first; if that empties the cell,
            // decrementCellUsageIdx then finds a null set and zeroes the count.
            Set objInCellSet = mapElementLayout2D[idx];
            
            if(objInCellSet != null)
            {
                if(objInCellSet.contains(prim) == false)
                {
                    log.error("REMOVE: cell shall contain the primitive ");
                }
                
                objInCellSet.remove(prim);
                
                if(objInCellSet.size() == 0)
                {
                    mapElementLayout2D[idx] = null;
                }
            }
            
            if(exclusiveCell)
                mapElementCounter2D[idx] = 0;
            else
                this.decrementCellUsageIdx(idx);
            
            this.observePrimitiveLeftCell(prim, idx);
        }
        
        prim.setAttachedToMap(false);
    }

    
    /**
     * Moves a primitive to cell. Only 1x1 primitives update cell sets, counts and zone observers;
     * larger ones only get the new map position stored.
     */
    public void movePrimitive(ARGamePrimitive prim, Types.ARPointInt cell)
    {
        // Get object dimensions
        Integer w = prim.getProfile().getSize().width;
        Integer h = prim.getProfile().getSize().height;
        
        Integer prevIdx = prim.getMapPosition().x + prim.getMapPosition().y * this.mapWidth;
        Integer nextIdx = cell.x + cell.y * this.mapWidth;
        
        if((w > 1 || h > 1) == false) // shortcut for 1x1 primitives
        {
            boolean exclusiveCell = prim.hasTag(gPrimitiveExclusiveCellTag);
            // An exclusive occupant clears its marker instead of decrementing it.
            if(exclusiveCell)
                mapElementCounter2D[prevIdx] = 0;
            else
                this.decrementCellUsageIdx(prevIdx);

            Set objInCellSet = mapElementLayout2D[prevIdx];
            
            if(objInCellSet != null)
            {
                objInCellSet.remove(prim);
                
                if(objInCellSet.size() == 0)
                {
                    mapElementLayout2D[prevIdx] = null;
                }
            }
            
            boolean notObstacle   = prim.hasTag(gPrimitiveIsNotObstacle);
            
            objInCellSet = mapElementLayout2D[nextIdx];
            
            if(objInCellSet == null)
            {
                objInCellSet = new HashSet();
                mapElementLayout2D[nextIdx] = objInCellSet;
            }
            
            objInCellSet.add(prim);
            
            if(exclusiveCell)
            {
                mapElementCounter2D[nextIdx] = AR_EN_MAPCELL_USED_EXCL;
            }
            else if(notObstacle == false)
            {
                this.incrementCellUsageIdx(nextIdx);
            }
            
            // trigger observers
            // check if entering the target area
            if(mapElementTriggers2D[nextIdx] != null)
            {
                Set enterList = mapElementTriggers2D[nextIdx];
                
                if(mapElementTriggers2D[prevIdx] != null)
                {
                    HashSet tmp = new HashSet(enterList);
                    tmp.removeAll(mapElementTriggers2D[prevIdx]);
                    enterList = tmp;
                }
                
                if(enterList.size() > 0)
                {
                    Iterator enterListIterator = enterList.iterator();
                    
                    while(enterListIterator.hasNext() == true)
                    {
                        ARMapCellMonitorProtocol observer = (ARMapCellMonitorProtocol) enterListIterator.next();
                        observer.onPrimitiveEnteredZone(prim);
                    }
                }
            }
            
            // check if leaving the target area
            if(mapElementTriggers2D[prevIdx] != null)
            {
                Set enterList = mapElementTriggers2D[prevIdx];
                
                if(mapElementTriggers2D[nextIdx] != null)
                {
                    HashSet tmp = new HashSet(enterList);
                    tmp.removeAll(mapElementTriggers2D[nextIdx]);
                    enterList = tmp;
                }
                
                if(enterList.size() > 0)
                {
                    Iterator enterListIterator = enterList.iterator();
                    
                    while(enterListIterator.hasNext() == true)
                    {
                        ARMapCellMonitorProtocol observer = (ARMapCellMonitorProtocol) enterListIterator.next();
                        observer.onPrimitiveLeftZone(prim);
                    }
                }
            }
        }
        prim.setMapPosition(cell);
    }

    public void incrementCellUsage(Types.ARPointInt cell)
    {
        Integer idx = cell.x + cell.y * this.mapWidth;
        this.incrementCellUsageIdx(idx);
    }

    /**
     * No upper bound is applied; repeated increments can pass AR_EN_MAPCELL_PRIM_MAX, so capacity
     * is checked before placing.
     */
    public void incrementCellUsageIdx(Integer idx)
    {
        this.mapElementCounter2D[idx]++;
    }

    public void decrementCellUsage(Types.ARPointInt cell)
    {
        Integer idx = cell.x + cell.y * this.mapWidth;
        this.decrementCellUsageIdx(idx);
    }

    /**
     * Lowers a cell's count but never below zero. When the cell has no primitive set left, the
     * count is forced to 0 so that no count outlives the cell's occupants.
     */
    public void decrementCellUsageIdx(Integer idx)
    {
        if(mapElementLayout2D[idx] != null)
        {
            if(mapElementCounter2D[idx] != 0)
            {
                mapElementCounter2D[idx]--;
            }
        }
        else 
        {
            mapElementCounter2D[idx] = 0;
        }
    }

    
    /**
     * Exclusive and EmptyToPut primitives need a completely empty footprint; all others may share
     * cells up to AR_EN_MAPCELL_PRIM_MAX counted occupants.
     */
    public boolean canPutPrim(ARGamePrimitive prim, Types.ARPointInt cell)
    {
        if(prim.hasTag(gPrimitiveExclusiveCellTag) || prim.hasTag(gPrimitiveWantsEmptyToPutTag))
        {
            return canPutPrimExclusively(prim, cell);
        }
        else
        {
            return canPutPrimShared(prim, cell);
        }
    }    
    
    /**
     * Profile-based check used for wave spawns and drops. Unlike canPutPrim it does not look at
     * EmptyToPut, and AnyCaseCell profiles pass without any check of the map.
     */
    public boolean canPutProfile(ARPrimitiveProfile profile, Types.ARPointInt cell)
    {
        if(profile.hasTag(gPrimitiveExclusiveCellTag))
        {
            return canPutProfileExclusively(profile, cell);
        }
        else
        {
            if(profile.hasTag(gPrimitiveAnyCaseCellTag))
            {
                return true;
            }
            else
            {
                return canPutProfileShared(profile, cell);
            }
        }
    }
    
    public boolean canPutPrimShared(ARGamePrimitive prim, Types.ARPointInt cell)
    {
        return canPutProfileShared(prim.getProfile(), cell);
    }

    
    /**
     * True when every footprint cell has fewer than AR_EN_MAPCELL_PRIM_MAX counted occupants; the
     * exclusive marker 255 always fails. For example, a cell with count 1 still accepts another
     * primitive, and a cell with count 2 does not.
     */
    public boolean canPutProfileShared(ARPrimitiveProfile profile, Types.ARPointInt cell)
    {
        boolean result = true;
        
        Integer w = profile.getSize().width;
        Integer h = profile.getSize().height;
        
        Integer idx = cell.x + cell.y * this.mapWidth;
        
        if(w > 1 || h > 1)
        {
            // The footprint runs from cell to cell + size - 1; one that leaves the map cannot be put.
            result = (cell.x + w <= this.mapWidth) && (cell.y + h <= this.mapHeight);
            if(result)
            {
                // Testing result in the loop conditions stops the walk at the first full cell.
                for(Integer i = 0; result && i < h; i++)
                {
                    for(Integer j = 0; result && j < w; j++)
                    {
                        if(mapElementCounter2D[idx] < AR_EN_MAPCELL_PRIM_MAX)
                        {
                            result = true;
                        }
                        else
                        {
                            result = false;
                        }
                        
                        idx++;
                    }
                    
                    idx += (this.mapWidth - w);
                }
            }
        }
        else //shortcut for 1x1 primitives
        {
            if(mapElementCounter2D[idx] < AR_EN_MAPCELL_PRIM_MAX)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        } 
        return result;
    }

    public boolean canPutPrimExclusively(ARGamePrimitive prim, Types.ARPointInt cell)
    {
        return canPutProfileExclusively(prim.getProfile(), cell);
    }

    /**
     * True only when every footprint cell holds no primitive at all, including NotObstacle ones
     * that never raise the count.
     */
    public boolean canPutProfileExclusively(ARPrimitiveProfile profile, Types.ARPointInt cell)
    {
        boolean result = true;
        
        Integer w = profile.getSize().width;
        Integer h = profile.getSize().height;
        
        Integer idx = cell.x + cell.y * this.mapWidth;
        
        if(w > 1 || h > 1)
        {
            // The footprint runs from cell to cell + size - 1; one that leaves the map cannot be put.
            result = (cell.x + w <= this.mapWidth) && (cell.y + h <= this.mapHeight);
            if(result)
            {
                for(Integer i = 0; result && i < h; i++)
                {
                    for(Integer j = 0; result && j < w; j++)
                    {
                        if(mapElementLayout2D[idx] == null)
                        {
                            result = true;
                        }
                        else
                        {
                            result = false;
                        }
                        idx++;
                    }
                    idx += (this.mapWidth - w);
                }
            }
        }
        else // shortcut for 1x1 primitives
        {
            if(mapElementLayout2D[idx] == null)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        } 
        
        return result;
    }

    /**
     * Returns refPoint when it lies inside the map and the primitive can be put there. Otherwise
     * returns the first in-map neighbour that accepts it, or (-1,-1) when none of the eight does.
     */
    public Types.ARPointInt getCellNearTo(Types.ARPointInt refPoint, ARGamePrimitive prim)
    {
        Types.ARPointInt [] offsets =  {
                                            new Types.ARPointInt( 1,-1),
                                            new Types.ARPointInt(-1, 1),
                                            new Types.ARPointInt( 1, 0),
                                            new Types.ARPointInt( 0, 1),
                                            new Types.ARPointInt( 1, 1),
                                            new Types.ARPointInt( 0,-1),
                                            new Types.ARPointInt(-1,-1),
                                            new Types.ARPointInt(-1, 0)
                                       };
    
        int offCount = 8;
        Integer offsetIdx = 0;
        Types.ARPointInt result = new Types.ARPointInt(-1,-1);
        
        if(refPoint.x < 0 || refPoint.y < 0 ||
           refPoint.x >= this.mapWidth || refPoint.y >= this.mapHeight || 
           (this.canPutPrim(prim, refPoint) == false))
        {
            // offsetIdx is advanced before use and masked with 7, so the order tried is offsets 1
            // through 7 and then 0: (-1,1) first and (1,-1) last. The mask works as a modulo only
            // because offCount is a power of two.
            for(Integer i = 0; i < offCount; i++)
            {
                offsetIdx++;
                offsetIdx = offsetIdx & (offCount - 1);
                
                Types.ARPointInt p = new Types.ARPointInt(refPoint.x, refPoint.y);
                p.x += offsets[offsetIdx].x;
                p.y += offsets[offsetIdx].y;
    
                if(p.x >= 0 && p.y >= 0 && p.x < this.mapWidth && p.y < this.mapHeight && this.canPutPrim(prim, p) == true)
                {
                    result = p;
                    break;
                }
            }
        }
        else
        {
            result = refPoint;
        }
        
        return result;
    }

    /**
     * Scans objectList in insertion order and returns the first active primitive that shares at
     * least one tag with tags, or null.
     */
    public ARGamePrimitive anyPrimitiveWithTags(Set tags)
    {
        ARGamePrimitive result = null;
        Iterator<ARGamePrimitive> objectIterator = this.objectList.iterator();
        
        while(objectIterator.hasNext())
        {
            ARGamePrimitive prim = objectIterator.next();
            
            if(prim.isActive() == true)
            {
                if(this.isIntersectsSet(prim.getProfile().getTags(), tags) == true)
                {
                    result = prim;
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Same scan as above, collecting every match; returns null rather than an empty list when
     * nothing matches.
     */
    public ArrayList primitiveListWithTags(Set tags) 
    {
        ArrayList result = null;
        Iterator<ARGamePrimitive> objListIterator = this.objectList.iterator();
        
        while(objListIterator.hasNext())
        {
            ARGamePrimitive prim = objListIterator.next();
            
            if(prim.isActive() == true)
            {
                if(this.isIntersectsSet(prim.getProfile().getTags(), tags) == true)
                {
                    if(result == null)
                    {
                        result = new ArrayList();
                    }
                    
                    result.add(prim);
                }
            }
        }
        
        return result;
    }

    /**
     * Filters by whether the primitive's map position, its top-left cell, lies in rect; cell does
     * not affect the result.
     */
    public ARGamePrimitive anyPrimitiveWithTags(Set tags, Types.ARPointInt cell, Types.ARRectInt rect)
    {
        ARGamePrimitive result = null;
        Iterator<ARGamePrimitive> objListIterator = this.objectList.iterator();

        while(objListIterator.hasNext())
        {
            ARGamePrimitive prim = objListIterator.next();

            if(prim.isActive() == true && Types.ARRectContainsPoint(prim.getMapPosition(), rect)) 
            {
                if(this.isIntersectsSet(prim.getProfile().getTags(), tags) == true)
                {
                    result = prim;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Reads cell sets across rect row by row, so rect must lie inside the map. The hash set drops
     * duplicates when a multi-cell primitive is seen in several cells. Returns null when nothing
     * matches.
     */
    public ArrayList primitiveListWithTags(Set tags, Types.ARRectInt rect) 
    {
        Set primSet = new HashSet();
        
        Integer idx = rect.origin.x + rect.origin.y * this.mapWidth;
        
        for(Integer dy = 0; dy < rect.size.height; dy++)
        {
            for(Integer dx = 0; dx < rect.size.width; dx++)
            {
                if(this.mapElementLayout2D[idx] != null)
                {
                    Iterator primIterator = this.mapElementLayout2D[idx].iterator();

                    while(primIterator.hasNext())
                    {
                        ARGamePrimitive prim = (ARGamePrimitive) primIterator.next();
                        
                        if(prim.isActive() == true)
                        {    
                            if(this.isIntersectsSet(prim.getProfile().getTags(), tags) == true)
                            {
                                primSet.add(prim);
                            }
                        }
                    }
                }
                
                idx++;
            }
            
            idx += (this.mapWidth - rect.size.width);
        }

        return (primSet.size() == 0) ? null : new ArrayList(primSet);
    }

    /**
     * Picks the matching active primitive in rect with the smallest Manhattan distance from cell;
     * the strict comparison keeps the earlier one in objectList on a tie. For example, from (2,2),
     * a primitive at (4,3) scores 3 and one at (1,1) scores 2, so (1,1) wins.
     */
    public ARGamePrimitive nearestPrimitiveWithTags(Set tags, Types.ARPointInt cell, Types.ARRectInt rect)
    {
        ARGamePrimitive result = null;
        Integer minDist = 0;
        Iterator<ARGamePrimitive> objListIterator = this.objectList.iterator();

        while(objListIterator.hasNext())
        {
            ARGamePrimitive prim = objListIterator.next();

            if(prim.isActive() == true && Types.ARRectContainsPoint(prim.getMapPosition(), rect)) 
            {
                if(this.isIntersectsSet(prim.getProfile().getTags(), tags) == true)
                {
                    Integer dist = Math.abs(prim.getMapPosition().x - cell.x);
                    dist += Math.abs(prim.getMapPosition().y - cell.y);
                    
                    if((result == null) || (dist < minDist))
                    {
                        result = prim; 
                        minDist = dist;
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Returns whichever primitive the cell's hash set iterates first, or null for an empty cell.
     */
    public ARGamePrimitive primitiveAtPoint(Types.ARPointInt point)
    {
        ARGamePrimitive result = null;
        
        Integer idx = point.x + point.y * this.mapWidth;
        if(this.mapElementLayout2D[idx] != null && this.mapElementLayout2D[idx].iterator().hasNext() == true)
        {
            result = (ARGamePrimitive) this.mapElementLayout2D[idx].iterator().next();
        }
        
        return result;
    }

    /**
     * Returns a new list copied from the cell set, so callers may change it freely, or null when
     * the cell is empty.
     */
    public ArrayList primitivesAtPoint(Types.ARPointInt point)
    {
        ArrayList result = null;
        Integer idx = point.x + point.y * this.mapWidth;
        if(this.mapElementLayout2D[idx] != null) 
        {
           result = new ArrayList(this.mapElementLayout2D[idx]);
        } 
        return result;
    }

    /**
     * Inverse of x + y * mapWidth: with mapWidth 10, index 43 gives (3,4).
     */
    public Types.ARPointInt cellWithIndex(Integer idx)
    {
        return new Types.ARPointInt(idx % this.mapWidth, idx / this.mapWidth);
    }

    public ARGamePrimitive primitiveAtLayerPoint(CGPoint point)
    {
        return this.primitiveAtLayerPoint(point, null);
    }
    
    /**
     * Finds the active primitive whose sprite bounding box covers a layer point, optionally
     * filtered by tags; null tags accept any primitive. Returns null when the point falls outside
     * the map.
     */
    public ARGamePrimitive primitiveAtLayerPoint(CGPoint point, Set tags)
    {
        CGPoint mapPointF = this.layerToMap(point);
        Types.ARPointInt mapPoint = new Types.ARPointInt((int)mapPointF.x, (int)mapPointF.y);
        
        // Candidates come from a 5x5 window of cells clamped to the map edges, so sprites drawn
        // over neighbouring cells can still be hit.
        if(mapPoint.x >= 0 && mapPoint.x < this.mapWidth && mapPoint.y >= 0 && mapPoint.y < this.mapHeight) 
        {
            Integer x1 = Math.max(0, mapPoint.x - 2);
            Integer x2 = Math.min(this.mapWidth - 1, mapPoint.x + 2);
            
            Integer y1 = Math.max(0, mapPoint.y - 2);
            Integer y2 = Math.min(this.mapHeight - 1, mapPoint.y + 2);
            
            
            Set primSet = new HashSet();
    
            for(Integer y = y1; y <= y2; y++)
            {
                for(Integer x = x1; x <= x2; x++)
                {
                    Integer idx = x + y * this.mapWidth;
                    if(mapElementLayout2D[idx] != null) 
                    {
                        primSet.addAll(mapElementLayout2D[idx]);
                    }
                }
            }
            
            if(primSet.size() == 0)
            {
                return null;
            }
            
            ArrayList<ARGamePrimitive> primList = new ArrayList(primSet);
            
            // Sorted by layer y in ascending order, so where sprites overlap, the candidate with
            // the lowest layer y is tested first and wins.
            Collections.sort(primList, new Comparator() {

                public int compare(Object object1, Object object2) {
                final ARGamePrimitive prim1 = (ARGamePrimitive) object1;
                final ARGamePrimitive prim2 = (ARGamePrimitive) object2;
                return prim1.getLayerPosition().y > prim2.getLayerPosition().y ? 1 : prim1.getLayerPosition().y <  prim2.getLayerPosition().y  ? -1 : 0;
                }
                });

            ARGamePrimitive result = null;
            Iterator<ARGamePrimitive> primListIterator = primList.iterator();
            
            while(primListIterator.hasNext())
            {
                ARGamePrimitive prim = primListIterator.next();
    
                if(prim.isActive() == true)
                {    
                    if((tags == null) || (this.isIntersectsSet(prim.getProfile().getTags(), tags)))
                    {
                        if(prim.isActive() == true && CGRect.containsPoint(prim.getSprite().getBoundingBox(), point))
                        {
                            result = prim;
                            break;
                        }
                    }
                }
            }
            return result;
        }
        
        return null;
    }

    /**
     * The observer must implement ARMapCellMonitorProtocol, because the notify methods cast each
     * entry to it. The same observer may be registered on many cells to form a zone.
     */
    public void registerObserver(Object observer, Types.ARPointInt cell)
    {
        Integer cellIdx = cell.x + cell.y * this.mapWidth;
        
        Set list = this.mapElementTriggers2D[cellIdx];
        if(list == null)
        {
            list = new HashSet();
            this.mapElementTriggers2D[cellIdx] = list;
        }
        list.add(observer);
    }

    /**
     * The emptied set is kept rather than set back to null; movePrimitive and the notify methods
     * then see a cell with no observers.
     */
    public void removeObserver(Object observer, Types.ARPointInt cell)
    {
        Integer cellIdx = cell.x + cell.y * this.mapWidth;
        
        Set list = this.mapElementTriggers2D[cellIdx];
        if(list != null)
        {
            list.remove(observer);
        }
    }

    /**
     * Notifies every observer on the cell without comparing against other cells; occupyCell and
     * releaseCellOccuppiedByPrim call these per covered cell, so a multi-cell primitive can reach
     * one observer several times.
     */
    public void observePrimitiveLeftCell(ARGamePrimitive prim, Integer cellIdx)
    {
        Set list = this.mapElementTriggers2D[cellIdx]; 
        if(list != null)
        {
            Iterator<ARMapCellMonitorProtocol> listIterator = list.iterator();
            
            while(listIterator.hasNext())
            {
                ARMapCellMonitorProtocol observer = listIterator.next();
                observer.onPrimitiveLeftZone(prim);
            }
        }
    }
    
    public void observePrimitiveEnterCell(ARGamePrimitive prim, Integer cellIdx)
    {
        Set list = this.mapElementTriggers2D[cellIdx]; 
        if(list != null)
        {
            Iterator<ARMapCellMonitorProtocol> listIterator = list.iterator();
            
            while(listIterator.hasNext())
            {
                ARMapCellMonitorProtocol observer = listIterator.next();
                observer.onPrimitiveEnteredZone(prim);
            }
        }
    }

    /**
     * Copies set1 so neither argument changes; an empty set on either side gives false.
     */
    private boolean isIntersectsSet(Set set1, Set set2)
    {
        Set intersects = new HashSet(set1);
        intersects.retainAll(set2);
        return (intersects.size() > 0) ? true : false;
    }

    
    
    
    /**
     * Targets the ring of cells around other: for a 1x1 object at (5,5) the target rect runs from
     * (4,4) to (6,6). The end cell is kept in the path and the start cell dropped.
     */
    public ARMapPath getPathForObject(ARGamePrimitive from, ARGamePrimitive other)
    {
        Types.ARPointInt minPoint = new Types.ARPointInt(other.getMapPosition().x - 1, other.getMapPosition().y - 1);
        Types.ARPointInt maxPoint = new Types.ARPointInt(other.getMapPosition().x + other.getProfile().getSize().width, other.getMapPosition().y +   other.getProfile().getSize().height);
    
        return this.getPathFromPoint(from.getMapPosition(), minPoint, maxPoint, false, true);
    }
    
    /**
     * Path into an explicit target rect; both the start and the end cell are left out of the
     * result.
     */
    public ARMapPath getPathForObject(ARGamePrimitive from, Types.ARPointInt endPointMin, Types.ARPointInt endPointMax)
    {
        return this.getPathFromPoint(from.getMapPosition(), endPointMin, endPointMax, false, false);
    }
    
    /**
     * Best-first search over the cell grid from startPoint to any cell in the inclusive rect
     * endPointMin..endPointMax. Cells with a count of AR_EN_MAPCELL_PRIM_MAX or more cannot be
     * entered, and each count unit adds to a step's cost, so crowded cells are avoided. Returns
     * null when the open list runs dry; otherwise returns the traced path.
     */
    public ARMapPath getPathFromPoint(Types.ARPointInt startPoint, Types.ARPointInt endPointMin, Types.ARPointInt endPointMax, boolean bAddStartPoint, boolean bAddEndPoint)
    {
        Integer endPointIdx = -1;
        
        Integer startX = startPoint.x;
        Integer startY = startPoint.y;

        Integer endMinX = endPointMin.x;
        Integer endMinY = endPointMin.y;

        Integer endMaxX = endPointMax.x;
        Integer endMaxY = endPointMax.y;

        // When the target spans two or more cells past its minimum on both axes, the four corner
        // cells do not count as arrival, so an object is reached from a side.
        boolean excludeCorners = ((endMaxX - endMinX) >= 2 && (endMaxY - endMinY) >= 2);
        
        this.pathOpenListCount = 0;
        
        Integer currentIdx = this.getPathElementIndex(startX, startY);
        
        this.pathOpenList[this.pathOpenListCount] = currentIdx;
        this.pathOpenListCount++;
        
        // The back log is cleared on every call because a zero entry means unvisited; the start
        // cell gets cost 1 to stay distinct from that.
        java.util.Arrays.fill(this.pathBackLog, 0, this.pathBackLog.length, 0);
        this.pathBackLog[currentIdx] = pathPackDist(1, 0);
        
        while(this.pathOpenListCount > 0)
        {
            Integer currentNodeIndex;
                
            // A single-cell target uses the point heuristic; a rect target uses the distance to
            // the nearest part of the rect.
            if(endMinX.equals(endMaxX) && endMinY.equals(endMaxY))
            {
                currentNodeIndex = this.getLowestCostNodeFromBackLogWithEndX(endMinX, endMinY);
            }
            else 
            {
                currentNodeIndex  = this.getLowestCostNodeFromBackLogWithEndXMin(endMinX, endMinY, endMaxX, endMaxY);
            }
            
            Integer currentX = currentNodeIndex % this.mapWidth;
            Integer currentY = currentNodeIndex  / this.mapWidth;
            
            boolean reachedDest;
            
            if(excludeCorners)
            {
                reachedDest = (currentX >= endMinX && currentX <= endMaxX) && (currentY > endMinY && currentY < endMaxY);
                reachedDest |= (currentX > endMinX && currentX < endMaxX) && (currentY >= endMinY && currentY <= endMaxY);
            }
            else
            {
                reachedDest = (currentX >= endMinX && currentX <= endMaxX) && (currentY >= endMinY && currentY <= endMaxY);
            }
            
            // Arrival is tested when a cell is taken off the open list, not when it is first
            // reached from a neighbour.
            if(reachedDest)
            {
                endPointIdx = this.getPathElementIndex(currentX, currentY);
                break;
            }

            int currentCost = this.pathUnPackDist(this.pathBackLog[currentNodeIndex]);

            for(Integer dirIdx = 0; dirIdx < ARGamePrimitive.AR_EN_OBJECTDIR_END; dirIdx++)
            {
                Integer dx = this.getDxForDirection(dirIdx);
                Integer dy = this.getDyForDirection(dirIdx);
                
                Integer newX = currentX + dx;
                Integer newY = currentY + dy;
                
                if(newY >= 0 && newY < this.mapHeight && newX >= 0 && newX < this.mapWidth)
                {
                    Integer backLogIndex = this.getPathElementIndex(newX, newY);
                
                    if((mapElementCounter2D[backLogIndex] < AR_EN_MAPCELL_PRIM_MAX) &&
                       (mapElementCounter2D[backLogIndex] < AR_EN_MAPCELL_PRIM_MAX))
                       {
                           Integer newCost;
                           
                           // Steps cost 10 straight and 14 diagonal, scaled integers close to 1
                           // and √2; the heuristic multiplies cell distance by 10 so both use the
                           // same units.
                           if(dx != 0 && dy != 0)
                           {
                               newCost = currentCost + 14; 
                           }
                           else
                           {
                               newCost = currentCost + 10;
                           }
                           
                           // add the occupancy counter of the neighbour cell to the cost
                           newCost += mapElementCounter2D[backLogIndex];
                           
                           int newNodeDist = this.pathUnPackDist(this.pathBackLog[backLogIndex]);
                           
                           // A cheaper cost overwrites the entry with the direction of the
                           // reversed step. Only cells reached for the first time join the open
                           // list, so an improved cell keeps its existing slot.
                           if(newNodeDist == 0 || newCost < newNodeDist)
                           {
                              Integer dir = this.getDirectionForX(-dx, -dy);
                              this.pathBackLog[backLogIndex] = this.pathPackDist(newCost , dir);
                           }
                           
                           if(newNodeDist == 0)
                           {
                               // Once the open list is one short of capacity, new cells are not
                               // queued, which caps the work done on large maps.
                               if(this.pathOpenListCount < this.pathOpenListCapacity - 1)
                               {
                                   this.pathOpenList[this.pathOpenListCount] = backLogIndex;
                                   this.pathOpenListCount++;
                               }
                           }
                       }
                }
            }
        }
        
        ARMapPath path;
        
        // Backtrace: starting at the end cell, follow each stored direction and write cells
        // end-first into pathOpenList until the entry with cost 1, the start, is reached.
        if(endPointIdx >= 0)
        {
            currentIdx = endPointIdx;
            Integer resCount = 0;
            Integer distToStart;
            
            do
            {
                this.pathOpenList[resCount] = currentIdx;
                resCount++;
                
                Integer distValue = this.pathBackLog[currentIdx];
                
                distToStart = this.pathUnPackDist(distValue);
                
                if(distToStart > 1)
                {
                    Integer dir = this.pathUnPackDir(distValue);
                    
                    Integer dx = this.getDxForDirection(dir);
                    Integer dy = this.getDyForDirection(dir);
                    
                    currentIdx += this.getPathElementIndex(dx, dy);
                }
               
            }while(distToStart > 1);
            
            // Cells are copied out in reverse so the path runs from start to end. For example,
            // with traced cells [E, M, S], dropping the start gives [M, E], and dropping the end
            // as well leaves [M]. A count of zero still gets a one-slot array.
            Integer endArrayIdx = resCount - 1;
            
            if(bAddStartPoint == false)
            {
                endArrayIdx--;
                resCount--;
            }
            
            if(bAddEndPoint == false)
            {
                resCount--;
            }
            
            Integer [] resPath;
            
            if(resCount <= 0)
            {
                resCount = 0;
                resPath = new Integer [1];
            }
            else
            {
                resPath = new Integer [resCount];
                
                for(Integer i = 0; i < resCount; i++)
                {
                    resPath[i] = this.pathOpenList[endArrayIdx];
                    endArrayIdx--;
                }
            }
            
            path = new ARMapPath(resPath, resCount, this.mapWidth);
        }
        else
        {
            path = null;
        }
        
        return path;
    }

    
    /**
     * Linear scan of the open list for the lowest cost plus Manhattan distance × 10 to the point.
     * The chosen slot is refilled with the last entry and the count shrinks, so the list's order
     * is not kept. For example, cost 30 at 2 cells away scores 50 and beats cost 10 at 5 cells
     * away, which scores 60.
     */
    public Integer getLowestCostNodeFromBackLogWithEndX(Integer endX, Integer endY)
    {
        Integer minIdx = -1;
        Integer minLength = Integer.MAX_VALUE;
        
        for(Integer i = 0; i < this.pathOpenListCount; i++)
        {
            Integer cellIdx = this.pathOpenList[i];
            
            Integer cellX = cellIdx % this.mapWidth;
            Integer cellY = cellIdx  / this.mapWidth;
    
            Integer dist = this.pathUnPackDist(this.pathBackLog[cellIdx]);
            
            dist += (Math.abs(cellX - endX) + Math.abs(cellY - endY)) * 10;
            
            if(minLength > dist)
            {
                minIdx = i;
                minLength = dist;
            }
        }
        
        Integer res = this.pathOpenList[minIdx];
        
        this.pathOpenList[minIdx] = this.pathOpenList[this.pathOpenListCount - 1];
        
        this.pathOpenListCount--;
        return res;
    }
    
    /**
     * Same selection, measuring distance to the rect: on each axis the gap is 0 inside the span
     * and otherwise the distance to the nearer bound. For example, x 2 against the span 5..8 gives
     * a gap of 3.
     */
    public Integer getLowestCostNodeFromBackLogWithEndXMin(Integer endMinX, Integer endMinY, Integer endMaxX, Integer endMaxY)
    {
        Integer minIdx = -1;
        Integer minLength = Integer.MAX_VALUE;
        
        for(Integer i = 0; i < this.pathOpenListCount; i++)
        {
            Integer cellIdx = this.pathOpenList[i];
            
            Integer cellX = cellIdx % this.mapWidth;
            Integer cellY = cellIdx / this.mapWidth;
    
            Integer deltaX = 0;
            Integer deltaY = 0;
            
            if(cellX < endMinX || cellX > endMaxX)
            {
                deltaX = Math.min(Math.abs(cellX - endMinX), Math.abs(cellX - endMaxX));
            }
    
            if(cellY < endMinY || cellY > endMaxY)
            {
                deltaY = Math.min(Math.abs(cellY - endMinY), Math.abs(cellY - endMaxY));
            }
    
            Integer dist = this.pathUnPackDist(this.pathBackLog[cellIdx]);
            
            dist += (deltaX + deltaY) * 10;
            
            if(minLength > dist)
            {
                minIdx = i;
                minLength = dist;
            }
        }
        
        Integer res = this.pathOpenList[minIdx];
        
        this.pathOpenList[minIdx] = this.pathOpenList[this.pathOpenListCount - 1];
        
        this.pathOpenListCount--;
        return res;
    }
    
    /**
     * Maps a step delta in -1..1 to one of four named directions through a table indexed
     * [dy+1][dx+1]; the delta (0,0) yields DNLEFT.
     */
    public Integer getDirectionForX(Integer dx, Integer dy)
    {
        Integer[][] deltas2dir = new Integer [3][3];
        
        deltas2dir[0][0] = ARGamePrimitive.AR_EN_OBJECTDIR_DNLEFT;
        deltas2dir[0][1] = ARGamePrimitive.AR_EN_OBJECTDIR_DNRIGHT;
        deltas2dir[0][2] = ARGamePrimitive.AR_EN_OBJECTDIR_DNRIGHT;

        deltas2dir[1][0] = ARGamePrimitive.AR_EN_OBJECTDIR_DNLEFT;
        deltas2dir[1][1] = ARGamePrimitive.AR_EN_OBJECTDIR_DNLEFT;
        deltas2dir[1][2] = ARGamePrimitive.AR_EN_OBJECTDIR_UPRIGHT;

        deltas2dir[2][0] = ARGamePrimitive.AR_EN_OBJECTDIR_UPLEFT;
        deltas2dir[2][1] = ARGamePrimitive.AR_EN_OBJECTDIR_UPLEFT;
        deltas2dir[2][2] = ARGamePrimitive.AR_EN_OBJECTDIR_UPRIGHT;
        
        return deltas2dir[dy + 1][dx + 1];
    }
    
    /**
     * Indexes the table by the direction's numeric value, so dir must be a valid index from 0 to
     * 3.
     */
    public Integer inverseDirrection(Integer dir)
    {
        Integer[] invdir =  {ARGamePrimitive.AR_EN_OBJECTDIR_DNRIGHT, ARGamePrimitive.AR_EN_OBJECTDIR_DNLEFT,
                             ARGamePrimitive.AR_EN_OBJECTDIR_UPRIGHT, ARGamePrimitive.AR_EN_OBJECTDIR_UPLEFT};
        return invdir[dir];
    }
    
    /**
     * dir2x and dir2y together give the step for direction indices 0..3: (0,1), (1,0), (-1,0) and
     * (0,-1). Values above 4 are logged before the lookup.
     */
    public Integer getDxForDirection(Integer dir)
    {
        if(dir > 4)
        {
            log.info(dir);
        }
        Integer[] dir2x =  {0, 1,-1, 0 };
        return dir2x[dir];
    }

    public Integer getDyForDirection(Integer dir)
    {
        Integer[] dir2y =  {1, 0, 0,-1 };
        return dir2y[dir];
    }
    
    private Integer getPathElementIndex(Integer x, Integer y)
    {
        return x + y * this.mapWidth;
    }
    
    /**
     * The low three bits hold the direction and the rest hold the cost: cost 24 with direction 2
     * packs to 194, which unpacks back to 24 and 2.
     */
    private Integer pathPackDist(Integer dist, Integer dir)
    {
        return (dist << 3) | dir;
    }

    private Integer pathUnPackDist(Integer packed)
    {
        return (packed >> 3);
    }

    private Integer pathUnPackDir(Integer packed)
    {
        return (packed &  7);
    }

    
    
    
    /**
     * Coordinates transformations
     */
    
    public CGPoint mapToLayer(Types.ARPointInt mapPoint)
    {
        CGPoint p = CGPoint.make(mapPoint.x, mapPoint.y);
        return this.mapToLayerFloat(p);
    }
    
    /**
     * Isometric projection of a cell's centre, using the tile size divided by the content scale
     * factor. With a 64x32 tile and a map 640 wide, cell (0,0) goes to (320, 16).
     */
    public CGPoint mapToLayerFloat(CGPoint mapPoint)
    {
        float mx = mapPoint.x + 0.5f;
        float my = mapPoint.y + 0.5f;
        
        CGSize ts = this.mapLayer.getTileSize();
        ts.width /= CCDirector.sharedDirector().getContentScaleFactor();
        ts.height /= CCDirector.sharedDirector().getContentScaleFactor();
        CGSize tiledMapSize = this.mapLayer.getContentSize();
        float lx = (float) ((mx * ts.width - my * ts.width + tiledMapSize.width) * 0.5);
        float ly = (float) ((ts.height * mx + ts.height * my) * 0.5);
        
        return CGPoint.ccp(lx, ly);
    }
    
    /**
     * OnePerCell primitives sit on the cell centre; all others get a random offset on each axis,
     * so primitives sharing a cell do not overlap exactly. For a non-negative random value the
     * offset lies in -0.25..0.24 of a cell.
     */
    public CGPoint mapToLayer(Types.ARPointInt mapPoint, ARGamePrimitive prim)
    {
        CGPoint point;
        if(prim.hasTag(gPrimitiveExclusiveCellTag) == true)
        {
            point = this.mapToLayer(mapPoint);
        }
        else
        {
            CGPoint pos = CGPoint.make(mapPoint.x, mapPoint.y);
            
            // add random displacement
            float r = (Types.random() % 50) / 100.0f;
            pos.x += r - 0.25f;
    
            r = (Types.random() % 50) / 100.0f;
            pos.y += r - 0.25f;
            
            point = this.mapToLayerFloat(pos);
        }
        
        return point;
    }

    /**
     * Inverse of mapToLayerFloat without the half-cell shift, so the integer part of the result is
     * the cell. With the same sizes, (320, 16) gives (0.5, 0.5).
     */
    public CGPoint layerToMap(CGPoint layerPoint)
    {
        CGSize ts = this.mapLayer.getTileSize();
        ts.width /= CCDirector.sharedDirector().getContentScaleFactor();
        ts.height /= CCDirector.sharedDirector().getContentScaleFactor();
        
        CGSize tiledMapSize = this.mapLayer.getContentSize();
        
        float mx = layerPoint.x / ts.width + layerPoint.y / ts.height - tiledMapSize.width / 2.0f / ts.width;
        float my = layerPoint.y / ts.height + tiledMapSize.width / 2.0f / ts.width - layerPoint.x / ts.width;
        
        return CGPoint.ccp(mx, my);
    }
    
    /**
     * The cast truncates toward zero, so slightly negative map values such as -0.4 also become 0.
     */
    public Types.ARPointInt layerToMapInt(CGPoint layerPoint)
    {
        CGPoint p = this.layerToMap(layerPoint);
        return new Types.ARPointInt((int) p.x, (int) p.y);
    }
    
    /**
     * Game tick subscriber objects registration
     */
     
    public void subscribeObjectForTick(Object object)
    {
        this.gameTickReceivers.add(object);
    }
    
    public void unsubscribeObjectForTick(Object object)
    {
        this.gameTickReceivers.remove(object);
    }
    
    /**
     * Called by the scheduler. Iterates a snapshot so a receiver may subscribe or unsubscribe
     * during its own tick; receivers that do not implement IGameTicker are skipped. Level-wide
     * checks run only after every receiver has ticked.
     */
    public void onGameTick(float dt)
    {
        HashSet workingSet = new HashSet();

        workingSet.addAll(this.gameTickReceivers);
        
        Iterator workingSetIterator = workingSet.iterator();
        
        while(workingSetIterator.hasNext())
        {
            Object delegate = workingSetIterator.next();
            
            if(delegate instanceof IGameTicker)
            {
                IGameTicker gameTicker = (IGameTicker) delegate;
                gameTicker.gameTick(dt);
            }
        }
        
        this.onGameTickProcessed(dt);
    }
    
    
    /**
     * Returns a shuffled copy made by size × 4 random swaps, for example 20 swaps for five
     * entries. An empty list is returned as the same instance rather than as a copy.
     */
    public ArrayList shuffleArray(ArrayList array)
    {
        ArrayList tmp = new ArrayList(array);
        
        Integer arraySize = tmp.size();
        
        if(arraySize != 0)
        {
            for(Integer i = 0; i < (arraySize * 4); i++)
            {
                Integer idx1 = Types.random() % arraySize;
                Integer idx2 = Types.random() % arraySize;
                
                Object val1 = tmp.get(idx1);
                Object val2 = tmp.get(idx2);
                
                tmp.set(idx1, val2);
                tmp.set(idx2, val1); 
            }
        }
        else
        {
            tmp = array;
        }
        return tmp;
    }
    
    /**
     * For random values in 0..RAND_MAX this returns 2.0 to 3.0 seconds.
     */
    public double getRandomTimeout() 
    {
        return  AR_SLEEP_INTERVAL + (float)Types.random() / Types.RAND_MAX * AR_SLEEP_INTERVAL_DELTA ;
    }
    
    
    
    
    /**
     * Skins
     */
    public ARObjectSkin loadSkin(String skinFile)
    {
        // Skins are cached by file name; a failed load is not cached, so it is retried on every
        // later call.
        ARObjectSkin result = (ARObjectSkin) this.skinCache.get(skinFile);
        
        if(result == null)
        {
            String skinPath = "resources/Skins/";
            result = ARObjectSkin.initWithFile(skinFile, skinPath);
            
            if(result != null)
            {
                this.skinCache.put(skinFile, result);
            }
        } 
        
        return result;
    }
    
    /**
     * initialization
     */
    public boolean initializeLifeCycle()
    {
        boolean status = false;
        
        // Without the default profiles nothing else is set up and false is returned, leaving
        // objectList and the tag map null.
        this.globalPrimProfiles = ARPrimitiveProfile.defaultProfiles();
        
        if(this.globalPrimProfiles != null)
        {
           this.levelPrimProfiles = this.levelSetup.getLevelPrimitiveProfiles();
           
           this.objectList = new ArrayList();
           this.objectListPerTag = new HashMap();
           this.needToCheckCriteria = false;
           this.killedPrimitiveProfiles = new LinkedList<ARPrimitiveProfile>();
           status = true;
        }

        return status;
    }

    public void shutdownLifeCycle()
    {
        
    }

    
    /**
     * Builds a primitive with the level's per-object settings for the profile name and adds its
     * main and shadow sprites to the map layer. It is neither placed on the grid nor started;
     * startPrimitive does both.
     */
    public ARGamePrimitive primitiveFromProfile(ARPrimitiveProfile profile)
    {
        ARGameLvlObjectSetup levelObjSetup = (ARGameLvlObjectSetup) this.levelSetup.getObjectsSettings().get(profile.getName());
        ARGamePrimitive prim = ARGamePrimitive.initWithProfile(profile, levelObjSetup, this);
    
        if(prim != null)
        {
            // Negative z means the main sprite keeps the default z order
            if(prim.getObjectSkin().getMainSpriteZ() < 0)
            {
                this.mapLayer.addChild(prim.getSprite());
            }
            else
            {
                this.mapLayer.addChild(prim.getSprite(), prim.getObjectSkin().getMainSpriteZ());
            }
            
            this.mapLayer.addChild(prim.getShadowSprite(), prim.getObjectSkin().getShadowSpriteZ());
        }

        return prim;
    }

    /**
     * Registers the primitive in objectList and in each of its tag lists, places it when pos is
     * given, hooks the KILLED event and starts it. occupyCell must run before mapToLayer, because
     * it stores the map position read there.
     */
    public void startPrimitive(ARGamePrimitive prim, Types.ARPointInt pos)
    {
        this.objectList.add(prim);
        
        Iterator<String> tagsIterator = prim.getProfile().getTags().iterator();
        
        while(tagsIterator.hasNext())
        {
            String tag = tagsIterator.next();
            ArrayList primListInTag = (ArrayList) this.getObjectListPerTag().get(tag);
            
            if(primListInTag == null)
            {
                primListInTag = new ArrayList();
                this.getObjectListPerTag().put(tag, primListInTag);
            }
            
            primListInTag.add(prim);
        }
        
        if(pos != null)
        {
            this.occupyCell(pos, prim);
            
            CGPoint layerPos = this.mapToLayer(prim.getMapPosition(), prim);
            prim.setLayerPosition(layerPos);
        }
        
        prim.addEventListener("KILLED", this, "primitiveDidDie");
        prim.start();
    }
    
    public ARGamePrimitive spawnPrimitiveAtPos(Types.ARPointInt pos, ARPrimitiveProfile profile)
    {
        ARGamePrimitive prim = this.primitiveFromProfile(profile);
        
        if(prim != null)
        {
            this.startPrimitive(prim, pos);
        }
        
        return prim;
    }

    public void removePrimitive(ARGamePrimitive prim)
    {
        this.removePrimitive(prim, true);
    }
    
    /**
     * Removes the primitive from its tag lists every time; with cleanUp it also frees its cells
     * and drops it from objectList. Either way, the end criteria are checked on the next tick.
     */
    public void removePrimitive(ARGamePrimitive prim, boolean cleanUp)
    {
        Iterator tagIterator = prim.getProfile().getTags().iterator();
        
        while(tagIterator.hasNext())
        {
            Object tag = tagIterator.next();
            
            ArrayList primListInTag = (ArrayList) this.objectListPerTag.get(tag);
        
            if(primListInTag != null)
            {
                primListInTag.remove(prim);
            }
        }
        
        if(cleanUp)
        {
            if(prim.isAttachedToMap())
            {
                this.releaseCellOccuppiedByPrim(prim);
            }
            
            this.objectList.remove(prim);
        }
        this.needToCheckCriteria = true;
        
    }
    
    /**
     * When a primitive dies, it may be replaced by a drop at its cell; its bonuses are applied
     * afterwards whether or not a drop happened.
     */
    public void processDropsForPrimitive(ARGamePrimitive prim)
    {
    	
        if(prim.isAttachedToMap())
        {
            // Rolls a value in 0..100 for random in 0..RAND_MAX. A drop qualifies when its
            // Probability exceeds the roll, so Probability 40 passes rolls 0 to 39.
            Double d = 100.0 * Types.random() / Types.RAND_MAX;
            Integer dropChance = d.intValue();
            
            String dropObjName = null;
        
            if(prim.getProfile().getDrops() != null)
            {
            	Iterator dropsIterator = prim.getProfile().getDrops().iterator();
            	
            	while(dropsIterator.hasNext())
            	{
            		HashMap dropDict = (HashMap) dropsIterator.next();
            		
            		Integer dropProb = (Integer) dropDict.get("Probability");
            		
            		if(dropProb > dropChance)
            		{
            			String dropName = (String) dropDict.get("Name");
            			
            			// firstly look it in the available drops specified on the level level  
            			ArrayList<String> levelDrops = (ArrayList<String>) this.levelSetup.getAvailableDrops().get(dropName);
            			
            			if(levelDrops != null)
            			{
                            // A level list maps the drop name to candidate object names, and one
                            // is picked at random. This does not end the loop, so a later
                            // qualifying drop may replace the choice.
                            Integer idx = Types.random() % levelDrops.size();
                            dropObjName = levelDrops.get(idx);
            			}
            			else
            			{
            				
            		    	Iterator<String> primProfileNamesIterator;
            		    	
	            			// firstly search it in level models
	            			if(this.levelPrimProfiles != null)
	            			{
                                primProfileNamesIterator = this.levelPrimProfiles.keySet().iterator();
		            			
		                        while(primProfileNamesIterator.hasNext())
		                        {
		                            String profileName = primProfileNamesIterator.next();
		                            if(profileName.equals(dropName))
		                            {
		                                dropObjName = profileName;
		                                break;
		                            }
		                        }
	            			}
	            			
	                        // A name found among the level or global profiles ends the drop loop;
	                        // the global search is skipped when the level search succeeds.
	                        if(dropObjName != null)
	                        {
	                        	break;
	                        }
	            			
	            			// nope search in global models
                            primProfileNamesIterator = this.globalPrimProfiles.keySet().iterator();
            			
	                        while(primProfileNamesIterator.hasNext())
	                        {
	                            String profileName = primProfileNamesIterator.next();
	                            if(profileName.equals(dropName))
	                            {
	                                dropObjName = profileName;
	                                break;
	                            }
	                        }
	                        
	                        if(dropObjName != null)
	                        {
	                        	break;
	                        }
            			}
            		}
            	}
            	
            	if(dropObjName != null)
            	{
	                Types.ARPointInt cell = prim.getMapPosition();
	                // The dying primitive's cell is released before the placement check, so its
	                // own occupancy does not block the drop.
	                this.releaseCellOccuppiedByPrim(prim);
	                
	                ARPrimitiveProfile profile = null;
	                
	                if(this.getLevelPrimProfiles() != null)
	                {
	                	profile = (ARPrimitiveProfile) this.getLevelPrimProfiles().get(dropObjName);
	                }
	                
	                if(profile == null)
	                {
	                	profile = (ARPrimitiveProfile) this.globalPrimProfiles.get(dropObjName);
	                }
	                
	                if(profile != null && this.canPutProfile(profile, cell))
	                {
	                    ARGamePrimitive dropPrim = this.primitiveFromProfile(profile);
	                    
	                    if(dropPrim != null)
	                    {
	                        dropPrim.setDirection(prim.getDirection());
	                        this.startPrimitive(dropPrim, cell);
	                        // The drop takes the dying primitive's exact layer position, replacing
	                        // the jittered one that startPrimitive set.
	                        dropPrim.setLayerPosition(prim.getLayerPosition());
	                    }
	                }
            	}
            }
        }

        this.processBonusesForPrimitive(prim.getProfile());
    }
    
    /**
     * Applies each bonus of a profile, and ADDSCORE also records the profile for
     * calculateLevelResult. A Gummy kill scores double, but only while a combo window is open, so
     * the first Gummy kill scores nothing and opens the window. For example, with count 5, kills
     * at 0 s and 1.5 s add 0 and then 10, and the second kill shows the combo label.
     */
    public void processBonusesForPrimitive(ARPrimitiveProfile profile)
    {
    	if(profile.getBonuses() != null)
    	{
    		Integer oldLevelScore = levelScore;
    		
    		ARGameController controller = ARGameController.gameController();
    		
    		Iterator<ARBonusProfile> bonusesIterator = profile.getBonuses().iterator(); 
    		while(bonusesIterator.hasNext())
    		{
    			ARBonusProfile bonus = bonusesIterator.next();
    			
    			if(bonus.getName().equals("ADDSCORE"))
    			{
    				this.killedPrimitiveProfiles.add(profile);
    				
    				if(profile.hasTag(gPrimitiveGummyTag))
    				{
    					if(comboTime > 0)
    					{
    						levelScore += bonus.getCount() * 2;
    					}
    					comboTime = AR_COMBO_TIME;
    					if(isCombo)
    					{
    						controller.getPlayScene().getHudLayer().showComboLabel(true);
    					}
    					isCombo = true;
    				}
    				else
    				{
    					levelScore += bonus.getCount();
    				}
    			}
    			else
    			{
    				// Any bonus other than ADDSCORE is passed to the HUD as a construction count; ADDITEM
    				// names its item in Type.
    				String item = "ADDITEM".equals(bonus.getName()) ? bonus.getItemType() : bonus.getName();
    				controller.getPlayScene().getHudLayer().updateConstruction(item, bonus.getCount());
    			}
    		}
    		
    		// The HUD shows the carried-in score plus the level score.
    		if(oldLevelScore != levelScore)
    		{
    			controller.getPlayScene().getHudLayer().updateMonstersNum(this.levelStartScore + this.levelScore);
    		}
    	}
    }
    
    
    /**
     * Builds the end-of-level values. Gummy and Paw kills are counted, and a profile with both
     * tags counts only as Gummy. A house at full hit points adds 20% of levelScore into levelScore
     * itself, so each call adds the bonus again. For example, 150 becomes 180 with DamageBonus 30.
     */
    public HashMap calculateLevelResult()
    {
    	HashMap resultDict = new HashMap();
    	
    	Integer gummyCount = 0;
    	Integer clawCount = 0;
    	Integer damageBonus = 0;
    	
    	Iterator profileIterator = this.killedPrimitiveProfiles.iterator();
    	
    	while(profileIterator.hasNext())
    	{
            ARPrimitiveProfile profile = (ARPrimitiveProfile) profileIterator.next();
    		
    		if(profile.getTags().contains(gPrimitiveGummyTag))
    		{
    			gummyCount++;
    		}
    		else if(profile.getTags().contains("Paw"))
    		{
    			clawCount++;
    		}
    	}
    	
        ArrayList array = (ArrayList) this.objectListPerTag.get(gPrimitiveHouseTag);
    	
        if(array != null && array.size() > 0)
        {
            ARGamePrimitive house = (ARGamePrimitive) array.get(0);
            
            if(house.getHitPoints() == house.getHitPointsMax())
            {
                damageBonus += (int) (this.levelScore * 0.2);
                this.levelScore += damageBonus;
            }
        }
        
        resultDict.put("GummyCount", gummyCount);
    	resultDict.put("ClawCount", clawCount);
        resultDict.put("DamageBonus", damageBonus);
    	resultDict.put("TotalScore", this.levelStartScore + this.levelScore);
    	resultDict.put("LevelScore", this.levelScore);
        
        return resultDict;
    }
   
    /**
     * Reads the criteria lists from levelSetup, not from this class's criteria fields. A completed
     * lost criterion finishes the level with status 1 and a win criterion with status 0; both
     * first drop the tick subscription and cancel the waves.
     */
    public void checkCriteria()
    {
        this.needToCheckCriteria = false;
        
        // check if win / loose
    	Iterator criteriaIterator = this.levelSetup.getCriteriaLostList().iterator(); 
    	while(criteriaIterator.hasNext())
    	{
    		ARConditionCriteria criteria = (ARConditionCriteria) criteriaIterator.next();
    		
    		if(criteria.isComplete(this) == true)
    		{
                this.unsubscribeObjectForTick(this);
    	        log.info(criteria.getType().toString() + " isComplete:YES" + ", house is killed");
                this.cancelWaves();

                ARGameController.gameController().requestFinishLevelWithStatus(1);
                break;
    		}
    	}
    	
    	
    	Iterator criteriaWinListIterator = this.levelSetup.getCriteriaWinList().iterator(); 
    	while(criteriaWinListIterator.hasNext())
    	{
    		ARConditionCriteria criteria = (ARConditionCriteria) criteriaWinListIterator.next();
    		
    		if(criteria.isComplete(this) == true)
    		{
                this.unsubscribeObjectForTick(this);
    	        log.info(criteria.getType().toString() + ", isComplete:YES" + ", all bears are killed");
                this.cancelWaves();
                
                ARGameController.gameController().requestFinishLevelWithStatus(0);
                break;
    		}
    	}
    }
    
    
    /**
     * Runs after every tick receiver. Shows the house's hit points as a percentage clamped to
     * 0..100 and updates the HUD only when the value changes. A drop from above 20 to 20 or below,
     * for example from 25 to 18, plays the warning sound once. Pending criteria are then checked,
     * and the combo window counts down.
     */
    public void onGameTickProcessed(double dt)
    {
        ARGameController controller = ARGameController.gameController();
        Integer hp = 0;
        
        ArrayList array = (ArrayList) this.objectListPerTag.get(gPrimitiveHouseTag);
        
        if(array != null && array.size() > 0)
        {
            ARGamePrimitive house = (ARGamePrimitive) array.get(0);
            hp = (int) (house.getHitPoints() / house.getHitPointsMax() * 100);
            hp = Math.max(0, hp);
            hp = Math.min(hp, 100);
        }
        
        if(houseHitPoints != hp)
        {
        	if(houseHitPoints > 20 && hp <= 20)
        	{
                ARSimpleAudioEngine.sharedEngine().playEffect("resources/SoundFX/house_underFirstAttack.wav");
        	}
            houseHitPoints = hp;
            controller.getPlayScene().getHudLayer().updateHouseHPBar(hp);
        }
        
        // Check if need to check status of end game conditions
        if(this.needToCheckCriteria == true)
        {
            this.checkCriteria();
        }
        
        if(isCombo)
        {
        	comboTime -= dt;
        	if(comboTime <= 0)
        	{
        		controller.getPlayScene().getHudLayer().showComboLabel(false);
        		isCombo = false;
        	}
        }
    }
    
    /**
     * Detaches this controller from the primitive's KILLED event; nothing else is done here.
     */
    public void primitiveDidDie(AREvent event)
    {
        ARGamePrimitive prim = (ARGamePrimitive) event.getCurrentTarget();
        if(prim != null)
        {
            prim.removeEventListener("KILLED", this, "primitiveDidDie");
        }
    }

    /**
     * Works on a copy of objectList, so the loop is unaffected if killing a primitive changes the
     * list. Bonuses are cancelled and the listener removed so that teardown kills neither score
     * nor reach primitiveDidDie.
     */
    public void releaseAllPrimitives()
    {
        ArrayList copyObjectList = new ArrayList(this.objectList);
        
        Iterator objectListIterator = copyObjectList.iterator();
        
        while(objectListIterator.hasNext())
        {
            ARGamePrimitive prim = (ARGamePrimitive) objectListIterator.next();

            prim.removeEventListener("KILLED", this, "primitiveDidDie");
            prim.setCancelBonus(true);
            prim.killPrimitiveAnimated(false);
        }
    }

    public void stop()
    {
        this.cancelWaves();
        disableTouch();
    }
    
    /**
     * Order matters: stopping first ends scheduling and touch input before primitives are killed;
     * tick receivers and cached skins are dropped last.
     */
    public void completeLevel()
    {
        this.stop();
        this.releaseAllPrimitives();
        this.gameTickReceivers.clear();
        this.skinCache.clear();
    }

    
    /**
     * Waves handling implementation
     */
    public boolean precacheSkins()
    {
        // Loads into skinCache every skin the waves will need: the skins of monster profiles and
        // the wave message icons. Returns false and stops at the first unknown monster name,
        // failed skin or wrongly typed entry.
        boolean status = true;
        
        Iterator waveIterator = this.getLevelSetup().getWaveDefinition().iterator();
        
        while(waveIterator.hasNext())
        {
            try 
            {
                ARGameWaveSetup wave = (ARGameWaveSetup) waveIterator.next();
                
                Iterator primitiveNameIterator = wave.getMonstersInWave().keySet().iterator(); 
                
                while(primitiveNameIterator.hasNext()) 
                {
                    String primitiveName = (String) primitiveNameIterator.next();
                
                    ARPrimitiveProfile profile = (ARPrimitiveProfile) this.levelPrimProfiles.get(primitiveName);
                    
                    if(profile == null)
                    {
                        profile = (ARPrimitiveProfile) this.globalPrimProfiles.get(primitiveName);
                    }
                    
                    if(profile != null)
                    {
                        Iterator skinNameIterator = profile.getSkins().iterator();
                        while(skinNameIterator.hasNext())
                        {
                            String skinName = (String) skinNameIterator.next();
                            ARObjectSkin skin = this.loadSkin(skinName);
                            if(skin == null)
                            {
                                status = false;
                                break;
                            }
                        }
                        
                        if(status == false)
                        {
                            break;
                        }
                    }
                    else
                    {
                        status = false;
                        break;
                    }
                }
                
                
                
                if(wave.getMessage() != null)
                {
                	if(wave.getMessage().getIconSkin() != null)
                	{
	                	ARObjectSkin skin = this.loadSkin(wave.getMessage().getIconSkin());
	                	if(skin == null)
	                	{
	                		status = false;
	                		break;
	                	}
                	}
                }
                
                if(status == false)
                {
                    break;
                }
            }
            catch(ClassCastException c) 
            {
                log.error("precacheSkins failed", c);
                status = false;
                break;
            }
        }
        return status;
    }
    
    public boolean initializeWaves()
    {
        this.wavePrimitivesArray = new ArrayList();
        return true;
    }
    
    /**
     * Shows the starting score, schedules onGameTick by name every AR_EN_GAME_TICK_INTERVAL and
     * starts wave 0. The controller subscribes itself afterwards, so each tick also runs its own
     * wave machine through gameTick.
     */
    public void startWaves()
    {
    	ARGameController controller = ARGameController.gameController();
    	ARGameHUDLayer hud = controller.getPlayScene().getHudLayer();
    
        hud.updateMonstersNum(this.getLevelStartScore() + this.getLevelScore());
        CCScheduler.sharedScheduler().schedule("onGameTick", this, AR_EN_GAME_TICK_INTERVAL, false);
        this.currentWaveNum = 0;
        this.startNextWave();
        
        
        this.subscribeObjectForTick(this);
        ARSimpleAudioEngine.sharedEngine().stopSound();
        ARSimpleAudioEngine.sharedEngine().playSound("resources/Music/game_action.mp3", true);
    }
    
    /**
     * Prepares wave currentWaveNum. Past the last wave, the state becomes FINISHED and a criteria
     * check is requested for the next tick. Otherwise the placements are reshuffled and stored
     * back in the setup, and the shake popup follows the wave's setting. The spawn list is then
     * built, bonuses and any message are shown, and the idle time chooses the first step.
     */
    public void startNextWave()
    {
    	ARGameController controller = ARGameController.gameController();
        this.waveState = AR_EN_WAVESTATE_CREATION;
        this.currentPlacementIdx = 0;
        this.waveTimer = 0.0;
        this.waveTimerTimeout = 0.0;
        
        if(this.currentWaveNum >= this.levelSetup.getWaveDefinition().size())
        {
            this.waveState = AR_EN_WAVESTATE_FINISHED;
            this.needToCheckCriteria = true;
        }
        else
        {
            this.currentWaveSetup = (ARGameWaveSetup) this.levelSetup.getWaveDefinition().get(this.currentWaveNum);
            
            // Shuffle path array for this wave
            this.currentWaveSetup.setPlacements(this.shuffleArray(this.currentWaveSetup.getPlacements()));
            
            // View shake allowed button if needed
            // If the wave switched from not allowed to allowed shaking then show popup
            if(this.currentWaveSetup.isShakeAllowed() != this.isShakeAllowed)
            {
            	this.isShakeAllowed = this.currentWaveSetup.isShakeAllowed();
            	
            	if(this.isShakeAllowed)
            	{
            		this.showShakeIconPopup();
            	}
            	else
            	{
            		this.hideShakeIconPopup();
            	}
            }
            
            this.waveCreatePrimitives();
            
            if(currentWaveSetup.getBonus() != null)
            {
	            //show all bonuses
            	Iterator<HashMap> bonusIterator = this.currentWaveSetup.getBonus().iterator(); 
                while(bonusIterator.hasNext())
                {
                	HashMap bonus = bonusIterator.next();
                	String name = (String) bonus.get("Name");
                	Integer count = (Integer) bonus.get("Count");
                    controller.getPlayScene().getHudLayer().updateConstruction(name, count);
                }
            }
            
            if(currentWaveSetup.getMessage() != null)
            {
                this.showMessage(currentWaveSetup.getMessage());
            }
            
            this.waveTimerTimeout = this.currentWaveSetup.getIddleTime();
            
            // With no idle time the first primitive spawns at once; otherwise gameTick moves from
            // IDLE to RELAX once the idle time has passed.
            if(this.waveTimerTimeout == 0.0)
            {
                this.waveState = AR_EN_WAVESTATE_RELAX;
                this.waveAddNextPrimitiveToGame();
            }
            else
            {
                this.waveState = AR_EN_WAVESTATE_IDLE;
            }
        }
    }
    
    /**
     * Expands the wave's name-to-count map into one profile entry per monster and shuffles it; for
     * example, {A:2, B:1} becomes some order of A, A, B. Names without a profile and counts of
     * zero or less are skipped.
     */
    public void waveCreatePrimitives()
    {
        this.wavePrimitivesArray.clear(); 
        Iterator<String> monstersIterator = this.currentWaveSetup.getMonstersInWave().keySet().iterator();
        
        while(monstersIterator.hasNext())
        {
            String primitiveName = monstersIterator.next();
            
            Integer primitiveCount = (Integer) this.currentWaveSetup.getMonstersInWave().get(primitiveName);
            
            if(primitiveCount > 0)
            {
                ARPrimitiveProfile primitiveProfile;
                
                if(this.levelPrimProfiles != null && (this.levelPrimProfiles.get(primitiveName) != null))
                {
                    primitiveProfile = (ARPrimitiveProfile) this.levelPrimProfiles.get(primitiveName);
                }
                else
                {
                    primitiveProfile = (ARPrimitiveProfile) this.globalPrimProfiles.get(primitiveName);
                }
                
                if(primitiveProfile != null)
                {
                    for(Integer i =0; i < primitiveCount; i++)
                    {
                        this.wavePrimitivesArray.add(primitiveProfile);
                    }
                }
            }
        }
        
        this.wavePrimitivesArray = new ArrayList(this.shuffleArray(this.wavePrimitivesArray));
    }
    
    
    /**
     * Spawns the last profile in the spawn list at the next placement that accepts it; does
     * nothing once the state is FINISHED.
     */
    public void waveAddNextPrimitiveToGame()
    {
        if(this.waveState != AR_EN_WAVESTATE_FINISHED)
        {
            // check if the wave primitives array contains anymore primitives
            ARPrimitiveProfile primitiveProfile = null;

            if(this.wavePrimitivesArray.size() > 0)
            {    
                primitiveProfile = (ARPrimitiveProfile) this.wavePrimitivesArray.get(this.wavePrimitivesArray.size() - 1);
            }
            
            if(primitiveProfile != null)
            {
                Types.ARPointInt pos = null;
                boolean positionFound = false;
                
                // Tries each placement once, starting at currentPlacementIdx and wrapping around;
                // with three placements and index 2, the order is 2, 0, 1. The index stays
                // advanced for the next call.
                for(Integer i = 0; i < this.currentWaveSetup.getPlacements().size(); i++)
                {
                    Integer placement = (Integer) this.currentWaveSetup.getPlacements().get(this.currentPlacementIdx);
                    
                    Types.ARPointInt tmpPos = this.cellWithIndex(placement);
                    
                    if(this.currentPlacementIdx < this.currentWaveSetup.getPlacements().size() - 1)
                    {
                        this.currentPlacementIdx++;
                    }
                    else
                    {
                        this.currentPlacementIdx = 0;
                    }
                
                    if(this.canPutProfile(primitiveProfile, tmpPos))
                    {
                        pos = tmpPos;
                        positionFound = true;
                        break;
                    }
                }
                
                // When nothing fits, the profile is kept and retried after a random 2 to 3
                // seconds. With an empty placement list this path is taken every time.
                if(positionFound == false)
                {
                    this.waveTimer = 0.0;
                    this.waveTimerTimeout = this.getRandomTimeout();
                    return;
                }
                
                ARGamePrimitive primitive = this.spawnPrimitiveAtPos(pos, primitiveProfile);
                
                // A null spawn leaves the profile and timers as they are, so the next tick tries
                // again.
                if(primitive != null)
                {
                    this.wavePrimitivesArray.remove(this.wavePrimitivesArray.size() - 1);
                    
                    this.waveTimer = 0.0;
                    this.waveTimerTimeout = this.currentWaveSetup.getRelaxTime();
                    
                    // A zero relax time spawns the next profile recursively within the same call,
                    // so a whole wave can appear in one tick.
                    if(this.waveTimerTimeout == 0.0)
                    {
                        this.waveAddNextPrimitiveToGame();
                    }
                }
                
            }
            else // seems we have run out of primitives. Start next wave now
            {
                // An empty spawn list ends the wave and starts the next one immediately; the only
                // pause between waves is the next wave's idle time.
                this.currentWaveNum++;
                this.startNextWave();
            }
        }
    }
    
    /**
     * Draw big warning
     */
    public void showWarning()
    {  
        String path = "resources/main_menu/hereTheyCome.png";
        ARPopupLayer popup = ARPopupLayer.initWithImagePath(path);
        
        ARGameController gameCtrl = ARGameController.gameController();
        
        gameCtrl.getPlayScene().getGameContainerLayer().addChild(popup);
        popup.start();
    }
    
    /**
     * Wave state machine
     */
    public void gameTick(double dt)
    {
        // Wave state machine driven by onGameTick. The shake timer re-shows the popup every
        // shakeIconTimeout seconds while shaking is allowed and the popup is hidden.
        this.shakeIconTimer += dt;
        
        if(this.shakeIconTimer > shakeIconTimeout)
        {
        	if(this.isShakeAllowed && this.shakeIconPopup == null)
        	{
        		this.showShakeIconPopup();
        	}
        	
        	this.shakeIconTimer = 0.0;
        }
        this.waveTimer += dt;
            
        // Moving from IDLE to RELAX does not reset waveTimer, so the already elapsed idle timeout
        // triggers the first RELAX spawn on the next tick. CREATION and FINISHED do nothing.
        if(this.waveTimer > this.waveTimerTimeout)
        {
            switch(this.waveState)
            {
                case AR_EN_WAVESTATE_IDLE:
                    this.waveState = AR_EN_WAVESTATE_RELAX;
                    if(this.currentWaveSetup.isShowWarning())
                    {
                      this.showWarning();
                    }
                    break;
                
                case AR_EN_WAVESTATE_RELAX:
                    this.waveAddNextPrimitiveToGame();
                default:
                    break;
            }
        }
    }
    
    /**
     * Also unschedules every selector of this target, which stops onGameTick.
     */
    public void cancelWaves()
    {
        this.waveState = AR_EN_WAVESTATE_FINISHED;
        
        CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
    }
    
    
    /**
     * Depth-first pause or resume of actions and schedules for node and all its descendants.
     */
    public void recursivelySetStatusForNode(CCNode node, boolean active)
    {
        if(active)
        {
            node.resumeSchedulerAndActions();
        }
        else
        {
            node.pauseSchedulerAndActions();
        }
        
        if(node.getChildren() != null)
        {
            Iterator<CCNode> childIterator = node.getChildren().iterator();
            
            while(childIterator.hasNext())
            {
                CCNode child = childIterator.next();
               
                this.recursivelySetStatusForNode(child, active);
            }
        }
    }
    
    /**
     * Pauses this controller's scheduled tick and every node under the game container; resumeLevel
     * undoes both.
     */
    public void suspendLevel()
    {
        CCScheduler.sharedScheduler().pause(this);
        ARGameController gameController = ARGameController.gameController();
        this.recursivelySetStatusForNode(gameController.getPlayScene().getGameContainerLayer(), false);
    }
    
    public void resumeLevel()
    {
        CCScheduler.sharedScheduler().resume(this);
        ARGameController gameController = ARGameController.gameController();
        this.recursivelySetStatusForNode(gameController.getPlayScene().getGameContainerLayer(), true);
    }
    
    /**
     * Callback named in showMessage's dialog: unblocks the UI, then resumes the level.
     */
    public void alertDialogTouched()
    {
        ARGameController.gameController().unblockUI();
        this.resumeLevel();
    }
    
    /**
     * Blocks the UI, suspends the level and shows a modal dialog with an animated icon; the level
     * resumes only through alertDialogTouched.
     */
    public void showMessage(ARMessageSetup message)
    {
        ARGameController.gameController().blockUI();
        
    	CCSprite icon = new CCSprite();

        ARObjectSkin skin = this.loadSkin(message.getIconSkin());
        if(skin != null)
        {
            ArrayList<ARObjectAnimation> skinStates = skin.getStatesDict().get(message.getIconState());

            if(skinStates != null)
            {
                ARObjectAnimation skinAnim = skinStates.get(0);
                // The skin's color filter is packed as 0xRRGGBB, so 0xFF8000 gives r 255, g 128, b
                // 0. The icon loops the first animation of the message's state.
                int r = ((skin.getColorFilter() >> 16) & 0xFF);
                int g = ((skin.getColorFilter() >> 8) & 0xFF);
                int b = (skin.getColorFilter() & 0xFF);
                icon.setColor(ccColor3B.ccc3(r, g, b));
                CCIntervalAction action = CCAnimate.action(skinAnim.getDuration(), skinAnim.getAnimation(), false);
                icon.runAction(CCRepeatForever.action(action));
            }
        }

        ARAlertDialog alertDialog = ARAlertDialog.dialogWithTitle(message.getTitle(), message.getText(), icon, this, "alertDialogTouched");
        this.suspendLevel();
        
        // The dialog is added two levels above the map layer with z 10000, so it draws over the
        // game.
        this.mapLayer.getParent().getParent().addChild(alertDialog, 10000);

    }
    
    private void showShakeIconPopup()
    {
    	// A non-null shakeIconPopup is the ready flag that onShakeEnded requires.
    	this.shakeIconPopup = ARShakeIconPopup.popup();
    	ARGameController gameCtrl = ARGameController.gameController();
        gameCtrl.getPlayScene().getGameContainerLayer().addChild(this.shakeIconPopup);
        this.shakeIconPopup.show();
    }
    
    /**
     * Resetting the timer gives a full shakeIconTimeout before gameTick shows the popup again.
     */
    private void hideShakeIconPopup()
    {
    	if(this.shakeIconPopup != null)
    	{
    		this.shakeIconPopup.hide();
    	}
    	this.shakeIconPopup = null;
    	this.shakeIconTimer = 0.0;
    }
    
    
    /**
     * Touches handling implementation
     */
    public void enableTouch()
    {
        // Registers a touch delegate at priority 0 and a notification observer that calls
        // onShakeEnded by name.
        CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
        
        ARNotificationCenter nc = ARNotificationCenter.getInstance();
        nc.addObserver(gNcShakeEndedEv, this, "onShakeEnded");
    }
    
    /**
     * removeObserver(this) drops every notification this controller registered.
     */
    public void disableTouch()
    {
        CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        
        ARNotificationCenter nc = ARNotificationCenter.getInstance();
        nc.removeObserver(this);
        
        if(this.activeToucheDict != null)
        {
        	this.activeToucheDict.clear();
        }
    }
    
    /**
     * Records the start position, in map layer space, and the time for each pointer id not yet
     * tracked; pointers already down keep their data. Returns false every time.
     */
    public boolean ccTouchesBegan(MotionEvent event)
    {
    	// Save moment starts
    	if(this.activeToucheDict == null)
    	{
    		this.activeToucheDict = new HashMap<Integer, ARTouchData>();
    	}
    	
    	for(int i = 0; i < event.getPointerCount(); i++)
        {
        	if(this.activeToucheDict.get(event.getPointerId(i)) == null)
        	{
		        ARTouchData data = new ARTouchData();
		        CGPoint pos = this.getMapLayer().convertTouchToNodeSpaceAR(event.getX(i), event.getY(i));
		        data.startTouchPosition = pos;
		        data.prevTouchPosition = pos;
	            data.prevTouchTimeStamp = Types.timeInterval();
	            
	            this.activeToucheDict.put(event.getPointerId(i), data);
        	}
        }
        
        return false;
    }
    
    public boolean ccTouchesMoved(MotionEvent event)
    {
    	for(int i = 0; i < event.getPointerCount(); i++)
        {
        	ARTouchData data = this.activeToucheDict.get(event.getPointerId(i));
        	
        	if(data != null)
        	{
        		this.processTouchMoved(event.getX(i), event.getY(i), data);
        	}
        } 

        return false;
    }

    /**
     * Finishes and forgets each pointer in the event that has data; pointers without data are
     * simply removed.
     */
    public boolean ccTouchesEnded(MotionEvent event)
    {
    	for(int i = 0; i < event.getPointerCount(); i++)
        {
        	Integer key = event.getPointerId(i);
            
        	ARTouchData data = this.activeToucheDict.get(key);
        	
        	if(data != null)
        	{
        		this.processTouchEnded(event.getX(i), event.getY(i), data);
        	}
        	this.activeToucheDict.remove(key);
            
        }
        
        return false;
    }

    /**
     * Cancellation is treated as a normal release, so a cancelled swipe can still throw or tap.
     */
    public boolean ccTouchesCancelled(MotionEvent event)
    {
        return this.ccTouchesEnded(event);
    } 

    // Private fields for all touch processing functions. Used to track moves
    private class ARTouchData
    {
        /**
         * startTouchPosition is the swipe origin, which processTouchMoved may move forward;
         * prevTouchPosition and its time stamp are the last point that passed the 20-unit step.
         */
        CGPoint startTouchPosition;
        CGPoint prevTouchPosition;
        double  prevTouchTimeStamp;
    }
    
    
    /**
     * Keeps the swipe start recent: after a pause of more than 0.5 s, the start moves to the last
     * recorded point. The recorded point advances only after a Manhattan move of more than 20; for
     * example, 12 + 9 = 21 advances it and 10 + 10 = 20 does not.
     */
    private void processTouchMoved(float x, float y, ARTouchData data)
    { 
        double ts = Types.timeInterval();

        // If user delayed the touch, shift the start point to handle case when moves are too slow
        if((ts - data.prevTouchTimeStamp) > 0.5 && CGPoint.equalToPoint(data.startTouchPosition, data.prevTouchPosition) == false)
        {
            data.startTouchPosition = data.prevTouchPosition;
            data.prevTouchTimeStamp = Types.timeInterval();
        }

        // Otherwise check if the distance change is long enough (20pix)
        CGPoint pos = this.mapLayer.convertTouchToNodeSpaceAR(x, y);
        float dx = Math.abs(data.prevTouchPosition.x - pos.x);
        float dy = Math.abs(data.prevTouchPosition.y - pos.y);

        if((dx + dy) > 20)
        {
            data.prevTouchPosition = pos;
            data.prevTouchTimeStamp = Types.timeInterval();
        }
    }

    /**
     * A release more than 50 from the start is a throw: a Throw primitive under the start point
     * gets the full displacement and strength 25. Otherwise it is a tap, which highlights a Touch
     * primitive and hits it with a 10-damage Finger weapon. For example, a drag of 30 by 40
     * measures exactly 50 and counts as a tap.
     */
    public void processTouchEnded(float x, float y, ARTouchData data)
    {
        CGPoint pos = this.mapLayer.convertTouchToNodeSpaceAR(x, y);
    
        float dx = pos.x - data.startTouchPosition.x;
        float dy = pos.y - data.startTouchPosition.y;
        
        if((float) Math.sqrt(dx * dx + dy * dy) > 50)
        {
            Set primTags = new HashSet();
            primTags.add("Throw");
            ARGamePrimitive prim = this.primitiveAtLayerPoint(data.startTouchPosition, primTags);
        
            if(prim != null)
            {
                prim.handleThrowWithDx(dx, dy, 25);
                ARSimpleAudioEngine.sharedEngine().playEffect("resources/SoundFX/gummy_push.wav");
            }
        }
        else 
        {
            Set primTags = new HashSet();
            primTags.add("Touch");
            ARGamePrimitive prim = this.primitiveAtLayerPoint(data.startTouchPosition, primTags);
            
            if(prim != null)
            {
                prim.highlight();
                
                ARWeaponProfile weapon = new ARWeaponProfile();
                weapon.setName("Finger");
                weapon.setDamage(10);
                prim.handleAttackByWeapon(weapon, null);
            }
        }
    }
    
    /**
     * Acts only when shaking is allowed and the shake popup is showing, and hides the popup
     * afterwards.
     */
    public void onShakeEnded()
    {
    	if(!isShakeAllowed)
    	{
    		return;
    	}
    	
    	if(this.shakeIconPopup != null)
    	{
	    	// Builds a 14x14 rect around the map centre; with mapWidth 30 the centre x is 16 and
	    	// the rect spans x 9 to 22.
	    	Types.ARPointInt mapCenter = new Types.ARPointInt(this.mapWidth / 2 + 1 ,this.mapHeight/2 + 1);
	    	
	    	Types.ARPointInt origin = new Types.ARPointInt(mapCenter.x, mapCenter.y);
	
	    	origin.x -= 7;
	    	origin.y -= 7;
	    	
	    	Types.ARSizeInt size = new Types.ARSizeInt(14, 14);
	    	Types.ARRectInt centerRect = new Types.ARRectInt(origin, size);        
	        
	    	ARGameController gameController = ARGameController.gameController();
	    	
	    	final int numShakes = 9;
	    	
	    	// The offsets shrink toward zero and end at (0,0), so the map returns to its original
	    	// position; each of the nine moves lasts AR_SHAKE_TIME / 9 seconds.
	    	CGPoint shakeOffsets [] = {
	        	    CGPoint.make(-10, -10),
	        	    CGPoint.make(8.75f, 0),
	        	    CGPoint.make(-7.5f, 0),
	        	    CGPoint.make(6.25f, 6.25f),
	        	    CGPoint.make(-5, -5),
	        	    CGPoint.make(0, 3.75f),
	        	    CGPoint.make(0, -2.5f),
	        	    CGPoint.make(1.25f, -1.25f),
	        	    CGPoint.make(0, 0)
	    	};
	    	
	    	CGPoint oldPos = gameController.getPlayScene().getTiledMap().getPosition();	    	
	    	float duration = AR_SHAKE_TIME / (float)numShakes; 
	    	CCFiniteTimeAction lastAction = null; 
	    	
	    	for(int i = 0; i < numShakes; i++)
	    	{
	    		CGPoint pos = CGPoint.make(oldPos.x, oldPos.y);
	    		pos.x += shakeOffsets[i].x;
	    		pos.y += shakeOffsets[i].y;
	    		
	    		CCMoveTo move = CCMoveTo.action(duration, pos);
	    		
	    		if(lastAction != null)
	    		{
	    			// Each move is appended by nesting the sequence built so far with it, giving
	    			// one action that plays all nine moves in order.
	    			lastAction = CCSequence.actionOne(lastAction,  move);  
	    		}
	    		else
	    		{
	    			lastAction = move;  
	    		}
	    	}
	    	gameController.getPlayScene().getTiledMap().runAction(lastAction);

	    	
	    	Set primTags = new HashSet();
	    	primTags.add("Throw");
	    	ArrayList primList = this.primitiveListWithTags(primTags, centerRect);
	    	if(primList != null)
	    	{
                Iterator<ARGamePrimitive> primListIterator = primList.iterator(); 
	    		while(primListIterator.hasNext())
	    		{
	    			ARGamePrimitive prim = primListIterator.next();
	    			// Pushes each throwable primitive away from the centre. The +0.5 keeps dx and
	    			// dy away from zero, so dividing by their magnitude gives a sign times a
	    			// random factor from 1 to 2.5; the result is then scaled by half a tile.
	    			float dx = prim.getMapPosition().x + 0.5f - mapCenter.x;
	    			dx = dx * (1 + Types.random() * 1.5f / Types.RAND_MAX) / Math.abs(dx);
	    			
	    			
	    			float dy = prim.getMapPosition().y + 0.5f - mapCenter.y;
	    			dy = dy * (1 + Types.random() * 1.5f / Types.RAND_MAX) / Math.abs(dy);

	    			CGSize ts = this.mapLayer.getTileSize();
	    			
	    			dx = dx * (ts.width / 2);
	    			dy = dy * (ts.height / 2);
	    			
	    			prim.handleThrowWithDx(dx, dy, 10000);
	    		}
	    	}
	    	
	    	this.hideShakeIconPopup();
	    	
    	}
    }
    
    
    public void dumpZOrder()
    {
    }
    
    public void dumpPath()
    {
    }
    
    public void dumpElementLayout()
    {
    }

}
