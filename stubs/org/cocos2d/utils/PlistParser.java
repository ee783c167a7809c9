// Plain stand-in for the cocos2d-android PlistParser: reads an XML plist asset into HashMap, ArrayList, String, Integer, Double and Boolean.
package org.cocos2d.utils;

import android.content.Context;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2d.nodes.CCDirector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class PlistParser {
    private PlistParser() {
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> parse(String path) {
        Context c = CCDirector.sharedDirector().getContext();
        if (c == null)
            throw new IllegalStateException("no context to read " + path);
        Element root;
        try {
            InputStream in = c.getAssets().open(path);
            try {
                DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                b.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                root = b.parse(in).getDocumentElement();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot read plist " + path, e);
        }
        if ("plist".equals(root.getTagName())) {
            List<Element> top = elements(root);
            root = top.isEmpty() ? null : top.get(0);
        }
        Object v = root == null ? null : value(root);
        if (!(v instanceof HashMap))
            throw new IllegalArgumentException(path + ": the root is not a dict");
        return (HashMap<String, Object>) v;
    }

    private static List<Element> elements(Element e) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    private static Object value(Element e) {
        String tag = e.getTagName(), text = e.getTextContent();
        if (tag.equals("dict")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            List<Element> items = elements(e);
            for (int i = 0; i + 1 < items.size(); i += 2) {
                if (!items.get(i).getTagName().equals("key"))
                    throw new IllegalArgumentException("dict entry without <key>: " + items.get(i).getTagName());
                map.put(items.get(i).getTextContent(), value(items.get(i + 1)));
            }
            return map;
        }
        if (tag.equals("array")) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Element item : elements(e))
                list.add(value(item));
            return list;
        }
        if (tag.equals("string") || tag.equals("date") || tag.equals("data"))
            return text;
        if (tag.equals("integer"))
            return Integer.valueOf(text.trim());
        if (tag.equals("real"))
            return Double.valueOf(text.trim());
        if (tag.equals("true") || tag.equals("false"))
            return Boolean.valueOf(tag.equals("true"));
        throw new IllegalArgumentException("unknown plist element <" + tag + ">");
    }
}
