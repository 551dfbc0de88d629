/*
 * Tests XmlReaderImpl on in-memory UTF-8 documents: reads pass over white space, comments and
 * processing instructions between elements, element text keeps its spaces, and a wrong element or,
 * with validation on, a DTD-breaking document raises XmlReaderException.
 */
package com.zalberio.midev.xml.read;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XmlReaderImplTest {

    private static IXmlReader reader(final String xml, final boolean validate) throws XmlReaderException {
        return new XmlReaderImpl(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), validate);
    }

    @Test
    void readsElementsPassingOverWhiteSpaceCommentsAndInstructions() throws XmlReaderException {
        final IXmlReader reader = reader("<?xml version=\"1.0\"?><!-- drivers --><Drivers>\n <!-- a --> <?pi x?>"
            + " <Driver> a.B </Driver><Driver>c.D</Driver>\n</Drivers>", false);
        reader.readStartElement("Drivers");
        // isStartElement does not consume, so after readStartElement the first Driver is still
        // next.
        assertFalse(reader.isStartElement("Drivers"));
        assertTrue(reader.isStartElement("Driver"));
        assertEquals(" a.B ", reader.readElementString("Driver"));
        assertEquals("c.D", reader.readElementString("Driver"));
        assertFalse(reader.isStartElement("Driver"));
        // Only the Drivers end tag remains, so another Driver read throws.
        assertThrows(XmlReaderException.class, () -> reader.readElementString("Driver"));
        reader.close();
    }

    @Test
    void refusesAnotherElementAndAnInvalidDocumentWhenValidating() throws XmlReaderException {
        assertThrows(XmlReaderException.class, () -> reader("<Other/>", false).readStartElement("Drivers"));
        final String invalid = "<!DOCTYPE Drivers [<!ELEMENT Drivers EMPTY>]><Drivers><Driver/></Drivers>";
        // Without validation this document reads fine, so the throw below comes from the DTD
        // declaring Drivers EMPTY.
        reader(invalid, false).readStartElement("Drivers");
        assertThrows(XmlReaderException.class, () -> reader(invalid, true));
    }
}
