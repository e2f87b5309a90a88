/*
 * Maps a web instance configuration document to Java objects with JAXB field access: a
 * web-instance root named by an attribute, with an optional label, description, environment,
 * resources and a list of web-app entries. Each WebApp carries its own context path, war file,
 * active flag, label, description, environment and resources. findWebAppByContextPath picks one
 * app out of the list by context path.
 */
package com.belvevik.quartis.runtime.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "web-instance")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlWebInstance {

    /**
     * Equality and hashing use only the context path, so two apps at the same path count as the
     * same even with different war files.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class WebApp {

        @XmlAttribute(name = "context-path")
        private String contextPath;

        @XmlAttribute(name = "war-file")
        private String warFile;

        /**
         * Defaults to true when the XML omits active, since JAXB leaves field initializers in
         * place for absent attributes.
         */
        @XmlAttribute(name = "active")
        private boolean active = true;

        @XmlElement(name = "short-label")
        private String shortLabel;

        @XmlElement(name = "description")
        private String description;

        /**
         * Created up front so getEnvironment and getResources return objects rather than null when
         * these elements are absent, unless a setter or an element in the XML replaces them.
         */
        @XmlElement(name = "environment")
        private XmlEnvironment environment = new XmlEnvironment();

        @XmlElement(name = "resources")
        private XmlResources resources = new XmlResources();

        /**
         * No-argument constructor needed by JAXB to create apps while unmarshalling web-app
         * elements.
         */
        public WebApp() {
        }

        /**
         * Sets only path and war file; the other fields keep their defaults.
         */
        public WebApp(String contextPath, String warFile) {
            this.contextPath = contextPath;
            this.warFile = warFile;
        }

        public String getShortLabel() {
            return shortLabel;
        }

        public void setShortLabel(String shortLabel) {
            this.shortLabel = shortLabel;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getContextPath() {
            return contextPath;
        }

        public void setContextPath(String contextPath) {
            this.contextPath = contextPath;
        }

        public String getWarFile() {
            return warFile;
        }

        public void setWarFile(String warFile) {
            this.warFile = warFile;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public XmlResources getResources() {
            return resources;
        }

        public void setResources(XmlResources resources) {
            this.resources = resources;
        }

        public XmlEnvironment getEnvironment() {
            return environment;
        }

        public void setEnvironment(XmlEnvironment environment) {
            this.environment = environment;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 73 * hash + Objects.hashCode(this.contextPath);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final WebApp other = (WebApp) obj;
            if (!Objects.equals(this.contextPath, other.contextPath)) {
                return false;
            }
            return true;
        }
    }

    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlElement(name = "short-label")
    private String shortLabel;

    @XmlElement(name = "description")
    private String description;

    /**
     * Instance-level environment and resources, separate from the ones each WebApp carries.
     */
    @XmlElement(name = "environment")
    private XmlEnvironment environment = new XmlEnvironment();

    @XmlElement(name = "resources")
    private XmlResources resources = new XmlResources();

    /**
     * Each web-app element sits directly under web-instance with no wrapper element, read in
     * document order.
     */
    @XmlElement(name = "web-app")
    private List<WebApp> webApps = new ArrayList<>();

    /**
     * JAXB creates instances through this constructor; the name then comes from the attribute.
     */
    public XmlWebInstance() {
    }

    public XmlWebInstance(String name) {
        this.name = name;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public void setShortLabel(String shortLabel) {
        this.shortLabel = shortLabel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<WebApp> getWebApps() {
        return webApps;
    }

    public void setWebApps(List<WebApp> webApps) {
        this.webApps = webApps;
    }

    public XmlEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(XmlEnvironment environment) {
        this.environment = environment;
    }

    public XmlResources getResources() {
        return resources;
    }

    public void setResources(XmlResources resources) {
        this.resources = resources;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the first app in list order whose context path equals the argument ignoring case, or
     * null when none matches; WebApp.equals compares paths with case, so /Shop and /shop are one
     * app here but two in a set.
     */
    public WebApp findWebAppByContextPath(String contextPath) {
        for (WebApp wa : this.webApps) {
            if (wa.getContextPath().equalsIgnoreCase(contextPath)) {
                return wa;
            }
        }
        return null;
    }
}
