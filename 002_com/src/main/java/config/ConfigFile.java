package config;

import java.io.InputStream;
import java.util.Vector;

/**
 * A UTF-8 text file of named sections. A line "[name]" opens a section; the lines after it, up to
 * the next section, belong to it. Line ends may be "\n" or "\r\n".
 */
public final class ConfigFile {
    private Vector names = new Vector();
    private Vector sections = new Vector();
    private String[] lines = new String[0];

    public final void load(String path) {
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            byte[] buffer = new byte[512];
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) > 0) {
                data.write(buffer, 0, read);
            }
            in.close();
            String text = new String(data.toByteArray(), "UTF-8");
            Vector current = null;
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new Vector();
                    this.names.addElement(line.substring(1, line.length() - 1));
                    this.sections.addElement(current);
                } else if (current != null && (line.length() > 0 || end < text.length())) {
                    current.addElement(line);
                }
                start = end + 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The named section, holding its lines; an absent name gives an empty one. */
    public final ConfigFile section(String name) {
        ConfigFile section = new ConfigFile();
        int index = this.names.indexOf(name);
        if (index >= 0) {
            Vector found = (Vector) this.sections.elementAt(index);
            section.lines = new String[found.size()];
            found.copyInto(section.lines);
        }
        return section;
    }

    public final String[] lines() {
        return this.lines;
    }
}
