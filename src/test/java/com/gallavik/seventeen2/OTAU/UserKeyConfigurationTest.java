/*
 * Checks that UserKeyConfiguration reads hex values from an XML file path and from an InputStream.
 * It uses these values for the upgrade behaviour and the confirmation method. Load failures return
 * false and leave the defaults in place.
 */
package com.gallavik.seventeen2.OTAU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UserKeyConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The two userkey items differ in letter case and both are expected to be read; the third item
     * carries a key outside the userkey names.
     */
    private static final String XML = "<config><item key=\"userkey0\" value=\"1A\"/>"
            + "<item key=\"USERKEY1\" value=\"3\"/><item key=\"other\" value=\"7\"/></config>";

    @Test
    public void loadsHexValuesFromFileAndStream() throws Exception {
        File file = folder.newFile("keys.xml");
        Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        UserKeyConfiguration fromFile = new UserKeyConfiguration();
        assertTrue(fromFile.load(file.getPath()));
        // "1A" read as hex is 1 * 16 + 10 = 26.
        assertEquals(26, fromFile.getUpgradeBehaviour());
        // USERKEY1 in upper case still reaches the confirmation method, so key matching here does
        // not depend on case.
        assertEquals(UserKeyConfiguration.ConfirmationMethod3, fromFile.getConfirmationMethod());

        UserKeyConfiguration fromStream = new UserKeyConfiguration();
        // The stream overload must give the same 26 as the file overload for the same bytes.
        assertTrue(fromStream.load(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
        assertEquals(26, fromStream.getUpgradeBehaviour());
    }

    @Test
    public void nonHexValueKeepsThePreviousValue() {
        UserKeyConfiguration config = new UserKeyConfiguration();
        config.setUpgradeBehaviour(2);
        // A value that is not hex does not make load fail; it still returns true.
        assertTrue(config.load(new ByteArrayInputStream(
                "<c><item key=\"userkey0\" value=\"zz\"/></c>".getBytes(StandardCharsets.UTF_8))));
        // The 2 set before loading survives, so a bad value is skipped rather than written as zero
        // or unknown.
        assertEquals(2, config.getUpgradeBehaviour());
    }

    @Test
    public void missingFileNullStreamAndBadXmlFail() {
        UserKeyConfiguration config = new UserKeyConfiguration();
        assertFalse(config.load(new File(folder.getRoot(), "none.xml").getPath()));
        // The cast picks the InputStream overload, since a bare null would match both load
        // overloads.
        assertFalse(config.load((java.io.InputStream) null));
        assertFalse(config.load(new ByteArrayInputStream("<c><item".getBytes(StandardCharsets.UTF_8))));
        // After three failed loads the field still holds the initial UpgradeMethodUnknown, so no
        // failure writes a partial result.
        assertEquals(UserKeyConfiguration.UpgradeMethodUnknown, config.getUpgradeBehaviour());
    }
}
