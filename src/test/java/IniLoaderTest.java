/*
 * Loads resource text files into IniLoader and checks its answers. Keys are "section.key", and
 * getStringAt indexes the lines of a section. Lookups that fail return marker strings rather than
 * throwing. Sections named version and ignore are dropped. A ${...} placeholder takes a MIDlet
 * property when a MIDlet is given.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

/** IniLoader: sections, lookups and their answers, and property expansion. */
public class IniLoaderTest
{
    private IniLoader load() throws IOException
    {
        // Passing the harness's MIDlet starts the emulator on first use, so property placeholders
        // can expand.
        return new IniLoader(MidletHarness.midlet(), "/ini-test.txt");
    }

    @Test
    public void looksUpKeysAndLinesOfSections() throws IOException
    {
        IniLoader ini = load();
        assertEquals("value", ini.getString("a.key"));
        assertEquals("value", ini.getString("a"));
        assertEquals("plain line", ini.getStringAt("a", 3));
        // € is outside Latin-1, so the file's multibyte characters must be decoded, not read byte
        // by byte.
        assertEquals("Grüße €", ini.getString("a.utf"));
        // The file's last line has no line end and must still be read.
        assertEquals("no line end", ini.getString("b.last"));
    }

    @Test
    public void readsPlainNewlinesAndEmptyLines() throws IOException
    {
        IniLoader ini = new IniLoader(null, "/ini-lf.txt");
        assertEquals("value", ini.getString("a.key"));
        assertEquals("end", ini.getString("b.last"));
    }

    @Test
    public void answersMissingKeysLinesAndErrors() throws IOException
    {
        IniLoader ini = load();
        // A missing key, section or line gives "null: " plus the lookup; an index past the section
        // gives "out: "; a null name gives "error: ".
        assertEquals("null: a.nokey", ini.getString("a.nokey"));
        assertEquals("null: zz.key", ini.getString("zz.key"));
        assertEquals("null: zz[0]", ini.getStringAt("zz", 0));
        assertEquals("out: a[5]", ini.getStringAt("a", 5));
        assertEquals("error: null", ini.getString(null));
        assertEquals("error: null[0]", ini.getStringAt(null, 0));
    }

    @Test
    public void skipsVersionAndIgnoreSections() throws IOException
    {
        IniLoader ini = load();
        assertEquals("null: version[0]", ini.getStringAt("version", 0));
        assertEquals("null: ignore.hidden", ini.getString("ignore.hidden"));
        // Only sections a and b remain after version and ignore are skipped.
        assertEquals(2, ini.sections.size());
    }

    @Test
    public void expandsMidletPropertiesAndTheLocale() throws IOException
    {
        IniLoader ini = load();
        assertEquals(MidletHarness.manifest().getValue("MIDlet-Name") + " ini-test!", ini.getString("a.name"));
        // An unclosed placeholder stays in the text as written.
        assertEquals("${MIDlet-Name", ini.getString("a.open"));
        // With no MIDlet the placeholder is dropped, leaving only the rest of the line.
        assertEquals("ini-test!", new IniLoader(null, "/ini-test.txt").getString("a.name"));
    }

    @Test(expected = IOException.class)
    public void aMissingFileFails() throws IOException
    {
        new IniLoader(null, "/no-such-file.txt");
    }
}
