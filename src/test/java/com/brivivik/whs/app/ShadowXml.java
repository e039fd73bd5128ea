/*
 * A Robolectric shadow that replaces the static android.util.Xml.parse with a JDK SAX parse of the
 * string. It sends events to the caller's ContentHandler.
 */
package com.brivivik.whs.app;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/** android.util.Xml.parse runs the platform's native Expat parser, which a JVM lacks; the JDK's SAX parser does the same work. */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the handler receive namespace URIs and local names.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | IOException e) {
			// Checked parser errors are wrapped so the method can declare only SAXException, as
			// Xml.parse does.
			throw new SAXException(e);
		}
	}
}
