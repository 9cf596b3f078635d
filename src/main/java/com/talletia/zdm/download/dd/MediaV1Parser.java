package com.talletia.zdm.download.dd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.talletia.zdm.xml.XmlUtils;
import com.talletia.zdm.util.log.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a version 1 download descriptor into DownloadMedia. The parser lives in a static field that
 * only parse(byte[]) assigns, so the InputStream overload needs an earlier parse(byte[]) call to
 * have created one.
 */
public class MediaV1Parser {
	private static XmlPullParser parser;

	/**
	 * This method constructs a {@code DownloadMedia} object from the information
	 * carried by the XML document contained in the InputStream.
	 * 
	 * 
	 * @param dis
	 *            The stream containing the DD xml.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static DownloadMedia parse(InputStream dis)
			throws IOException, XmlPullParserException {
		// Every field starts null, so an element missing from the document reaches DownloadMedia as
		// null, while an element that is present but empty gives "".
		String nextURL = null, installParam = null, infoURL = null, objectURI = null, iconURI = null,
				installNotifyURI = null, size = null, type = null, name = null, 
				vendor = null, description = null, ddVersion = null, ABMode = null,ABOffset=null,ABDD=null;

		parser.setInput(dis, "UTF-8");
		// Steps from the document start, plus any whitespace, so the parser sits on the root start
		// tag.
		skipText();
		require(XmlPullParser.START_TAG, null, "media");
		skipText();
		// Runs while each child opens with a start tag. After a child, skipText leaves the parser
		// on the next sibling or on the closing media tag. Element order does not matter, and a
		// repeated element overwrites the earlier value.
		while (parser.getEventType() == XmlPullParser.START_TAG) {
			String tagName = parser.getName();
			if ("DDVersion".equals(tagName)) {
				ddVersion = readTextElement("DDVersion");
			} else if ("objectURI".equals(tagName)) {
				objectURI = readTextElement("objectURI");
			} else if ("size".equals(tagName)) {
				size = readTextElement("size");
			}  else if ("type".equals(tagName)) {
				type = readTextElement("type");
			} else if ("name".equals(tagName)) {
				name = readTextElement("name");
			} else if ("vendor".equals(tagName)) {
				vendor = readTextElement("vendor");
			}  else if ("description".equals(tagName)) {
				description = readTextElement("description");
			} else if ("installNotifyURI".equals(tagName)) {
				installNotifyURI = readTextElement("installNotifyURI");
			} else if ("installNotify-URI".equals(tagName)) {
				installNotifyURI = readTextElement("installNotify-URI");
			} else if ("nextURL".equals(tagName)) {
				nextURL = readTextElement("nextURL");
			} else if ("infoURL".equals(tagName)) {
				infoURL = readTextElement("infoURL");
			} else if ("iconURI".equals(tagName)) {
				iconURI = readTextElement("iconURI");
			} else if ("installParam".equals(tagName)) {
				installParam = readTextElement("installParam");
			} else if ("ABMode".equals(tagName)){
				ABMode = readTextElement("ABMode");
			} else if ("ABOffset".equals(tagName)){
				ABOffset = readTextElement("ABOffset");
			} else if ("ABDD".equals(tagName)){
				ABDD = readTextElement("ABDD");
			} else {
				Logger.error("Error parsing. Skipping unexpected token: " + tagName);
				// Unknown elements are logged and skipped together with their content, so they do
				// not stop the parse.
				skipUntilEndTag(tagName);
			}
			skipText();
		}
		// Anything here other than the closing media tag makes the whole parse throw.
		require(XmlPullParser.END_TAG, null, "media");
		Logger.debugTagged("MediaV1Parser", " DDVersion = " + ddVersion + "\n "
				+ "objectURI = " +objectURI+ "\n "+
				"name = " + name+ "\n "+
				"size = " + size+ "\n "+
				"type = " + type+ "\n "+
				"vendor = " + vendor + "\n "+
				"description = " + description + "\n "+
				"installNotifyURI = " + installNotifyURI + "\n "+"nextURL = "+nextURL+
				"\n "+"infoURL = "+infoURL+"\n "+"iconURI = "+iconURI+"\n "+"installParam"+
				" = "+installParam+"\n "+"abMode = "+ABMode+
				"\n "+"abOffset = "+ABOffset+"\n "+"abDD = "+ABDD);

		return new DownloadMedia(objectURI,size,type,name,ddVersion,vendor,description,
				installNotifyURI,nextURL,infoURL,iconURI,installParam,ABMode,ABOffset,ABDD);
	

	}

	/**
	 * This method constructs a {@code DownloadMedia} object from the information
	 * carried by the XML document contained in the String.
	 * 
	 * See {@link #parse(byte[])} for more information.
	 * 
	 * @param message
	 *            The DD xml.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static DownloadMedia parse(String message) throws IOException,
			XmlPullParserException {
		return parse(message.getBytes());
	}

	/**
	 * This method constructs a {@code DownloadMedia} object from the information
	 * carried by the XML document contained in the byte array.
	 * 
	 * See {@link #parse(InputStream)} for more information.
	 * 
	 * @param message
	 *            The DD xml.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static DownloadMedia parse(byte[] message) throws IOException,
			XmlPullParserException {
		Logger.debugTagged("MediaV1Parser", " parse(byte message[], boolean wbxml)");
		DownloadMedia di = null;
		// A new parser is created for each byte-array parse. This is the only place the static
		// parser is set.
		parser = XmlUtils.createPullParser();
		ByteArrayInputStream is = new ByteArrayInputStream(message);
		di = parse(is);
		is.close();

		return di;
	}

	private static void skipText() throws IOException, XmlPullParserException {
		// Advances one event. If that event is text, it is logged when not whitespace and then
		// stepped over, so at most one text run is skipped and the parser lands on the next tag
		// event.
		if (parser.next() == XmlPullParser.TEXT) {
			if (!parser.isWhitespace()) {
				String text = parser.getText();
				if (text.length() > 0) {
					Logger.error("Unexpected text: " + text);
				}
			}
			parser.next();
		}
	}

	private static void require(int type, String namespace, String name)
			throws XmlPullParserException {

		// A null namespace or name matches any value.
		if (type != parser.getEventType()
				|| (namespace != null && !namespace.equals(parser.getNamespace()))
				|| (name != null && !name.equals(parser.getName()))) {
			StringBuffer sb = new StringBuffer();
			sb.append("Expected ").append(XmlPullParser.TYPES[type])
					.append(parser.getPositionDescription())
					.append(" -- Found ").append(XmlPullParser.TYPES[parser.getEventType()]);
			throw new XmlPullParserException(sb.toString());
		}
	}

	/**
	 * Matches on name only. It leaves the parser on the end tag, and the caller's skipText moves
	 * past it.
	 */
	private static void skipUntilEndTag(String name) throws IOException,
			XmlPullParserException {
		while (true) {
			parser.next();
			if (parser.getEventType() == XmlPullParser.END_TAG && name.equals(parser.getName())) {
				return;
			}
		}
	}

	/**
	 * Reads an element holding a single text run, returning "" for an empty element and leaving
	 * the parser on the element's end tag. A child element or mixed content makes require throw.
	 */
	private static String readTextElement(String tag) throws IOException,
			XmlPullParserException {
		String text = "";
		parser.next();
		if (parser.getEventType() == XmlPullParser.TEXT) {
			text = XmlUtils.unescape(parser.getText());
			parser.next();
		} else if (parser.getEventType() == XmlPullParser.CDSECT) {
			text = parser.getText();
			parser.next();
		}
		require(XmlPullParser.END_TAG, null, tag);
		return text;
	}

}
