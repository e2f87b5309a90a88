/*
 * Extracts the xml-fenced blocks of README.md in order and unmarshals the first with XmlServer and
 * the second with XmlWebInstance through JAXB, checking chosen values. This ties the README
 * examples to the types the runtime binds with. It depends on README.md being in the working
 * directory and on the server and instance examples being its first two xml blocks.
 */
package com.belvevik.quartis.runtime.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

/**
 * Binds the example configs of README.md, as the server and web instances read them.
 */
public class ReadmeConfigTest {

    private static List<String> xmlExamples() throws Exception {
        // A relative path, so the tests must run from the directory that holds README.md.
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), StandardCharsets.UTF_8);
        // DOTALL lets the dot cross lines, and the lazy .*? stops at the next closing fence, so
        // each block is captured on its own. The opening fence must be followed directly by \n.
        Matcher m = Pattern.compile("```xml\\n(.*?)```", Pattern.DOTALL).matcher(readme);
        List<String> examples = new ArrayList<>();
        while (m.find()) {
            examples.add(m.group(1));
        }
        return examples;
    }

    private static Object unmarshal(Class<?> type, String xml) throws Exception {
        // A new JAXBContext per call; the example's root element has to be the one the given type
        // declares.
        return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml));
    }

    @Test
    public void serverExampleBindsItsInstanceRefs() throws Exception {
        // get(0) takes the first xml block as the server example.
        XmlServer server = (XmlServer) unmarshal(XmlServer.class, xmlExamples().get(0));

        XmlServer.WebInstanceRef web = server.findWebInstanceRef("web1");
        // The port attribute binds as a number, 8081.
        assertEquals(8081, web.getPort());
        assertEquals("conf/web1.xml", web.getConfigPath());
        // JVM options keep their document order, so index 0 is the first one listed.
        assertEquals("-Xmx256m", web.getJvmOptions().get(0));
        // findWebInstanceRef looks a ref up by name; spare is the README's inactive ref.
        assertFalse(server.findWebInstanceRef("spare").isActive());
    }

    @Test
    public void webInstanceExampleBindsEnvironmentAndResources() throws Exception {
        XmlWebInstance instance = (XmlWebInstance) unmarshal(XmlWebInstance.class, xmlExamples().get(1));

        XmlEnvironment.EnvironmentVariable global = instance.getEnvironment().getEnvironmentVariables().get(0);
        assertEquals("shared/greeting", global.getName());
        // Whether the example writes the type or omits it, java.lang.String must come back.
        assertEquals("java.lang.String", global.getType());
        assertEquals("hello from the instance", global.getValue());
        XmlResources.Resource pool = instance.getResources().getResources().get(0);
        assertEquals("jdbc/shared", pool.getName());
        assertEquals("Container", pool.getAuth());
        assertEquals("javax.sql.DataSource", pool.getType());
        assertEquals("Shareable", pool.getScope());
        // Properties are checked by position, so reordering the README's property elements breaks
        // this and the app check below.
        assertEquals("url", pool.getResourceProperties().get(2).getName());
        assertEquals("jdbc:h2:mem:shared", pool.getResourceProperties().get(2).getValue());

        XmlWebInstance.WebApp app = instance.findWebAppByContextPath("/app");
        assertEquals("hello from the app", app.getEnvironment().getEnvironmentVariables().get(0).getValue());
        assertEquals("maxActive", app.getResources().getResources().get(0).getResourceProperties().get(4).getName());
        // /old is the README's inactive app, found by its context path.
        assertFalse(instance.findWebAppByContextPath("/old").isActive());
    }
}
