package com.belravel.common.android.xml;

import org.w3c.dom.Element;

/** A node of the XML document a screen loads. */
public class Node {

    private final Element element;

    public Node(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
