/*
 * Wraps another SAX ContentHandler and forwards each callback to it unchanged, but checks the
 * message manager for cancellation before each element starts. Throwing a SAXException there stops
 * the parser, so a cancelled queue ends parsing at the next start tag. Text and end events that
 * arrive before that tag still pass through.
 */
package com.brivivik.whs.model.message;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ContentHandlerMonitor implements ContentHandler
{
  private ContentHandler _handler;
  private IMessageManager _queue;

  /**
   * Package-private, so it is built inside this package around the handler that does the real
   * work.
   */
  ContentHandlerMonitor(ContentHandler handler, IMessageManager queue)
  {
    _handler = handler;
    _queue = queue;
  }

  public void characters(char[] chars, int i, int i1) throws SAXException
  {
    _handler.characters(chars, i, i1);
  }

  public void endDocument() throws SAXException
  {
    _handler.endDocument();
  }

  public void endElement(String s, String s1, String s2) throws SAXException
  {
    _handler.endElement(s, s1, s2);
  }

  public void endPrefixMapping(String s) throws SAXException
  {
    _handler.endPrefixMapping(s);
  }

  public void ignorableWhitespace(char[] chars, int i, int i1) throws SAXException
  {
    _handler.ignorableWhitespace(chars, i, i1);
  }

  public void processingInstruction(String s, String s1) throws SAXException
  {
    _handler.processingInstruction(s, s1);
  }

  public void setDocumentLocator(Locator locator)
  {
    _handler.setDocumentLocator(locator);
  }

  public void skippedEntity(String s) throws SAXException
  {
    _handler.skippedEntity(s);
  }

  public void startDocument() throws SAXException
  {
    _handler.startDocument();
  }

  /**
   * A null queue counts as cancelled, so a monitor built without one aborts at the document's
   * first element.
   */
  public void startElement(String s, String s1, String s2, Attributes attributes) throws SAXException
  {
    // abort parsing when there is no queue or it has been cancelled
    if(_queue == null || _queue.isCancelled())
      throw new SAXException("Cancelled");

    _handler.startElement(s, s1, s2, attributes);
  }

  public void startPrefixMapping(String s, String s1) throws SAXException
  {
    _handler.startPrefixMapping(s, s1);
  }
}
