package com.quasavio.kanaha.util;

import org.jdom.Element;

/**
 * Reads settings from the elements of an XML configuration.
 */
public class XmlSetting
{
    /**
     * The attribute's value, or "" when the element has no such attribute.
     */
    public static String getAttrStringValue(Element element, String attributeName)
    {
        String value = element.getAttributeValue(attributeName);
        return value == null ? "" : value;
    }
}
