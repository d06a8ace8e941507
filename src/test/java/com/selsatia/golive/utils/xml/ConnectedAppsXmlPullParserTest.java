package com.selsatia.golive.utils.xml;

import static org.junit.Assert.assertEquals;

import com.selsatia.golive.model.ConnectedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectedAppsXmlPullParserTest {

    private static List<ConnectedApp> parse(String xml) throws Exception {
        return new ConnectedAppsXmlPullParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void skipsUnknownElementsAndAppsWithoutAnIdAndNamesAnAppWithoutANameByItsId() throws Exception {
        List<ConnectedApp> apps = parse("<?xml version=\"1.0\"?>\n<!-- list -->\n<apps>\n"
                + "  <version>2</version>\n"
                + "  <app><id> com.a </id><icon><url>x</url></icon><name> App A </name></app>\n"
                + "  <app><name>No id</name></app>\n"
                + "  <app><id></id></app>\n"
                + "  <other><app><id>com.inside.other</id></app></other>\n"
                + "  <app><id>com.b</id></app>\n"
                + "</apps>");
        assertEquals(2, apps.size());
        assertEquals("com.a", apps.get(0).getAppId());
        assertEquals("App A", apps.get(0).getName());
        assertEquals("com.b", apps.get(1).getAppId());
        assertEquals("com.b", apps.get(1).getName());
    }

    @Test(expected = XmlPullParserException.class)
    public void aFileWithoutTheAppsRootIsRefused() throws Exception {
        parse("<applications><app><id>com.a</id></app></applications>");
    }
}
