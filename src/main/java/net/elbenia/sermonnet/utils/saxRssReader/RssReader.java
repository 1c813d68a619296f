/*
 * Parses an RSS document with SAX into an RssFeed. The URL and String overloads both turn their
 * input into an InputStream and hand it to the stream overload. That overload configures the XML
 * reader, feeds the stream to an RssHandler, and returns whatever result the handler collected.
 */
package net.elbenia.sermonnet.utils.saxRssReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class RssReader {
	public static RssFeed read(URL url) throws SAXException, IOException {
		return read(url.openStream());
	}

	public static RssFeed read(InputStream stream) throws SAXException,
			IOException {
		try {
			// A new parser is created on every call, so nothing is shared between reads.
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser()
					.getXMLReader();
			// Do not resolve external entities from untrusted feeds
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXNotRecognizedException | SAXNotSupportedException e) {
				// parser does not support these features
			}
			RssHandler handler = new RssHandler();
			InputSource is = new InputSource(stream);
			xr.setContentHandler(handler);
			xr.parse(is);
			return handler.getResult();
		} catch (ParserConfigurationException e) {
			// A parser configuration failure comes out as a SAXException, so callers only ever
			// deal with SAXException and IOException.
			throw new SAXException();
		}
	}

	public static RssFeed read(String xml) throws SAXException, IOException {
		// getBytes with no argument encodes the string in the platform default charset before
		// parsing.
		return read(new ByteArrayInputStream(xml.getBytes()));
	}
}
