/*
 * Holds a weapon's name, damage, pause between shots and range, and builds one from a key-value
 * dictionary. initWithDictionary returns null unless Damage, RelaxTime and Range are all present
 * as numbers.
 */
package com.evvezo.notg;

import java.util.HashMap;

public class ARWeaponProfile {
    private ArLogging log = new ArLogging();
    
    // Name
    private String name;
    // Damage;
    private float damage;
    // Relax time between two shots
    // kinda of reload time
    private float relaxTime;
    // weapon usage range
    private Integer range;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public float getDamage() {
        return damage;
    }
    
    public void setDamage(float damage) {
        this.damage = damage;
    }
    
    public float getRelaxTime() {
        return relaxTime;
    }
    
    public void setRelaxTime(float relaxTime) {
        this.relaxTime = relaxTime;
    }
    
    public Integer getRange() {
        return range;
    }
    
    public void setRange(Integer range) {
        this.range = range;
    }

    
    /**
     * Name may be missing and stays null, but a missing numeric key leaves status false and yields
     * null. A value of the wrong type, such as a string under Damage, throws ClassCastException,
     * which is logged with an empty message and also yields null. A null dict returns null at
     * once.
     */
    public static ARWeaponProfile initWithDictionary(HashMap dict) {
        final ARWeaponProfile profile = new ARWeaponProfile(dict);
        Number tempNumber;
        boolean status;
        
        status = false;
        if (dict != null) {
            try {
                profile.setName((String)dict.get("Name"));
                
                tempNumber = (Number)dict.get("Damage");
                if (tempNumber != null) {
                    profile.setDamage(tempNumber.floatValue());
                    
                    tempNumber = (Number)dict.get("RelaxTime");
                    if (tempNumber != null) {
                        profile.setRelaxTime(tempNumber.floatValue());
                        
                        tempNumber = (Number)dict.get("Range");
                        if (tempNumber != null) {
                            // intValue truncates, so a Range of 3.9 is stored as 3.
                            profile.setRange(tempNumber.intValue());

                            status = true;
                        }
                    }
                }
            }
            catch(ClassCastException e) {
                profile.log.warn("", e);
                status = false;
            }
        }
        
        if (!status)
            return null;
        
        return profile;
    }
    
    public ARWeaponProfile() {
    }
    
    /**
     * Ignores its argument; the dictionary is read by initWithDictionary.
     */
    private ARWeaponProfile(HashMap dict) {
    }
}
