package com.evvezo.notg;

/**
 * Plain holder for one sound effect: the file to play and the pause kept after it ends.
 */
public class ARSoundFX {
    // sound file name
    private String file;
    // sound file indle interval between sound complete and sound played
    private float indleInterval;
    
    public String getFile() {
        return file;
    }
    public void setFile(String file) {
        this.file = file;
    }
    public float getIndleInterval() {
        return indleInterval;
    }
    public void setIndleInterval(float indleInterval) {
        this.indleInterval = indleInterval;
    }
}
