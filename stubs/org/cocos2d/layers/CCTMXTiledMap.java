// Plain stand-in for the cocos2d-android CCTMXTiledMap: reads only the map and tile sizes of a TMX file; no tile layers.
package org.cocos2d.layers;

import android.content.Context;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CCTMXTiledMap extends CCNode {
    private final int mapWidth_, mapHeight_, tileWidth_, tileHeight_;

    protected CCTMXTiledMap(String tmxFile) {
        Context c = CCDirector.sharedDirector().getContext();
        if (c == null)
            throw new IllegalStateException("no context to read " + tmxFile);
        Element map;
        try {
            InputStream in = c.getAssets().open(tmxFile);
            try {
                DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                b.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                map = b.parse(in).getDocumentElement();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot read tile map " + tmxFile, e);
        }
        if (!"map".equals(map.getTagName()))
            throw new IllegalArgumentException(tmxFile + ": no <map> element");
        mapWidth_ = Integer.parseInt(map.getAttribute("width").trim());
        mapHeight_ = Integer.parseInt(map.getAttribute("height").trim());
        tileWidth_ = Integer.parseInt(map.getAttribute("tilewidth").trim());
        tileHeight_ = Integer.parseInt(map.getAttribute("tileheight").trim());
        setContentSize(mapWidth_ * tileWidth_, mapHeight_ * tileHeight_);
    }

    public CGSize getTileSize() {
        return CGSize.make(tileWidth_, tileHeight_);
    }

    public CGSize getMapSize() {
        return CGSize.make(mapWidth_, mapHeight_);
    }
}
