/*
 * Holds an XML element tree in memory, with each node's attributes in insertion order and its
 * children in document order, and loads or saves a whole tree as a UTF-8 XML file. readDocument
 * turns pull-parser events into nodes, keeping a stack of open elements so that each new element
 * becomes the last child of the element enclosing it. writeDocumentTo serializes the node it is
 * called on and, recursively, all of its descendants. Only tags and attributes make the round
 * trip: text events are skipped on read and never written. Both directions catch every exception
 * and log it, so a failed read shows up only as a null result.
 */
package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of a widget config document: a name, its attributes and its child elements. The
 * document is kept in a plain XML file.
 */
public class ConfigNode {
    private static final String TAG = "ConfigNode";

    private final String mName;
    /**
     * A LinkedHashMap writes attributes back in the order they were first set or parsed, and
     * setting an existing name replaces its value without moving it.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
    private final ArrayList<ConfigNode> mChildren = new ArrayList<ConfigNode>();

    /**
     * A node made with a parent is added to it as its last child.
     */
    public ConfigNode(String name, ConfigNode parent) {
        mName = name;
        // A null parent gives a detached node; readDocument relies on this for the root element.
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * There is no check for duplicates or for an existing parent, so a node added twice is written
     * twice.
     */
    public void addChild(ConfigNode child) {
        mChildren.add(child);
    }

    /**
     * ConfigNode does not override equals, so the match is by identity. Only the first occurrence
     * is removed, and nothing happens if the node is absent.
     */
    public void removeChild(ConfigNode child) {
        mChildren.remove(child);
    }

    public int getChildCount() {
        return mChildren.size();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getChildCount() - 1.
     */
    public ConfigNode getChild(int index) {
        return mChildren.get(index);
    }

    /**
     * Returns null for a name that was never set.
     */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    /**
     * @return the root element of the file, or null when it is missing or can't be read
     */
    public static ConfigNode readDocument(File file) {
        // A missing file throws FileNotFoundException, which the catch below turns into a null
        // result; try-with-resources closes the stream on every path.
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // The open elements, innermost first; the last one left is the root.
            ArrayDeque<ConfigNode> open = new ArrayDeque<ConfigNode>();
            ConfigNode root = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                    type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    // peek() returns null while the stack is empty, so the first element gets no
                    // parent.
                    ConfigNode node = new ConfigNode(parser.getName(), open.peek());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    open.push(node);
                } else if (type == XmlPullParser.END_TAG) {
                    // For <a><b/></a>, the end of b sets root to b, then the end of a sets root to
                    // a, so the last element popped, the outermost one, is what the method
                    // returns.
                    root = open.pop();
                }
            }
            return root;
        } catch (Exception e) {
            Log.w(TAG, "Unable to read " + file, e);
            return null;
        }
    }

    /**
     * Writes this node as the document's root element, replacing the file's contents.
     */
    public void writeDocumentTo(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            write(serializer);
            // endDocument closes any tags still open and flushes the serializer before the stream
            // is closed.
            serializer.endDocument();
        } catch (Exception e) {
            Log.w(TAG, "Unable to write " + file, e);
        }
    }

    /**
     * Depth-first: the start tag and all attributes come before the children, and the end tag
     * comes after them. All names use no namespace.
     */
    private void write(XmlSerializer serializer) throws Exception {
        serializer.startTag(null, mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            serializer.attribute(null, attribute.getKey(), attribute.getValue());
        }
        for (ConfigNode child : mChildren) {
            child.write(serializer);
        }
        serializer.endTag(null, mName);
    }
}
