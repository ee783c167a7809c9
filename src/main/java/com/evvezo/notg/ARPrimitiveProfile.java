/*
 * Builds game-object profiles from plist dictionaries and holds them as plain data.
 * profilesFromFile parses a plist with PlistParser, passes each top-level value to
 * initWithDictionary, and collects the accepted profiles in a map keyed by each profile's Name;
 * defaultProfiles is that call on a fixed path. initWithDictionary first reads Name, HitPoints,
 * SizeX, SizeY, Speed and Tags, which must all be present. It then reads the optional
 * AcceptWeapons, Weapons and FriendsTags, a Skins list that must be present, and the optional
 * Objectives, SoundFX, Drop and Bonus. Weapon, objective and bonus entries go to their own profile
 * parsers, and a rejected dictionary yields null. Callers read a finished profile through its
 * getters, and hasTag tests membership in its tag set.
 */
package com.evvezo.notg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.cocos2d.utils.PlistParser;

/**
 * Instances are created only through initWithDictionary, because the constructor is private. The
 * getters return the stored collections themselves, so changes a caller makes to them change the
 * profile. The setters can replace any field afterwards.
 */
public class ARPrimitiveProfile 
{
    private String name;
    
    /**
     * Holds the tag names from the required Tags list. Because it is a set, a name repeated in the
     * list is kept once. hasTag reads it.
     */
    private Set tags;
    
    /**
     * Stays null when the dictionary has no FriendsTags key.
     */
    private Set friendsTags;
    
    /**
     * Holds the names from AcceptWeapons. It is null when that key is absent and an empty set when
     * the list is empty.
     */
    private Set acceptWeapons;
    
    /**
     * Maps each weapon's name to its profile, in the order of the Weapons list. A repeated name
     * replaces the earlier profile but keeps the first entry's position. The map is null when
     * Weapons is absent.
     */
    private LinkedHashMap<String, ARWeaponProfile> weapons;
    
    /**
     * Holds the Skins list object taken from the dictionary, once every entry has been checked to
     * be a String.
     */
    private ArrayList skins;
    
    /**
     * Width and height, taken from the Integer SizeX and SizeY keys.
     */
    private Types.ARSizeInt size;
    
    /**
     * Read as an Integer and widened to float. A HitPoints value of any other type fails the cast
     * and the profile is rejected.
     */
    private float hitPoints;
    
    /**
     * Read as a Double and narrowed to float. A Speed stored as an Integer fails the Double cast
     * and the profile is rejected.
     */
    private float speed;
    
    /**
     * Holds ARBonusProfile objects built from the Bonus list; null when Bonus is absent.
     */
    private ArrayList bonuses;
    
    /**
     * Holds one parsed objective per Objectives entry, in list order; null when Objectives is
     * absent.
     */
    private ArrayList<ARObjectiveProfile> objectives;
    
    /**
     * Holds the Drop list of dictionaries as given, once each entry has been checked for an
     * Integer Probability.
     */
    private ArrayList drops;
    
    /**
     * initWithDictionary always sets this to a LinkedHashMap, which is empty when SoundFX is
     * absent. It maps each SoundFX key to an ARSoundFX.
     */
    private HashMap soundFX;
    
    /**
     * Receives a warning for each ClassCastException caught while parsing.
     */
    ArLogging log = new ArLogging();
    
    /**
     * initWithDictionary never fills this field; only setProtection assigns it.
     */
    private HashMap protection;

    public ArrayList getBonuses() {
        return bonuses;
    }

    public void setBonuses(ArrayList bonuses) {
        this.bonuses = bonuses;
    }

    public ArrayList getDrops() {
        return drops;
    }

    public void setDrops(ArrayList drops) {
        this.drops = drops;
    }

    public HashMap getProtection() {
        return protection;
    }

    public void setProtection(HashMap protection) {
        this.protection = protection;
    }
    
    private ARPrimitiveProfile() 
    {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set getTags() {
        return tags;
    }

    public void setTags(Set tags) {
        this.tags = tags;
    }

    public Set getFriendsTags() {
        return friendsTags;
    }

    public void setFriendsTags(Set friendsTags) {
        this.friendsTags = friendsTags;
    }

    public Set getAcceptWeapons() {
        return acceptWeapons;
    }

    public void setAcceptWeapons(Set acceptWeapons) {
        this.acceptWeapons = acceptWeapons;
    }

    public LinkedHashMap<String, ARWeaponProfile> getWeapons() {
        return weapons;
    }

    public void setWeapons(LinkedHashMap<String, ARWeaponProfile> weapons) {
        this.weapons = weapons;
    }

    public ArrayList getSkins() {
        return skins;
    }

    public void setSkins(ArrayList skins) {
        this.skins = skins;
    }

    public Types.ARSizeInt getSize() {
        return size;
    }

    public void setSize(Types.ARSizeInt size) {
        this.size = size;
    }

    public float getHitPoints() {
        return hitPoints;
    }

    public void setHitPoints(float hitPoints) {
        this.hitPoints = hitPoints;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public ArrayList<ARObjectiveProfile> getObjectives() {
        return objectives;
    }

    public void setObjectives(ArrayList<ARObjectiveProfile> objectives) {
        this.objectives = objectives;
    }
    
    /**
     * The field is a raw HashMap, and this getter returns it typed without a check. Its values are
     * ARSoundFX objects when it was filled by initWithDictionary.
     */
    public HashMap<String, ARSoundFX> getSoundFX() {
        return soundFX;
    }

    public void setSoundFX(HashMap<String, ARSoundFX> soundFX) {
        this.soundFX = soundFX;
    }
    
    
    
    /**
     * Returns whatever initWithDictionary returns, including null.
     */
    static public ARPrimitiveProfile profileWithDictionary(HashMap dict) 
    {
        // just for sugar
        return initWithDictionary(dict);
    }

    /**
     * Nested ifs make each required key gate the next, and status tracks success. Each section
     * sets status true, its loop clears it on a bad entry, and it is reset to false before the
     * next section, so a passing section cannot hide a later failure. The final value is decided
     * by the Bonus section; if an earlier required key is missing, that section is never reached
     * and the method returns null. Only ClassCastException is caught here; any other exception
     * reaches the caller.
     */
    static private ARPrimitiveProfile initWithDictionary(HashMap dict)
    {
        ARPrimitiveProfile primitiveProfile = new ARPrimitiveProfile();
        
        // status starts false, so a null dict or a missing required key ends in a null return.
        boolean status = false;
        
        if( dict != null )
        {
            // This try covers every unchecked cast below. A value of the wrong type, such as Tags
            // given as a dictionary, lands in the final catch and the profile is rejected.
            try {
                String nameValue = (String)dict.get("Name");
                if(nameValue != null) 
                {   
                    primitiveProfile.setName( nameValue );

                    Integer hitPointsValue = (Integer)dict.get("HitPoints");
                    if( hitPointsValue != null )
                    {
                        primitiveProfile.hitPoints = hitPointsValue;

                        Integer sizeXValue = (Integer)dict.get("SizeX");
                        if( sizeXValue != null )
                        {
                            Integer width = sizeXValue;

                            Integer sizeYValue = (Integer)dict.get("SizeY");
                            if( sizeYValue != null )
                            {
                                Integer height = sizeYValue;

                                primitiveProfile.setSize( new Types.ARSizeInt(width, height) );

                                Double speedValue = (Double)dict.get("Speed");
                                if( speedValue != null )
                                {
                                    primitiveProfile.setSpeed(speedValue.floatValue());

                                    // Tags is required. Without it, status stays false and nothing
                                    // further is read.
                                    ArrayList tagsList = (ArrayList)dict.get("Tags");
                                    if( tagsList != null )
                                    {
                                        status = true;

                                        // Each cast only checks that the entry is a String. The
                                        // value is not kept, because the whole list is copied into
                                        // a set afterwards.
                                        for( Iterator i = tagsList.iterator(); i.hasNext(); ) 
                                        {
                                            try {
                                                String tagValue = (String)i.next();
                                            }
                                            catch( ClassCastException ex ) {
                                                primitiveProfile.log.warn( "", ex );

                                                status = false;

                                                break;
                                            }
                                        }

                                        if( status == true )
                                        {
                                            // For example, Tags [enemy, air, enemy] gives the set
                                            // {enemy, air}.
                                            primitiveProfile.setTags(new HashSet(tagsList));

                                            // Cleared so the optional sections start from false;
                                            // AcceptWeapons, Weapons and FriendsTags may each be
                                            // absent without changing the result.
                                            status = false;

                                            // Optional. A non-String entry returns null at once
                                            // rather than passing through status.
                                            ArrayList acceptWeaponsList = (ArrayList)dict.get("AcceptWeapons");
                                            if( acceptWeaponsList != null )
                                            {
                                                status = true;

                                                // Every entry must be a weapon name; an empty list
                                                // passes and gives an empty set.
                                                for( Iterator arrIterator = acceptWeaponsList.iterator(); arrIterator.hasNext(); )
                                                {
                                                    Object weaponName = arrIterator.next();

                                                    boolean weaponNameOK = (weaponName instanceof String);

                                                    if( !weaponNameOK )
                                                    {
                                                        return null;
                                                    }
                                                }

                                                primitiveProfile.acceptWeapons = new HashSet(acceptWeaponsList);

                                                status = false;
                                            }

                                            // Optional. The map is created before the loop, so an
                                            // empty Weapons list gives an empty map rather than
                                            // null.
                                            ArrayList weaponDicts = (ArrayList)dict.get("Weapons");
                                            if( weaponDicts != null )
                                            {
                                                primitiveProfile.setWeapons(new LinkedHashMap<String,ARWeaponProfile>());

                                                status = true;

                                                for (Iterator i = weaponDicts.iterator(); i.hasNext();) 
                                                {
                                                    HashMap weaponDict;

                                                    try
                                                    {
                                                        weaponDict = (HashMap)i.next();
                                                    }   
                                                    catch( ClassCastException ex ) 
                                                    {
                                                        primitiveProfile.log.warn( "", ex );

                                                        status = false;

                                                        break;
                                                    }

                                                    // If the weapon parser rejects any entry, the whole
                                                    // primitive profile is rejected.
                                                    ARWeaponProfile weaponProfile = ARWeaponProfile.initWithDictionary( weaponDict );

                                                    if( weaponProfile == null )
                                                    {
                                                        status = false;

                                                        break;
                                                    }

                                                    // Entries are keyed by the name the weapon parser
                                                    // produced. For example, two entries both named Gun
                                                    // leave only the second profile, in the first
                                                    // entry's slot.
                                                    primitiveProfile.getWeapons().put( weaponProfile.getName(), weaponProfile );
                                                }

                                                if( status == false )
                                                {
                                                    return null;
                                                }

                                                // to continue
                                                status = false;
                                            }

                                            // Optional, with the same per-entry String check as
                                            // Tags. A bad entry returns null.
                                            ArrayList friendsTagsList = (ArrayList)dict.get("FriendsTags");
                                            if( friendsTagsList != null )
                                            {
                                                status = true;

                                                for (Iterator i = friendsTagsList.iterator(); i.hasNext();) 
                                                {
                                                    try
                                                    {
                                                        String tagValue = (String)i.next();
                                                    }   
                                                    catch( ClassCastException ex ) 
                                                    {
                                                        primitiveProfile.log.warn( "", ex );

                                                        status = false;

                                                        break;
                                                    }
                                                }

                                                if( status == false )
                                                {
                                                    return null;
                                                }

                                                primitiveProfile.setFriendsTags( new HashSet(friendsTagsList) );

                                                status = false;
                                            }

                                            // Skins is effectively required. If it is absent or
                                            // holds a non-String, status stays false, every later
                                            // section is skipped and the method returns null.
                                            ArrayList skinsList = (ArrayList)dict.get("Skins");
                                            if( skinsList != null )
                                            {
                                                status = true;

                                                for (Iterator i = skinsList.iterator(); i.hasNext();) 
                                                {
                                                    try
                                                    {
                                                        String skinValue = (String)i.next();
                                                    }   
                                                    catch( ClassCastException ex ) 
                                                    {
                                                        primitiveProfile.log.warn( "", ex );

                                                        status = false;

                                                        break;
                                                    }
                                                }

                                                if( status == true )
                                                {
                                                    // Stores the dictionary's own list, not a copy.
                                                    primitiveProfile.setSkins( skinsList );

                                                    status = false;


                                                    // Optional. Each entry must be a dictionary with an
                                                    // ObjectiveName; an empty list gives an empty
                                                    // objectives list.
                                                    ArrayList objectivesList = (ArrayList)dict.get("Objectives");
                                                    if( objectivesList != null )
                                                    {
                                                        primitiveProfile.setObjectives(new ArrayList<ARObjectiveProfile>());

                                                        status = true;

                                                        for (Iterator i = objectivesList.iterator(); i.hasNext();) 
                                                        {
                                                            HashMap objectiveDict;
                                                            String objectiveName;

                                                            try
                                                            {
                                                                objectiveDict = (HashMap)i.next();

                                                                // A non-dictionary entry or a non-String
                                                                // ObjectiveName throws here and is caught just
                                                                // below, which leaves the loop with status false.
                                                                objectiveName = (String)objectiveDict.get("ObjectiveName");
                                                            }   
                                                            catch( ClassCastException ex ) 
                                                            {
                                                                primitiveProfile.log.warn( "", ex );

                                                                status = false;

                                                                break;
                                                            }

                                                            if( objectiveName == null )
                                                            {
                                                                status = false;

                                                                break;
                                                            }

                                                            // Only these five ObjectiveName values are
                                                            // recognised. Any other name leaves objectiveProfile
                                                            // null and rejects the profile.
                                                            ARObjectiveProfile objectiveProfile = null;

                                                            // SeekNDestroy is built through
                                                            // profileWithDictionary and FlyAndExplode through
                                                            // the ARBulletProfile constructor, which cannot
                                                            // yield null. The other three names use their
                                                            // initWithDictionary.
                                                            if( objectiveName.equals("SeekNDestroy") )
                                                            {
                                                                objectiveProfile = ARSeekNDestroyProfile.profileWithDictionary(objectiveDict);
                                                            }
                                                            else
                                                            {
                                                                if( objectiveName.equals("Ambush") )
                                                                {
                                                                    objectiveProfile = ARAmbushProfile.initWithDictionary(objectiveDict);
                                                                }
                                                                else
                                                                {
                                                                    if( objectiveName.equals("Action") )
                                                                    {
                                                                        objectiveProfile = ARActionProfile.initWithDictionary(objectiveDict);
                                                                    }
                                                                    else
                                                                    {
                                                                        if( objectiveName.equals("FallAndExplode") )
                                                                        {
                                                                            objectiveProfile = ARBombProfile.initWithDictionary(objectiveDict);
                                                                        }
                                                                        else if( objectiveName.equals("FlyAndExplode") )
                                                                        {
                                                                            objectiveProfile = new ARBulletProfile(objectiveDict);
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            if( objectiveProfile == null )
                                                            {
                                                                status = false;

                                                                break;
                                                            }

                                                            primitiveProfile.getObjectives().add(objectiveProfile);
                                                        }

                                                        if( status == false )
                                                        {
                                                            return null;
                                                        }

                                                        // to continue
                                                        status = false;
                                                    }

                                                    // Created before SoundFX is read, so every returned
                                                    // profile has a non-null sound map, possibly empty.
                                                    primitiveProfile.soundFX = new LinkedHashMap<>();
                                                    
                                                    HashMap soundDict = (HashMap)dict.get("SoundFX");
                                                    if( soundDict != null )
                                                    {
                                                        status = true;
                                                        
                                                        // The keys are copied into a list so they can be
                                                        // walked by index. Their order is the HashMap's
                                                        // iteration order, and the LinkedHashMap keeps that
                                                        // order.
                                                        ArrayList keys = new ArrayList(soundDict.keySet());
                                                        String key;
                                                        for( int i = 0; i < keys.size(); ++i )
                                                        {
                                                            key = (String)keys.get(i);
                                                            
                                                            // A value that is not a dictionary throws to the
                                                            // outer catch. A null value leaves the loop with
                                                            // status false, and the method returns null.
                                                            HashMap stateDict = (HashMap)soundDict.get( key );
                                                            if( stateDict == null )
                                                            {
                                                                status = false;
                                                                
                                                                break;
                                                            }
                                                            
                                                            String file = (String)stateDict.get("Sound");
                                                            if( file == null )
                                                            {
                                                                status = false;

                                                                break;
                                                            }
                                                            
                                                            ARSoundFX soundEffect = new ARSoundFX();
                                                            
                                                            soundEffect.setFile( file );
                                                                            
                                                            // IdleInterval is optional and must be an Integer.
                                                            // It is widened to float, so 5 becomes 5.0.
                                                            Integer idleIntervalValue = (Integer)stateDict.get("IdleInterval");
                                                            if( idleIntervalValue != null )
                                                            {
                                                                soundEffect.setIndleInterval( idleIntervalValue.floatValue() );
                                                            }
                                                            
                                                            primitiveProfile.soundFX.put( key, soundEffect );
                                                        }
                                                        
                                                        if( status == false )
                                                        {
                                                            return null;
                                                        }

                                                        // to continue
                                                        status = false;
                                                    }

                                                    // Optional. The casts here have no local catch, so a
                                                    // non-dictionary entry goes to the outer catch and
                                                    // yields null. A null entry throws
                                                    // NullPointerException, which is not caught.
                                                    ArrayList dropList = (ArrayList)dict.get("Drop");
                                                    if( dropList != null )
                                                    {
                                                        status = true;

                                                        // drop entries are only type-checked, and each
                                                        // needs a Probability
                                                        for (Iterator i = dropList.iterator(); i.hasNext();) 
                                                        {
                                                            HashMap dropDict = (HashMap)i.next();

                                                            String dropName = (String)dropDict.get("Name");

                                                            Integer probability = (Integer)dropDict.get("Probability");
                                                            if( probability == null )
                                                            {
                                                                return null;
                                                            }
                                                        }

                                                        // status is still true at this point, because every
                                                        // failure in the loop returns directly.
                                                        if( status == true )
                                                        {
                                                            // to continue
                                                            status = false;

                                                            // Stores the dictionary's own list.
                                                            primitiveProfile.setDrops(dropList);
                                                        }
                                                    }

                                                    // The Bonus section sets the final status. If Bonus
                                                    // is absent, status becomes true. If it is present,
                                                    // status is true only when every entry parses
                                                    // through ARBonusProfile.profileWithDict; the first
                                                    // null leaves it false and the method returns null.
                                                    ArrayList bonusList = (ArrayList)dict.get("Bonus");
                                                    if( bonusList != null )
                                                    {
                                                        status = true;
                                                        
                                                        // Created before the loop, so an empty Bonus list
                                                        // gives an empty bonuses list.
                                                        primitiveProfile.setBonuses( new ArrayList() );

                                                        for (Iterator i = bonusList.iterator(); i.hasNext();) 
                                                        {
                                                            HashMap bonusDict = (HashMap)i.next();
                                                            
                                                            ARBonusProfile bonus = ARBonusProfile.profileWithDict(bonusDict);
                                                            if( bonus == null )
                                                            {
                                                                status = false;
                                                                
                                                                break;
                                                            }
                                                            
                                                            primitiveProfile.getBonuses().add(bonus);
                                                        }

                                                        if( status == true )
                                                        {
                                                            status = true;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // When Bonus is absent, this is the only line that
                                                        // marks a fully read dictionary as accepted.
                                                        status = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch( ClassCastException ex ) {
                // Any wrong-typed value anywhere above ends here. The profile is dropped and null
                // is returned.
                primitiveProfile.log.warn( "", ex );

                status = false;
            }
        }
        
        return !status ? null : primitiveProfile;
    }    
    
    /**
     * Builds one profile per top-level plist value. Profiles are keyed by their Name, not by the
     * plist key, so two values with the same Name leave only the one read later. A parse exception
     * prints a message and returns null. After the first profile is accepted, result refers to the
     * live map, so a later bad value returns the profiles read before it. Which profiles those are
     * depends on the HashMap's value order. A bad first value, or a plist with no values, returns
     * null.
     */
    static public HashMap profilesFromFile(String filePath)
    {
        HashMap result = null;

        HashMap<String, Object> plist;
        
        try {
            plist = PlistParser.parse(filePath);
        } catch (Exception ex) {
            System.out.println("Can't parse " + filePath);
            ex.printStackTrace();
            return null;
        }
        
        if( plist != null )
        {
            boolean status = true;

            HashMap mutableDict = new HashMap();

            HashMap dict;
            
            for (Iterator i = plist.values().iterator(); i.hasNext();) 
            {
                try
                {
                    // A top-level value that is not a dictionary stops the whole load here.
                    dict = (HashMap)i.next();
                }
                catch(ClassCastException ccEx) 
                {
                    System.out.println("Exception occured: "+ccEx);

                    return result;
                }
                
                // A rejected profile also stops the load, returning the map built so far or null.
                ARPrimitiveProfile profile = initWithDictionary(dict);
                if( profile == null )
                {
                    return result;
                }

                mutableDict.put(profile.name, profile);

                if( status == true )
                {
                    result = mutableDict;
                }
            }

            return result;
        }
        
        return result;
    }

    /**
     * Loads the fixed defaults plist. The result follows profilesFromFile, including its null and
     * partial-map cases.
     */
    static public HashMap defaultProfiles() 
    {
        String filePath = "resources/GameDefaults/DefaultPrim.plist";
        
        return profilesFromFile(filePath);
    }
    
    /**
     * Matches the exact string through HashSet.contains. Every profile returned by
     * initWithDictionary has tags set, but this throws NullPointerException if a caller has set
     * tags to null.
     */
    public boolean hasTag( String tagName )
    {
        return tags.contains(tagName);
    }
    
    
}
