/*
 * Maps the server configuration document to Java objects with JAXB field access: a server root
 * carrying jre-dir and ram-monitoring attributes and a web-instances wrapper holding instance-ref
 * entries. Each WebInstanceRef keeps the port, config path, main jar, active flag and JVM options
 * read from XML, plus a process id and last-check time held only in memory. findWebInstanceRef
 * looks an entry up by name without regard to case.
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
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "server")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlServer {
    
    /**
     * Equality and hashing use only the name, so two refs with the same name but different ports
     * count as equal in sets and lists.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class WebInstanceRef {
        @XmlAttribute(name = "name", required = true)
        private String name;
        @XmlAttribute(name = "port", required = true)
        private int port;
        /**
         * These field initializers are the values kept when an attribute is absent: config path /,
         * active true and the named runtime jar.
         */
        @XmlAttribute(name = "config-path")
        private String configPath = "/";
        @XmlAttribute(name = "active")
        private boolean active = true;
        @XmlAttribute(name = "main-jar")
        private String mainJar = "jars/Quartis-Pro-runtime.jar";
        
        /**
         * Each jvm-option element becomes one list entry, in document order.
         */
        @XmlElement(name = "jvm-option")
        private List<String> jvmOptions = new ArrayList<>();
        
        /**
         * Excluded from XML binding, so these hold runtime state only; pid starts at -1 and
         * lastCheck at 0 until a setter changes them.
         */
        @XmlTransient
        private long lastCheck = 0;
        @XmlTransient
        private int pid = -1;
        
        public WebInstanceRef() {
        }

        public WebInstanceRef(String name) {
            this.name = name;
        }

        public WebInstanceRef(String name, int port) {
            this.name = name;
            this.port = port;
        }
        
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getConfigPath() {
            return configPath;
        }

        public void setConfigPath(String configPath) {
            this.configPath = configPath;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public long getLastCheck() {
            return lastCheck;
        }

        public void setLastCheck(long lastCheck) {
            this.lastCheck = lastCheck;
        }

        public List<String> getJvmOptions() {
            return jvmOptions;
        }

        public void setJvmOptions(List<String> jvmOptions) {
            this.jvmOptions = jvmOptions;
        }

        public String getMainJar() {
            return mainJar;
        }

        public void setMainJar(String mainJar) {
            this.mainJar = mainJar;
        }

        public int getPid() {
            return pid;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 23 * hash + Objects.hashCode(this.name);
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
            final WebInstanceRef other = (WebInstanceRef) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return true;
        }
        
        /**
         * Unlike equals(Object), this overload also compares the pid, matching only when the name,
         * compared with case, and the stored pid both agree; a null name never matches.
         */
        public boolean equals(String name, int pid) {
            if (name == null) {
                return false;
            }
            if (!Objects.equals(this.name, name)) {
                return false;
            }
            if (this.pid != pid) {
                return false;
            }
            return true;
        }
        
    }
    
    /**
     * Wrapper so the list appears as instance-ref children inside a web-instances element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class WebInstanceRefs {

        @XmlElement(name = "instance-ref")
        private List<WebInstanceRef> webInstanceRefs = new ArrayList<>();

        public List<WebInstanceRef> getWebInstanceRefs() {
            return webInstanceRefs;
        }

        public void setWebInstanceRefs(List<WebInstanceRef> webInstanceRefs) {
            this.webInstanceRefs = webInstanceRefs;
        }

    }
    
    /**
     * Both attributes stay null when absent from the XML; ramMonitoring being an Integer lets that
     * absence be told apart from zero.
     */
    @XmlAttribute(name = "jre-dir")
    private String jreDir = null;
    
    @XmlAttribute(name = "ram-monitoring")
    private Integer ramMonitoring = null;
    
    /**
     * Starts as an empty wrapper, so lookups work on a server built in code before any ref is
     * added.
     */
    @XmlElement(name = "web-instances")
    private WebInstanceRefs webInstances = new WebInstanceRefs();

    public String getJreDir() {
        return jreDir;
    }

    public void setJreDir(String jreDir) {
        this.jreDir = jreDir;
    }

    public Integer getRamMonitoring() {
        return ramMonitoring;
    }

    public void setRamMonitoring(Integer ramMonitoring) {
        this.ramMonitoring = ramMonitoring;
    }

    public WebInstanceRefs getWebInstances() {
        return webInstances;
    }

    public void setWebInstances(WebInstanceRefs webInstances) {
        this.webInstances = webInstances;
    }
    
    /**
     * Walks the refs in list order and returns the first whose name matches ignoring case, or null
     * if none does; equals, by contrast, compares names with case.
     */
    public WebInstanceRef findWebInstanceRef(String name) {
        for (WebInstanceRef wir : this.webInstances.getWebInstanceRefs()) {
            if (wir.getName().equalsIgnoreCase(name)) {
                return wir;
            }
        }
        return null;
    }

}
