package com.zalberio.midev.xml.read;

/**
 * A pull reader over the element content of an XML document. White space, comments and
 * processing instructions between the elements are passed over.
 */
public interface IXmlReader {

    /**
     * Reads the start tag of the next element, which must be <code>&lt;name&gt;</code>, and moves
     * inside it.
     *
     * @param name the name of the element.
     * @throws XmlReaderException if the next content is not that start tag.
     */
    void readStartElement(String name) throws XmlReaderException;

    /**
     * Tells, without moving, whether the next content is a <code>&lt;name&gt;</code> start tag.
     *
     * @param name the name of the element.
     * @return <b>true</b> if the next content is that start tag, otherwise <b>false</b>.
     * @throws XmlReaderException if the document cannot be read.
     */
    boolean isStartElement(String name) throws XmlReaderException;

    /**
     * Reads <code>&lt;name&gt;text&lt;/name&gt;</code> and moves past its end tag.
     *
     * @param name the name of the element.
     * @return the text of the element.
     * @throws XmlReaderException if the next content is not that element.
     */
    String readElementString(String name) throws XmlReaderException;

    /**
     * Frees the parser.
     *
     * @throws XmlReaderException if the parser cannot be freed.
     */
    void close() throws XmlReaderException;
}
