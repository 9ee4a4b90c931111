/**
 * The data model that client and server exchange as XML (JAXB, field access).
 */
@XmlAccessorType(XmlAccessType.FIELD)
package kos.dc.client.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
