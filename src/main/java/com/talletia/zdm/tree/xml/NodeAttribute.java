/*
 * Maps each property element inside a node or leaf element to a field of the NodeData being built.
 * NodeParser lowercases the element name, looks up the constant with valueOf and calls apply, so a
 * constant's name must equal the lowercased tag. An unknown tag makes valueOf throw
 * IllegalArgumentException. Most constants advance the parser once, onto the element's text, and
 * copy that text into a single NodeData field, converting it to a number, byte array or ACL object
 * where the field needs one.
 */
package com.talletia.zdm.tree.xml;

import com.talletia.zdm.xml.XmlEntities;
import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.CommandAcl;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

enum NodeAttribute
{
    name
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            holder.name = parser.getText();
        }
    },
    format
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            holder.format = parser.getText();
        }
    },
    permanent
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser)
        {
            // Only the element's presence matters, so the parser is not advanced; 0 marks the node
            // permanent, against the NodeData default of 1, and NodeSerializer writes this empty
            // tag when a node's scope is 0.
            holder.permanent = 0;
        }
    },
    type
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            holder.type = parser.getText();
        }
    },
    acl
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            String text = parser.getText();
            // The text goes through XmlEntities.escape before AclRecord receives it;
            // NodeSerializer applies unescape when writing it back out.
            holder.acl = new AclRecord(codec.escape(text));
        }
    },
    title
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            holder.title = parser.getText();
        }
    },
    verno
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            // parseInt throws NumberFormatException on non-numeric text, which propagates out of
            // the parse; a verno of "3" sets version 3.
            holder.version = Integer.parseInt(parser.getText());
        }
    },

    size
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            holder.size = Integer.parseInt(parser.getText());
        }
    },
    value
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            String text = parser.getText();
            // Empty or absent content leaves value null, which NodeData.toNode later replaces with
            // an empty array; non-empty text is turned into bytes with the platform default
            // charset.
            if (text != null && text.length() > 0)
                holder.value = text.getBytes();
        }
    },
    action
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            holder.action = parser.getText();
        }
    },
    accesstype
    {
        @Override
        public void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.next();
            String text = parser.getText();
            holder.accessType = new CommandAcl(codec.escape(text));

        }
    };

    /**
     * A single XmlEntities instance shared by every constant for the acl and accesstype text.
     */
    static final XmlEntities codec = new XmlEntities();

    /**
     * Called with the parser on the property's start tag; an implementation may consume the event
     * that follows it.
     */
    public abstract void apply(NodeData holder, XmlPullParser parser) throws IOException, XmlPullParserException;
}
