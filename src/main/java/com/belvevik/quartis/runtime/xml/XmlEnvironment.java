/*
 * Binds an environment element through JAXB field access: each variable child becomes an
 * EnvironmentVariable holding its name, type and value attributes. They are gathered in document
 * order into one list, which callers read back through the getter.
 */
package com.belvevik.quartis.runtime.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB type of an <environment> element: JNDI environment entries, one <variable> each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlEnvironment {

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EnvironmentVariable {

        @XmlAttribute(name = "name", required = true)
        private String name;

        /**
         * A fully qualified class name, such as java.lang.String.
         */
        @XmlAttribute(name = "type")
        private String type = "java.lang.String";

        @XmlAttribute(name = "value")
        private String value;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    @XmlElement(name = "variable")
    private List<EnvironmentVariable> environmentVariables = new ArrayList<>();

    public List<EnvironmentVariable> getEnvironmentVariables() {
        return environmentVariables;
    }
}
