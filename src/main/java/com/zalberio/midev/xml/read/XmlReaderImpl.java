package com.zalberio.midev.xml.read;

import com.zalberio.midev.util.ArgumentValidator;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@link IXmlReader} on the JDK's XML parser. The document is parsed, and validated against its
 * DTD when asked, once; the reader then pulls its element content node by node.
 */
public final class XmlReaderImpl implements IXmlReader {

    /** The next node of content to read; <code>null</code> at the end of an element's content. */
    private Node m_next;

    /**
     * Creates an XmlReaderImpl positioned before the document's root element.
     *
     * @param inputStream the XML document (may not be <code>null</code>).
     * @param validate whether the document is validated while parsed.
     * @throws XmlReaderException if the document cannot be parsed or is not valid.
     */
    public XmlReaderImpl(final InputStream inputStream, final boolean validate) throws XmlReaderException {
        ArgumentValidator.assertNotNullReference("inputStream", inputStream);
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validate);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(final SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            m_next = builder.parse(inputStream).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XmlReaderException("Error parsing the XML document", e);
        }
    }

    @Override
    public void readStartElement(final String name) throws XmlReaderException {
        m_next = nextElement(name).getFirstChild();
    }

    @Override
    public boolean isStartElement(final String name) {
        skipIgnorable();
        return m_next instanceof Element && m_next.getNodeName().equals(name);
    }

    @Override
    public String readElementString(final String name) throws XmlReaderException {
        final Element element = nextElement(name);
        m_next = element.getNextSibling();
        return element.getTextContent();
    }

    @Override
    public void close() {
        m_next = null;
    }

    /**
     * Returns the next element, which must be named <code>name</code>.
     *
     * @param name the name of the element.
     * @return the element.
     * @throws XmlReaderException if the next content is not that element.
     */
    private Element nextElement(final String name) throws XmlReaderException {
        if (!isStartElement(name)) {
            throw new XmlReaderException("Expected <" + name + "> but found "
                + (m_next == null ? "the end of the element" : m_next.getNodeName()), null);
        }
        return (Element) m_next;
    }

    /**
     * Moves past white space, comments and processing instructions.
     */
    private void skipIgnorable() {
        while (m_next != null
            && (m_next.getNodeType() == Node.COMMENT_NODE
                || m_next.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                || m_next.getNodeType() == Node.TEXT_NODE && m_next.getNodeValue().trim().isEmpty())) {
            m_next = m_next.getNextSibling();
        }
    }
}
