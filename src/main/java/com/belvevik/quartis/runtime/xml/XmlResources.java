/*
 * Binds a resources element through JAXB field access into a list of Resource entries. Each entry
 * carries its name, auth, type and scope attributes and its property children as name/value pairs,
 * in document order. Callers walk getResources, then each resource's getResourceProperties.
 * Because order follows the XML, any lookup by index, such as taking the third property, depends
 * on how the document lists the properties.
 */
package com.belvevik.quartis.runtime.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB type of a <resources> element: JNDI resources, one <resource> each, whose <property>
 * children (factory, driverClassName, url, ...) are handed to Tomcat by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlResources {

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ResourceProperty {

        @XmlAttribute(name = "name", required = true)
        private String name;

        /**
         * Optional, so a property written without a value attribute keeps a null value.
         */
        @XmlAttribute(name = "value")
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Resource {

        @XmlAttribute(name = "name", required = true)
        private String name;

        /**
         * auth, type and scope have no defaults, so an absent attribute leaves the field null and
         * whatever reads it must accept null.
         */
        @XmlAttribute(name = "auth")
        private String auth;

        @XmlAttribute(name = "type")
        private String type;

        @XmlAttribute(name = "scope")
        private String scope;

        @XmlElement(name = "property")
        private List<ResourceProperty> resourceProperties = new ArrayList<>();

        public String getName() {
            return name;
        }

        public String getAuth() {
            return auth;
        }

        public String getType() {
            return type;
        }

        public String getScope() {
            return scope;
        }

        public List<ResourceProperty> getResourceProperties() {
            return resourceProperties;
        }
    }

    @XmlElement(name = "resource")
    private List<Resource> resources = new ArrayList<>();

    public List<Resource> getResources() {
        return resources;
    }
}
