/*
 * Reads a UTF-8 resource into named sections of lines, expanding ${name} references from MIDlet
 * properties. load decodes the text, records the file's base name as locale, then walks it line by
 * line, buffering non-blank lines until the next header stores them in sections as a String array.
 * getString and getStringAt then look up values by "section.entry" or by section and index,
 * returning marker strings instead of throwing.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

// INILoader - loads a property file
public class IniLoader
{
    public Hashtable sections = new Hashtable();
    public StringBuffer buffer = new StringBuffer();
    /**
     * Set by load before any line is expanded, because expandProperties reads it for
     * ${app.locale}.
     */
    public String locale = null;

    public IniLoader()
    {
    }

    public IniLoader(MIDlet midlet, String filename) throws IOException
    {
        load(midlet, filename);
    }

    public void load(MIDlet midlet, String filename) throws IOException
    {
        int end = 0;
        int start = 0;
        String line = null;
        String section = null;
        Vector lines = new Vector();
        String text = decodeUtf8(filename);

        // For "/lang/en.ini" this gives "en".
        locale = baseName(filename);
        
        /* Loop over all lines */
        while (true)
        {
            end = text.indexOf("\n", start);
            // When no newline remains, the rest of the text is the final line and end is -1.
            line = text.substring(start, end == -1 ? text.length() : end);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);

            /* Add the last line it has no eof */
            if (end == -1 && section != null && line != null && line.trim().length() > 0)
                lines.addElement(expandProperties(line, midlet));

            /* If section */
            if ((line.startsWith("[") && line.endsWith("]")) || end == -1)
            {
                /* Add section */
                if (section != null && lines.size() > 0)
                {
                    String[] secLines = new String[lines.size()];
                    lines.copyInto(secLines);
                    sections.put(section, secLines);
                    lines = new Vector();
                }

                /* Break on last section */
                if (end == -1)
                    break;

                /* Beware of the other reserved names too */
                if (line.equals("[version]") || line.equals("[ignore]"))
                {
                    // Lines under these headers are dropped until the next header, because section
                    // stays null.
                    section = null;
                }
                else
                {
                    /* Get the section name */
                    section = line.substring(1, line.length() - 1);
                    lines = new Vector();
                }
            }
            else if (section != null && line != null && line.trim().length() > 0)
            {
                /* Add line */
                lines.addElement(expandProperties(line, midlet));
            }

            /* Continue */
            start = end + 1;
        }
    }

    /**
     * Uses the first dot after the last slash, so "/a/b.c.d" gives "b".
     */
    public String baseName(String filename)
    {
        // Strip directory
        if (filename.indexOf('/') != -1)
            filename = filename.substring(
            filename.lastIndexOf('/') + 1, filename.length());
        // Strip extension
        if (filename.indexOf('.') != -1)
            filename = filename.substring(0, filename.indexOf('.'));
        return filename;
    }

    public String decodeUtf8(String filename) throws IOException
    {
        byte[] bytes = readResourceBytes(filename);
        if (bytes == null)
            throw new IOException("resource not found: " + filename);
        int n = bytes.length;
        // UTF-8 never yields more chars than bytes, so n is enough and j counts the chars written.
        char[] out = new char[n];
        int i = 0;
        int j = 0;
        while (i < n)
        {
            int b1 = bytes[i] & 0xFF;
            switch (b1 >> 4)
            {
                // Lead nibbles 0-7 are single-byte ASCII.
                case 0:  case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    i++;
                    out[j++] = (char)b1;
                    break;
                // Two-byte form: 5 payload bits from b1 and 6 from b2.
                case 12: case 13:
                    i += 2;
                    // On a truncated sequence, a bad continuation byte or an unhandled lead byte,
                    // the whole buffer is decoded with the platform default charset instead, and
                    // the text before the first header is kept.
                    if (i > n) return new String(bytes, 0, n);
                    int b2 = bytes[i - 1];
                    if ((b2 & 0xC0) != 0x80) return new String(bytes, 0, n);
                    out[j++] = (char)(((b1 & 0x1F) << 6) | (b2 & 0x3F));
                    break;
                // Three-byte form: 4 + 6 + 6 payload bits make one char.
                case 14:
                    i += 3;
                    if (i > n) return new String(bytes, 0, n);
                    b2 = bytes[i - 2];
                    int b3 = bytes[i - 1];
                    if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) return new String(bytes, 0, n);
                    out[j++] = (char)(((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
                    break;
                default:
                    return new String(bytes, 0, n);
            }
        }
        // Skip everything before the first section header
        int i2 = 0;
        while (i2 < j && out[i2] != '[') i2++;
        // Anything before the first '[' is dropped, so load starts at a header; text without '['
        // becomes empty.
        return new String(out, i2, j - i2);
    }

    /**
     * Returns null when the resource is absent or reading fails, which decodeUtf8 turns into an
     * IOException.
     */
    public byte[] readResourceBytes(String filename)
    {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try
        {
            is = this.getClass().getResourceAsStream(filename);
            if (is != null)
            {
                bos = new ByteArrayOutputStream();
                int c = is.read();
                while (c >= 0)
                {
                    bos.write(c);
                    c = is.read();
                }
                return bos.toByteArray();
            }
        }
        catch (Exception e)
        {
            // read failed, return null
        }
        finally
        {
            try { if (is != null) is.close(); } catch (Exception ex) {}
            try { if (bos != null) bos.close(); } catch (Exception ex) {}
        }
        return null;
    }

    /* Expand properties */
    public String expandProperties(String line, MIDlet midlet)
    {
        /* Reset buffer */
        buffer.setLength(0);

        /* Loop over all properties */
        String name = null;
        // For "Hi ${user}!" with user set to Bob, this builds "Hi Bob!".
        int start = 0, end = 0, pos = -1;
        while ((pos = line.indexOf("${", start)) != -1)
        {
            /* Append part before start of property */
            buffer.append(line.substring(start, pos));

            /* Update start */
            start = pos;

            /* Find the end of the property */
            end = line.indexOf("}", start);

            /* End, append remaining and finish */
            if (end == -1)
            {
                // An unterminated "${x" is copied literally and ends the loop.
                buffer.append(line.substring(start));
                start = line.length();
            }
            else
            {
                /* Get the property */
                name = line.substring(start + 2, end);
                // A name that is neither a MIDlet property nor app.locale expands to nothing.
                if (midlet != null && midlet.getAppProperty(name) != null)
                    buffer.append(midlet.getAppProperty(name));
                else if (name.equals("app.locale"))
                    buffer.append(locale);
                // Resumes after the closing brace.
                start = end + 0x01;
            }
        }

        /* Append rest of the line */
        buffer.append(line.substring(start));

        /* Return expanded */
        return buffer.toString();
    }

    /**
     * For "menu.title", looks in section "menu" for the first line whose text before '=' trims to
     * "title", and returns its trimmed value.
     */
    public String getString(String key)
    {
        try
        {
            /* Invalid key */
            if (key == null)
                throw new NullPointerException("key is null");

            /* Key without section */
            if (key.indexOf(".") == -1)
            {
                /* Return first key in default section */
                return getStringAt(key, 0);
            }

            /* Get section */
            String section = key.substring(0, key.indexOf("."));
            String entry = key.substring(key.indexOf(".") + 1, key.length());

            /* Get section */
            if (sections.get(section) == null)
            {
                // A missing section or entry gives "null: " plus the key rather than null.
                return "null: " + key;
            }
            String[] sec = (String[])sections.get(section);

            /* Loop over all lines */
            for (int i = 0; i < sec.length; i++)
            {
                if (sec[i].indexOf("=") != -1)
                {
                    String name = sec[i].substring(0, sec[i].indexOf("=")).trim();
                    String value = sec[i].substring(sec[i].indexOf("=") + 1, sec[i].length()).trim();
                    if (name.equals(entry))
                    {
                        return value;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a null key, becomes "error: " plus the key.
            return "error: " + key;
        }

        /* Not found */
        return "null: " + key;
    }

    /**
     * Returns the trimmed text after the first '=' of the given line, or the whole line when it
     * has none.
     */
    public String getStringAt(String section, int line)
    {
        try
        {
            /* Invalid section or index */
            if (section == null)
                throw new NullPointerException("key is null");

            /* Key without section */
            if (sections.get(section) == null)
            {
                return "null: " + section + "[" + line + "]";
            }

            /* Get section */
            String[] sec = (String[])sections.get(section);

            /* Out of bounds */
            if (line >= sec.length)
                return "out: " + section + "[" + line + "]";

            /* Return string */
            return (sec[line].indexOf("=") == -1) ? sec[line] :
                sec[line].substring(sec[line].indexOf("=") + 1,
                sec[line].length()).trim();
        }
        catch (Exception e)
        {
            return "error: " + section + "[" + line + "]";
        }
    }
}
