package com.zalberio.midev.xml.read;

/**
 * Thrown when an XML document cannot be parsed or does not hold the content that is read.
 */
public class XmlReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an XmlReaderException.
     *
     * @param message the message.
     * @param cause the cause (may be <code>null</code>).
     */
    public XmlReaderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
