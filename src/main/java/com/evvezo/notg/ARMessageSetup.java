/*
 * Holds a message's title, text, icon skin and optional icon state, filled from a dictionary by
 * initWithDictionary. Keys are read in a chain: text only if a title is present, the icon skin
 * only if text is present, and the icon state only if the skin is present.
 */
package com.evvezo.notg;

import java.util.HashMap;

public class ARMessageSetup {

	private ArLogging log = new ArLogging();
	private ARMessageSetup() { }
	
	private String title;
	private String text;
	private String iconSkin;
	private String iconState;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getIconSkin() {
		return iconSkin;
	}
	public void setIconSkin(String iconSkin) {
		this.iconSkin = iconSkin;
	}
	public String getIconState() {
		return iconState;
	}
	public void setIconState(String iconState) {
		this.iconState = iconState;
	}

	/**
	 * Returns an object even for a null dictionary or missing keys; fields that are not reached
	 * stay null.
	 */
	static public ARMessageSetup initWithDictionary (HashMap dict) {
		ARMessageSetup messageSetup = new ARMessageSetup();
		try {
			if (dict != null) {
				//title
				String titleValue = (String) dict.get("Title");
				if (titleValue != null) {
					messageSetup.setTitle(titleValue);
					//text
					String textValue = (String) dict.get("Text");
					if (textValue != null) {
						messageSetup.setText(textValue);
						//iconSkin
						String iconSkinValue = (String) dict.get("IconSkin");
						if (iconSkinValue != null) {
							messageSetup.setIconSkin(iconSkinValue);
							//iconState  optional
							String iconStateValue = (String) dict.get("IconState");
							messageSetup.setIconState(iconStateValue);
						}
						boolean status = true;
						if (!status)
							messageSetup = null;
					}
				}
			}
			
		} catch (ClassCastException e) {
			// A value that is not a String ends reading here; the warning is logged and the partly
			// filled object is returned.
			messageSetup.log.warn("", e);
		}
		return messageSetup;
	}
}
